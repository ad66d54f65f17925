package kd.macc.cad.common.dto;

/** Stand-in for the cost app's calculation key: the key text of a row's dimensions and the id it is stored under. */
public class Keycol {
    private final String keycol;
    private final Long id;

    public Keycol(String keycol, Long id) {
        this.keycol = keycol;
        this.id = id;
    }

    public String getKeycol() {
        return keycol;
    }

    public Long getId() {
        return id;
    }
}

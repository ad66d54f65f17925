package kd.bos.dataentity;

/** Stand-in for the platform's SQL parameter: its value (the name and java.sql.Types code are not kept). */
public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

package kd.macc.sca;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormView;
import kd.bos.host.Runner;
import kd.bos.message.Outbox;

/** Test support: runner steps on forms, and what they caused. */
public final class FormRun {

    private FormRun() {
    }

    /** Runs the runner steps (one per line) and returns the effects and messages they caused. */
    public static List<String> steps(String... lines) {
        FormView.drainEffects();
        Outbox.drain();
        Runner runner = new Runner(Path.of("."));
        for (String line : lines) {
            try {
                runner.step(line);
            } catch (Exception e) {
                throw new IllegalStateException(line, e);
            }
        }
        List<String> caused = new ArrayList<>(FormView.drainEffects());
        caused.addAll(Outbox.drain());
        return caused;
    }

    /** Each expected text is an effect caused, or the start of one. */
    public static void has(List<String> caused, String... expected) {
        for (String e : expected) {
            assertTrue(caused.stream().anyMatch(c -> c.startsWith(e)), () -> e + " not in " + caused);
        }
    }

    /** The form the steps act on now. */
    public static FormView view() {
        return FormView.current();
    }
}

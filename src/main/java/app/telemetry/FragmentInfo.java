package app.telemetry;

/**
 * A fragment shown on the current screen.
 */
public class FragmentInfo {

    public final String name;

    public FragmentInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

package app.monitor2;

/**
 * Holds the load timer and the visible timer for one tracked page.
 */
public class PageTimers {
    public DurationTimer primaryTimer = new DurationTimer(); // runs from page creation until the page is shown
    public DurationTimer secondaryTimer = new DurationTimer(); // runs while the page is shown

    public DurationTimer getSecondaryTimer() {
        return secondaryTimer;
    }

    public DurationTimer getPrimaryTimer() {
        return primaryTimer;
    }
}

/*
 * Immutable settings for repeated-action detection, stored as given except that the trigger count
 * is raised to at least 2.
 */
package app.snapshot;

import java.util.Locale;

public final class RepeatedActionConfig {
  public final boolean enabled;
  public final int repeatedActionTrigger;
  public final int triggerTimeframeMs;
  public final int percent;

  public RepeatedActionConfig(boolean enabled, int repeatedActionTrigger, int triggerTimeframeMs,
                              int percent) {
    this.enabled = enabled;
    // Clamped from below: 0 or 1 become 2, while 5 stays 5.
    this.repeatedActionTrigger = Math.max(repeatedActionTrigger, 2);
    this.triggerTimeframeMs = triggerTimeframeMs;
    this.percent = percent;
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(),
        "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
        enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
  }
}

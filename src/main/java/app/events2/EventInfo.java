/*
 * Holds a named rule with fire rate, rule id and value, and label id, plus a mutable completion
 * flag that resetCompleted clears.
 */
package app.events2;

import android.annotation.SuppressLint;

public class EventInfo {

    public final String name;
    public final String fireRate;
    public final Integer ruleId;
    public final String ruleValue;
    public final int labelId;

    public boolean completed;

    /**
     * labelId is unboxed into an int field, so a null argument throws NullPointerException.
     */
    public EventInfo(String name, String fireRate, Integer ruleId, String ruleValue, Integer labelId) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        this.labelId = labelId;
    }

    public void resetCompleted() {
        this.completed = false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // %d accepts a null ruleId and prints "null".
        return String.format("Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                this.name, this.fireRate, this.ruleId, this.ruleValue, this.labelId, completed);
    }
}

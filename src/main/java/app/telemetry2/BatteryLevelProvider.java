package app.telemetry2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery charge, from the sticky battery broadcast.
 */
public class BatteryLevelProvider {

    public final Context context;

    public BatteryLevelProvider(Context context) {
        this.context = context;
    }

    /** The charge from 0 to 1; 1 when it can't be read. */
    public float getBatteryLevel() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? 1f : level / (float) scale;
    }
}

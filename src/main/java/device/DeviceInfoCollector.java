/*
 * Gathers hardware, display, app and launch-state details into one DeviceInfo that is built on
 * first request and then reused. The first getDeviceInfo call runs collectInfo, which fills the
 * object from the context, Build constants, a getprop subprocess and a preference store. Later
 * calls refresh only screen and connection fields, while refresh repeats the full collection. The
 * launch flags read keys that markAppLaunched writes.
 */
package device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.LoggerFactory;
import logging.Logger;

import app.telemetry.DeviceInfo;
import app.telemetry2.ContextInfo;
import app.telemetry2.OrientationUtils;
import app.telemetry2.PreferenceStore;
import app.telemetry2.RootDetector;

public class DeviceInfoCollector {
    public static final Logger logger = LoggerFactory.getLogger(DeviceInfoCollector.class);

    /**
     * Formats screen sizes to at most two decimal places; the US locale keeps '.' as the decimal
     * separator, so Double.parseDouble can read the text back. The shared instance gets its
     * pattern once, in the static block below.
     */
    public final static DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(
            Locale.US);

    static {
        decimalFormat.applyPattern("##.##");
    }

    public final RootDetector rootDetector;
    public final Context context;
    /**
     * Null until the first getDeviceInfo call; collectInfo and refreshDynamicInfo write into it
     * and need it to be set.
     */
    public DeviceInfo info;

    public DeviceInfoCollector(Context context, RootDetector rootDetector) {
        this.context = context;
        this.rootDetector = rootDetector;
    }

    public static int getDeviceRam(ActivityManager activityManager) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // Integer division by 1048576 turns bytes into whole megabytes. For example, 3788 MB
            // gives a log2 of about 11.89, which rounds to 12, so 4096 is returned. A zero total
            // yields 0, and any exception yields -1.
            long totalMegs = mi.totalMem / 1048576L;
            // Round the total RAM in MB to the nearest power of two
            return (int) Math.pow(2, Math.round(Math.log(totalMegs) / Math.log(2)));
        } catch (Exception e) {
            logger.log('e', "failed to get device RAM", e);
            return -1;
        }
    }

    public static Display getDefaultDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Each call spawns a getprop process through getDeviceProperties before it falls back to the
     * Build list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getCpuAbi() {
        // A getprop value for "ro.product.cpu.abi" (the primary ABI) takes precedence over
        // Build.SUPPORTED_ABIS. The result is null when neither gives a value.
        Properties props = getDeviceProperties();
        String abi = props.getProperty("ro.product.cpu.abi");
        if (abi != null) {
            return abi;
        }
        String[] supportedABIs = Build.SUPPORTED_ABIS;
        if (supportedABIs.length > 0) {
            return supportedABIs[0];
        }
        return null;
    }

    /**
     * Version fields are set before the label lookup, so a Resources.NotFoundException leaves them
     * filled but sets no app name; an unknown package leaves the object untouched apart from the
     * log.
     */
    public static void populateAppInfo(Context context, DeviceInfo deviceInfo) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            deviceInfo.setFullAppVersion(packageInfo.versionName, packageInfo.versionCode);
            deviceInfo.setAppVersion(packageInfo.versionName);
            deviceInfo.setAppVersionCode(packageInfo.versionCode);

            final CharSequence appLabel = (packageInfo.applicationInfo != null)
                    ? pm.getApplicationLabel(packageInfo.applicationInfo)
                    : "unknown";

            if (appLabel != null) {
                deviceInfo.setAppName(appLabel.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.logf('e', "could not retrieve PackageInfo for package %s", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            logger.logf('e', "could not found resource string for app label");
        }
    }

    public static void populateScreenMetrics(DeviceInfo deviceInfo, Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        if (displayMetrics == null) {
            logger.logf('e', "failed to retrieve Display metrics");
            return;
        }

        final int widthPixels = displayMetrics.widthPixels;
        final int heightPixels = displayMetrics.heightPixels;
        final float xDpi = displayMetrics.xdpi;
        final float yDpi = displayMetrics.ydpi;

        // Physical size in inches is pixels divided by dots per inch. For example, 1080 px at 420
        // xdpi gives 2.571 and 2340 px at 420 ydpi gives 5.571, so the diagonal is sqrt(6.612 +
        // 31.041), about 6.136.
        final double width = widthPixels / xDpi;
        final double height = heightPixels / yDpi;
        final double diagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

        // Each value is rounded through decimalFormat and parsed back, so the example stores 5.57,
        // 2.57 and 6.14; the diagonal is computed from the unrounded sides.
        deviceInfo.setScreenHeight(Double.parseDouble(decimalFormat.format(height)));
        deviceInfo.setScreenWidth(Double.parseDouble(decimalFormat.format(width)));
        deviceInfo.setScreenSize(Double.parseDouble(decimalFormat.format(diagonal)));
    }

    /**
     * True only when the device is not detected as an emulator and the root detector reports rooted. The
     * result is stored as the rooted flag.
     */
    public static boolean isRooted(RootDetector rootDetector) {
        return !isEmulator() && rootDetector.isRooted();
    }

    public static int getDensityDpi(Context context) {
        Resources resources = context.getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.densityDpi;
            }
        }
        return 320;
    }

    /**
     * Never returns null: on any failure it logs and returns whatever properties were parsed so
     * far, possibly none.
     */
    public static Properties getDeviceProperties() {
        Properties properties = new Properties();
        // Matches getprop output lines of the form "[key]: [value]"
        final Pattern propertiesPattern = Pattern.compile("^\\[(.+)\\]:.*\\[(.+?)\\]$");
        BufferedReader reader = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                final Matcher matcher = propertiesPattern.matcher(line);
                // For "[ro.product.cpu.abi]: [arm64-v8a]" the key is ro.product.cpu.abi and the
                // value is arm64-v8a. A line whose value brackets are empty fails the match and is
                // skipped, because the value group needs at least one character.
                if (matcher.matches()) {
                    properties.put(matcher.group(1), matcher.group(2));
                }
            }
        } catch (Exception e) {
            logger.log('e', "getDeviceProperties", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.log('e', "Failed closing stream", e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return properties;
    }

    /**
     * getRealSize reports the full display size in pixels, including areas used by system
     * decorations; the method returns null when no default display is available.
     */
    public static Point getDisplaySize(Context context) {
        final Display disp = getDefaultDisplay(context);
        if (disp == null) {
            logger.logf('e', "failed to retrieve Display");
            return null;
        }

        final Point point = new Point();
        disp.getRealSize(point);

        return point;
    }

    public static String getRotation(Context context) {
        final Display disp = getDefaultDisplay(context);
        final int rotation = disp == null ? 0 : disp.getRotation();
        return OrientationUtils.getPortraitOrLandscape(rotation);
    }

    /**
     * Matches heuristics on the Build model, manufacturer, brand, device and product strings; an
     * exception while reading them counts as not an emulator.
     */
    public static boolean isEmulator() {
        try {
            return Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
        } catch (Exception e) {
            logger.log('e', "Failed checking if device is emulator", e);
        }
        return false;
    }

    /**
     * Returns null when there is no default display, and populateScreenMetrics then skips its
     * work.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = null;
        Display display = getDefaultDisplay(context);
        if (display != null) {
            displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Masks the night bits out of the UI mode, so only an explicit night setting counts as dark;
     * an undefined or not-night mode gives false.
     */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Later calls return the same instance after refreshing only resolution, connection and screen
     * size; the app, hardware and launch fields stay as first collected until refresh runs.
     */
    public synchronized DeviceInfo getDeviceInfo() {
        if (info != null) {
            refreshDynamicInfo();
            return info;
        }

        info = new DeviceInfo();
        return collectInfo();
    }

    /**
     * Requires info to be non-null; getDeviceInfo and refresh call it only after info exists.
     */
    public final DeviceInfo collectInfo() {
        if (context == null) {
            throw new NullPointerException("Context can't be null");
        }
        info.setScreenResolution(getDisplaySize(context));
        populateScreenMetrics(info, context);
        populateAppInfo(context, info);
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        info.setRam(DeviceInfoCollector.getDeviceRam((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)));
        info.setCore(getCpuAbi());
        info.setDensityDpi(getDensityDpi(context));
        info.setConnection(ContextInfo.getConnection(context));
        info.setConnectionSubType(ContextInfo.getConnectionSubType(context));
        info.setOrientation(getRotation(context));
        info.setRooted(isRooted(rootDetector));
        info.setDarkMode(isDarkMode(context));
        PreferenceStore store = new PreferenceStore(context);
        // On a fresh install none of these keys exist, so firstAfterInstall and firstLaunch are
        // true, and appReportLaunched is written below. Later collections still report firstLaunch
        // through wasReported until markAppLaunched stores appLaunched. If the configuration key
        // exists but appReportLaunched was never written, firstLaunch is false.
        boolean firstAfterInstall = store.getString("soltefen_configuration", null) == null;
        boolean wasReported = store.getString("appReportLaunched", null) != null;
        boolean firstLaunch = store.getString("appLaunched", null) == null
                && (firstAfterInstall || wasReported);
        // Keyed by the current app version, so each new version reports firstAfterUpgrade until
        // markAppLaunched writes its key.
        boolean firstAfterUpgrade = store.getString("appLaunchedVersion" + info.getAppVersion(), null) == null;

        info.setFirstLaunch(firstLaunch);
        info.setFirstLaunchAfterUpgrade(firstAfterUpgrade);
        if (firstAfterInstall) {
            store.putString("appReportLaunched", Boolean.TRUE.toString());
        }
        return info;
    }

    public final void refreshDynamicInfo() {
        info.setScreenResolution(getDisplaySize(context));
        info.setConnection(ContextInfo.getConnection(context));
        info.setConnectionSubType(ContextInfo.getConnectionSubType(context));
        populateScreenMetrics(info, context);
    }

    /**
     * Does nothing before the first getDeviceInfo call; after that it recollects every field,
     * including the launch flags, into the existing instance.
     */
    public synchronized void refresh() {
        if (info != null) {
            collectInfo();
        }
    }

    /**
     * Needs collected info to know the app version. Each key is written only if absent, so
     * repeated calls change nothing. Once it has run, collectInfo reports neither first launch nor
     * first launch after upgrade for this version.
     */
    public void markAppLaunched(PreferenceStore store) {
        if (info == null) {
            return;
        }
        if (store.getString("appLaunched") == null) {
            store.putString("appLaunched", Boolean.TRUE.toString());
        }
        String versionKey = "appLaunchedVersion" + info.getAppVersion();
        if (store.getString(versionKey) == null) {
            store.putString(versionKey, Boolean.TRUE.toString());
        }
    }
}

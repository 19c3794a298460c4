/*
 * Decides whether the device looks rooted by chaining heuristics: build tags, su binaries and
 * commands, superuser apps and packages, the debuggable property, writable system directories,
 * busybox and the Xposed class. checkRootedInternal evaluates them in order and stops at the first
 * positive. isRooted runs that check on the TaskScheduler, waits a bounded time, and caches an
 * answer that arrives in time in cachedRooted. Probe failures are swallowed and count as negative.
 */
package app.telemetry2;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;
import logging.LoggerFactory;
import app.tasks.TaskScheduler;

public class RootDetector {

    public static final Logger log = LoggerFactory.getLogger(RootDetector.class);
    public final TaskScheduler executor;
    public final Context context;
    /**
     * Null until isRooted receives a result within its wait; after that, both entry points return
     * it without rerunning the probes.
     */
    public Boolean cachedRooted;

    public RootDetector(TaskScheduler taskScheduler, Context context) {
        this.executor = taskScheduler;
        this.context = context;
    }

    /**
     * Reads a hidden system property through reflection; any failure leaves an empty result, which
     * matches none of the checks.
     */
    public String getSystemProperty(String propName) {
        String line = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getter = clazz.getMethod("get", String.class);
            // The target method is static, so the receiver passed to invoke is ignored.
            line = (String) getter.invoke(clazz, propName);
        } catch (Exception ignored) {
        }
        return line;
    }

    // get from build info
    public boolean hasTestKeys() {
        // Build.TAGS containing test-keys marks a build signed with test keys rather than release
        // keys.
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    // check whether a known root management app is installed
    public boolean hasSuperuserPackage(Context context) {
        if (context == null)
            return false;

        String[] packageNames = {
                "com.noshufou.android.su",
                "com.thirdparty.superuser",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine",
                "com.topjohnwu.magisk"
        };

        PackageManager pm = context.getPackageManager();
        for (String name : packageNames) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so returning
                // true means this lookup found an installed package.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // continue to next
            }
        }
        return false;
    }

    // check whether the busybox command runs and prints output
    public boolean hasBusybox() {
        Process p = null;
        boolean result = false;
        try {
            // exec throws when busybox cannot be started, and any line of output counts as
            // present.
            p = Runtime.getRuntime().exec("busybox");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            result = in.readLine() != null;
        } catch (Exception e) {

        } finally {
            // destroy ends the child process whether or not reading succeeded.
            if (p != null) p.destroy();
        }
        return result;
    }

    // check if ro.debuggable is "1"
    public boolean isDebuggable() {
        String value = getSystemProperty("ro.debuggable");
        return "1".equals(value);
    }

    // check write access to common system paths
    public boolean hasWritableSystemPath() {
        String[] paths = {"/system", "/system/bin", "/system/sbin", "/system/xbin"};

        for (String path : paths) {
            File dir = new File(path);
            // Needs both existence and write access for this process, so a read-only mount yields
            // false.
            if (dir.exists() && dir.canWrite()) {
                return true;
            }
        }
        return false;
    }

    // check common `su` locations
    public boolean hasSuBinary() {
        String[] paths = {
                "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"
        };

        for (String p : paths) {
            // Each directory ends with a slash, so appending su forms a full path such as
            // /system/xbin/su.
            File file = new File(p + "su");
            if (file.exists()) return true;
        }
        return false;
    }

    // check for remnants of Superuser APK
    public boolean hasSuperuserApk() {
        return new File("/system/app/Superuser.apk").exists();
    }

    // check whether the Xposed framework is loaded
    public boolean hasXposed() {
        try {
            // Loading succeeds only when the class can be found by this class's loader.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // attempt to check `su` availability via shell
    public boolean hasSuCommand() {
        Process p = null;
        boolean result = false;
        try {
            String[] command = {"which", "su"};
            p = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // which prints the path when su is found, so empty output means it is absent.
            result = in.readLine() != null;
        } catch (Exception e) {
            // suppress
        } finally {
            if (p != null) p.destroy();
        }
        return result;
    }


    public boolean checkRootedInternal() {
        // Reads the field once into a local so that the check and the return see the same value.
        Boolean cached = cachedRooted;
        if (cached != null) {
            return cached;
        } else {
            boolean rooted;
            long start = System.currentTimeMillis();
            try {
                log.log('d', "isDeviceRooted start");
                // Evaluated left to right and stopped at the first true, so later probes,
                // including the busybox process, run only when all earlier ones are negative.
                rooted = hasTestKeys()
                        || hasSuBinary()
                        || hasSuCommand()
                        || hasSuperuserApk()
                        || hasSuperuserPackage(context)
                        || isDebuggable()
                        || hasWritableSystemPath()
                        || hasBusybox()
                        || hasXposed();
            } catch (Exception e) {
                log.logException('d', "isDeviceRooted failed", e);
                rooted = false;
            } finally {
                // Logging in finally records the duration on both success and failure.
                log.log('d', "isDeviceRooted end took %d ms", System.currentTimeMillis() - start);
            }
            return rooted;
        }
    }

    public boolean isRooted() {
        Boolean cached = cachedRooted;
        if (cached != null) {
            return cached;
        }
        // If submit itself throws, future stays null and the generic catch handles it, so the
        // timeout branch is never reached.
        Future<Boolean> future = null;
        boolean result = false;
        // waits up to 200 ms for the check; on timeout the check is cancelled and false is returned
        try {
            future = executor.submit(this::checkRootedInternal, TaskScheduler.TaskType.Custom);
            // The cache is written only when the result arrives in time, so after a timeout it
            // stays null and the next call submits a new check.
            cachedRooted = future.get(200, TimeUnit.MILLISECONDS);
            result = cachedRooted;
        } catch (TimeoutException e) {
            future.cancel(true);
        } catch (Exception ignored) {

        }
        return result;
    }

}

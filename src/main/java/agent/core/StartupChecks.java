/*
 * Validates the environment and startup settings before the agent starts. The constructor builds
 * an ordered list of checks, each throwing StartupException with its own code on failure.
 * runChecks runs them in order and stops at the first throw; if all pass, it stores any parsed
 * local config as localConfig and joins the CUID onto the url. Order matters: the local config
 * parsed by the second check is read by the SDK-ceiling check, and the monitoring check writes
 * monitorSession into the settings before reading it back.
 */
package agent.core;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import app.overlay.PermissionChecker;
import app.overlay.PermissionHelper;
import app.report.ConfigSource;
import app.telemetry2.AssetReader;
import app.telemetry2.ConfigParser;
import app.telemetry2.PreferenceStore;
import app.telemetry2.UrlUtils;
import errors.AgentException;
import errors.StartupException;
import logging.Logger;
import logging.LoggerFactory;
import config.ConfigNode;
import config.SessionConfigManager;

/**
 * Service to manage startup checks and using the specified settings
 */
public class StartupChecks {

    public static final Logger LOG = LoggerFactory.getLogger(StartupChecks.class);
    /**
     * Bounds for the SDK checks: a level below 24 always fails, and a level above 36 fails unless
     * it is overridden.
     */
    public static final Integer MIN_SDK = 24;
    public static final Integer MAX_SDK = 36;
    public final Collection<StartupCheck> checks;
    public final ConfigSource settings;
    /**
     * Set only when a configPath is given and its content parses; it stays null otherwise.
     */
    public ConfigNode config;

    public StartupChecks(Context context, ConfigSource settings) {
        // The short constructor supplies the default permission checker, config parser and asset
        // reader; the long one lets callers pass their own.
        this(context, settings, PermissionHelper.createChecker(context), ConfigParser.getInstance(), new AssetReader(context));
    }

    public StartupChecks(Context context, ConfigSource settings,
                         PermissionChecker permissionChecker, ConfigParser configParser, AssetReader reader) {
        this.settings = settings;
        this.checks = Arrays.asList(new StartupCheck[]{
                () -> {
                    // Runs before any settings are read, so an old device fails with code 0
                    // regardless of configuration.
                    if (Build.VERSION.SDK_INT < MIN_SDK)
                        throw new StartupException("Insufficient sdk level, Vantora Agent requires SDK level " +
                                MIN_SDK + " to run", 0);
                },
                // parse local configuration.
                () -> {
                    String configPath = settings.getMetaValueOrDefault("configPath", null);
                    boolean hardening = settings.getMetaValueOrDefault("sensitiveDataHardeningConfiguration", FALSE);
                    // A configPath whose asset reads back empty fails with code 6, and invalid
                    // JSON fails with code 7. Without a path, hardening set to true fails with
                    // code 9.
                    if (!TextUtils.isEmpty(configPath)) {
                        String js = reader.readAsset(configPath);
                        if (TextUtils.isEmpty(js)) {
                            throw new StartupException(format("Can't load configuration file from assets folder in path %s", configPath),
                                    6);
                        }

                        try {
                            // The parsed node is kept in the config field, where the SDK-ceiling
                            // check and runChecks read it.
                            config = configParser.parse(js);
                        } catch (JSONException jse) {
                            throw new StartupException(format("invalid json %s", js),
                                    7);
                        }
                    } else if (hardening) {
                        throw new StartupException("Sensitive data hardening configuration setting is not applicable without the local config setting. Did you forget to add local config path to start up settings?",
                                9);
                    }
                },
                () -> {
                    int androidSDK = Build.VERSION.SDK_INT;
                    // Only levels above MAX_SDK (36) fail, so 36 passes. The only way past this is
                    // recordUnsupportedOSMajorVer set to true (allowUnsupportedApi or local config).
                    if (androidSDK > MAX_SDK) {
                        LOG.log('d', "Current SDK Version: %s is not supported by Nimbus", androidSDK);
                        // Check if use forced it, in the startup settings or the local config.
                        if (settings.getMetaValueOrDefault("recordUnsupportedOSMajorVer", FALSE)) {
                            LOG.log('d', "Android SDK Version check ignored due to StartupSettings.");
                            return;
                        }
                        if (config != null) {
                            Boolean allowUnsupported = config.getBoolean("recordUnsupportedOSMajorVer", Boolean.FALSE);
                            if (allowUnsupported) {
                                LOG.log('d', "Android SDK Version check ignored due to Configuration.");
                                return;
                            }
                        }
                        throw new StartupException(format("SDK level unsupported. latest supported SDK is %s", MAX_SDK),
                                1);
                    }
                },
                () -> {
                    // A missing or malformed url fails with code 3, the same code used by the
                    // appid and CUID checks.
                    String url = (String) settings.getMetaValue("url");
                    if (url == null || !UrlUtils.isValidUrl(url)) {
                        throw new StartupException(format("Service not configured properly, no meta-data for key %s\n " +
                                "please add a meta-data field with this key to Vantora service in your application manifest ",
                                "url"), 3);
                    }
                },
                () -> {
                    String appId = (String) settings.getMetaValue("appid");
                    if (appId == null) {
                        throw new StartupException(format("SDK StartupSettings or Nimbusjob service not configured properly, " +
                                "no %s is configured in your StartupSettings or no meta-data for key %s\n " +
                                "in Nimbusjob service in your application manifest ", "appid", "appid"), 3);
                    }
                    // The anchored, case-insensitive pattern accepts only the 8-4-4-4-12 hex
                    // layout; because of the anchors, find acts as a full match.
                    Pattern pattern = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(appId);
                    if (!matcher.find()) {
                        throw new StartupException(format("SDK StartupSettings or Nimbusjob service not configured properly, " +
                                "invalid %s was provided \n in StartupSettings or in meta-data for key %s\n " +
                                "in Nimbusjob service in your application manifest ", "appid", "appid"), 3);

                    }
                },
                () -> {
                    String cuid = (String) settings.getMetaValue("CUID");

                    // A missing CUID passes; a CUID of "abc" fails, while "abcd" passes.
                    if (cuid != null && cuid.length() < 4) {
                        throw new StartupException(format("Session didn't start, CUID:%s format is invalid,CUID must be at least 4 characters long!"
                                , cuid), 3);
                    }
                },
                () -> {
                    // Opt-out is read from preferences, so a stored optOut stops startup with code
                    // 8 before the sampling decision runs.
                    checkOptOut(context);
                },
                // setting monitoring session.
                () -> {
                    Integer monitorSessionRatio = settings.getMetaValueOrDefault("monitorSessionRatio", null);
                    Integer deviceRatio = settings.getMetaValueOrDefault("deviceMonitorSessionRation", null);
                    try {
                        // decideMonitorSession reports its choice through the callback into
                        // monitorSession. If it throws, the value already in the settings, or true
                        // by default, decides below.
                        SessionConfigManager.decideMonitorSession(context, deviceRatio, monitorSessionRatio,
                                value -> settings.putMetaValue("monitorSession", value));
                    } catch (Exception e) {
                        LOG.logException('e', "this exception shouldn't happen.. ", e);
                    }

                    // A false value ends startup with code 8, the same code as opt-out.
                    Boolean monitored = settings.getMetaValueOrDefault("monitorSession", TRUE);
                    if (!monitored) {
                        throw new StartupException("Session configured to not be monitored", 8);
                    }

                },
                () -> {
                    // The grant is checked through the injected PermissionChecker, and a missing
                    // INTERNET grant fails with code 5.
                    if (!permissionChecker.isGranted(Manifest.permission.INTERNET)) {
                        throw new StartupException(format("%s permission is required.", Manifest.permission.INTERNET),
                                5);
                    }
                },
                () -> {

                    if (!settings.isOtherProcess())
                        return; // we run on main process shouldn't do anything here

                    ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
                    if (am == null)
                        return; // Couldn't acquire ActivityManager, skipping test
                    // With no running-process list, or fewer than two entries, the check passes.
                    // Otherwise it looks for this process's pid in the list.
                    int myPid = android.os.Process.myPid();
                    // should check only process with the configured process name
                    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                    // skip test if there's no process to check against
                    if ((procList == null) || (procList.size() < 2)) {
                        return;
                    }
                    for (ActivityManager.RunningAppProcessInfo info : procList) {
                        // Throws when the entry for this pid carries the configured process name
                        // or is not in the foreground; the code treats either case as a recursive
                        // start from another process.
                        String process = settings.getProcessName();
                        // additional validation for process name
                        if ((info.pid == myPid) && ((info.processName.equals(process))
                                || (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND != info.importance))) {
                            LOG.log('e', "detected what most likely is an invocation from a remote service running " +
                                    "on a separated process. process name %s", process);
                            throw new StartupException("Detected Recursive invocation, Are you " +
                                    "calling Nimbus sdk from An App onCreate method", 4);
                        }
                    }
                },
        });
    }

    /**
     * A missing optOut key counts as false, so only an explicit true stops startup.
     */
    public static void checkOptOut(Context context) throws StartupException {
        PreferenceStore storage = new PreferenceStore(context);
        if (storage.getBoolean("optOut", false)) {
            throw new StartupException("User has opted out from Session monitoring",
                    8);
        }
    }

    /**
     * Accepts an Application, or a context whose application context is one. A null context throws
     * inside the try; that error is logged and the method ends in AgentException.
     */
    public static Application requireApplication(Context context) throws AgentException {
        Application application = null;
        try {
            // try using the context
            if (context instanceof Application) {
                application = (Application) context;
            } else if (context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
            }
        } catch (Exception e) {
            // failed getting application.
            LOG.log('e', "Failed extracting application context %s", e.getMessage());
        }

        if (application == null) {
            throw new AgentException("Provided context is not application context or context was not provided, please provide an application context via nimbus startup settings");
        }
        return application;
    }

    /**
     * Called only after the url check has passed. The CUID, which may be null, is joined onto the
     * url by UrlUtils.join, and the result replaces the stored url.
     */
    public final void updateUrl() {
        String url = settings.getMetaValueOrDefault("url", null);
        String cuid = settings.getMetaValueOrDefault("CUID", null);
        url = UrlUtils.join(url, cuid);
        settings.putMetaValue("url", url);
    }

    public void runChecks() throws StartupException {
        // The first failing check throws out of the loop, so later checks and the settings updates
        // below are skipped.
        for (StartupCheck check : this.checks) {
            check.run();
        }

        // localConfig is written only after every check has passed.
        if (config != null) {
            settings.putMetaValue("localConfig", config);
        }
        updateUrl();
    }

    /**
     * A functional interface, so each check can be a lambda that throws StartupException.
     */
    public interface StartupCheck {
        void run() throws StartupException;
    }
}

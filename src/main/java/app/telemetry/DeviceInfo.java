/*
 * Collects device, app, network and performance facts into public fields, mostly through setters,
 * and create() turns them into one JSON object. Primitive fields start at Java defaults (0,
 * false), while boxed and reference fields start as null. create() guards screenResolution,
 * compression and the render size itself, and hands the other fields to JsonUtils.safePut as they
 * are. configVersion and refreshConfig are volatile so that a value written on one thread is seen
 * by readers on other threads.
 */
package app.telemetry;

import android.graphics.Point;

import org.json.JSONObject;

import app.telemetry2.JsonUtils;
import config.ImageSettings;

/**
 * Device and app facts of the session (registry plugin 13), filled by DeviceInfoCollector and the
 * monitors, written out as JSON by create().
 */
public class DeviceInfo {

    /**
     * Stays null until setScreenResolution runs; create() then writes it as "x" + "x" + "y", for
     * example 1080x2340.
     */
    public Point screenResolution;
    public double screenHeight;
    public double screenWidth;
    public double screenSize;
    public String fullAppVersion;
    public String appVersion;
    public int appVersionCode;
    public String appName;
    public String osVersion;
    public String manufacturer;
    public String model;
    public int ram;
    public String core;
    /** The screen density in dpi. */
    public int memoryLevel;
    public String connection;
    public String connectionSubType;
    public String orientation;
    public boolean rooted;
    public boolean darkMode;
    public boolean firstLaunch;
    public boolean firstLaunchAfterUpgrade;
    public ImageSettings compression;
    /**
     * Boxed so that a location never set stays null, apart from a real 0.0 coordinate.
     */
    public Double latitude;
    public Double longitude;
    public String referrerInfo;
    /**
     * Boxed for the same reason: null means the metric was never set, unlike a measured 0.
     */
    public Integer avgCPU;
    public Integer avgNetwork;
    public Float memRatio;
    public Integer performanceGrade;
    /**
     * Set together with renderHeight by setRenderResolution; create() checks only this one before
     * writing both.
     */
    public Integer renderWidth;
    public Integer renderHeight;

    /** The version of the configuration in use ("0" before one is known). */
    public volatile String configVersion = "0";
    /**
     * Read through shouldRefreshConfig(); volatile because it may be written and read on different
     * threads.
     */
    public volatile boolean refreshConfig;

    public String getConfigVersion() {
        return configVersion;
    }

    public boolean shouldRefreshConfig() {
        return refreshConfig;
    }

    public void setScreenResolution(Point screenResolution) {
        this.screenResolution = screenResolution;
    }

    public void setScreenHeight(double screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(double screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenSize(double screenSize) {
        this.screenSize = screenSize;
    }

    /** "name (code)". */
    public void setFullAppVersion(String versionName, int versionCode) {
        // For example, "2.3.1" and 45 give "2.3.1 (45)".
        this.fullAppVersion = versionName + " (" + versionCode + ")";
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public void setCore(String core) {
        this.core = core;
    }

    /**
     * The density goes into the memoryLevel field, and create() writes that field under the key
     * "densityDpi".
     */
    public void setDensityDpi(int densityDpi) {
        this.memoryLevel = densityDpi;
    }

    public int getDensityDpi() {
        return memoryLevel;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setConnectionSubType(String connectionSubType) {
        this.connectionSubType = connectionSubType;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public void setFirstLaunchAfterUpgrade(boolean firstLaunchAfterUpgrade) {
        this.firstLaunchAfterUpgrade = firstLaunchAfterUpgrade;
    }

    public void setCompression(ImageSettings compression) {
        this.compression = compression;
    }

    public void setLatitude(double latitude) {
        // The double is autoboxed into the Double field, so once this runs the field is never null
        // again.
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setReferrerInfo(String referrerInfo) {
        this.referrerInfo = referrerInfo;
    }

    public void setAvgCPU(int avgCPU) {
        this.avgCPU = avgCPU;
    }

    public void setAvgNetwork(int avgNetwork) {
        this.avgNetwork = avgNetwork;
    }

    public void setMemRatio(float memRatio) {
        this.memRatio = memRatio;
    }

    public void setPerformanceGrade(int performanceGrade) {
        this.performanceGrade = performanceGrade;
    }

    /**
     * For example, (720, 1280) is written by create() as "renderResolution": "720x1280".
     */
    public void setRenderResolution(int width, int height) {
        this.renderWidth = width;
        this.renderHeight = height;
    }

    /** The facts as JSON; unset values are left out. */
    public JSONObject create() {
        JSONObject json = new JSONObject();
        if (screenResolution != null) {
            JsonUtils.safePut(json, "screenResolution", screenResolution.x + "x" + screenResolution.y);
        }
        // These primitive fields have no unset state, so 0 or false is written when no setter ran.
        JsonUtils.safePut(json, "screenHeight", screenHeight);
        JsonUtils.safePut(json, "screenWidth", screenWidth);
        JsonUtils.safePut(json, "screenSize", screenSize);
        JsonUtils.safePut(json, "fullAppVersion", fullAppVersion);
        JsonUtils.safePut(json, "appVersion", appVersion);
        JsonUtils.safePut(json, "appVersionCode", appVersionCode);
        JsonUtils.safePut(json, "appName", appName);
        JsonUtils.safePut(json, "osVersion", osVersion);
        JsonUtils.safePut(json, "manufacturer", manufacturer);
        JsonUtils.safePut(json, "model", model);
        JsonUtils.safePut(json, "ram", ram);
        JsonUtils.safePut(json, "core", core);
        JsonUtils.safePut(json, "densityDpi", memoryLevel);
        JsonUtils.safePut(json, "connection", connection);
        JsonUtils.safePut(json, "connectionSubType", connectionSubType);
        JsonUtils.safePut(json, "orientation", orientation);
        JsonUtils.safePut(json, "rooted", rooted);
        JsonUtils.safePut(json, "darkMode", darkMode);
        JsonUtils.safePut(json, "firstLaunch", firstLaunch);
        JsonUtils.safePut(json, "firstLaunchAfterUpgrade", firstLaunchAfterUpgrade);
        // Scale and quality are both written from the ImageSettings only when compression was set.
        if (compression != null) {
            JsonUtils.safePut(json, "scale", compression.getScale());
            JsonUtils.safePut(json, "quality", compression.getQuality());
        }
        JsonUtils.safePut(json, "latitude", latitude);
        JsonUtils.safePut(json, "longitude", longitude);
        JsonUtils.safePut(json, "referrerInfo", referrerInfo);
        JsonUtils.safePut(json, "avgCPU", avgCPU);
        JsonUtils.safePut(json, "avgNetwork", avgNetwork);
        JsonUtils.safePut(json, "memRatio", memRatio);
        JsonUtils.safePut(json, "performanceGrade", performanceGrade);
        // Both parts come from the same setRenderResolution call, so renderHeight is set whenever
        // renderWidth is.
        if (renderWidth != null) {
            JsonUtils.safePut(json, "renderResolution", renderWidth + "x" + renderHeight);
        }
        return json;
    }
}

/*
 * Picks image compression settings and a bitmap pixel format for the host device and pushes the
 * settings to it. The constructor fills a setting for each density bucket plus two click-map
 * settings, then sends the host the setting for its own dpi. getSettings maps a dpi to a bucket
 * through densityFor and, for click-map events, compares the bucket setting with a click-map one.
 * applyConfig overwrites buckets and the pixel format from configuration and pushes the host's
 * setting again.
 */
package config;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.events2.EventType;
import app.telemetry.DeviceInfo;
import app.telemetry2.EnumUtils;

public class BitmapCache implements ConfigSource {

    public static final Bitmap.Config DEFAULT_PIXEL_CONFIG;

    static {
        DEFAULT_PIXEL_CONFIG = Bitmap.Config.RGB_565;
    }

    public final DeviceInfo host;
    /**
     * The constructor fills every Density key and applyConfig only replaces entries, so a bucket
     * from densityFor always finds a value.
     */
    public final Map<Density, SizeSettings> settingsByDensity = new HashMap<>();
    /**
     * True from API 26 (O); it picks ARGB_8888 and turns applyPixelConfig into a no-op.
     */
    public final boolean supportsHardwareConfig;

    public final ImageSettings lowDensitySettings;
    public final ImageSettings highDensitySettings;

    public Bitmap.Config pixelConfig = DEFAULT_PIXEL_CONFIG;

    public enum Density {
        Low,
        Medium,
        High,
        XXHigh,
        XXXHigh;

        static public Density[] allDensities() {
            return new Density[]{Low, Medium, High, XXHigh, XXXHigh};
        }
    }

    public BitmapCache(DeviceInfo host) {
        this.host = host;
        // Low and Medium share one instance and XXHigh and XXXHigh another; the fields are final,
        // so sharing cannot leak edits between buckets.
        SizeSettings defaultSettings = new SizeSettings(4, 60);
        settingsByDensity.put(Density.Low, defaultSettings);
        settingsByDensity.put(Density.Medium, defaultSettings);
        settingsByDensity.put(Density.High, new SizeSettings(6, 50));
        defaultSettings = new SizeSettings(8, 40);
        settingsByDensity.put(Density.XXHigh, defaultSettings);
        settingsByDensity.put(Density.XXXHigh, defaultSettings);
        lowDensitySettings = new SizeSettings(2, 70);
        highDensitySettings = new SizeSettings(3, 60);

        supportsHardwareConfig = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (supportsHardwareConfig) {
            pixelConfig = Bitmap.Config.ARGB_8888;
        }

        // Runs after the maps and pixel format are set, so the host gets a complete setting for
        // its dpi; 160 dpi, for example, maps to Medium and sends scale 4, quality 60.
        ImageSettings settings = getSettingsForDpi(host.getDensityDpi());
        host.setCompression(settings);
    }

    public Bitmap.Config getPixelConfig() {
        return pixelConfig;
    }

    public ImageSettings getSettings(int dpi, EventType eventType) {
        Density density = densityFor(dpi);
        SizeSettings settings = settingsByDensity.get(density);
        if (eventType == EventType.clickMap && settings != null) {
            ImageSettings clickMapSettings = settingsFor(density);
            // compareTo is at most 0 when the bucket's scale is larger, or scales tie and its
            // quality is not higher; Medium (4,60) against the low click-map (2,70) gives -2, so
            // (2,70) is returned.
            if (settings.compareTo(clickMapSettings) <= 0) {
                return clickMapSettings;
            }
        }
        return settings;
    }

    public final ImageSettings settingsFor(Density density) {
        switch (density) {
            case Low:
            case Medium:
            case High:
                return lowDensitySettings;
        }
        return highDensitySettings;
    }

    // Maps a screen density in dpi to its density bucket; unknown values fall back to High
    public final Density densityFor(int dpi) {
        // With the platform dpi constants: exactly 120 is Low, 121-239 Medium, 240-320 High,
        // 321-480 XXHigh, 481-640 XXXHigh; below 120 or above 640 reaches the fallback.
        if (DisplayMetrics.DENSITY_LOW == dpi)
            return Density.Low;
        if (DisplayMetrics.DENSITY_LOW < dpi && DisplayMetrics.DENSITY_HIGH > dpi)
            return Density.Medium;
        if (DisplayMetrics.DENSITY_HIGH <= dpi && DisplayMetrics.DENSITY_XHIGH >= dpi)
            return Density.High;
        if (DisplayMetrics.DENSITY_XHIGH < dpi && DisplayMetrics.DENSITY_XXHIGH >= dpi)
            return Density.XXHigh;
        if (DisplayMetrics.DENSITY_XXHIGH < dpi && DisplayMetrics.DENSITY_XXXHIGH >= dpi)
            return Density.XXXHigh;
        return Density.High;
    }

    /**
     * Has effect only below API 26; a null value leaves the current format.
     */
    public final void applyPixelConfig(Bitmap.Config value) {
        if (!supportsHardwareConfig) {
            if (value != null) {
                pixelConfig = value;
            }
        }
    }

    public ImageSettings getSettingsForDpi(int dpi) {
        return getSettings(dpi, null);
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        // SessionConfigManager calls applyConfig only when this collection contains the
        // configuration's version.
        return ConfigNode.CONFIG_KEYS;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyConfig(ConfigNode config) {
        ConfigNode compressionSettings = config.getNode("compressionSettings");
        String pixelStoragePolicy = compressionSettings.getValue("PixelStoragePolicy");
        if (pixelStoragePolicy != null) {
            // The policy name is matched to a Bitmap.Config constant ignoring case and removed
            // from the node before the density entries are read.
            Bitmap.Config value = EnumUtils.valueOfIgnoreCase(Bitmap.Config.class, pixelStoragePolicy);
            compressionSettings.remove("PixelStoragePolicy");
            applyPixelConfig(value);
        }
        for (Pair<String, Object> entry : compressionSettings) {
            if (!(entry.second instanceof Map)) {
                continue;
            }
            Map<String, Object> compressionSetting = (Map<String, Object>) entry.second;
            // Missing keys fall back to scale 2 and quality 20, not to the bucket's previous
            // values: an entry "xxhigh": {"quality": 55} sets XXHigh to (2,55) and leaves XXXHigh
            // as it was.
            int scaleFactor = !compressionSetting.containsKey("scaleFactor") ? 2 :
                    (Integer) compressionSetting.get("scaleFactor");
            int quality = !compressionSetting.containsKey("quality") ? 20 :
                    (Integer) compressionSetting.get("quality");
            Density density = EnumUtils.valueOfIgnoreCase(Density.class, entry.first);
            if (density != null) {
                SizeSettings sizeSettings = new SizeSettings(scaleFactor, quality);
                settingsByDensity.put(density, sizeSettings);
            }
        }

        // Pushes the host's setting again so the new values take effect.
        host.setCompression(getSettingsForDpi(host.getDensityDpi()));
    }

    public static class SizeSettings implements ImageSettings, Comparable<ImageSettings> {
        public final int scale;
        public final int quality;

        public SizeSettings(int scale, int quality) {
            this.scale = scale;
            this.quality = quality;
        }

        @Override
        public int getScale() {
            return scale;
        }

        @Override
        public int getQuality() {
            return quality;
        }

        // Larger scale sorts first; equal scales are ordered by quality
        @Override
        public int compareTo(ImageSettings o) {
            int result = (scale - o.getScale()) * -1;
            return result == 0 ? (quality - o.getQuality()) : result;
        }
    }
}

/*
 * Sets WebView force-dark mode and strategy, using the platform WebSettings call when the
 * framework supports the feature and otherwise the compatibility wrapper obtained from
 * CompatFactory. When neither path supports it, the unsupported-feature exception is thrown, so
 * callers need to check support first.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

import webview.compat.CompatFactory;
import webview.compat.DarkModeCompat;
import webview.compat.WebViewFeature;

public class WebViewDarkMode {
    private static DarkModeCompat getForceDarkSettings(WebSettings webSettings) {
        return CompatFactory.getInstance().forDarkMode(webSettings);
    }

    @SuppressLint("NewApi")
    public static void setForceDark(WebSettings webSettings, int forceDarkMode) {
        WebViewFeature forceDarkFeature = WebViewFeature.FORCE_DARK;
        if (forceDarkFeature.isSupportedByFramework()) {
            webSettings.setForceDark(forceDarkMode);
        } else if (forceDarkFeature.isSupportedByCompat()) {
            getForceDarkSettings(webSettings).setForceDark(forceDarkMode);
        } else {
            throw WebViewFeature.unsupportedFeature();
        }
    }

    @SuppressLint("NewApi")
    public static void setForceDarkStrategy(WebSettings webSettings, int forceDarkStrategy) {
        // The strategy has no framework path here; only the compatibility layer is tried.
        if (WebViewFeature.FORCE_DARK_STRATEGY.isSupportedByCompat()) {
            getForceDarkSettings(webSettings).setForceDarkStrategy(forceDarkStrategy);
        } else {
            throw WebViewFeature.unsupportedFeature();
        }
    }
}

package app.webview;

import webview.compat.WebViewFeature;

public class WebFeatureCheck {
    /**
     * Passes the feature name to WebViewFeature unchanged.
     */
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.isSupported(feature);
    }
}

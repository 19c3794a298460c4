/*
 * Delegates feature checks to the static androidx WebViewFeature method.
 */
package app.webview;

import androidx.webkit.WebViewFeature;

public class WebFeatureCheck {
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}

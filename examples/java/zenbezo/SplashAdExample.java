/*
 * Calls the SplashAd plugin's show, hide and close-button actions through a CordovaHost in a fixed
 * order. After each call it settles fragment transactions and the main looper, then prints the
 * return value and the splash state that state reads from the dialog fragment's views.
 */
package zenbezo;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zenbezo.splashplugin.SplashAd;
import host.CordovaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.main.R;

import static org.robolectric.Shadows.shadowOf;

/** Runs the SplashAd plugin's actions as a Cordova host does, and prints what came back and what shows. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdExample {

    /** A 1x1 PNG, base64. */
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void run() throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so anything the plugin decodes in
        // the background is done before the state is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CordovaHost host = new CordovaHost();
        SplashAd plugin = host.load("SplashAd", new SplashAd());
        // The calls include shows with the image and either true or false, close-button toggles,
        // hides, shows with an empty string, and a show missing its second argument.
        String[][] calls = {{"show", "[\"" + PNG + "\",true]"}, {"show", "[\"" + PNG + "\",false]"},
                {"showCloseButton", "[]"}, {"hideCloseButton", "[]"}, {"hide", "[]"},
                {"show", "[\"\",false]"}, {"hide", "[]"}, {"show", "[\"\"]"}};
        for (String[] call : calls) {
            boolean result = host.exec(plugin, call[0], call[1]);
            // A DialogFragment appears through a fragment transaction, which has to be executed
            // before findFragmentByTag can see it.
            host.activity.getFragmentManager().executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idle();
            // The base64 image is replaced with <png> so the printed line stays short.
            System.out.println(call[0] + " " + call[1].replace(PNG, "<png>") + " -> " + result + "; " + state(host));
        }
    }

    static String state(CordovaHost host) {
        DialogFragment splash = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(SplashAd.DIALOG_FRAGMENT_TAG);
        // The splash counts as hidden when the fragment is missing, has no dialog, or its dialog
        // isn't showing.
        if (splash == null || splash.getDialog() == null || !splash.getDialog().isShowing()) {
            return "splash hidden";
        }
        View view = splash.getView();
        ImageView image = view.findViewById(R.id.imageView_splash);
        return "splash showing, image " + (image.getDrawable() == null ? "none" : image.getDrawable().getClass().getSimpleName())
                + ", close " + (view.findViewById(R.id.imageButton_close).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", skip " + (view.findViewById(R.id.button_skip).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", spinner " + (ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()) ? "on" : "off");
    }
}

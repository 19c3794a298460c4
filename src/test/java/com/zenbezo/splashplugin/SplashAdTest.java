/*
 * Loads the SplashAd Cordova plugin into a CordovaHost and drives it through exec with JSON
 * argument strings, checking the dialog fragment it shows and the buttons inside it. AsyncTask
 * work is made to run inline. Each exec flushes pending fragment transactions and idles the main
 * looper, so the visible state can be checked right after it. splashView returns the fragment's
 * view only while its dialog is showing, so null means the splash is hidden.
 */
package com.zenbezo.splashplugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import host.CordovaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import zenbezo.SplashAdExample;

import app.main.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private CordovaHost host;
    private SplashAd plugin;

    @Before
    public void setUp() {
        // Runs any AsyncTask work the plugin starts synchronously on the calling thread, so it has
        // finished when exec returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new CordovaHost();
        plugin = host.load("SplashAd", new SplashAd());
    }

    private boolean exec(String action, String args) throws Exception {
        boolean result = host.exec(plugin, action, args);
        host.activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private View splashView() {
        DialogFragment splash = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(SplashAd.DIALOG_FRAGMENT_TAG);
        return splash != null && splash.getDialog() != null && splash.getDialog().isShowing() ? splash.getView() : null;
    }

    @Test
    public void showsBase64ImageOnceAndHides() throws Exception {
        assertTrue(exec("show", "[\"" + SplashAdExample.PNG + "\",true]"));
        ImageView image = splashView().findViewById(R.id.imageView_splash);
        // The image decoded from SplashAdExample.PNG is expected to be one pixel wide.
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A second show while the splash is visible is refused.
        assertFalse(exec("show", "[\"\",false]"));
        assertTrue(exec("hide", "[]"));
        assertNull(splashView());
    }

    @Test
    public void emptySourceShowsBundledDrawableAndButtonsToggle() throws Exception {
        // Before any show, the button calls return false.
        assertFalse(exec("showCloseButton", "[]"));
        assertTrue(exec("show", "[\"\",false]"));
        View view = splashView();
        assertNotNull(((ImageView) view.findViewById(R.id.imageView_splash)).getDrawable());
        assertTrue(exec("hideCloseButton", "[]"));
        // hideCloseButton is expected to hide the skip button as well, and showCloseButton to make
        // both the close and skip buttons visible again.
        assertEquals(View.GONE, view.findViewById(R.id.button_skip).getVisibility());
        assertTrue(exec("showCloseButton", "[]"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageButton_close).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_skip).getVisibility());
        // Clicking skip dismisses the splash once the looper has run.
        view.findViewById(R.id.button_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splashView());
        // An argument array missing the second value is refused.
        assertFalse(exec("show", "[\"\"]"));
    }

    @Test
    public void closeButtonAlsoClosesSpinnerAndLaterButtonCallsAreRefused() throws Exception {
        assertTrue(exec("show", "[\"\",true]"));
        assertTrue(exec("showCloseButton", "[]"));
        splashView().findViewById(R.id.imageButton_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splashView());
        // No shown dialog, the spinner included, is still showing after the close.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        // Once the splash is closed, the button calls are refused.
        assertFalse(exec("hideCloseButton", "[]"));
    }
}

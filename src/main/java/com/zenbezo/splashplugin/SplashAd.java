/*
 * Cordova plugin that shows a full-screen splash dialog with an optional loading spinner over it,
 * and hides it or toggles its close and skip buttons on request. The "show" action builds a
 * SplashDialogFragment from args[0], the image source, and reads args[1] as the spinner flag. The
 * "hide", "showCloseButton" and "hideCloseButton" actions act only on a fragment that "show" has
 * already created. The spinner sits in a static field so the fragment's buttons can close it
 * through dismissSpinner. Spinner work is posted to the UI thread, and results go back only as the
 * boolean that execute returns.
 */
package com.zenbezo.splashplugin;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SplashAd extends CordovaPlugin {

    public static final String DIALOG_FRAGMENT_TAG = "Splash";

    /**
     * The fragment built by the last successful "show"; it stays set after dismissal, so the next
     * "show" finds it and dismisses it again before replacing it.
     */
    private SplashDialogFragment dialogFragment;
    /**
     * Static so that the static dismissSpinner, which the fragment calls, can reach it; null
     * whenever no spinner is up.
     */
    private static ProgressDialog spinnerDialog = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        boolean success = false;

        if (action.equals("show")) {

            // A splash whose dialog is still on screen makes "show" return false; an old fragment
            // whose dialog is gone is dismissed and then replaced.
            if (dialogFragment != null) {
                if (isDialogShowing()) {
                    return false;
                } else {
                    dialogFragment.dismiss();
                }
            }

            try {
                // A missing or mistyped argument throws JSONException, which the catch below turns
                // into a false result.
                String src = args.getString(0);
                Boolean spinner = args.getBoolean(1);

                if (src != null) {
                    this.dialogFragment = SplashDialogFragment.newInstance(src);
                    // Not cancelable, so the back key does not close the splash; only "hide" or
                    // the close and skip buttons do.
                    this.dialogFragment.setCancelable(false);
                    this.dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

                    this.dialogFragment.show(cordova.getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
                    // spinnerStart only posts its work, so the spinner appears on a later
                    // UI-thread turn, after the dialog show has been queued.
                    if (spinner)
                        spinnerStart();

                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            // Any action other than "show" returns false before a fragment exists; an action name
            // not matched below also leaves false.
            if (this.dialogFragment != null) {
                if (action.equals("hide")) {
                    // The spinner is stopped first so it does not outlive the splash it covers.
                    spinnerStop();
                    this.dialogFragment.dismiss();
                    success = true;
                } else if (action.equals("showCloseButton")) {
                    success = this.dialogFragment.showCloseBtn();
                } else if (action.equals("hideCloseButton")) {
                    success = this.dialogFragment.hideCloseBtn();
                }
            }
        }

        return success;
    }

    /**
     * Any old spinner is closed first so the static field holds one dialog at a time. The default
     * ProgressDialog look is replaced by a transparent, undimmed window holding a horizontally
     * centered ProgressBar with 500 pixels of top padding.
     */
    private void spinnerStart() {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                spinnerStop();
                spinnerDialog = new ProgressDialog(webView.getContext());
                spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        spinnerDialog = null;
                    }
                });
                spinnerDialog.setCancelable(false);
                spinnerDialog.setIndeterminate(true);

                final RelativeLayout outerContainer = new RelativeLayout(cordova.getActivity());
                outerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                outerContainer.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                final RelativeLayout innerContainer = new RelativeLayout(cordova.getActivity());
                innerContainer.setGravity(Gravity.CENTER);
                innerContainer.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ProgressBar progressBar = new ProgressBar(webView.getContext());
                progressBar.setPadding(0, 500, 0, 0);
                RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                childParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                progressBar.setLayoutParams(childParams);
                innerContainer.addView(progressBar);
                outerContainer.addView(innerContainer);

                spinnerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                spinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // setContentView runs after show so the custom layout replaces the content the
                // ProgressDialog builds when it is first shown.
                spinnerDialog.show();
                spinnerDialog.setContentView(outerContainer);
            }
        });
    }

    /**
     * Posted rather than direct, so the dismissal happens after this call returns, on the UI
     * thread.
     */
    private void spinnerStop() {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                dismissSpinner();
            }
        });
    }

    /**
     * On the UI thread. The splash's close and skip buttons call it too, so the spinner closes
     * with the splash as on "hide".
     */
    static void dismissSpinner() {
        // Clearing the field after dismissing means a second call, for example from "hide" after a
        // button tap, does nothing.
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            spinnerDialog.dismiss();
            spinnerDialog = null;
        }
    }

    /**
     * False while the fragment has no dialog, such as before it has been created.
     */
    private boolean isDialogShowing() {
        dialogFragment.getDialog();
        return (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing());
    }
}

/*
 * Dialog fragment that shows one image from a source string and, on request, a close button and a
 * skip button that both close the splash and its spinner. Its layout, view ids and fallback
 * drawable are looked up by name at runtime in the app's resources. An empty source shows the
 * packaged drawable at once. Any other source is loaded on a background AsyncTask and read as a
 * web URL, then as base64, then as a file path. The close-button request is stored in a flag, so a
 * request made before the view exists is applied when onCreateView runs.
 */
package com.zenbezo.splashplugin;

import android.app.Application;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashDialogFragment extends DialogFragment {

    public static final String ARG_SRC = "src";
    /**
     * Whole-string match for groups of four base64 characters, the last group possibly ending in
     * "=" or "=="; "abcd" and "ab==" match, "abc" does not. A file path made only of letters,
     * digits, "+" and "/" with a length that is a multiple of four also matches.
     */
    private static final String REGEX_64_MATCH = "([A-Za-z0-9+/]{4})*" +
            "([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";

    /**
     * Filled from the arguments bundle in onCreate; onCreateView calls isEmpty on it, so it must
     * be non-null by then.
     */
    private String mSrc;
    private boolean mShouldShowCloseBtn;

    /**
     * The source goes into the arguments bundle rather than a field, so a fragment the system
     * recreates reads it back in onCreate.
     */
    static SplashDialogFragment newInstance(String src) {
        SplashDialogFragment f = new SplashDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SRC, src);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mSrc = args.getString(ARG_SRC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Application app = getActivity().getApplication();

        // getIdentifier looks up resources by name at runtime and returns 0 when the name is not
        // found.
        View rootView = inflater
                .inflate(app.getResources().getIdentifier("dialog_splash", "layout", app.getPackageName()), container, false);

        if (mSrc.isEmpty()) {
            setDefaultImage(rootView);
        } else {
            asyncSetImage(rootView);
        }

        // Applies a showCloseBtn call made before this view existed.
        if (mShouldShowCloseBtn){
            showCloseBtn(rootView);
        }

        return rootView;
    }

    private void setDefaultImage(final View rootView) {
        Application app = getActivity().getApplication();
        ImageView imageView = rootView
                .findViewById(app.getResources().getIdentifier("imageView_splash", "id", app.getPackageName()));
        imageView.setImageResource(app.getResources().getIdentifier("screen", "drawable", app.getPackageName()));
    }

    /**
     * Loading runs off the main thread; onPostExecute runs on it and drops the image if the
     * fragment was removed meanwhile. A null result clears the ImageView.
     */
    private void asyncSetImage(final View rootView) {
        new AsyncTask<Void, Void, Drawable>() {

            @Override
            protected Drawable doInBackground(Void... params) {
                return getImageDrawable();
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if ((rootView != null) && isAdded()) {
                    Application app = getActivity().getApplication();
                    ImageView imageView = rootView
                            .findViewById(app.getResources().getIdentifier("imageView_splash", "id", app.getPackageName()));
                    if (imageView != null) {
                        imageView.setImageDrawable(result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs on the background thread, so a slow download does not block the UI. Only a failed URL
     * read is caught here, returning null.
     */
    private Drawable getImageDrawable() {
        if (Patterns.WEB_URL.matcher(mSrc).matches()) {
            try (InputStream in = new URL(mSrc).openStream()) {
                return Drawable.createFromStream(in, "src");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else if (isBase64(mSrc)) {
            byte[] decodedString = Base64.decode(mSrc.getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // getResources needs the fragment attached; when it is not, a fully transparent color
            // (ARGB 0) is returned in place of the bitmap.
            return (isAdded()) ? new BitmapDrawable(getResources(), bitmap) : new ColorDrawable(0);
        } else {
            return Drawable.createFromPath(mSrc);
        }
    }

    /**
     * With no view yet, this returns true and leaves the flag for onCreateView to apply; otherwise
     * the result of applying it now is returned.
     */
    public boolean showCloseBtn() {
        mShouldShowCloseBtn = true;
        return (getView() != null) ? showCloseBtn(getView()) : true;
    }

    /**
     * Returns false only when the layout has no close button. The visibility and listener changes
     * are posted through the button so they run on the UI thread, since callers such as the plugin
     * may be on another thread. Both buttons close the spinner before the dialog.
     */
    private boolean showCloseBtn(final View rootView) {

        Application app = getActivity().getApplication();
        int idClose = app.getResources().getIdentifier("imageButton_close", "id", app.getPackageName());
        int idSkip = app.getResources().getIdentifier("button_skip", "id", app.getPackageName());

        final View btn = rootView
                .findViewById(idClose);
        final View skipBtn = rootView
                .findViewById(idSkip);

        if (btn == null) {
            return false;
        }

        btn.post(new Runnable() {
            @Override
            public void run() {
                skipBtn.setVisibility(View.VISIBLE);
                skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SplashAd.dismissSpinner();
                        dismiss();
                    }
                });
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SplashAd.dismissSpinner();
                        dismiss();
                    }
                });
            }
        });
        return true;
    }

    /**
     * The flag is cleared before the checks, so a view created later starts with the buttons
     * hidden even when this call returns false.
     */
    public boolean hideCloseBtn() {

        mShouldShowCloseBtn = false;

        if (getDialog() == null || !getDialog().isShowing() || getView() == null) {
            return false;
        }
        Application app = getActivity().getApplication();

        int idClose = app.getResources().getIdentifier("imageButton_close", "id", app.getPackageName());
        int idSkip = app.getResources().getIdentifier("button_skip", "id", app.getPackageName());

        final View btn = getView().findViewById(idClose);
        final View skipBtn = getView().findViewById(idSkip);

        if (btn == null) {
            return false;
        }

        btn.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are removed as well as the views hidden, so a hidden button no longer
                // closes the splash.
                skipBtn.setVisibility(View.GONE);
                skipBtn.setOnClickListener(null);
                btn.setVisibility(View.GONE);
                btn.setOnClickListener(null);
            }
        });
        return true;
    }

    private boolean isBase64(String imageSrc) {
        // The pattern is compiled again on each call.
        Pattern patron = Pattern.compile(REGEX_64_MATCH);

        Matcher mat = patron.matcher(imageSrc);
        return mat.matches();
    }
}

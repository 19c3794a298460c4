package app.report;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Plug-in points of the report side.
 */
public interface PluginApi {

    /** Carries requests to the report job service. */
    interface Launcher<T> {
        LaunchArgs<T> createRequest(Context context);

        void send(Context context, LaunchArgs<T> request);
    }

    /** One request's extras, written into the transport T. */
    interface LaunchArgs<T> {
        void putString(String key, String value);

        void putInt(String key, int value);

        void putIntegerList(String key, ArrayList<Integer> value);

        void putParcelableList(String key, ArrayList<Parcelable> events);

        void putParcelable(String key, Parcelable value);

        T getTransport();
    }
}

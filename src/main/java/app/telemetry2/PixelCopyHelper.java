package app.telemetry2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * Copies what a SurfaceView shows into a bitmap (registry plugin 30), for plug-ins that draw into
 * surfaces; the result code arrives on the handler.
 */
public class PixelCopyHelper {

    public void copyFromSurfaceView(SurfaceView surface, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        PixelCopy.request(surface, dest, listener, handler);
    }

    public String errorMessage(int resultCode) {
        switch (resultCode) {
            case PixelCopy.SUCCESS:
                return "success";
            case PixelCopy.ERROR_TIMEOUT:
                return "timeout";
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "source has no data";
            case PixelCopy.ERROR_SOURCE_INVALID:
                return "source invalid";
            case PixelCopy.ERROR_DESTINATION_INVALID:
                return "destination invalid";
            default:
                return "unknown error " + resultCode;
        }
    }
}

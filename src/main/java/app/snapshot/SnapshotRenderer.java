package app.snapshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import agent.core.VisibilityFlags;
import app.events.Payload;
import config.BitmapCache;
import config.ImageSettings;
import view.helpers.ViewUtils;

/**
 * Draws the screen into a bitmap for an event's snapshot: the root view is drawn at 1/scale
 * through a MaskingCanvas, so the texts of canvas-masked views come out masked, and the bounds of
 * the masked views are painted over; the bitmap is compressed as JPEG at the settings' quality.
 */
public class SnapshotRenderer {

    public final BitmapCache bitmapCache;

    public SnapshotRenderer(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    /** A screen being drawn: draw operations run on its bitmap. */
    public static class Snapshot {
        public final Bitmap bitmap;

        public Snapshot(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void draw(Consumer<Bitmap> draw) {
            draw.accept(bitmap);
        }
    }

    public Payload render(View root, SensitiveViewDetector.DetectionResult masking, ImageSettings settings) {
        int scale = Math.max(1, settings.getScale());
        int width = Math.max(1, root.getWidth() / scale);
        int height = Math.max(1, root.getHeight() / scale);
        Snapshot snapshot = new Snapshot(Bitmap.createBitmap(width, height, bitmapCache.getPixelConfig()));
        Map<Integer, VisibilityFlags> textRules = new HashMap<>();
        for (CapturedView view : masking.canvasMaskedViews) {
            if (view.getText() != null) {
                textRules.put(ViewUtils.hashIgnoreCase(view.getText().toCharArray()), view.getConfig());
            }
        }
        snapshot.draw(bitmap -> {
            MaskingCanvas canvas = new MaskingCanvas(textRules, bitmap, false);
            canvas.scale(1f / scale, 1f / scale);
            root.draw(canvas);
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            for (CapturedView view : masking.maskedViews) {
                Rect bounds = new Rect(view.getBounds());
                bounds.offset(-origin[0], -origin[1]);
                canvas.drawRect(bounds, MaskingCanvas.maskPaint);
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        snapshot.bitmap.compress(Bitmap.CompressFormat.JPEG, settings.getQuality(), out);
        snapshot.bitmap.recycle();
        byte[] bytes = out.toByteArray();
        return new Payload(bytes, bytes.length);
    }
}

/*
 * Android drawing helpers with some general utilities: trimming a path to a moving window of its
 * length, building straight or cubic curves, measuring how much a matrix scales, scaling bitmaps
 * and saving canvas layers. The path and matrix helpers reuse per-thread scratch objects, a
 * PathMeasure, two Paths and a four-float array, so repeated calls allocate nothing and threads
 * never share them. trimPath and saveLayerAlpha wrap their work in tracing sections and end the
 * section on every return path. The remaining members close streams, compare year-month-day
 * triples, classify network exceptions and hash four floats.
 */
package app.path;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.provider.Settings;

import shape.ServiceConfigProvider;

import protection.strings.StringDecoder;

import java.io.Closeable;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

public final class PathUtils {
    /**
     * Each thread gets its own instance, and trimPath calls setPath on it each time, so no path
     * carries over between calls.
     */
    private static final ThreadLocal<PathMeasure> measureCache = new ThreadLocal<PathMeasure>() {
        @Override
        protected PathMeasure initialValue(){
            return new PathMeasure();
        }
    };
    private static final ThreadLocal<Path> segmentCache = new ThreadLocal<Path>() {
        @Override
        protected Path initialValue(){
            return new Path();
        }
    };
    private static final ThreadLocal<Path> tempPathCache = new ThreadLocal<Path>() {
        @Override
        protected Path initialValue(){
            return new Path();
        }
    };
    /**
     * Shared by getMatrixScale and isDegenerate; each call overwrites all four slots before
     * mapping them.
     */
    private static final ThreadLocal<float[]> pointCache = new ThreadLocal<float[]>() {
        @Override
        protected float[] initialValue(){
            return new float[4];
        }
    };
    private static final float SQRT_HALF;
    static{
        // sqrt(2)/2, so the point (SQRT_HALF, SQRT_HALF) lies one unit from the origin.
        SQRT_HALF = (float) (Math.sqrt(2.0d) / 2.0d);
    }

    // Keeps only the part of the path between the start and end fractions, shifted by the offset fraction.
    public static void trimPath(Path path, float f, float f2, float f3){
        String componentsC = StringDecoder.decode("JJLk"); tracing.Event.beginSection(componentsC);
        PathMeasure pathMeasure = measureCache.get();
        Path path2 = segmentCache.get();
        Path path3 = tempPathCache.get();
        pathMeasure.setPath(path, false);
        float length = pathMeasure.getLength();
        // Start 1 with end 0 returns early, leaving the path untouched.
        if (f == 1.0d){
            if (f2 == 0.0d){
                tracing.Event.endSection(componentsC);
                return;
            }
        }
        // Paths shorter than one unit, and windows spanning nearly the whole length, are also left
        // unchanged.
        if (length < 1.0f || Math.abs((f2 - f) - 1.0f) < 0.01d){
            tracing.Event.endSection(componentsC);
            return;
        }
        // Turns the fractions into distances along the path and orders start before end. The
        // offset shifts both ends by the same distance.
        float f4 = f * length;
        f2 *= length;
        f = Math.min(f4, f2);
        f2 = Math.max(f4, f2);
        f3 *= length;
        f += f3;
        f3 = f2 + f3;
        // Only when both ends pass the end of the path is each wrapped back into [0, length).
        if (f >= length && f3 >= length){
            f = MathUtils.floorMod(f, length);
            f3 = MathUtils.floorMod(f3, length);
        }
        if (f < 0.0f){
            f = MathUtils.floorMod(f, length);
        }
        if (f3 < 0.0f){
            f3 = MathUtils.floorMod(f3, length);
        }

        // Ends that wrap to the same point give an empty window, so the path is reset to nothing.
        if (f == f3){
            path.reset();
            tracing.Event.endSection(componentsC);
            return;
        }

        // When the window crosses the path's start, the start is moved below zero. For example,
        // with length 100, a start of 90 and an end of 10, the start becomes -10.
        if (f >= f3){
            f -= length;
        }
        path2.reset();
        pathMeasure.getSegment(f, f3, path2, true);
        // Worked example: with length 100, start 0.2, end 0.8 and offset 0.5, the window runs from
        // 70 to 130. The first getSegment covers 70 to 100, and this branch appends 0 to 30.
        if (f3 > length){
            path3.reset();
            pathMeasure.getSegment(0.0f, f3 % length, path3, true);
            path2.addPath(path3);
        } else if (f < 0.0f){
            // Appends the wrapped head: for a window of -10 to 10 it adds 90 to 100.
            path3.reset();
            pathMeasure.getSegment(f + length, length, path3, true);
            path2.addPath(path3);
        }
        path.set(path2);

        tracing.Event.endSection(componentsC);
    }

    public static void applyAnimatedTrim(Path path, ServiceConfigProvider config){
        if (config == null) {
            return;
        }

        if (!config.isHidden()) {
            // Start and end are percentages divided by 100, and the offset is divided by 360, so
            // an offset of 360 shifts the window by one full path length. Each value must be a
            // FloatAnimation or the cast throws.
            float start = ((animation.FloatAnimation) config.getStart()).getFloatValue() / 100.0f;
            float end = ((animation.FloatAnimation) config.getEnd()).getFloatValue() / 100.0f;
            float offset = ((animation.FloatAnimation) config.getOffset()).getFloatValue() / 360.0f;
            trimPath(path, start, end, offset);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Runtime exceptions from close are rethrown; only checked exceptions are
                // swallowed.
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Control points are offsets from their endpoints: startControl from the start, endControl from the
     * end. If either is missing, or both are zero-length, a straight line is drawn.
     */
    public static Path createCurvePath(PointF start, PointF end, PointF startControl, PointF endControl){
        Path path = new Path();
        path.moveTo(start.x, start.y);
        if (startControl == null || endControl == null || (startControl.length() == 0.0f && endControl.length() == 0.0f)){
            path.lineTo(end.x, end.y);
        } else{
            // Control points become absolute by adding each offset to its own endpoint.
            path.cubicTo(start.x + startControl.x, start.y + startControl.y, end.x + endControl.x, end.y + endControl.y, end.x, end.y);
        }
        return path;
    }

    public static float getDisplayDensity() {
        // Reads the system resources, not an app Context, so the value does not depend on any
        // Context's configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getAnimatorScale(Context context) {
        // Falls back to 1.0 when the global setting is missing.
        return Settings.Global.getFloat(context.getContentResolver(), StringDecoder.decode("JJLn"), 1.0f);
    }

    public static float getMatrixScale(Matrix matrix){
        float[] fArr = pointCache.get();
        fArr[0] = 0.0f;
        fArr[1] = 0.0f;
        fArr[3] = SQRT_HALF;
        fArr[2] = SQRT_HALF;
        matrix.mapPoints(fArr);
        // Translation cancels in the difference, leaving the length the matrix gives to a unit
        // diagonal vector. A uniform scale of 2 maps the second point to about (1.414, 1.414), and
        // the result is 2.
        return (float) Math.hypot(fArr[2] - fArr[0], fArr[3] - fArr[1]);
    }

    // True when the matrix maps two distinct points onto a shared horizontal or vertical line.
    public static boolean isDegenerate(Matrix matrix){
        float[] fArr = pointCache.get();
        fArr[0] = 0.0f;
        fArr[1] = 0.0f;
        fArr[2] = 37394.73f;
        fArr[3] = 39575.234f;
        matrix.mapPoints(fArr);
        // The floats are compared exactly with ==, so the mapped coordinates must match bit for
        // bit.
        return fArr[0] == fArr[2] || fArr[1] == fArr[3];
    }

    public static int hashFloats(float f, float f2, float f3, float f4){
        int i;
        // A zero argument leaves the running value unchanged rather than zeroing it. For example,
        // (1, 2, 0, 0) gives 527, then 527*31*2 = 32674, which is returned.
        if (f != 0.0f){
            i = (int) (527 * f);
        } else{
            i = 17;
        }
        if (f2 != 0.0f){
            i = (int) (i * 31 * f2);
        }
        if (f3 != 0.0f){
            i = (int) (i * 31 * f3);
        }
        return f4 != 0.0f ? (int) (i * 31 * f4) : i;
    }

    public static boolean isAfter(final int year, final int month, final int day, final int yearToCompare, final int monthToCompare, final int dayToCompare) {
        if (year < yearToCompare) {
            return false;
        } else if (year > yearToCompare) {
            return true;
        }

        if (month < monthToCompare) {
            return false;
        } else if (month > monthToCompare) {
            return true;
        }

        // Equal year and month fall through to the day, and equal triples count as "after".
        return day >= dayToCompare;
    }

    public static boolean isRecoverableNetworkError(final Throwable e) {
        // instanceof also matches subclasses, for example SocketTimeoutException through
        // InterruptedIOException.
        return e instanceof SocketException
                || e instanceof ClosedChannelException
                || e instanceof InterruptedIOException
                || e instanceof ProtocolException
                || e instanceof SSLException
                || e instanceof UnknownHostException
                || e instanceof UnknownServiceException;
    }

    public static Bitmap scaleBitmap(final Bitmap srcBitmap, final int width, final int height) {
        if (srcBitmap.getWidth() == width && srcBitmap.getHeight() == height) {
            // Returns the same instance when the size already matches; the source is recycled only
            // when a new bitmap is made.
            return srcBitmap;
        }

        final Bitmap newBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
        // The source is recycled here, so callers must use only the returned bitmap from now on.
        srcBitmap.recycle();

        return newBitmap;
    }

    public static void saveLayerDefault(Canvas canvas, RectF bounds, Paint paint) {
        saveLayerAlpha(canvas, bounds, paint, 31);
    }

    public static void saveLayerAlpha(Canvas canvas, RectF bounds, Paint paint, int alpha) {
        final String componentsC = StringDecoder.decode("JJLw"); tracing.Event.beginSection(componentsC);
        // The layer stays pushed until the caller restores the canvas; the save count from
        // saveLayer is not returned.
        canvas.saveLayer(bounds, paint);
        tracing.Event.endSection(componentsC);
    }
}

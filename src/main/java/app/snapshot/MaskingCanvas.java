/*
 * A software Canvas over a capture bitmap that rewrites what views draw so that the snapshot hides
 * sensitive content. Each text draw call passes its text through maskChars or maskCharSequence,
 * which look up a rule by a case-insensitive hash of the whole text and swap it for spaces or
 * asterisks of the same length. Bitmap draws skip hardware bitmaps and, with maskAll set, black
 * out bitmaps drawn at the origin. viewRules serve static mode and dynamicViewRules serve dynamic
 * mode; setStaticRules, setDynamicRules and clearRules switch between them. Rendering problems are
 * logged and, when errorReporter is set, also reported.
 */
package app.snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import agent.core.KeyValueSink;
import agent.core.VisibilityFlags;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.MaskingManager;
import app.telemetry2.RepeatedChar;
import view.helpers.ViewUtils;

public final class MaskingCanvas extends Canvas {
  /**
   * Static rules keyed by ViewUtils.hashIgnoreCase of a text; consulted only while dynamicMode is
   * false, and a non-empty map turns on lookups in hasRules.
   */
  public final Map<Integer, VisibilityFlags> viewRules = new HashMap<>();

  public final Map<Integer, VisibilityFlags> dynamicViewRules;
  /**
   * Shared empty result for null or empty text, so maskText and maskString never return null.
   */
  public static final CharSequence emptyText = new StringBuffer();
  public boolean dynamicMode;
  /**
   * Optional sink for rendering errors; while it is null, problems are only logged.
   */
  @Nullable
  public KeyValueSink errorReporter;
  /**
   * When true, bitmaps drawn through drawBitmap(bitmap, left, top, paint) exactly at (0, 0) are
   * replaced by a black box.
   */
  public boolean maskAll;
  /**
   * One black fill paint shared by every instance for those boxes.
   */
  public static final Paint maskPaint = new Paint();
  public static final Logger log = LoggerFactory.getLogger(MaskingCanvas.class);

  static {
    maskPaint.setColor(Color.BLACK);
    maskPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * The given rules are copied into this canvas's own map, so later changes to the caller's map
   * are not seen; a null map leaves the static rules empty.
   */
  public MaskingCanvas(
      Map<Integer, VisibilityFlags> viewRules, Bitmap bitmap, boolean currentDynamicMode) {
    super(bitmap);
    this.dynamicMode = currentDynamicMode;
    this.dynamicViewRules = new HashMap<>();
    if (viewRules != null) {
      this.viewRules.putAll(viewRules);
    }
  }

  /**
   * Works on a String copy of the text, so spans and other CharSequence details are not passed on
   * to the draw call.
   */
  public final CharSequence maskText(CharSequence text) {
    if (!TextUtils.isEmpty(text)) {
      return maskCharSequence(text.toString().toCharArray());
    }
    return emptyText;
  }

  public final CharSequence maskString(String text) {
    if (!TextUtils.isEmpty(text)) {
      return maskCharSequence(text.toCharArray());
    }
    return emptyText;
  }
  public final void reportHardwareBitmapError() {
    if (errorReporter != null) {
      errorReporter.put(
          "renderingError",
          "Encounter rendering issue due to hardware accelerated bitmap. associated view will be"
              + " ignored");
    }
  }

  /**
   * Only the software-rendering hardware-bitmap failure is absorbed, leaving that draw undone; any
   * other IllegalArgumentException is logged and rethrown to the caller.
   */
  public final void handleRenderException(IllegalArgumentException exception) {
    String message = exception.getMessage();
    if (message != null
        && message.contains("Software rendering doesn't support hardware bitmaps")) {
      log.logThrowable(
          'e',
          "Encounter rendering issue due to hardware accelerated bitmap. associated view will"
              + " be ignored",
          exception);
      reportHardwareBitmapError();
      return;
    }
    log.logThrowable(
        'e', "Encountered exception during screen capture processing, aborting", exception);
    throw exception;
  }

  @Override
  public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
    try {
      // From API 26 a HARDWARE bitmap is not drawn here at all; it is only reported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
        reportHardwareBitmapError();
      } else if (isOriginDraw(left, top)) {
        drawRect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight(), maskPaint);
      } else {
        super.drawBitmap(bitmap, left, top, paint);
      }
    } catch (IllegalArgumentException e) {
      handleRenderException(e);
    }
  }

  @Override
  public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
    try {
      // The matrix and rectangle overloads apply only the hardware check; maskAll does not black
      // them out.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
        reportHardwareBitmapError();
      } else {
        super.drawBitmap(bitmap, matrix, paint);
      }
    } catch (IllegalArgumentException e) {
      handleRenderException(e);
    }
  }

  @Override
  public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
        reportHardwareBitmapError();
      } else {
        super.drawBitmap(bitmap, src, dst, paint);
      }
    } catch (IllegalArgumentException e) {
      handleRenderException(e);
    }
  }

  @Override
  public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && bitmap.getConfig() == Bitmap.Config.HARDWARE) {
        reportHardwareBitmapError();
      } else {
        super.drawBitmap(bitmap, src, dst, paint);
      }
    } catch (IllegalArgumentException e) {
      handleRenderException(e);
    }
  }

  @Override
  public void drawBitmap(
      int[] colors,
      int offset,
      int stride,
      float x,
      float y,
      int width,
      int height,
      boolean hasAlpha,
      Paint paint) {
    super.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
  }

  @Override
  public void drawBitmapMesh(
      Bitmap bitmap,
      int meshWidth,
      int meshHeight,
      float[] verts,
      int vertOffset,
      int[] colors,
      int colorOffset,
      Paint paint) {
    super.drawBitmapMesh(
        bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
  }

  @Override
  public void drawGlyphs(
      int[] glyphs,
      int index,
      float[] positions,
      int positionIndex,
      int count,
      Font font,
      Paint paint) {
    // In dynamic mode the glyph ids are swapped for a zero-filled array of the same length, so
    // positions and count stay valid while the real glyph ids are not drawn.
    super.drawGlyphs(
        dynamicMode ? new int[glyphs.length] : glyphs,
        index,
        positions,
        positionIndex,
        count,
        font,
        paint);
  }

  @Override
  public void drawPicture(Picture picture) {
    super.drawPicture(picture);
  }

  @Override
  public void drawPicture(Picture picture, Rect dst) {
    super.drawPicture(picture, dst);
  }

  @Override
  public void drawPicture(Picture picture, RectF dst) {
    super.drawPicture(picture, dst);
  }

  @Override
  public void drawPosText(String text, float[] pos, Paint paint) {
    super.drawPosText(maskString(text).toString(), pos, paint);
  }

  @Override
  public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
    super.drawPosText(maskChars(text), index, count, pos, paint);
  }

  @Override
  public void drawRenderNode(@NonNull RenderNode renderNode) {
    // super is not called, so the render node's content is left out of the capture entirely.
    if (errorReporter != null) {
      errorReporter.put(
          "renderingError",
          "RenderNode was triggered when drawing Views with Software Canvas, Drawing the"
              + " RenderNode is aborted!");
    }
    log.logMessage(
        'e',
        "RenderNode was triggered when drawing Views with Software Canvas, Drawing the"
            + " RenderNode is aborted!");
  }

  @Override
  public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
    // Masking keeps the text length, so start and end offsets into the original text stay in
    // range.
    super.drawText(maskText(text), start, end, x, y, paint);
  }

  @Override
  public void drawText(String text, float x, float y, Paint paint) {
    super.drawText(maskString(text).toString(), x, y, paint);
  }

  @Override
  public void drawText(String text, int start, int end, float x, float y, Paint paint) {
    super.drawText(maskString(text).toString(), start, end, x, y, paint);
  }

  @Override
  public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
    // maskChars returns the same array or a new one of equal length, so index and count stay
    // valid.
    super.drawText(maskChars(text), index, count, x, y, paint);
  }

  @Override
  public void drawTextOnPath(
      @NonNull String text, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
    super.drawTextOnPath(maskString(text).toString(), path, hOffset, vOffset, paint);
  }

  @Override
  public void drawTextOnPath(
      @NonNull char[] text,
      int index,
      int count,
      @NonNull Path path,
      float hOffset,
      float vOffset,
      @NonNull Paint paint) {
    super.drawTextOnPath(maskChars(text), index, count, path, hOffset, vOffset, paint);
  }

  @Override
  public void drawTextRun(
      MeasuredText text,
      int start,
      int end,
      int contextStart,
      int contextEnd,
      float x,
      float y,
      boolean isRtl,
      Paint paint) {
    // Below API 29 nothing is drawn. Otherwise the run is always drawn as spaces, as many as the
    // text has so that the offsets still hold, without consulting any rule.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      RepeatedChar repeatedChar = new RepeatedChar(text.getChars().length, ' ');
      String maskedString = TextUtils.substring(repeatedChar, 0, repeatedChar.count);
      MeasuredText measuredText = new MeasuredText.Builder(maskedString.toCharArray())
          .appendStyleRun(paint, repeatedChar.count, isRtl).build();
      super.drawTextRun(
          measuredText, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }
  }

  @Override
  public void drawTextRun(
      CharSequence text,
      int start,
      int end,
      int contextStart,
      int contextEnd,
      float x,
      float y,
      boolean isRtl,
      Paint paint) {
    super.drawTextRun(maskText(text), start, end, contextStart, contextEnd, x, y, isRtl, paint);
  }

  @Override
  public void drawTextRun(
      char[] chars,
      int start,
      int end,
      int contextStart,
      int contextEnd,
      float x,
      float y,
      boolean isRtl,
      Paint paint) {
    super.drawTextRun(maskChars(chars), start, end, contextStart, contextEnd, x, y, isRtl, paint);
  }

  /**
   * Merges map into the existing dynamic rules rather than replacing them, and switches to dynamic
   * mode; call clearRules first to drop older rules.
   */
  public void setDynamicRules(Map<Integer, VisibilityFlags> map, boolean maskAll) {
    if (map != null) {
      this.dynamicViewRules.putAll(map);
    }
    this.maskAll = maskAll;
    this.dynamicMode = true;
  }

  @Override
  public void restore() {
    super.restore();
  }

  @Override
  public int save() {
    return super.save();
  }

  /**
   * Exact float comparison: only a draw at precisely 0, 0 counts.
   */
  public boolean isOriginDraw(float left, float top) {
    return maskAll && left == 0 && top == 0;
  }

  @Override
  public void translate(float dx, float dy) {
    super.translate(dx, dy);
  }

  /**
   * Returns null for null, and the input itself when hasRules is false. A found rule gives a new
   * array of spaces when it has a group and asterisks otherwise, so "1234" under a plain rule
   * becomes "****". With no rule, text starting with '•' is turned into asterisks of the same
   * length.
   */
  public char[] maskChars(@Nullable char[] chars) {

    if (chars == null) return null;
    if (hasRules(chars)) {
      VisibilityFlags flags = findRule(chars);
      if (flags != null) {
        char[] maskedChars = new char[chars.length];
        if (flags.hasGroup()) {
          Arrays.fill(maskedChars, ' ');
        } else {
          Arrays.fill(maskedChars, '*');
        }
        return maskedChars;
      }
      // Check if the first character is a specific bullet point
      if ('•' == chars[0]) {
        // Create a new character array
        chars = new char[chars.length];
        // Fill the array with asterisks
        Arrays.fill(chars, '*');
      }
    }
    return chars;
  }

  /**
   * Same lookup as maskChars, except that an unmask rule returns the text as it is and empty input
   * returns emptyText. Masked results keep the original length; for example a grouped rule turns
   * "Hello" into five spaces.
   */
  public CharSequence maskCharSequence(@Nullable char[] chars) {
    if (chars == null || chars.length == 0) {
      return emptyText;
    }
    if (hasRules(chars)) {
      VisibilityFlags flags = findRule(chars);
      if (flags != null) {
        if (flags.isUnmask()) {
          return new String(chars);
        } else if (flags.hasGroup()) {
          return new RepeatedChar(chars.length, ' ');
        } else {
          return new RepeatedChar(chars.length, '*');
        }
      }
      // Check if the first character is a specific bullet point
      if ('•' == chars[0]) {
        return new RepeatedChar(chars.length, '*');
      }
    }
    return new String(chars);
  }

  /**
   * Drops both rule sets and returns to static mode; maskAll keeps its last value.
   */
  public void clearRules() {
    dynamicViewRules.clear();
    viewRules.clear();
    dynamicMode = false;
  }

  /**
   * Merges into the static map and leaves dynamic mode; dynamicViewRules are kept as they are.
   */
  public void setStaticRules(Map<Integer, VisibilityFlags> map, boolean maskAll) {
    if (map != null) {
      this.viewRules.putAll(map);
    }
    this.maskAll = maskAll;
    this.dynamicMode = false;
  }

  @Nullable
  public final VisibilityFlags findRule(char[] chars) {
    // Static lookups return null for unknown text; dynamic lookups go through findDynamicRule.
    return dynamicMode ? findDynamicRule(chars) : viewRules.get(ViewUtils.hashIgnoreCase(chars));
  }

  @Nullable
  public final VisibilityFlags findDynamicRule(char[] chars) {
    // A dynamic entry is used only if it unmasks or has a group; a missing entry, or one with
    // neither, falls back to MaskingManager.MASK_FLAGS, so unmatched text in dynamic mode gets
    // that default.
    VisibilityFlags flags = dynamicViewRules.get(ViewUtils.hashIgnoreCase(chars));
    if (flags != null) {
      if (flags.isUnmask() || flags.hasGroup()) {
        return flags;
      }
    }
    return MaskingManager.MASK_FLAGS;
  }

  public final boolean hasRules(char[] chars) {
    // Empty arrays never match, which also guards the chars[0] bullet check; dynamic mode allows
    // lookups even when there are no static rules.
    return chars.length > 0 && (!viewRules.isEmpty() || dynamicMode);
  }
}

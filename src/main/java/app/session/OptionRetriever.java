/*
 * Static helpers that each read one fixed option from a UseCase through retrieveOption, passing
 * the caller's default along. Each method pairs one UseCase key constant with its value type, so
 * callers get a typed value without naming the key. The class holds no state, so the calls can be
 * made in any order.
 */
package app.session;

import android.util.Range;

import androidx.camera.core.m3_2;

public final class OptionRetriever<T extends m3_2> {
  public static androidx.camera.core.v_2 getTargetOption(UseCase<?> useCase, androidx.camera.core.v_2 defaultValue) {
    return useCase.retrieveOption(UseCase.TARGET_KEY, defaultValue);
  }
  public static SurfaceConfig.SurfaceOption getSurfaceOption(UseCase<?> useCase, SurfaceConfig.SurfaceOption defaultValue) {
    return useCase.retrieveOption(UseCase.SURFACE_OPTION_KEY, defaultValue);
  }
  public static SurfaceConfig getCaptureOption(UseCase<?> useCase, SurfaceConfig defaultValue) {
    return useCase.retrieveOption(UseCase.SURFACE_CONFIG_KEY, defaultValue);
  }
  public static SessionConfig getSessionConfigOption(UseCase<?> useCase, SessionConfig defaultValue) {
    return useCase.retrieveOption(UseCase.SESSION_CONFIG_KEY, defaultValue);
  }
  public static SessionConfig.ErrorListener getSessionStateOption(UseCase<?> useCase, SessionConfig.ErrorListener defaultValue) {
    return useCase.retrieveOption(UseCase.ERROR_LISTENER_KEY, defaultValue);
  }
  public static int getIntOption(UseCase<?> useCase, int defaultValue) {
    return useCase.retrieveOption(UseCase.INT_VALUE_KEY, defaultValue);
  }
  public static Range getRangeOption(UseCase<?> useCase, Range defaultValue) {
    return useCase.retrieveOption(UseCase.RANGE_KEY, defaultValue);
  }
  public static boolean getBooleanOption(UseCase<?> useCase, boolean defaultValue) {
    return useCase.retrieveOption(UseCase.BOOLEAN_VALUE_KEY, defaultValue);
  }
}

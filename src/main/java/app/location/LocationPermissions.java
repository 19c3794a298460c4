/*
 * Reports and records the app's location permission status, with every state string, preference
 * name and permission name decoded at runtime by StringDecoder. A live permission check against
 * the context from AppContext.get() takes priority. Otherwise the status comes from a preference
 * that requestPermissions writes as the requested state, but only after the reflective request
 * call returns normally. Callers can compare the returned status with the granted, requested,
 * denied and unknown getters.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import app.init.AppContext;
import app.prefs.PreferencesHelper;
import app.util.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class LocationPermissions {

  private static boolean hasPermission(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }


  static final String getRequestedState() {
    return StringDecoder.decode("J4vR");
  }


  /**
   * True if either of two decoded permission names is granted; with no context available it
   * reports false instead of checking.
   */
  public static boolean hasLocationPermission() {
    Context context = AppContext.get();
    if (context == null) {
      return false;
    }
    return hasPermission(context, StringDecoder.decode("J4va"))
        || hasPermission(context, StringDecoder.decode("J4vk"));
  }


  private static String getPreferenceFile() {
    return StringDecoder.decode("J4vx");
  }


  static final String getGrantedState() {
    return StringDecoder.decode("J4v4");
  }


  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    // ActivityCompat is looked up reflectively; without it nothing is requested or stored
    try {
      Class<?> compatClass = Class.forName("androidx.core.app.ActivityCompat");
      Method requestPermissionsMethod = compatClass.getMethod("requestPermissions",
          Activity.class, String[].class, int.class);
      // The method is static, so the receiver is null; if the call itself throws, the
      // InvocationTargetException branch also returns before anything is stored.
      requestPermissionsMethod.invoke(null, activity, permissions, requestCode);
    } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException | InvocationTargetException e) {
      return;
    }
    List<String> permissionList = Arrays.asList(permissions);
    // Only a request that includes one of two decoded permission names records the requested
    // state; other permission requests leave the preference alone.
    if (permissionList.contains(StringDecoder.decode("J4vn"))
        || permissionList.contains(StringDecoder.decode("J4vw"))) {
      PreferencesHelper.putString(getPreferenceFile(), getPermissionKey(), getRequestedState());
      // The write is followed by an explicit save of the same preference file.
      PreferencesHelper.save(getPreferenceFile());
    }
  }


  static final String getDeniedState() {
    return StringDecoder.decode("J4vp");
  }


  static final String getUnknownState() {
    return StringDecoder.decode("J4vX");
  }


  public static String getPermissionState(Activity activity) {
    if (hasLocationPermission()) {
      return getGrantedState();
    }
    // Without a live grant, this returns whatever state was last stored, and falls back to the
    // denied state when no request was ever recorded.
    return PreferencesHelper.getString(getPreferenceFile(), getPermissionKey(), getDeniedState());
  }


  private static String getPermissionKey() {
    return StringDecoder.decode("J4vJ");
  }
}

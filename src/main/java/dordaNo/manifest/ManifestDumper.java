/*
 * Builds a JSON object listing the current package's activity, permission, receiver, service,
 * provider and feature names, and returns it as a string. The public method gets the context, and
 * the private overload queries the package manager once and hands the same PackageInfo to six
 * helpers. Each helper adds one array under its own decoded key. A helper whose source array is
 * null adds no key, so any of the six entries can be absent from the result.
 */
package dordaNo.manifest;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import app.init.AppContext;
import app.strings.StringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects component, permission and feature names of this package as JSON.
 */
public class ManifestDumper {
	/**
	 * Lookup and JSON failures are turned into a null return, so callers must handle null rather
	 * than an exception.
	 */
	public static String getAndroidManifest() {
		Context context = AppContext.get();
		try {
			return getAndroidManifest(context);
		} catch (JSONException e) {
			return null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static String getAndroidManifest(Context context)
			throws PackageManager.NameNotFoundException, JSONException {
		JSONObject manifest = new JSONObject();
		// The flags decide which arrays PackageInfo fills; an array that was not requested stays
		// null, and its key is left out.
		PackageInfo info =
				context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						flags);

		addActivities(manifest, info);
		addPermissions(manifest, info);
		addReceivers(manifest, info);
		addServices(manifest, info);
		addProviders(manifest, info);
		addFeatures(manifest, info);

		return manifest.toString();
	}

	private static void addProviders(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.providers == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (ProviderInfo provider : info.providers) {
			array.put(provider.name);
		}

		manifest.put(StringDecoder.decode("J4tp"), array);
	}

	private static void addReceivers(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.receivers == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (ActivityInfo receiver : info.receivers) {
			// Receivers whose names begin with the decoded prefix are skipped; if all of them
			// match, an empty array is still stored.
			if (receiver.name.startsWith(StringDecoder.decode("J4tR"))) {
				continue;
			} else {
				array.put(receiver.name);
			}
		}

		manifest.put(StringDecoder.decode("J4ta"), array);
	}

	private static void addFeatures(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.reqFeatures == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (FeatureInfo feature : info.reqFeatures) {
			// On Android, a null feature name marks an OpenGL ES version requirement, so the
			// version number is formatted with a decoded pattern instead.
			if (feature.name == null) {
				array.put(String.format(StringDecoder.decode("J4tJ"), feature.reqGlEsVersion));
			} else {
				array.put(feature.name);
			}
		}

		manifest.put(StringDecoder.decode("J4tX"), array);
	}

	private static void addActivities(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.activities == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (ActivityInfo activity : info.activities) {
			array.put(activity.name);
		}

		manifest.put(StringDecoder.decode("J4tx"), array);
	}

	private static void addServices(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.services == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (ServiceInfo service : info.services) {
			// Services are filtered by a decoded prefix, just as receivers are.
			if (service.name.startsWith(StringDecoder.decode("J4tk"))) {
				continue;
			} else {
				array.put(service.name);
			}
		}

		manifest.put(StringDecoder.decode("J4tn"), array);
	}

	private static void addPermissions(JSONObject manifest, PackageInfo info)
			throws JSONException {
		if (info.permissions == null) {
			return;
		}

		JSONArray array = new JSONArray();

		for (PermissionInfo permission : info.permissions) {
			array.put(permission.name);
		}

		manifest.put(StringDecoder.decode("J4t4"), array);
	}

	/**
	 * Flags passed to getPackageInfo for package inspection.
	 */
	private static final int flags = 20527;
}

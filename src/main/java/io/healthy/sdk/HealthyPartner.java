/*
 * Keeps one order ID, with the time it was set and its expiry, in private shared preferences, then
 * passes them to a separate app through a deep link or opens that app's store page when it is
 * absent. The single instance is created eagerly and init fills in its package manager and
 * preferences, so init must run before setOrderId or startUrineTest. setOrderId must precede
 * startUrineTest, which reads back what it stored.
 */
package io.healthy.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

public class HealthyPartner {

    static final String ORDER_ID = "orderId";
    static final String CREATED_AT = "createdAt";
    static final String EXPIRES_AT = "expiresAt";
    static final String SHARED_PREFS = "HealthySdk";

    private static HealthyPartner sInstance = new HealthyPartner();

    private PackageManager mPackageManager;
    private SharedPreferences mSharedPreferences;

    public static void init(Context context) {
        sInstance.mPackageManager = context.getPackageManager();
        sInstance.mSharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public void setOrderId(String orderId, long expiresAt) {
        ensureInit();

        // Only a value of exactly 13 decimal digits passes: 1700000000000 is accepted, while a
        // seconds value such as 1700000000 or any negative number throws.
        if (!String.valueOf(expiresAt).matches("\\d{13}")) {
            throw new IllegalStateException("The expires at timestamp must be in milliseconds");
        }

        // All three keys are written in one edit, so a later read sees them together; createdAt is
        // the time of this call, not of the order.
        mSharedPreferences.edit()
                .putLong(CREATED_AT, System.currentTimeMillis())
                .putLong(EXPIRES_AT, expiresAt)
                .putString(ORDER_ID, orderId)
                .apply();

    }

    public void startUrineTest(Activity activity) {
        ensureInit();

        String orderId = mSharedPreferences.getString(ORDER_ID, null);
        long createdAt = mSharedPreferences.getLong(CREATED_AT, 0);
        long expiresAt = mSharedPreferences.getLong(EXPIRES_AT, 0);

        if (orderId == null) {
            throw new IllegalStateException("An order ID must be set before starting a urine test.");
        }

        if (isUrineAppInstalled()) {
            // The three stored values become query parameters on the configured URI scheme, with
            // the times sent as decimal millisecond strings.
            Intent startIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(String.format("%s?orderId=%s&createdAt=%s&expiresAt=%s", BuildConfig.URI_SCHEME, orderId, String.valueOf(createdAt), String.valueOf(expiresAt)))
            );

            activity.startActivity(startIntent);
        } else {
            try {
                Intent openMarketIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + BuildConfig.PACKAGE_NAME)
                );

                activity.startActivity(openMarketIntent);
            } catch (ActivityNotFoundException e) {
                // Play store might not be installed on the device, silently fail.
            }
        }
    }

    private void ensureInit() {
        // Checking the preferences alone covers both fields, because init assigns them together.
        if (mSharedPreferences == null) {
            throw new IllegalStateException("Healthy SDK must be initialized before used");
        }
    }

    private boolean isUrineAppInstalled() {
        try {
            mPackageManager.getPackageInfo(BuildConfig.PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static HealthyPartner getInstance() {
        return sInstance;
    }

    private HealthyPartner() { }

}

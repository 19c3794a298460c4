/*
 * Copies the data URI of a VIEW intent into DeviceInfo as referrer info, truncated to
 * maxReferrerUrlLength characters. The intent is read on the paused callback; the other callbacks
 * only log. applyConfig sets the length from the referrerMonitor node. The field is volatile, so a
 * value written there is seen by the thread that handles callbacks.
 */
package app.monitor2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityEventListener;
import app.telemetry.DeviceInfo;

import java.util.Collection;

public class ReferrerTracker implements ActivityEventListener, ConfigSource {

    public static final Logger LOG = LoggerFactory.getLogger(ReferrerTracker.class);

    public final DeviceInfo deviceInfo;
    public volatile int maxReferrerUrlLength = 4096;

    public ReferrerTracker(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final void handleReferrerIntent(@NonNull final Intent intent) {
        final String action = intent.getAction();
        final Uri intentUri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && intentUri != null) {
            LOG.log('i',"received appLinkData");
            String appLinkData = intentUri.toString();
            // A 5000-character URI with the default limit of 4096 keeps its first 4096 characters;
            // the full URI is logged before the cut.
            if (!TextUtils.isEmpty(appLinkData) && appLinkData.length() > maxReferrerUrlLength) {
                LOG.log('w', "cut referrer url:" + appLinkData);
                appLinkData = appLinkData.substring(0, maxReferrerUrlLength);
            }
            LOG.log('i', "send referrer event, appLinkData ="+ appLinkData);
            // Every paused callback re-reads the activity's intent, so the same referrer may be
            // written again.
            deviceInfo.setReferrerInfo(appLinkData);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        LOG.log('d', "onActivityAppear");
    }

    @Override
    public void onActivityStopped(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        LOG.log('d',"onActivityStarted");
    }

    @Override
    public void onActivityPaused(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        // Activities without an intent are skipped.
        if (null != activity && activity.getIntent() != null) {
            handleReferrerIntent(activity.getIntent());
        }
    }

    @Override
    public void onActivityResumed(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        LOG.log('d',"onActivityResumed");
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.LIFECYCLE_FEATURE_IDS;
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        final ConfigNode referrerFeatureNode = configNode.getChild("referrerMonitor");
        // Whatever numeric type the node holds is converted to int; a value of 0 stores every URI
        // as empty.
        maxReferrerUrlLength = referrerFeatureNode.getNumber("maxReferrerUrlLength", 4096).intValue();
    }
}

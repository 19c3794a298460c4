/*
 * Static entry points for sign-in flows. getSignInIntent wraps the package name and options in a
 * SignInConfiguration inside an Intent aimed at SignInHubActivity. revokeAccess and signOut both
 * wipe local sign-in state through clearState first. They then either finish at once or enqueue a
 * remote operation on the GoogleApi.
 */
package app.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import api.GoogleApi;
import api.PendingResult;
import api.PendingResults;
import apiimpl.ClientCache;
import encoded.strings.StringDecoder;
import logging.Logger;

import java.util.Iterator;

public final class SignInApi {
    private static final Logger LOG = new Logger(StringDecoder.decode("Jkwy"), new String[0]);

    public static Intent getSignInIntent(Context context, GoogleSignInOptions options) {
        LOG.debug(StringDecoder.decode("Jkwg"));
        SignInConfiguration configuration = new SignInConfiguration(context.getPackageName(), options); // 构建配置
        Intent signInIntent = new Intent(StringDecoder.decode("JkwK"));
        signInIntent.setPackage(context.getPackageName());
        // 然后加一个activity
        signInIntent.setClass(context, SignInHubActivity.class);
        // 之后把配置放入，同时规定一个key
        Bundle bundle = new Bundle();
        String key = StringDecoder.decode("JkwO");
        bundle.putParcelable(key, configuration);
        // The same key names both the bundle entry and the extra, so a reader must unwrap the
        // bundle first and then read the configuration under that key.
        signInIntent.putExtra(key, bundle);
        return signInIntent;
    }

    public static PendingResult revokeAccess(GoogleApi googleApi, Context context, boolean skipTokenRevocation) {
        LOG.debug(StringDecoder.decode("JkwE"));
        clearState(context);
        // When revocation is skipped, the caller gets an immediate Status.L0 result and no remote
        // revoke runs.
        if (skipTokenRevocation)
            return PendingResults.immediateSuccess(Status.L0, googleApi);
        return googleApi.enqueue(new RevokeOperation(googleApi)); // 之后填充入队列
    }

    public static PendingResult signOut(GoogleApi googleApi, Context context, boolean revokeDirectly) {
        LOG.debug(StringDecoder.decode("JkwQ"));
        // The refresh token is read before clearState because clearing empties the same
        // SignInStorage preferences it comes from.
        String savedRefreshToken = SignInStorage.getInstance(context).getSavedRefreshToken();
        clearState(context);
        if (revokeDirectly)
            return RevokeAccessTask.revoke(savedRefreshToken);
        return googleApi.enqueue(new SignOutOperation(googleApi));
    }

    private static void clearState(Context context) {
        SignInSession.getInstance(context).clear();
        Iterator<GoogleApi> iterator = GoogleApi.getRegisteredApis().iterator(); // 标准的迭代器，从所有注册的GoogleApi中取出每个api
        while (iterator.hasNext()) {
            iterator.next().disconnect();
        }
        ClientCache.clearAll();
    }
}

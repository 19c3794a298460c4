/*
 * Revokes a token over HTTP on a thread of its own. revoke starts a new thread running the task
 * and returns the task's TaskResultHolder at once. run builds the URL from a fixed prefix plus the
 * token and opens a connection. It then stores the final status in that holder whether the request
 * succeeds, gets a non-200 answer or throws a caught exception.
 */
package app.signin;

import com.google.android.gms.common.api.Status;

import api.PendingResult;
import api.PendingResults;
import apiimpl.TaskResultHolder;
import base.GmsVersion;
import common.Preconditions;
import encoded.strings.StringDecoder;
import logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Performs one HTTP request for a token and delivers the resulting status through pendingResult.
 */
public final class RevokeAccessTask implements Runnable {
    private static final Logger LOG = new Logger(StringDecoder.decode("Jkwm"), new String[0]);
    private final String token;
    private final TaskResultHolder pendingResult;

    public RevokeAccessTask(String token) {
        this.token = Preconditions.checkNotEmpty(token);
        this.pendingResult = new TaskResultHolder(null);
    }

    public static PendingResult revoke(String token) {
        // A null token never reaches the constructor; the caller instead gets an already-failed
        // result built from Status(4).
        if (token == null) {
            return PendingResults.immediateFailure(new Status(4), null);
        } else {
            RevokeAccessTask task = new RevokeAccessTask(token);
            (new Thread(task)).start();
            return task.pendingResult;
        }
    }

    @Override
    public final void run() {
        // Starts as Status.N0, so every path that does not see HTTP 200, including both catch
        // blocks, reports that status.
        Status result = Status.N0;
        String tag = StringDecoder.decode("JkwU");
        String baseUrl = StringDecoder.decode("Jkwo");

        try {
            String tokenValue = this.token;
            // The builder's initial capacity is the token length plus 50, which only sizes the
            // buffer; the URL is the prefix followed by the token.
            String url = (new StringBuilder(String.valueOf(tokenValue).length() + 50)).append(baseUrl).append(tokenValue).toString();
            URL revokeUrl = new URL(url);
            int version = GmsVersion.version;
            HttpURLConnection connection = (HttpURLConnection) revokeUrl.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // getResponseCode sends the request, and only a 200 answer counts as success.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                result = Status.L0;
            } else {
                LOG.warn("Unable to revoke access!");
            }

            LOG.debug((new StringBuilder(String.valueOf(responseCode).length() + 15)).append(tag).append(responseCode).toString());
        } catch (IOException e) {
            Logger logger = LOG;
            String prefix = StringDecoder.decode("Jkw1");
            String detail = String.valueOf(e.toString());
            logger.warn(detail.length() != 0 ? prefix.concat(detail) : new String(prefix));
        } catch (Exception e) {
            Logger logger = LOG;
            String prefix = StringDecoder.decode("Jkwz");
            String detail = String.valueOf(e.toString());
            logger.warn(detail.length() != 0 ? prefix.concat(detail) : new String(prefix));
        }

        // Runs after a normal finish or after either caught exception, so the waiting holder
        // receives a status in those cases.
        this.pendingResult.setResult(result);
    }
}

/*
 * Reads text packed with the app, either a whole asset file or the first line of a class-loader
 * resource, decoding both as UTF-8. Read errors are logged and turned into null, so callers check
 * for null instead of catching exceptions.
 */
package app.telemetry2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Reads a text file from the app's assets; null when it can't be read.
 */
public class AssetReader {

    public static final Logger LOG = LoggerFactory.getLogger(AssetReader.class);
    public final Context context;

    public AssetReader(Context context) {
        this.context = context;
    }

    public String readAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered in 4096-byte chunks and decoded only once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            LOG.logException('e', "Failed reading asset %s", e, path);
            return null;
        }
    }

    /** The first line of a Java resource packed with the app (e.g. under META-INF), or null. */
    public String readFirstLineOfResource(String name) {
        try (InputStream in = context.getClassLoader().getResourceAsStream(name)) {
            // A missing resource gives a null stream, which try-with-resources accepts without
            // closing. An empty resource gives null from readLine.
            if (in == null) {
                return null;
            }
            return new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            LOG.logException('e', "Failed reading resource %s", e, name);
            return null;
        }
    }
}

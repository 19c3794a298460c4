/*
 * Reorders session output configs by surface class: k2_2 surfaces first, MediaCodec and r3_2
 * surfaces last, and all others between. The reordering happens only when c0.a_2.a finds an f_2
 * entry.
 */
package jaldaren;

import android.media.MediaCodec;

import androidx.camera.core.k2_2;
import androidx.camera.core.r3_2;

import c0.f_2;

import java.util.Collections;
import java.util.List;

import app.session.DeferrableSurface;
import app.session.SessionConfig;

/**
 * Sorts output configs by the class of their surface.
 */
public class SessionConfigSorter {
    /**
     * Computed once per instance; when it is false, sortSessionConfigs leaves the list untouched.
     */
    private final boolean enabled = c0.a_2.a(f_2.class) != null;

    // Lower ranks sort first; MediaCodec surfaces rank last.
    private int rankSurface(DeferrableSurface surface) {
        if (surface.e() == MediaCodec.class
                || surface.e()
                == r3_2.class) {
            return 2;
        } else if (surface.e() == k2_2.class) {
            return 0;
        } else {
            return 1;
        }
    }

    private int compareSurfaces(SessionConfig.d_2 o1, SessionConfig.d_2 o2) {
        return rankSurface(o1.d()) - rankSurface(o2.d());
    }

    public void sortSessionConfigs(List<SessionConfig.d_2> configs) {
        if (!enabled) {
            return;
        }

        // Collections.sort is stable, so configs of equal rank keep their order; for example,
        // ranks [2, 0, 1, 0] become [0, 0, 1, 2].
        Collections.sort(configs, (o1, o2) -> compareSurfaces(o1, o2));
    }
}

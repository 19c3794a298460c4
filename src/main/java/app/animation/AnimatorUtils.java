package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import motion.AnimatorHandle;

public class AnimatorUtils {
    /**
     * Null-safe: a null animator counts as not running.
     */
    public static boolean isAnimatorRunning(ValueAnimator mHidePagesAnimator) {
        if (mHidePagesAnimator != null && mHidePagesAnimator.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * Returns at the first running handle. An empty argument list gives false, and a null element
     * throws NullPointerException.
     */
    public static boolean anyRunning(AnimatorHandle... checks) {
        for (AnimatorHandle aAnimatorHandle : checks) {
            if (aAnimatorHandle.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnimatorStarted(ValueAnimator mHidePagesAnimator) {
        if (mHidePagesAnimator != null && mHidePagesAnimator.isStarted()) {
            return true;
        }
        return false;
    }


    /**
     * A null animator is ignored, and one that is already started is not started again.
     */
    public static void startIfNotStarted(Animator anim) {
        if (anim != null && !anim.isStarted()) {
            anim.start();
        }
    }

    /**
     * Handles start in argument order. A null element throws before the rest are started.
     */
    public static void startAll(AnimatorHandle... all) {
        for (AnimatorHandle aAnimatorHandle : all) {
            aAnimatorHandle.start();
        }
    }

    public static void stopAll(AnimatorHandle... all) {
        for (AnimatorHandle aAnimatorHandle : all) {
            aAnimatorHandle.stop();
        }
    }
}

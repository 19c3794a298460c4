/*
 * Static helpers that check or drive animations. The ValueAnimator checks and startIfNotStarted
 * accept null and treat it as not running or not started. The varargs Animatable helpers loop over
 * every element and do no null check.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import android.graphics.drawable.Animatable;

public class AnimatorUtils {
    public static boolean isAnimatorRunning(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first running element, and an empty argument list yields false.
     */
    public static boolean anyRunning(Animatable... checks) {
        for (Animatable animatable : checks) {
            if (animatable.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnimatorStarted(ValueAnimator animator) {
        if (animator != null && animator.isStarted()) {
            return true;
        }
        return false;
    }


    /**
     * The isStarted guard keeps an animator that is already started from being restarted.
     */
    public static void startIfNotStarted(Animator anim) {
        if (anim != null && !anim.isStarted()) {
            anim.start();
        }
    }

    public static void startAll(Animatable... all) {
        for (Animatable animatable : all) {
            animatable.start();
        }
    }

    public static void stopAll(Animatable... all) {
        for (Animatable animatable : all) {
            animatable.stop();
        }
    }
}

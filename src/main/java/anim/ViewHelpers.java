package anim;

import android.transition.TransitionManager;
import android.view.ViewGroup;

/**
 * Animates the next layout change of a view group.
 */
public final class ViewHelpers {
    private ViewHelpers() {
    }

    /** The changes made to root's children until the next frame are animated. */
    public static void prepareAnimation(ViewGroup root) {
        TransitionManager.beginDelayedTransition(root);
    }

    /** Ends any running animation of root at once. */
    public static void releaseAnimation(ViewGroup root) {
        TransitionManager.endTransitions(root);
    }
}

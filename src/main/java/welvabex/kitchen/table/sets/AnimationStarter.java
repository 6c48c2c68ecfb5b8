/*
 * Runnable that starts a stored animation on a view it holds only weakly, so a queued task does
 * not keep the view alive.
 */
package welvabex.kitchen.table.sets;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        // Skips quietly if the view was collected, the animation is null, or the view is GONE;
        // INVISIBLE views still animate.
        if (view != null && animation != null && view.getVisibility() != View.GONE)
            view.startAnimation(animation);
    }
}

/*
 * Adapts platform Animator objects to the ValueAnimatorCompat and AnimatorListenerCompat types.
 * AnimatorWrapper forwards each call to a wrapped Animator. ListenerWrapper passes each platform
 * callback to a compat listener, handing it the wrapper rather than the raw Animator.
 * emptyValueAnimator builds a 0-to-1 float ValueAnimator inside a wrapper. clearInterpolator
 * resets a view's property animator to the interpolator a fresh ValueAnimator reports, cached
 * after the first call.
 */
package android.support.v7;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

class AnimatorProvider implements AnimatorCompatProvider {
    /**
     * Cached default interpolator; null until clearInterpolator first runs.
     */
    private TimeInterpolator defaultInterpolator;

    /**
     * Ignores the platform Animator argument in each callback and reports the stored compat
     * animator, so listeners see the same object they registered on.
     */
    static class ListenerWrapper implements Animator.AnimatorListener {
        final AnimatorListenerCompat listener;
        final ValueAnimatorCompat animator;

        public ListenerWrapper(AnimatorListenerCompat listener, ValueAnimatorCompat animator) {
            this.listener = listener;
            this.animator = animator;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            this.listener.onAnimationCancel(this.animator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            this.listener.onAnimationEnd(this.animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            this.listener.onAnimationRepeat(this.animator);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            this.listener.onAnimationStart(this.animator);
        }
    }

    static class AnimatorWrapper implements ValueAnimatorCompat {
        final Animator animator;

        public AnimatorWrapper(Animator animator) {
            this.animator = animator;
        }

        @Override
        public void start() {
            this.animator.start();
        }

        @Override
        public void setDuration(long duration) {
            this.animator.setDuration(duration);
        }

        @Override
        public void addListener(AnimatorListenerCompat listener) {
            this.animator.addListener(new ListenerWrapper(listener, this));
        }

        @Override
        public void addUpdateListener(AnimatorUpdateListenerCompat listener) {
            // Update listeners are attached only when the wrapped Animator is a ValueAnimator; for
            // any other Animator this call does nothing.
            if (this.animator instanceof ValueAnimator) {
                ((ValueAnimator) this.animator).addUpdateListener(new UpdateListenerBridge(this, listener));
            }
        }

        @Override
        public void setTarget(View view) {
            this.animator.setTarget(view);
        }

        @Override
        public void cancel() {
            this.animator.cancel();
        }

        @Override
        public float getAnimatedFraction() {
            return ((ValueAnimator) this.animator).getAnimatedFraction();
        }
    }

    @Override
    public ValueAnimatorCompat emptyValueAnimator() {
        return new AnimatorWrapper(ValueAnimator.ofFloat(new float[]{0.0f, 1.0f}));
    }

    @Override
    public void clearInterpolator(View view) {
        // Lazily takes the default interpolator from a throwaway ValueAnimator on first use; later
        // calls reuse the cached one.
        if (this.defaultInterpolator == null) {
            this.defaultInterpolator = new ValueAnimator().getInterpolator();
        }
        view.animate().setInterpolator(this.defaultInterpolator);
    }
}

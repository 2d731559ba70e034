// Stand-in for florent37's ViewAnimator (com.github.florent37:viewanimator, which no registry here serves): the
// calls the app makes, each a property animation of the view through the platform's ObjectAnimator.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    private final View view;
    private final List<ValueAnimator> animators = new ArrayList<>();
    private long duration = 3000;
    private int repeatCount;
    private int repeatMode = ValueAnimator.RESTART;

    private ViewAnimator(View view) {
        this.view = view;
    }

    /**
     * The chain is built and started on this same object here. In the library, animate returns an
     * AnimationBuilder, and that builder's start gives the ViewAnimator.
     */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator alpha(float... alpha) {
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alpha));
        return this;
    }

    public ViewAnimator rotation(float... rotation) {
        animators.add(ObjectAnimator.ofFloat(view, "rotation", rotation));
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public ViewAnimator repeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        List<Animator> all = new ArrayList<>();
        for (ValueAnimator animator : animators) {
            animator.setRepeatCount(repeatCount);
            animator.setRepeatMode(repeatMode);
            all.add(animator);
        }
        set.playTogether(all);
        set.setDuration(duration);
        set.start();
        return this;
    }
}

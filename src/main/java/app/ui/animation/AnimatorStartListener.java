/*
 * Click listener that starts the AnimatorSet it was constructed with on every click, ignoring
 * which view was clicked.
 */
package app.ui.animation;

import android.animation.AnimatorSet;
import android.view.View;


public final class AnimatorStartListener implements View.OnClickListener {

    public final AnimatorSet animatorSet;

    public AnimatorStartListener(AnimatorSet animatorSet) {
        this.animatorSet = animatorSet;
    }

    @Override
    public final void onClick(View currentView) {
        animatorSet.start();
    }
}

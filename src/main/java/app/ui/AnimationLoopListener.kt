/*
 * Restarts the given animator set two seconds after an animation it listens to ends, so a set
 * listening to itself keeps repeating.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class AnimationLoopListener(private val animatorSet: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animatorSet.startDelay = 2000
        animatorSet.start()
    }
}

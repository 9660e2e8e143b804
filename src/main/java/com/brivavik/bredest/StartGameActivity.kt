/*
 * Shows the start screen: the play button runs the same delayed squash-and-bounce scale animation
 * as the splash screen, with an AnimationLoopListener attached, and tapping it opens
 * NewGameActivity. The set is kept in pulse so onDestroy can detach the listener before cancelling
 * it.
 */
package com.brivavik.bredest

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import app.ui.AnimationLoopListener
import androidx.appcompat.app.AppCompatActivity

class StartGameActivity : AppCompatActivity() {
    var viewCache: HashMap<Int, View>? = null
    var pulse: AnimatorSet? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_game)
        supportActionBar?.hide()

        val set = AnimatorSet().apply {
            val firstAnim = ObjectAnimator.ofFloat(cachedView(R.id.play_btn) as ImageView, "scaleY", 0.8f).apply {
                duration = 200
            }
            val secondAnim = ObjectAnimator.ofFloat(cachedView(R.id.play_btn) as ImageView, "scaleY", 1f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            startDelay = 1000
            playSequentially(firstAnim, secondAnim)
            addListener(AnimationLoopListener(
                this
            ))
        }
        cachedView(R.id.play_btn)!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        pulse = set
        set.start()


        // Each tap starts another NewGameActivity; this activity is not finished, so it stays
        // behind the new one.
        cachedView(R.id.play_btn)!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@StartGameActivity, NewGameActivity::class.java))

            }

        })


    }



    override fun onDestroy() {
        // The pulse's listener restarts it, so the listener goes before the set is stopped.
        pulse?.removeAllListeners()
        pulse?.cancel()
        super.onDestroy()
    }

    /**
     * Lazily creates the map and memoizes findViewById per id; an id that is not found is stored
     * as null and looked up again on the next call.
     */
    fun cachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        val view = viewCache!![id]

        if (view == null) {
            viewCache!![id] = findViewById(id)
        }

        return viewCache!![id]
    }
}

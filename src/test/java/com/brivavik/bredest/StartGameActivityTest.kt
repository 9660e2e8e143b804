/*
 * Checks StartGameActivity and NewGameActivity under Robolectric, with the Choreographer paused so
 * that animations advance only as the shared frames helper idles the looper. The first test
 * samples the Play button's pulse over about four seconds, then clicks the button and expects
 * NewGameActivity to start. The second test checks that NewGameActivity hides its action bar. It
 * also checks that the first child of its layout root is an ImageView with a drawable set.
 */
package com.brivavik.bredest

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class StartGameActivityTest {
    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun playPulsesInALoopAndOpensNewGame() {
        val activity = Robolectric.buildActivity(StartGameActivity::class.java).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        val playBtn = activity.findViewById<View>(R.id.play_btn)
        assertPulsesInALoop(playBtn)

        playBtn.performClick()
        assertEquals(NewGameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun newGameShowsItsScreen() {
        val activity = Robolectric.buildActivity(NewGameActivity::class.java).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertNotNull((screen.getChildAt(0) as ImageView).drawable)
    }
}

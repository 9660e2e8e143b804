/*
 * Shows the activity_new_game layout with the support action bar hidden, and has no other
 * behaviour.
 */
package com.brivavik.bredest

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class NewGameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_game)
        supportActionBar?.hide()
    }
}

/*
 * Hosts a single LianFragment in fragmentContainer. It passes the launching intent's extras on as
 * the fragment's arguments, and lets the bottom navigation bar be hidden.
 */
package com.gallabex.laozhaopian

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.gallabex.muban.page2.LianFragment

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This runs only on first creation: after a restore, the fragment manager re-adds the
        // saved fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, LianFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    fun hideBottomNavigationView() {
        findViewById<View>(R.id.bottomNavigationView).visibility = View.GONE
    }
}

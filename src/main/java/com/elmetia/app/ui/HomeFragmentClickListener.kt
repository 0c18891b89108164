/*
 * Forwards a quiz option tap to HomeFragment.onQuizOptionClick. It passes on every value captured
 * at construction plus the tapped view, so all the handling stays in the fragment.
 */
package com.elmetia.app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetia.app.remote.UsersApi

class HomeFragmentClickListener(
    private val index: Int,
    private val layout: LinearLayout,
    private val quiz: UsersApi.Quiz,
    private val flag: Boolean,
    private val context: Context,
    private val fragment: HomeFragment,
    private val label: TextView,
    private val count: Int,
    private val density: Float,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The view may be null and is passed through unchecked.
        fragment.onQuizOptionClick(index, layout, quiz, flag, context, label, count, density, view)
    }
}

package com.obvotec.agylia.agylia.Util

import android.view.View

/**
 * A tap on a list row: the row's view and its adapter position.
 */
interface IRecyclerViewClickListener {
    fun onClick(view: View, position: Int)
}

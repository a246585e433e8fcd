package com.obvotec.agylia.agylia.ManageStorage

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A left or right swipe deletes the row's download through the adapter. Rows cannot be moved.
 */
class SwipeToDeleteCallback(private val adapter: ManageStoreListAdapter?) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter?.deleteItem(viewHolder.adapterPosition)
    }
}

/*
 * Deletes a file or folder on a background thread, then updates the object passed with it on the
 * UI thread. execute takes the path first and the object to notify second. doInBackground returns
 * that object, and onPostExecute chooses the update by the object's type.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.CurriculumItemAdaptor
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import java.io.File

class DeleteFileTask(private val context: Context) : AsyncTask<Any, Any, Any>() {

  override fun doInBackground(vararg objects: Any): Any { // Extract parameters
    // This throws if there are fewer than two arguments or the first one is not a String.
    val filePath = objects[0] as String

    // Delete here on background thread
    val f = File(filePath)
    if (f.exists()) {
      FileUtil.deleteRecursive(f)
    }

    return objects[1]
  }

  override fun onPostExecute(o: Any) {
    super.onPostExecute(o)

    // Update whatever object we need to
    if (o is CurriculumItemAdaptor) {
      o.notifyDataSetChanged()
    }

    if (o is FileLandingFragment) {
      o.handleItemDeleted()
    }

    // Resets the item's stored download state inside a Realm transaction. It then broadcasts
    // progress -1 on the item-status action so listeners learn of the deletion.
    if (o is CatalogueItem) {
      val item = o
      item.realm.beginTransaction()
      item.downloadState = DownloadState.DEFAULT.toString()
      item.realm.commitTransaction()

      Log.i(TAG, "onPostExecute: sending deleted notification for: " + item.name!!)
      // Send broadcast notification so everyone knows
      val intent = Intent()
      intent.action = DownloadManager.itemStatusIntentAction
      intent.putExtra("id", item.id)
      intent.putExtra("progress", -1)
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

  }

  companion object {

    private val TAG = "DeleteFileTask"
  }
}

/*
 * Tests the storage tab and the storage summary activity. The tab test writes download files of
 * known sizes and marks their items DOWNLOADED in the item's realm. It then checks the listing,
 * the per-kind totals read by reflection from private fields, row recycling, opening an item, and
 * deletion by button and by swipe. The other tests check the colour used when the theme gives
 * none, and check that the summary counts documents apart by their MIME types.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.HomeActivity.Certification.accountMenu
import com.obvotec.agylia.agylia.HomeActivity.Certification.top
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.AudioLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.find
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.idle
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.item
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.tap
import com.obvotec.agylia.agylia.HomeActivity.tapTab
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ManageStorageTest {

    /** V1 and A1 (media, 2 and 3 KiB) and D1 (a document, 1 KiB) downloaded; the storage tab lists them by name. */
    @Test
    fun storageTabTotalsByKindOpensAnItemAndDeletesByIconAndSwipe() {
        val home = signedInHome()
        for ((id, kib) in listOf("V1" to 2, "A1" to 3, "D1" to 1)) {
            val item = home.item(id)
            // The file goes to the item's own download location, with its folders created first,
            // so the tab finds it as that item's download.
            File(item.getDownloadLocation(home)).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(kib * 1024))
            // The state change has to happen inside a realm transaction.
            item.realm.executeTransaction { item.downloadState = "DOWNLOADED" }
        }
        tapTab(home, R.id.manage_storage_nav)
        val page = home.top as ManageStorageFragment
        val list = page.find<RecyclerView>(R.id.items_list)
        waitUntil("the downloads") { list.childCount > 0 }
        // The rows are listed in name order, not in the order the items were downloaded.
        assertEquals(listOf("Safety podcast", "Staff handbook", "Welcome video"), page.items.map { it.name })
        // Reads a private float and multiplies it by 1024; the fields hold MiB, so 2 + 3 KiB of
        // media gives 5/1024 MiB, which becomes 5.
        val size = { name: String -> ManageStorageFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.getFloat(page) * 1024 }
        assertEquals(listOf(5f, 1f, 0f), listOf(size("mediaSize"), size("documentSize"), size("courseSize")))
        val adapter = list.adapter as ManageStoreListAdapter
        // One holder is bound to position 2 and then to position 0, as recycling would; the media
        // control must be shown for the second item.
        val recycled = adapter.onCreateViewHolder(list, 0).apply { adapter.onBindViewHolder(this, 2); adapter.onBindViewHolder(this, 0) }
        assertEquals("a row that showed the video shows the podcast's media control", View.VISIBLE, recycled.mediaholder.visibility)

        tap(list, "Safety podcast")
        waitUntil("the audio page") { home.top is AudioLandingFragment }
        settle() // its licence answer
        home.onBackPressed()
        waitUntil("the storage list again") { home.top is ManageStorageFragment }
        val back = (home.top as ManageStorageFragment).find<RecyclerView>(R.id.items_list)
        waitUntil("the list again") { back.childCount > 0 }
        // The first row is the podcast, so its button deletes A1, and the assertion waits until
        // its folder is gone.
        back.getChildAt(0).findViewById<View>(R.id.download_btn).performClick()
        waitUntil("A1 deleted") { back.adapter!!.itemCount == 2 && !File(home.item("A1").getDownloadFolder(home)).exists() }
        // After A1 is removed, position 0 is the handbook, so the swipe deletes D1.
        SwipeToDeleteCallback(back.adapter as ManageStoreListAdapter).onSwiped(back.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        back.measure(View.MeasureSpec.makeMeasureSpec(back.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(back.height, View.MeasureSpec.EXACTLY))
        back.layout(back.left, back.top, back.right, back.bottom) // the next frame, while D1 is still being deleted
        // The two rows that remain already show while the swiped item is still being deleted.
        assertEquals(listOf("Staff handbook", "Welcome video"), (0 until 2).map { (back.findViewHolderForAdapterPosition(it) as? ManageStoreListAdapter.ViewHolder)?.itemTitle?.text?.toString() })
        // A deleted item goes back to the DEFAULT state.
        waitUntil("D1 deleted") { back.adapter!!.itemCount == 1 && home.item("D1").downloadState == "DEFAULT" }
        assertEquals(listOf("Welcome video"), (home.top as ManageStorageFragment).items.map { it.name })

        // another tab, then a store write: the views built before are gone, and so are their listeners
        settle() // the home's user check, whose save would redraw the bar as the page goes
        tapTab(home, R.id.home_fragment_nav)
        home.item("V1").realm.executeTransaction { home.item("V1").completion = "Completed" }
        // Runs the store listeners after the page has gone; the test passes only if none of them
        // fails on the old views.
        idle()
    }

    /** A theme without a primary colour: the dots take the app's own colorPrimary. */
    @Test
    fun storageTabWithoutAThemeColourUsesTheAppsPrimaryColour() {
        val home = signedInHome()
        // An empty ApplicationTheme carries no primary colour.
        home.agyliaApplication.appTheme = ApplicationTheme()
        tapTab(home, R.id.manage_storage_nav)
        val page = home.top as ManageStorageFragment
        idle()
        // The dot is tinted with a MULTIPLY colour filter.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(home, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY),
            page.find<View>(R.id.course_dot).background.colorFilter)
    }

    /** The summary counts every downloaded file, past 1 MiB too, and text and PDF files apart as documents. */
    @Test
    fun storageSummaryFromTheAccountMenuCountsDocumentsApart() {
        val home = signedInHome()
        val mimes = shadowOf(MimeTypeMap.getSingleton()) // the device's type table
        mapOf("pdf" to "application/pdf", "txt" to "text/plain", "mp4" to "video/mp4").forEach { (ext, type) -> mimes.addExtensionMimeTypeMapping(ext, type) }
        val dir = File(home.item("V1").getDownloadFolder(home)).apply { mkdirs() }
        // Documents: 1024 + 512 bytes = 1.5 KiB; the video is 1536 KiB = 1.5 MiB. The total of 1.5
        // MiB plus 1.5 KiB still shows as 1.5 MiB.
        mapOf("a.pdf" to 1024, "b.txt" to 512, "c.mp4" to 1536 * 1024).forEach { (name, bytes) -> File(dir, name).writeBytes(ByteArray(bytes)) }
        home.accountMenu().findViewById<View>(R.id.manage_storate_btn).performClick()
        val intent = shadowOf(home).nextStartedActivity
        // The summary activity is built from the intent that the menu button started, so it gets
        // exactly the extras that the menu sent.
        val summary = Robolectric.buildActivity(ManageStorageActivity::class.java, intent).setup().get()
        assertEquals("Storage used: 1.5 MiB", summary.findViewById<TextView>(R.id.storage_used_txt).text.toString())
        assertEquals("1.5 KiB", summary.findViewById<TextView>(R.id.documents_storage_txt).text.toString())
    }
}

package com.obvotec.agylia.agylia.Data.Catalogue

import android.os.Looper
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(AppTestRunner::class)
class CatalogueItemTest {

    /** SHOP1 is this test's own item, so no other test's item gets paid. */
    @Test
    fun unpaidItemStaysLockedUntilTheLicenceIsPaid() {
        val activity = signedIn()
        val item = CatalogueItem().apply { id = "SHOP1" }
        var access: Boolean? = null
        val ui = object : UiUpdateCallback {
            override fun updateAccessUi(hasAccess: Boolean) { access = hasAccess }
            override fun returnStringValue(value: String) {}
        }
        // An unpaid answer calls back nothing, so wait until the check's own HTTP thread is done with it.
        val before = Thread.getAllStackTraces().keys
        item.userHasAccess(activity, ui)
        val check = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("OkHttp") && "Pool" !in it.name }
        waitUntil("the licence answer") { check.isNotEmpty() && check.all { t -> !t.isAlive || t.stackTrace.any { it.methodName == "getTask" } } }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(true, access)

        StubServer.markPaid("SHOP1")
        item.userHasAccess(activity, ui)
        waitUntil("access granted") { access == true }
    }
}

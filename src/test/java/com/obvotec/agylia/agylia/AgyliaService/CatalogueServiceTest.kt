package com.obvotec.agylia.agylia.AgyliaService

import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CatalogueServiceTest {

    @Test
    fun learnersCatalogueIsFetchedIntoTheStoreAndFilteredForAHomeRow() {
        val app = signedIn().agyliaApplication
        assertEquals("U1001", app.signInResponse.userId)
        var fetched = false
        app.catalogueService.fetchCatalogue(object : CatalogueService.CatalogCallBack {
            override fun fetchedCatalog() { fetched = true }
        })
        waitUntil("catalogue fetched") { fetched }
        assertEquals("Completed", app.catalogueService.getItemById("V1")!!.completion)
        val row = app.getApplicationConfig()!!.getItems()!!.first { it.title == "Safety" }
        assertEquals(listOf("A1", "C1", "E1", "F1", "I1", "SC1", "T1", "TC1"),
            app.catalogueService.getFilteredItems(row.filter, row.params).map { it.id }.sorted())
    }
}

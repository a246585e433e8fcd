package com.obvotec.agylia.agylia.Tincan

import android.view.View
import android.webkit.WebView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.find
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.openListed
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.StartUpActivity.StartupController
import com.obvotec.agylia.agylia.Tincan.Manifest.ScormManifest
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubState

/** Course packages: the test plays the web view and the content's script against the app's local server. */
@RunWith(AppTestRunner::class)
class CoursePackageTest {

    /**
     * Returns the status and the body. For status 400 or above the body comes from errorStream,
     * which may be null and then gives an empty string.
     */
    private fun call(url: String, method: String = "GET", body: String? = null, headers: Map<String, String> = mapOf()): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        // A body makes the call a write, with Content-Type taken from headers or application/json
        // when none is given.
        if (body != null) c.apply { doOutput = true; setRequestProperty("Content-Type", headers["Content-Type"] ?: "application/json") }.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: "")
    }

    /** Taps Open on the item's page and starts the course screen the app asked for. */
    private fun launch(home: HomeActivity, id: String, mode: String): Pair<ActivityController<TincanContentActivity>, String> {
        // openListed opens the item's page, and the click on its Open button makes the app start
        // the course screen.
        home.openListed(id).find<View>(R.id.open_btn).performClick()
        waitUntil("the course launched") { shadowOf(home).peekNextStartedActivity() != null }
        val intent = shadowOf(home).nextStartedActivity
        // LAUNCH_MODE is online before the package is downloaded and offline after, as the two
        // tests' calls show.
        assertEquals(mode, intent.getStringExtra("LAUNCH_MODE"))
        val course = Robolectric.buildActivity(TincanContentActivity::class.java, intent).setup()
        // lastLoadedUrl is the launch URL the course screen gave its web view, which the tests
        // then fetch themselves.
        return course to shadowOf(course.get().findViewById<WebView>(R.id.browser_webview)).lastLoadedUrl
    }

    /** Leaves the course; the app stops its local server half a second later. */
    private fun close(course: ActivityController<TincanContentActivity>) {
        course.pause().stop().destroy()
        // 800 ms covers the half-second delay before the app stops its local server, with some
        // margin.
        Thread.sleep(800)
    }

    private fun download(home: HomeActivity, item: CatalogueItem) {
        home.openListed(item.id).find<View>(R.id.download_btn).performClick()
        // Done only once index.html exists in the item's folder and the download manager has no
        // tasks left, within a limit of 30.
        waitUntil("package unzipped", 30) { File(item.getDownloadFolder(home), "index.html").exists() && home.agyliaApplication.downloadManager.downloadTasks.isEmpty() }
        home.onBackPressed()
    }

    /**
     * A new RealmDB is read on each call, so the completion reflects the latest write.
     */
    private fun completion(app: AgyliaApplication, id: String) = RealmDB(app).getCatalogItemViaIdOrNull(id)!!.completion

    @Test
    fun tincanOpensOnlineThenDownloadedThroughTheLocalServerWithStatementsAndStateSentToTheLrs() {
        val home = signedInHome()
        val app = home.agyliaApplication
        val item = app.catalogueService.getItemById("TC1")!!
        val (online, onlineUrl) = launch(home, "TC1", "online")
        // The online launch goes to the CDN, carrying the access token and the LRS endpoint in its
        // query.
        assertTrue(onlineUrl, onlineUrl.startsWith("https://cdn.learn.example/") && "access_token=" in onlineUrl && "endpoint=http" in onlineUrl)
        assertEquals(200, call(onlineUrl).first)
        close(online); home.onBackPressed()

        download(home, item)
        val (course, url) = launch(home, "TC1", "offline")
        val q = android.net.Uri.parse(url)
        // The offline launch is served by the local server from the unzipped package.
        assertEquals("http://127.0.0.1:4444/content/index.html", url.substringBefore('?'))
        // The actor passed to the content is the LRS agent from the sign-in response.
        assertEquals(app.signInResponse.lrsConfig.agent, q.getQueryParameter("actor"))
        val endpoint = q.getQueryParameter("endpoint")!!
        val page = call(url)
        assertTrue(page.first == 200 && "Rail safety essentials" in page.second)

        // the local server: ranges, unknown files and routes
        val ranged = (URL("http://127.0.0.1:4444/content/index.html").openConnection() as HttpURLConnection).apply { setRequestProperty("Range", "bytes=2-5") }
        // The range 2-5 is inclusive, so four bytes come back; the page starts with <!DOCTYPE, so
        // bytes 2 to 5 are DOCT.
        assertEquals(206, ranged.responseCode)
        assertEquals("bytes 2-5/" + File(item.getDownloadFolder(home), "index.html").length(), ranged.getHeaderField("Content-Range"))
        assertEquals("DOCT", String(ranged.inputStream.readBytes()))
        assertEquals(404, call("http://127.0.0.1:4444/content/none.html").first)
        // A path that climbs out of the content folder with .. gets the same 404 as a missing
        // file.
        assertEquals(404, call("http://127.0.0.1:4444/content/../../shared_prefs/x.xml").first)
        assertEquals(404, call("http://127.0.0.1:4444/elsewhere").first)
        // it listens on the launch URL's address alone, not on the machine's other addresses
        assertThrows(ConnectException::class.java) { call("http://127.0.0.2:4444/content/index.html") }

        // the content's state: absent, saved, read back
        val state = endpoint + "activities/state?activityId=" + URLEncoder.encode(q.getQueryParameter("activity_id"), "UTF-8") + "&stateId=bookmark"
        // No state is stored yet, so the GET gets 404; the PUT stores 2 and answers 204; the GET
        // then returns 2 with 200.
        assertEquals(404, call(state).first)
        assertEquals(204, call(state, "PUT", "2", mapOf("Content-Type" to "text/plain")).first)
        assertEquals(200 to "2", call(state))

        // statements move completion: attempted does not complete, completed does
        fun statement(verb: String) = """{"actor":${q.getQueryParameter("actor")},"verb":{"id":"http://adlnet.gov/expapi/verbs/$verb"},"object":{"id":"${q.getQueryParameter("activity_id")}"}}"""
        // statement builds an xAPI statement with the launch's actor and activity id; PUT sends
        // one, and the POST below sends an array of one.
        assertEquals(204, call(endpoint + "statements", "PUT", statement("attempted")).first)
        // Each statement is cached as a CachedStatement row before any sync.
        waitUntil("attempt cached") { app.realmDB.realm.where(CachedStatement::class.java).findAll().any { "verbs/attempted" in it.statementBody!! } }
        assertEquals(CatalogueItem.STATE_ATTEMPTED, completion(app, "TC1"))
        assertEquals(204, call(endpoint + "statements", "POST", "[" + statement("completed") + "]").first)
        waitUntil("completed") { completion(app, "TC1") == CatalogueItem.STATE_COMPLETED }

        // the cache goes to the LRS once, in batches, and is cleared, while the completion's own sync still runs; the state goes up and comes back
        var synced = 0
        // Both callbacks count into synced, and the wait needs both counts and an empty cache.
        app.statementCacheService.SyncCachedContent { synced++ }
        app.stateCacheService.SyncState { synced++ }
        waitUntil("synced") { synced == 2 && app.realmDB.realm.where(CachedStatement::class.java).count() == 0L }
        // Sorted, so arrival order is not checked; completed appears twice, once from the content
        // and once from the completion's own sync.
        assertEquals(listOf("attempted", "completed", "completed", "experienced"), StubState.statementVerbs(item.activityId).map { it.substringAfterLast('/') }.sorted())
        // The state reads back the same after the sync.
        assertEquals(200 to "2", call(state))
        close(course)
    }

    @Test
    fun scormLaunchesThroughTheBridgeAndEndContentCompletes() {
        val home = signedInHome()
        val app = home.agyliaApplication
        // downloadResources runs with the home activity, as at start-up, to fetch the resources
        // that bring bridge.zip.
        StartupController(home).downloadResources() // as the start does: the resources bring bridge.zip
        waitUntil("resources unzipped") { File(home.filesDir, "bridge.zip").exists() }
        // Each read of nextStartedActivity removes one entry, so the loop empties the queue and
        // later waits see only the course launch.
        while (shadowOf(home).nextStartedActivity != null) continue
        download(home, app.catalogueService.getItemById("SC1")!!)
        val (course, url) = launch(home, "SC1", "offline")
        // SCORM content starts from the bridge page, which is given the package's launch_path.
        assertEquals("http://127.0.0.1:4444/bridge/.orbit/bridge/index.html", url.substringBefore('?'))
        val launchPath = android.net.Uri.parse(url).getQueryParameter("launch_path")!!
        assertEquals(200, call(url).first)
        // the bridge resolves launch_path from the folder that holds .orbit/
        assertTrue(call(URL(URL("http://127.0.0.1:4444/bridge/"), launchPath).toString()).second.contains("Signals basics"))
        // turned while open: the new screen serves the course once the old one has stopped its server
        course.recreate()
        // After recreate the old screen stops its server; the sleep lets that happen before the
        // new screen serves the course.
        Thread.sleep(800)
        assertEquals(200, call(url).first)
        val web = course.get().findViewById<WebView>(R.id.browser_webview)
        (shadowOf(web).getJavascriptInterface("Android") as TincanContentActivity.WebAppInterface).endContent("")
        waitUntil("completed") { completion(app, "SC1") == CatalogueItem.STATE_COMPLETED }
        close(course)
    }

    @Test
    fun anLrsThatRefusesTheTokenKeepsTheStatementsAndEndsTheStateSync() {
        val app = signedInHome().agyliaApplication
        val lrs = app.userProfileService.userFromRealm.lrsConfig
        val token = lrs.authToken
        // lrs is a managed Realm object, so authToken can only be changed inside a transaction.
        fun token(t: String) = app.realmDB.realm.executeTransaction { lrs.authToken = t }
        fun cached() = app.realmDB.realm.where(CachedStatement::class.java).count()
        val results = mutableListOf<Boolean>()
        token("Basic expired")
        app.statementCacheService.CacheStatement("""{"actor":${lrs.agent},"verb":{"id":"http://adlnet.gov/expapi/verbs/experienced"},"object":{"id":"urn:refused"}}""")
        // The LRS refuses the token, so the callback gets false and the statement stays cached.
        app.statementCacheService.SyncCachedContent { results += it }
        waitUntil("the refused batch") { results.size == 1 }
        assertEquals(listOf(false), results)
        assertEquals(1L, cached())
        // the states go up, then the download is refused
        token(token)
        // The sync starts with the good token, which is then broken so the later download step is
        // refused, and the second result is false.
        app.stateCacheService.SyncState { results += it }
        token("Basic expired")
        waitUntil("the refused download") { results.size == 2 }
        assertEquals(false, results[1])
        token(token)
        app.statementCacheService.SyncCachedContent { results += it }
        // With the token restored, the statement is sent and the cache empties.
        waitUntil("the statement sent") { cached() == 0L }
        assertEquals(listOf("http://adlnet.gov/expapi/verbs/experienced"), StubState.statementVerbs("urn:refused"))
    }

    @Test
    fun scormManifestFindsTheLaunchFileAfterAResourceWithoutOne() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "imsmanifest.xml").writeText("""<manifest><resources>
            <resource identifier="shared" type="webcontent"><file href="shared/style.css"/></resource>
            <resource identifier="sco" type="webcontent" href="lesson/start.html"/>
        </resources></manifest>""")
        // The first resource has a file but no href, so launchFile passes over it and takes the
        // sco resource's href.
        assertEquals("lesson/start.html", ScormManifest(dir.path).launchFile)
    }
}

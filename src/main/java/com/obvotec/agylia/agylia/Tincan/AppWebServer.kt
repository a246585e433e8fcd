/*
 * Runs an embedded NanoHTTPD server that serves files from two directories under "/content/" and
 * "/bridge/" and answers a small set of Tin Can requests under "/tincan/". serve passes each
 * request to respond, which strips the query string and routes by path prefix. File routes are
 * confined to their directory by resolveInside and then sent through serveFile, which handles byte
 * ranges and ETag checks. Tin Can routes go through handleTinCanRequest, which stores statements
 * and state in two cache services taken from the activity's application, and their responses get
 * CORS headers.
 */
package com.obvotec.agylia.agylia.Tincan

import android.util.Log

import com.obvotec.agylia.agylia.BaseActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.HashMap

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response.IStatus
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status

class AppWebServer(activity : BaseActivity, host: String, port : Int, private val contentDir : File?, private val bridgeDir : File?) : NanoHTTPD(host, port) {

        /**
         * Both caches are looked up once, at construction, and every request handled by this
         * server shares them.
         */
        private val statementCacheService = activity.agyliaApplication.statementCacheService
        private val stateCacheService = activity.agyliaApplication.stateCacheService

        /**
         * The headers are wrapped read-only before routing. Later lookups use lower-case names
         * such as "range" and "content-type", which matches how NanoHTTPD keys its header map.
         */
        override fun serve(session : IHTTPSession): Response {
            val header = Collections.unmodifiableMap(session.headers)
            val uri = session.uri

            return respond(header, session, uri)
        }

        // NanoHTTPD 2.3.1 sets gzip after serve(), overriding setGzipEncoding(false) on the files
        override fun useGzipWhenAccepted(r: Response) = false

        private fun respond(headers: Map<String, String>, session: IHTTPSession, uri: String): Response {

            // Remove URL arguments
            var path = uri.trim { it <= ' ' }.replace(File.separatorChar, '/')

            // For example, "/content/a.html?x=1" becomes "/content/a.html"; only the part before
            // the first '?' is routed.
            val argsIndex = path.indexOf('?')
            if (argsIndex >= 0) {
                path = path.substring(0, argsIndex)
            }

            Log.i(TAG, "respond: Handling ${session.method} URI: $path")

            // The prefix is removed so the remainder is relative to contentDir, e.g.
            // "/content/img/a.png" resolves to "img/a.png" inside it.
            if (path.startsWith("/content/")) {
                path = path.substring("/content/".count())

                // resolveInside gives null for a path that canonicalises outside contentDir, such
                // as one using "..", so such requests end in 404 here.
                val f = resolveInside(contentDir, path)
                if (f != null && f.exists()) {
                    val mimeType = getMimeTypeForFile(path)
                    var response = serveFile(headers, f, mimeType)
                    // Gzip is switched off on each response as well as by useGzipWhenAccepted.
                    // Keep-alive is off, so each file response closes its connection.
                    response.setGzipEncoding(false)
                    response.setKeepAlive(false)
                    Log.i(TAG, "respond: ${response.status}")
                    return response
                } else {
                    Log.i(TAG, "respond: 404 - $path not found")
                    return getEmptyResponse(Status.NOT_FOUND,"File not found")
                }
            }

            if (path.startsWith("/bridge/")) {
                path = path.substring("/bridge/".count())

                val f = resolveInside(bridgeDir, path)
                if (f != null && f.exists()) {
                    val mimeType = getMimeTypeForFile(path)
                    val response = serveFile(headers, f, mimeType)
                    response.setGzipEncoding(false)
                    response.setKeepAlive(false)
                    Log.i(TAG, "respond: ${response.status}")
                    return response
                } else {
                    Log.i(TAG, "respond: 404 - $path not found")
                    return getEmptyResponse(Status.NOT_FOUND,"File not found")
                }
            }

            if (path.startsWith("/tincan/")) {
                path = path.substring("/tincan/".count())

                val response = handleTinCanRequest(headers, session, path)
                // Only Tin Can responses get the CORS headers; file and unmatched-route responses
                // do not.
                addCORSHeader(response)

                return response
            }

            Log.i(TAG, "respond: 404 - route not handled")
            return getEmptyResponse(Status.NOT_FOUND,"Route not found")
        }

        /**
         * Both paths are made canonical, resolving ".." and symbolic links, before comparing. The
         * separator is appended to the base so that a sibling such as "/x/content2/a" is not
         * accepted for base "/x/content". With a null baseDir, the base is the canonical current
         * directory. An IOException during canonicalisation yields null, which the callers turn
         * into a 404.
         */
        private fun resolveInside(baseDir: File?, path: String): File? {
            return try {
                val f = File(baseDir, path)
                val base = (baseDir ?: File("")).canonicalFile.path
                val target = f.canonicalFile.path
                val prefix = if (base.endsWith(File.separator)) base else base + File.separator
                if (target == base || target.startsWith(prefix)) f else null
            } catch (e: IOException) {
                null
            }
        }
        /**
         * Serves a file, honouring the Range, If-Range and If-None-Match request headers.
         */
        internal fun serveFile(header: Map<String, String>, file: File, mime: String): Response {
            var res: Response
            try {
                // Calculate etag
                val etag = Integer.toHexString((file.absolutePath + file.lastModified() + "a" + file.length()).hashCode())

                // Support (simple) skipping:
                var startFrom = 0L
                // Here -1 means no end was given, so the range runs to the last byte.
                var endAt = -1L
                var range: String? = header["range"]
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length)
                        val minus = range.indexOf('-')
                        try {
                            // Only "start-end" and "start-" forms set values. For "bytes=100-",
                            // startFrom is set to 100 before the empty end fails to parse, so
                            // endAt stays -1. A suffix form like "bytes=-500" has minus == 0 and
                            // leaves startFrom at 0.
                            if (minus > 0) {
                                startFrom = java.lang.Long.parseLong(range.substring(0, minus))
                                endAt = java.lang.Long.parseLong(range.substring(minus + 1))
                            }
                        } catch (ignored: NumberFormatException) {
                        }
                    }
                }

                // Change return code and add Content-Range header when skipping is requested
                val fileLen = file.length()
                val ifrange = header["if-range"]
                // A range is honoured when there is no If-Range, or when If-Range equals the
                // current tag.
                var useRange = ifrange == null || etag == ifrange
                val ifnonematch = header["if-none-match"]
                var anyEtag = false
                // anyEtag is true when If-None-Match is "*" or exactly the current tag.
                if (ifnonematch == "*" || etag == ifnonematch) {
                    anyEtag = true
                }
                // Taken only when a Range header was sent and its start lies inside the file. For
                // "bytes=-500" that means start 0, so the whole file comes back as 206.
                if (useRange && range != null && startFrom >= 0 && startFrom < fileLen) {
                    if (anyEtag) {
                        res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                        res.addHeader("ETag", etag)
                    } else {
                        // For a 1000-byte file and "bytes=200-", endAt becomes 999 and newLen 800,
                        // giving "Content-Range: bytes 200-999/1000".
                        if (endAt < 0) {
                            endAt = fileLen - 1
                        }
                        var newLen = endAt - startFrom + 1
                        // An end before the start, e.g. "bytes=500-100", gives a negative length,
                        // which is raised to 0.
                        if (newLen < 0) {
                            newLen = 0
                        }

                        val dataLen = newLen
                        val fis = FileInputStream(file)
                        // The stream is moved to the range start before it is handed to the
                        // response, which then sends dataLen bytes from there.
                        fis.skip(startFrom)

                        res = NanoHTTPD.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, dataLen)
                        res.addHeader("Accept-Ranges", "bytes")
                        res.addHeader("Content-Length", "" + dataLen)
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                                endAt + "/" + fileLen)
                        res.addHeader("ETag", etag)
                    }
                } else {
                    // A start at or beyond the file length, e.g. "bytes=1000-" on a 1000-byte
                    // file, gets 416 with the full size in Content-Range.
                    if (useRange && range != null && startFrom >= fileLen) {
                        // return the size of the file
                        // 4xx responses are not trumped by if-none-match
                        res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                        res.addHeader("Content-Range", "bytes */$fileLen")
                        res.addHeader("ETag", etag)
                    } else {
                        // 304 is sent when no range was requested and If-None-Match matched.
                        // Otherwise the next check sends 304 when a range was refused by If-Range
                        // and the tag matched.
                        if (range == null && anyEtag) {
                            res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                            res.addHeader("ETag", etag)
                        } else {
                            if (!useRange && anyEtag) {
                                res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                                res.addHeader("ETag", etag)
                            } else {
                                // The remaining case sends the whole file with status 200.
                                res = newFixedFileResponse(file, mime)
                                res.addHeader("Content-Length", "" + fileLen)
                                res.addHeader("ETag", etag)
                            }
                        }
                    }
                }
            } catch (ioe: IOException) {
                // An IOException while reading or opening the file, including
                // FileNotFoundException, is answered with 403 rather than 404.
                res = getForbiddenResponse("Reading file failed.")
            }

            return res
        }

        @Throws(FileNotFoundException::class)
        private fun newFixedFileResponse(file: File, mime: String): Response {
            val res: Response
            res = NanoHTTPD.newFixedLengthResponse(Status.OK, mime, FileInputStream(file), file.length().toInt().toLong())
            res.addHeader("Accept-Ranges", "bytes")
            return res
        }

        protected fun getForbiddenResponse(s: String): Response {
            return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT,
                    "FORBIDDEN: $s")
        }

        /**
         * OPTIONS preflight requests are answered 204 before the body is read. respond then adds
         * the CORS headers to that reply.
         */
        private fun handleTinCanRequest(headers: Map<String, String>, session: IHTTPSession, path: String): Response {

            val parms = session.parms
            val files = HashMap<String, String>()
            var method = session.method
            if (Method.OPTIONS == method) {
                val res = NanoHTTPD.newFixedLengthResponse("")
                res.status = Status.NO_CONTENT
                return res
            }

            try {
                // parseBody fills files: a PUT body lands in a temporary file whose path is stored
                // under "content", and a raw POST body is stored as a string under "postData".
                // Parse failures are only printed, and handling continues with whatever was
                // filled.
                session.parseBody(files)
            } catch (e : IOException) {
                e.printStackTrace()
            } catch (e: NanoHTTPD.ResponseException) {
                e.printStackTrace()
            }
            var postData : String? = null

            if(files.containsKey("content")) {
                try {
                    postData = readFile(files["content"]!!)
                } catch (e : IOException) {
                    e.printStackTrace()
                }
            } else if(files.containsKey("postData")) {
                postData = files["postData"]
            }

            // A POST may carry the real method in a "method" parameter
            if(method == Method.POST && parms.containsKey("method")) {
                if(parms.containsKey("content")) {
                    postData = parms["content"]
                }

                val m = parms["method"]
                if(m == "GET")
                    method = Method.GET
                else if(m == "PUT")
                    method = Method.PUT
                else if(m == "POST")
                    method = Method.POST
            }

            // POST and PUT on statements both hand the body to the statement cache and reply 204.
            // Any other method falls through to the final 404.
            if (path.equals("statements", ignoreCase = true)) {

                if(method == Method.POST) {
                    if(postData == null)
                        Log.w(TAG, "handleTinCanRequest: statements API with null statement?")
                    Log.d("AWS", "Received POST statement: " + postData!!)
                    statementCacheService.CacheStatementsJson(postData)
                    return getEmptyResponse(Status.NO_CONTENT, "")
                } else if (method == Method.PUT) {
                    if(postData == null)
                        Log.w(TAG, "handleTinCanRequest: statements API with null statement?")
                    statementCacheService.CacheStatementsJson(postData!!)
                    return getEmptyResponse(Status.NO_CONTENT, "")
                }

            } else if (path.equals("activities/state", ignoreCase = true)) {

                // stateId is required; without it the reply is 404. A missing registration is
                // stored and looked up as an empty string.
                val activityId : String? = parms["activityId"]
                val stateId : String? = parms["stateId"]
                val registration : String = parms["registration"] ?: ""

                if(stateId == null)
                    return getEmptyResponse(Status.NOT_FOUND, "TinCan not implemented yet")

                if (method == Method.PUT || method == Method.POST) {

                    // A PUT or POST without Content-Type throws here instead of returning a
                    // response. The header's value is kept with the state so GET can send it back.
                    val mimeType = headers["content-type"]
                            ?: throw IllegalStateException("")

                    stateCacheService.SetCachedState(activityId!!, stateId, registration,
                            mimeType, postData!!)

                    return getEmptyResponse(Status.NO_CONTENT, "")

                } else if (method == Method.GET) {

                    // A GET returns the stored body with its stored MIME type, or 404 when the
                    // cache has nothing for that activity, state and registration.
                    val state = stateCacheService.GetCachedState(activityId!!, stateId, registration)

                    return if(state == null) {
                        getEmptyResponse(Status.NOT_FOUND, "State not found")
                    } else {
                        NanoHTTPD.newFixedLengthResponse(Status.OK, state.stateMimeType, state.stateBody)
                    }

                }
            }

            return getEmptyResponse(Status.NOT_FOUND, "TinCan not implemented yet")
        }

        /**
         * Builds a plain-text response with the message as its body and adds the Accept-Ranges
         * header.
         */
        private fun getEmptyResponse(status : IStatus, message: String): Response {
            val res = NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, message)
            addAcceptRangesHeader(res)
            return res
        }

        private fun addAcceptRangesHeader(res: Response) {
            res.addHeader("Accept-Ranges", "bytes")
        }

        private fun addCORSHeader(response: Response) {
            response.addHeader("Access-Control-Allow-Origin", "*")
            response.addHeader("Access-Control-Allow-Methods", "PUT,POST,GET")
            response.addHeader("Access-Control-Allow-Headers",
                    "X-Experience-API-Version, Authorization, origin, content-type, etag")
        }

        private fun createResponse(status: IStatus, mimeType: String, message: InputStream, totalBytes: Long): Response {
            val res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message, totalBytes)
            addAcceptRangesHeader(res)
            return res
        }

        @Throws(IOException::class)
        private fun readFile(file : String) : String {
            val newLine = System.getProperty("line.separator")!!

            return File(file).readLines(Charsets.UTF_8).joinToString(newLine)
        }

        companion object {

            private val TAG = "AppWebServer"

            /**
             * Same as NanoHTTPD's string factory, but it adds "Accept-Ranges: bytes" to the
             * response.
             */
            fun newFixedLengthResponse(status: IStatus, mimeType: String, message: String): Response {
                val res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message)
                res.addHeader("Accept-Ranges", "bytes")
                return res
            }
        }
    }

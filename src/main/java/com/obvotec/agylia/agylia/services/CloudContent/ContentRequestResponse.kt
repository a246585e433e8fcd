/*
 * Holds a content service reply (hosts, launch path, token) and builds launch, package and course
 * URLs from it. Each URL starts from a randomly chosen host, so hosts must be set before any URL
 * is built, and an empty array makes nextInt throw.
 */
package com.obvotec.agylia.agylia.services.CloudContent

import android.net.Uri

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

import java.util.Random

class ContentRequestResponse() {
    var ref: String = ""
    var region: String = ""
    var launch: String = ""
    var token: String = ""
    lateinit var hosts: Array<String>

    /**
     * Picks a new host on every call, so two URLs from one response can name different hosts.
     */
    private fun getUrlBase(): String {
        val rnd = Random()
        return "https://" + hosts.get(rnd.nextInt(hosts.size))
    }

    private fun getQueryString(): String {
        return "?access_token=${token}&bypass_rewrite=false"
    }

    val launchUrl: String get() {
        return getUrlBase() + launch + getQueryString()
    }

    // Packaged content is downloaded as package.zip in place of its launch file
    fun getPackageUrl(item: CatalogueItem): String {
        var fileName: String = launch

        // Example: launch "/c/.orbit/bridge/index.html?launch_path=index.html" with launchPath
        // "index.html" becomes "/c/package.zip".
        if (item.type == "tincan" || item.type == "scorm" || (item.type == "file" && item.friendlyType == "Video" && !item.originalFilename.contains(".mp4"))){
            fileName = launch.replace(".orbit/bridge/index.html?launch_path=","")
            // With no launch path the service asked for the original file name, so that is replaced.
            fileName = fileName.replace(item.launchPath.ifEmpty { item.originalFilename }, "package.zip")
        }
        return getUrlBase() + fileName + getQueryString()
    }

    fun getCourseUrl(item: CatalogueItem): String {
        // Unlike getQueryString, appendQueryParameter percent-encodes the token; the item argument
        // is not used.
        val uri = Uri.parse(getUrlBase() + launch)
        val uriBuilder = uri.buildUpon()
        uriBuilder.appendQueryParameter("access_token", token)
        uriBuilder.build()
        return uriBuilder.toString()
    }

}

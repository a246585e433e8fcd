package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.File
import java.util.Collections

/**
 * Base class for parsing course manifests
 */
abstract class CourseManifest {
    var launchFile: String? = null
        protected set
    var rootFolder: String
        protected set
    protected var manifestPath: String? = null
    var manifestFolder: String? = null

    /**
     * Read by the base constructor before subclass initializers run, so overrides must be getters
     * returning constants, not stored fields.
     */
    internal abstract val manifestName: String

    constructor(rootFolder: String) {
        this.rootFolder = rootFolder
        val manifestPath = findFileInFolder(manifestName, File(rootFolder))
        manifestPath?.let {
            this.manifestPath = manifestPath
            // Path with root and file name stripped, e.g. root "/c" and "/c/sub/imsmanifest.xml"
            // give "/sub/".
            manifestFolder = manifestPath
                .replace(rootFolder, "")
                .replace(manifestName, "")
        }
    }

    /**
     * Finds the first file name match of fileToFind inside of file
     */
    protected fun findFileInFolder(fileToFind: String, file: File): String? {
        val found = ArrayList<File>()
        findFilesInFolders(found, file, fileToFind)
        // Shortest path first, so the match nearest the root wins.
        Collections.sort(found,
            Comparator<File> { file1, file2 -> file1.path.length - file2.path.length })
        return if (found.isNotEmpty()) found[0].path else null
    }

    /**
     * Locate all instances of fileToFind within folder and return them in found
     * @param found array to dump results into
     * @param folder to search
     * @param fileToFind to look for
     */
    private fun findFilesInFolders(found: MutableList<File>, folder: File, fileToFind: String) {
        for (file: File in folder.listFiles()) {
            if (file.isDirectory) {
                findFilesInFolders(found, file, fileToFind)
            } else {
                val filename = file.path
                // Matches any path containing the name, not only an exact file name.
                if (filename.contains(fileToFind)) {
                    found.add(file)
                }
            }
        }
    }
}

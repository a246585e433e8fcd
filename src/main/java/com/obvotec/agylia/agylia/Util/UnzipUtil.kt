package com.obvotec.agylia.agylia.Util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipInputStream

object UnzipUtil {
    /**
     * Extracts every entry of zipFile under targetDirectory, replacing files already there. An
     * entry whose path would land outside the target throws.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: String, targetDirectory: String) {
        val targetPath = File(targetDirectory).canonicalPath
        ZipInputStream(FileInputStream(zipFile).buffered()).use { zis ->
            var ze = zis.nextEntry
            while (ze != null) {
                val file = File(targetDirectory, ze.name)
                val filePath = file.canonicalPath
                if (filePath != targetPath && !filePath.startsWith(targetPath + File.separator))
                    throw IOException("Entry is outside of the target directory: " + ze.name)
                // Directory entries are created themselves; for file entries only the parent is
                // created.
                val dir = if (ze.isDirectory) file else file.parentFile
                if (!dir.isDirectory && !dir.mkdirs())
                    throw FileNotFoundException("Failed to ensure directory: " + dir.absolutePath)
                if (!ze.isDirectory) {
                    file.outputStream().use { zis.copyTo(it) }
                }
                ze = zis.nextEntry
            }
        }
    }
}

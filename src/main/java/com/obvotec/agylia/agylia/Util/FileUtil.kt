package com.obvotec.agylia.agylia.Util

import java.io.File
import java.io.IOException

object FileUtil {
    /**
     * Deletes a file, or a folder with everything under it. A missing path is ignored.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
        fileOrDirectory.delete()
    }

    /**
     * Returns the given line (0 is the first) of a text file, trimmed; throws if the file is
     * shorter.
     */
    @Throws(IOException::class)
    fun readLineFromFile(line: Int, path: String): String {
        File(path).bufferedReader().use { reader ->
            repeat(line) { reader.readLine() ?: throw IOException("$path has no line $line") }
            return reader.readLine()?.trim() ?: throw IOException("$path has no line $line")
        }
    }
}

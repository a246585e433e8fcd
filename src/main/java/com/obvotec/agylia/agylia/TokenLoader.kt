/*
 * Strips English stop words from text, using the word list in the stopwords-en.txt asset.
 * saveUserCatalogue uses it to build each item's search text.
 */
package com.obvotec.agylia.agylia

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object TokenLoader {

    @Throws(IOException::class)
    fun getStopwords(context: Context): ArrayList<String> {
        // Holds one stop word per line, exactly as read, including blank lines.
        val stopwords: ArrayList<String> = ArrayList()
        BufferedReader(InputStreamReader(context.assets.open("stopwords-en.txt"), "UTF-8")).use { reader ->
            reader.lineSequence().forEach {
                stopwords.add(it)
            }
        }
        return stopwords
    }

    /**
     * Removes stop words from a given string
     */
    @Throws(IOException::class)
    fun removeStopWords(context: Context, s: String?): String {
        var allWords = ArrayList<String>()
        var result = ""
        // The asset is read again on every call.
        val stopwords = getStopwords(context)
        var toTest = s?:""
        // Runs of whitespace collapse to single spaces. Empty or null input leaves no words and
        // returns an empty string.
        allWords.addAll(toTest.trim { it <= ' ' }.replace("\\s+".toRegex(), " ").split(" ".toRegex()).dropLastWhile { it.isEmpty() })

        for (stopWord in stopwords) {
            // Matching is case-sensitive and removes every occurrence.
            if (allWords.contains(stopWord)) {
                allWords.removeAll(listOf(stopWord))
            }
        }
        for (item in allWords) {
            // Each kept word is followed by a space, so "a cat", with "a" as a stop word, gives
            // "cat ".
            result += "$item "
        }
        return result
    }
}

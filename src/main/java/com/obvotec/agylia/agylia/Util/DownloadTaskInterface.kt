package com.obvotec.agylia.agylia.Util

/**
 * Receives the outcome of a DownloadTask.
 */
interface DownloadTaskInterface {
    fun downloadFinished()
    fun downloadFail()
    fun downloadProgress(progress: Int)
}

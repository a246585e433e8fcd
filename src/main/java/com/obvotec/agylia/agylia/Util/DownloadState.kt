/*
 * Download states that DownloadManager stores as text on catalogue items.
 */
package com.obvotec.agylia.agylia.Util

enum class DownloadState {
    DEFAULT,
    DOWNLOADED,
    DOWNLOADING,
    QUEUED,
    PROCESSING
}

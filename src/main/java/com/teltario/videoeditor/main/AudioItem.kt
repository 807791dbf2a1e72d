/*
 * Declares a read-only contract giving an audio item's title, path and duration.
 */
package com.teltario.videoeditor.main

interface AudioItem {

    val title: String

    val path: String

    val duration: Long

}

/*
 * A file gallery entry as Moshi reads it; defaults fill missing keys.
 */
package com.norvario.core.features.file_gallery

data class FileGalleryItem(val title: String = "", val url: String = "")

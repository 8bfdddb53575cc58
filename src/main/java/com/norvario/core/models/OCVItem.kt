package com.norvario.core.models

import java.io.Serializable
import java.util.Date
import java.util.Vector

/** A page as a feed sends it; date is in milliseconds since 1970. */
data class BlogItem(
    val title: String? = null,
    val description: String? = null,
    val date: Long? = null,
    val imageUrls: List<String> = emptyList(),
    val thumbUrls: List<String> = emptyList(),
) : Serializable

/** A page as the screens show and cache it. */
class OCVItem(
    var title: String? = null,
    var description: String = "",
    var date: Date = Date(0),
    var imageUrls: Vector<String> = Vector(),
    var thumbUrls: Vector<String> = Vector(),
) : Serializable {
    constructor(item: BlogItem) : this(
        item.title, item.description ?: "", Date(item.date ?: 0), Vector(item.imageUrls),
        Vector(item.thumbUrls.ifEmpty { item.imageUrls })
    )
}

/*
 * Describes the app manifest as Serializable data. MainManifestFeed maps feature ids to
 * FeatureObjects and submenu ids to SubmenuObjects. Each SubmenuObject lists SubmenuItem sections,
 * and a TabBar lists tab entries as strings. Every field has a default, so each class can be built
 * with no arguments.
 */
package com.norvario.core.models

import java.io.Serializable

/** One feature of the app: its type picks the screen that ManifestActionRunner opens. */
data class FeatureObject(
    val type: String? = null,
    val title: String? = null,
    val image: String? = null,
    val imageURL: String? = null,
    val backgroundHex: String? = null,
    val submenuID: String? = null,
    val url: String? = null,
    val xAPIKey: String? = null,
    val formDetailID: String? = null,
    val showDate: Boolean? = null,
    val showTime: Boolean? = null,
) : Serializable

/** One section of a submenu; which fields count depends on its type. */
data class SubmenuItem(
    val type: String = "",
    val margin: Double? = null,
    val title: String? = null,
    val text: String? = null,
    val texts: List<String> = emptyList(),
    val imageURL: String? = null,
    val images: List<String> = emptyList(),
    val url: String? = null,
    val feature: String? = null,
    val items: List<String> = emptyList(),
    val subtype: String? = null,
    val columns: Int = 3,
    val iconSize: Int = 48,
    val backgroundImageURL: String? = null,
    val scaleType: String? = null,
    val alpha: Double = 1.0,
) : Serializable

/**
 * sections is nullable, unlike the other lists here, so readers must handle null as well as empty.
 * textHex, buttonHex and circleHex match the three colours that SubmenuIconsColorManager takes.
 */
data class SubmenuObject(
    val title: String? = null,
    val sections: List<SubmenuItem>? = null,
    val scrollable: Boolean = true,
    val backgroundHex: String = "",
    val backgroundImageURL: String? = null,
    val backgroundImageAlpha: Double = 1.0,
    val backgroundImageScaleType: String? = null,
    val textHex: String = "#000000",
    val buttonHex: String = "#1B2E50",
    val circleHex: String = "#1B2E50",
) : Serializable

data class TabBar(val tabs: List<String> = emptyList()) : Serializable

/**
 * features and submenus are keyed by id. title is the toolbar fallback that ManifestActionRunner
 * uses for an untitled feature, and aboutFeed is the page address that AboutParser downloads.
 */
data class MainManifestFeed(
    val title: String? = null,
    val appColorHex: String = "#1B2E50",
    val homeSubmenu: String = "home",
    val features: Map<String, FeatureObject> = emptyMap(),
    val submenus: Map<String, SubmenuObject> = emptyMap(),
    val tabBar: TabBar? = null,
    val section0: List<String> = emptyList(),
    val section0Type: String? = null,
    val section0BGHex: String = "#FFFFFF",
    val section0FillHex: String? = "#1B2E50",
    val section0TextHex: String? = "#000000",
    val section0IconHex: String? = null,
    val aboutFeed: String? = null,
    val pushURL: String? = null,
    val formsURL: String? = null,
) : Serializable

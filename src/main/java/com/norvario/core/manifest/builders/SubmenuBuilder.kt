package com.norvario.core.manifest.builders

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject

// PLACEHOLDER: to be replaced
data class SubmenuSpacing(val top: Int)

val SUBMENU_SPACING_VALUES: Map<String, SubmenuSpacing> = mapOf()

class SubmenuBuilder {
    fun getVerticalSpacer(context: Context, dp: Int): View = TODO()
    fun getFoobarView(item: SubmenuItem, activity: CoordinatorActivity): View = TODO()
    fun getTextColumnsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View = TODO()
    fun getHeaderView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View = TODO()
    fun getImageView(item: SubmenuItem, activity: CoordinatorActivity): View = TODO()
    fun getBodyTextView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View = TODO()
    fun getTickerView(item: SubmenuItem, activity: CoordinatorActivity): View = TODO()
    fun getHotButtonsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View = TODO()
    fun getFeatureListView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, parent: LinearLayout): View = TODO()
    fun getFeatureView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View = TODO()
    fun getVideoView(item: SubmenuItem, activity: CoordinatorActivity, player: ExoPlayer): View = TODO()
    fun getAudioView(item: SubmenuItem, activity: CoordinatorActivity, player: ExoPlayer): View = TODO()
    fun getHorizontalImagesView(item: SubmenuItem, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View = TODO()
    fun getIconsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View = TODO()
    fun getWidgetView(item: SubmenuItem, activity: CoordinatorActivity, pinnedVerticalTabs: Boolean): View = TODO()
    fun getImageListView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, parent: LinearLayout): View = TODO()
    fun getSocialFeed(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity): View = TODO()
}

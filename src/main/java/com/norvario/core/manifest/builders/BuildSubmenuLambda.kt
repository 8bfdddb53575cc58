/*
 * Builds a submenu's views at runtime from its manifest sections. It first checks whether any tab
 * bar feature points at this submenu. It then unwraps the content layout from its scroll view when
 * the submenu is not scrollable, and appends a spacer, the section's view and another spacer for
 * each section. Last, it applies the submenu's background image and color. The caller's `players`
 * list is shared: each video or audio section appends a new ExoPlayer to it. The call needs a
 * `ManifestActivity` with a loaded manifest and a non-empty, non-null section list.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.SubmenuObject
import com.tbuonomo.viewpagerdotsindicator.setPaddingHorizontal

class BuildSubmenuLambda (
    private val activity: CoordinatorActivity,
    private val submenu: SubmenuObject,
    private val baseLayout: FrameLayout,
    private val linearLayout: LinearLayout,
    private val builder: SubmenuBuilder,
    private val backgroundImage: ImageView,
    private val submenuIdOrURL: String,
    private val featureLookup: (String) -> FeatureObject,
    private val players: MutableList<ExoPlayer>
) {
    suspend operator fun invoke() {
        // The cast throws if the activity is not a `ManifestActivity`, and `!!` throws if its
        // manifest is still null.
        val manifest = (activity as ManifestActivity).manifest!!
        // True when this submenu is opened from one of the tab bar's features
        var pinnedVerticalTabs = false
        manifest.tabBar?.tabs?.forEach {
            // A tab matches if its feature's submenu ID or its URL equals `submenuIdOrURL`; the
            // flag is used only by "widget" sections.
            if(manifest.features[it]?.submenuID == submenuIdOrURL || manifest.features[it]?.url == submenuIdOrURL)
                pinnedVerticalTabs = true
        }

        // The linear layout must leave the scroll view before it is added to `baseLayout`, because
        // a view can have only one parent; it then fills the whole frame.
        if(!submenu.scrollable) {
            val scrollview = baseLayout.findViewById<ScrollView>(R.id.submenu_scroll)
            scrollview.removeView(linearLayout)
            baseLayout.removeView(scrollview)
            baseLayout.addView(linearLayout)
            linearLayout.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // Counts the video and audio sections built in this call and serves as the index into
        // `players` for the player just added.
        var activePlayerCount = 0
        val noSpacingTypes = listOf("foobar", "ticker")
        val sectionList = submenu.sections!!
        // `sectionList[0]` throws on an empty list. The leading 14-unit spacer is skipped when the
        // first section is a foobar or ticker.
        if (sectionList[0].type !in noSpacingTypes) linearLayout.addView(builder.getVerticalSpacer(activity, 14))
        sectionList.forEach {
            // A section's own margin wins, so margin "20" gives 20. Otherwise the type's default
            // top spacing is used, and `!!` throws for a type missing from
            // `SUBMENU_SPACING_VALUES`, even though `when` would map it to an empty View.
            val verticalSpace = it.margin?.toInt() ?: SUBMENU_SPACING_VALUES[it.type]!!.top
            linearLayout.addView(builder.getVerticalSpacer(activity, verticalSpace))

            // Unrecognised section types still get an empty View, so their spacers stay in place.
            val thisSubmenuView = when (it.type) {
                "foobar" -> builder.getFoobarView(it, activity)
                "textColumns" -> builder.getTextColumnsView(it, submenu, activity, manifest)
                "header" -> builder.getHeaderView(it, submenu, activity, manifest)
                "image" -> builder.getImageView(it, activity)
                "bodyText" -> builder.getBodyTextView(it, submenu, activity, manifest)
                "ticker" -> builder.getTickerView(it, activity)
                "hotButtons" -> builder.getHotButtonsView(it, submenu, activity, manifest, featureLookup)
                "featureList" -> builder.getFeatureListView(it, submenu, activity, manifest, linearLayout)
                "feature" -> builder.getFeatureView(it, submenu, activity, manifest, featureLookup)
                "video" -> { players.add(ExoPlayer.Builder(activity).build()); builder.getVideoView(it, activity, players[activePlayerCount++]) }
                "audio" -> { players.add(ExoPlayer.Builder(activity).build()); builder.getAudioView(it, activity, players[activePlayerCount++]) }
                "horizontalImages" -> builder.getHorizontalImagesView(it, activity, manifest, featureLookup)
                "icons" -> builder.getIconsView(it, submenu, activity, manifest, featureLookup)
                "widget" -> builder.getWidgetView(it, activity, pinnedVerticalTabs)
                "imageList" -> builder.getImageListView(it, submenu, activity, linearLayout)
                "socialMediaView" -> builder.getSocialFeed(it, submenu, activity)
                else -> View(activity)
            }

            if(it.type != "foobar" && it.type != "ticker" && it.type != "icons") thisSubmenuView.setPaddingHorizontal(activity.getDP(10))
            linearLayout.addView(thisSubmenuView)

            // Same value as the spacer above, so each section is wrapped evenly; two neighbouring
            // sections get both spacers between them.
            val newVerticalSpace = it.margin?.toInt() ?: SUBMENU_SPACING_VALUES[it.type]!!.top
            linearLayout.addView(builder.getVerticalSpacer(activity, newVerticalSpace))
        }
        if (sectionList.last().type !in noSpacingTypes) linearLayout.addView(builder.getVerticalSpacer(activity, 14))

        // Glide rejects loads for a destroyed activity, so the image is only set while the
        // activity is alive.
        if(!submenu.backgroundImageURL.isNullOrEmpty() && !activity.isDestroyed) {
            backgroundImage.visibility = View.VISIBLE
            backgroundImage.alpha = submenu.backgroundImageAlpha.toFloat()
            backgroundImage.scaleType = when(submenu.backgroundImageScaleType) {
                "fit" -> ImageView.ScaleType.FIT_CENTER
                else -> ImageView.ScaleType.CENTER_CROP
            }
            Glide.with(activity).load(submenu.backgroundImageURL).into(backgroundImage)
        }
        // An empty hex leaves the current background; `Color.parseColor` throws on a malformed
        // value.
        if(submenu.backgroundHex != "") baseLayout.setBackgroundColor(Color.parseColor(submenu.backgroundHex))
    }
}

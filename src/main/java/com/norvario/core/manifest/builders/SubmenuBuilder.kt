/*
 * Turns one submenu section at a time into an Android view. Each get method handles one section
 * type and combines small private helpers for text, coloured bars, equal-width rows, columns,
 * feature buttons, images, web views and media loading. Buttons, feature list entries and images
 * tied to a feature all send their taps through ManifestActionRunner's runFeature. Video and audio
 * sections only bind and prepare the ExoPlayer the caller passes. SUBMENU_SPACING_VALUES gives
 * default gaps in dp, which getVerticalSpacer turns into pixels.
 */
package com.norvario.core.manifest.builders

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject

data class SubmenuSpacing(val top: Int)

/** The space in dp above and below each section type when the section sets no margin. */
val SUBMENU_SPACING_VALUES: Map<String, SubmenuSpacing> = mapOf(
    "foobar" to 0, "ticker" to 0, "textColumns" to 6, "header" to 8, "image" to 8, "bodyText" to 4,
    "hotButtons" to 8, "featureList" to 6, "feature" to 6, "video" to 8, "audio" to 6,
    "horizontalImages" to 8, "icons" to 8, "widget" to 8, "imageList" to 8, "socialMediaView" to 8,
).mapValues { SubmenuSpacing(it.value) }

/** The view of each submenu section type. */
class SubmenuBuilder {
    /**
     * Converts dp to pixels, rounding to the nearest: 6 dp at density 2.625 is 15.75, plus 0.5
     * gives 16.25, stored as 16.
     */
    fun getVerticalSpacer(context: Context, dp: Int): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (dp * resources.displayMetrics.density + 0.5f).toInt())
    }

    fun getFoobarView(item: SubmenuItem, activity: CoordinatorActivity): View = bar(item.title, activity)

    /**
     * One text per entry of item.texts, each in an equal-width column.
     */
    fun getTextColumnsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View =
        row(activity, item.texts.map { text(activity, it, submenu.textHex, 16f) })

    /**
     * Passing the current typeface keeps its family and only makes it bold.
     */
    fun getHeaderView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View =
        text(activity, item.title, submenu.textHex, 22f).apply { setTypeface(typeface, Typeface.BOLD) }

    /**
     * The activity must be a ManifestActivity with a loaded manifest, or this throws. The image is
     * tappable only when item.feature names a feature in the manifest.
     */
    fun getImageView(item: SubmenuItem, activity: CoordinatorActivity): View {
        val manifest = (activity as ManifestActivity).manifest!!
        return image(activity, item.imageURL, item.feature?.let { manifest.features[it] }, manifest)
    }

    fun getBodyTextView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed): View =
        text(activity, item.text, submenu.textHex, 16f)

    /** One line that scrolls sideways when it is too long for the screen. */
    fun getTickerView(item: SubmenuItem, activity: CoordinatorActivity): View = bar(item.text, activity).apply {
        // A marquee scrolls only on a single line and while the view is selected, and a repeat
        // limit of -1 repeats it forever.
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        isSelected = true
    }

    /**
     * One equal-width button per feature id in item.items, each found through featureLookup.
     */
    fun getHotButtonsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View =
        row(activity, item.items.map { button(activity, featureLookup(it), manifest) })

    /**
     * Ids missing from the manifest become a default FeatureObject, so they still get an entry and
     * are not skipped.
     */
    fun getFeatureListView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, parent: LinearLayout): View =
        column(activity, item.items.map { id ->
            val feature = manifest.features[id] ?: FeatureObject()
            text(activity, feature.title, submenu.textHex, 18f).apply {
                // Adds 10 dp above and below each title.
                setPadding(0, activity.getDP(10), 0, activity.getDP(10))
                setOnClickListener { run(manifest, feature) }
            }
        })

    /**
     * Throws when the section names no feature.
     */
    fun getFeatureView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View =
        button(activity, featureLookup(item.feature!!), manifest)

    /** Tapping the video plays or pauses it. */
    fun getVideoView(item: SubmenuItem, activity: CoordinatorActivity, player: ExoPlayer): View = SurfaceView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, activity.getDP(200))
        // The player draws into this surface, and load then sets the media and prepares it,
        // leaving playWhenReady as it is.
        player.setVideoSurfaceView(this)
        load(player, item.url)
        // Flipping playWhenReady pauses a playing video or starts a paused one.
        setOnClickListener { player.playWhenReady = !player.playWhenReady }
    }

    fun getAudioView(item: SubmenuItem, activity: CoordinatorActivity, player: ExoPlayer): View = Button(activity).apply {
        load(player, item.url)
        text = "Play"
        setOnClickListener {
            player.playWhenReady = !player.playWhenReady
            // The label follows the new value: a tap that sets playWhenReady true shows "Pause",
            // and one that clears it shows "Play".
            text = if (player.playWhenReady) "Pause" else "Play"
        }
    }

    /** The i-th image runs the i-th feature of items, if any. */
    fun getHorizontalImagesView(item: SubmenuItem, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View =
        HorizontalScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                // Images and feature ids pair by index. With 3 images and 2 ids, the third image
                // gets no tap action, and any ids past the last image are ignored.
                item.images.forEachIndexed { i, url ->
                    addView(image(activity, url, item.items.getOrNull(i)?.let(featureLookup), manifest),
                        LinearLayout.LayoutParams(activity.getDP(160), activity.getDP(120)).apply { marginEnd = activity.getDP(8) })
                }
            })
        }

    fun getIconsView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, manifest: MainManifestFeed, featureLookup: (String) -> FeatureObject): View =
        ComposeView(activity).apply {
            // SubmenuIconsContent returns a composable that is called at once inside setContent,
            // with the submenu's text, button and circle colours.
            setContent { SubmenuIconsContent(item, submenu, featureLookup, submenu.textHex, submenu.buttonHex, submenu.circleHex, manifest)() }
        }

    fun getWidgetView(item: SubmenuItem, activity: CoordinatorActivity, pinnedVerticalTabs: Boolean): View = web(activity, item.url)

    /**
     * These images get no feature, so they are not tappable.
     */
    fun getImageListView(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity, parent: LinearLayout): View =
        column(activity, item.images.map { image(activity, it, null, null) })

    fun getSocialFeed(item: SubmenuItem, submenu: SubmenuObject, activity: CoordinatorActivity): View = web(activity, item.url)

    /**
     * hex must be a colour string that Color.parseColor accepts, such as #RRGGBB, or this throws.
     */
    private fun text(context: Context, value: String?, hex: String, sp: Float) = TextView(context).apply {
        text = value
        textSize = sp
        setTextColor(Color.parseColor(hex))
    }

    /** A full-width bar in the app colour. */
    private fun bar(value: String?, activity: CoordinatorActivity) = text(activity, value, activity.getContrastColorHex(), 18f).apply {
        gravity = Gravity.CENTER
        setPadding(0, activity.getDP(8), 0, activity.getDP(8))
        setBackgroundColor(activity.getAppColor())
    }

    /** Views side by side in equal widths. */
    private fun row(context: Context, views: List<View>) = LinearLayout(context).apply {
        // A width of 0 with weight 1 splits the row evenly, so three views get a third each.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
    }

    /**
     * Stacks the views top to bottom in the order given.
     */
    private fun column(context: Context, views: List<View>) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun button(context: Context, feature: FeatureObject, manifest: MainManifestFeed) = Button(context).apply {
        text = feature.title
        setOnClickListener { run(manifest, feature) }
    }

    /** An image loaded from url; tapping it runs feature when there is one. */
    private fun image(activity: CoordinatorActivity, url: String?, feature: FeatureObject?, manifest: MainManifestFeed?) = ImageView(activity).apply {
        adjustViewBounds = true
        Glide.with(activity).load(url).into(this)
        // manifest is needed, and must not be null, only when feature is set.
        if (feature != null) setOnClickListener { run(manifest!!, feature) }
    }

    /**
     * url must not be null.
     */
    private fun web(context: Context, url: String?) = WebView(context).apply { loadUrl(url!!) }

    /**
     * Sets the media and prepares the player; playback starts only when playWhenReady is true.
     */
    private fun load(player: ExoPlayer, url: String?) {
        player.setMediaItem(MediaItem.fromUri(url!!))
        player.prepare()
    }

    /**
     * Every tap that opens a feature goes through here to ManifestActionRunner.getInstance().
     */
    private fun run(manifest: MainManifestFeed, feature: FeatureObject) = ManifestActionRunner.getInstance().runFeature(manifest, feature)
}

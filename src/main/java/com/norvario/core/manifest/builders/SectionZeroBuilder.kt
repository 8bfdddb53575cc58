/*
 * Builds the horizontal button row for section 0 of the manifest screen, one equally weighted
 * button per feature id, styled by the manifest's section0Type. buildSection0 drives the work: it
 * inflates a layout for each id, fills its text, icon and click action through
 * setSection0ButtonTextAndImage, and tints backgrounds through updateButtonColor. Dividers from
 * buildDividerView go between buttons only for the pill and default styles. Every button container
 * is also collected so that resizeSection0Buttons can stretch it to the row's measured height
 * after layout. All colours come from hex strings in the shared manifest, which the constructor
 * reads once from the hosting activity.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed

import java.util.Vector

/**
 * The constructor needs an activity that is a ManifestActivity with a manifest already loaded;
 * otherwise the cast or the !! throws before any view is built.
 */
class SectionZeroBuilder(val mAct: CoordinatorActivity) {
    val manifest: MainManifestFeed = (mAct as ManifestActivity).manifest!!

    /**
     * Each id becomes a ConstraintLayout with weight 1 and zero width, and weightSum equals the id
     * count, so the buttons split the row width evenly; for example, 4 ids give each button a
     * quarter of the width.
     */
    fun buildSection0(section0: List<String>, inflater: LayoutInflater): LinearLayout {
        Log.d("Section0", "Building")
        val hotButtons = Vector<View>()

        val section0Layout = LinearLayout(mAct)
        section0Layout.setBackgroundColor(Color.parseColor(manifest.section0BGHex))
        section0Layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        section0Layout.weightSum = section0.size.toFloat()
        section0Layout.orientation = LinearLayout.HORIZONTAL

        for (feature_name_id in section0) {
            // An id missing from the manifest gives a null feature, and its button is still
            // inflated and added, but gets no text, icon or click listener.
            val feature = manifest.features[feature_name_id]

            val centerOfFeature = ConstraintLayout(mAct)
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            centerOfFeature.layoutParams = params

            // Only the feature containers are collected here, not the dividers, so only buttons
            // are stretched later.
            hotButtons.add(centerOfFeature)
            var sectionRoot: View? = null
            // A null type, or any string not matched below, falls through to the default
            // section0normal layout after the when.
            if (manifest.section0Type != null) {
                when (manifest.section0Type) {
                    "pill" -> {
                        // Position comes from indexOf, so a repeated id takes the position of its
                        // first occurrence. With 3 ids the pieces are left edge, center, right
                        // edge; a single id counts as index 0 and gets the left edge.
                        sectionRoot = if (section0.indexOf(feature_name_id) == 0) {
                            inflater.inflate(R.layout.section0edge_left, centerOfFeature, true).findViewById(R.id.section0_root)
                        } else if (section0.indexOf(feature_name_id) == section0.size - 1) {
                            inflater.inflate(R.layout.section0edge_right, centerOfFeature, true).findViewById(R.id.section0_root)
                        } else {
                            inflater.inflate(R.layout.section0center, centerOfFeature, true).findViewById(R.id.section0_root)
                        }

                        if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
                        updateButtonColor(sectionRoot, manifest.section0FillHex!!)
                        section0Layout.addView(centerOfFeature)
                        val section0Divider = buildDividerView(true)
                        // A divider follows every button except the last, so 3 pills get 2
                        // dividers.
                        if (section0.indexOf(feature_name_id) != section0.size - 1) { section0Layout.addView(section0Divider) }
                        continue
                    }
                    "shadow" -> {
                        // With one id the standalone shadow layout is used; with two or more, the
                        // first gets the left shape and every later id, middle ones included, gets
                        // the right shape.
                        sectionRoot = if (section0.size == 1) {
                            inflater.inflate(R.layout.section0_shadow, centerOfFeature, true).findViewById(R.id.section0_root)
                        } else if (section0.indexOf(feature_name_id) == 0) {
                            inflater.inflate(R.layout.section0_shadow_left, centerOfFeature, true).findViewById(R.id.section0_root)
                        } else {
                            inflater.inflate(R.layout.section0_shadow_right, centerOfFeature, true).findViewById(R.id.section0_root)
                        }
                        if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
                        val bgImageView = sectionRoot.findViewById<ImageView>(R.id.section0_background)
                        // A feature's own backgroundHex, when present, takes precedence over the
                        // section-wide fill colour.
                        updateButtonColor(bgImageView, if (mAct.isNullOrEmpty(feature?.backgroundHex)) manifest.section0FillHex!! else feature!!.backgroundHex!!)
                        section0Layout.addView(centerOfFeature)
                        continue
                    }
                    "transparent" -> {
                        sectionRoot = inflater.inflate(R.layout.section0_trans, centerOfFeature, true)
                        if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
                        section0Layout.addView(centerOfFeature)
                        continue
                    }
                    "rounded" -> {
                        sectionRoot = inflater.inflate(R.layout.section0rounded, centerOfFeature, true)
                        if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
                        val bgRound = sectionRoot.findViewById<ImageView>(R.id.section0_background)
                        updateButtonColor(bgRound, manifest.section0FillHex!!)
                        section0Layout.addView(centerOfFeature)
                        continue
                    }
                    "ghost" -> {
                        sectionRoot = inflater.inflate(R.layout.section0ghost, centerOfFeature, true).findViewById(R.id.section0_root)
                        if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
                        // Ghost buttons are tinted with the text colour instead of the fill
                        // colour.
                        updateButtonColor(sectionRoot, manifest.section0TextHex!!)
                        section0Layout.addView(centerOfFeature)
                        continue
                    }
                }
            }
            sectionRoot = inflater.inflate(R.layout.section0normal, centerOfFeature, true)
            if (feature != null) { setSection0ButtonTextAndImage(sectionRoot, feature) }
            section0Layout.addView(centerOfFeature)
            // Default dividers have no vertical margins and span the full row height.
            val section0Divider = buildDividerView(false)
            if (section0.indexOf(feature_name_id) != section0.size - 1) { section0Layout.addView(section0Divider) }
        }

        resizeSection0Buttons(section0Layout, hotButtons)
        return section0Layout
    }

    private fun setSection0ButtonTextAndImage(sectionRoot: View, feature: FeatureObject) {
        // Layouts that have a section0_background view use it as the click target; otherwise the
        // whole inflated root is clickable.
        val bg: View = if (sectionRoot.findViewById<View>(R.id.section0_background) != null) {
            sectionRoot.findViewById(R.id.section0_background)
        } else {
            sectionRoot
        }
        bg.setOnClickListener {
            (mAct as ManifestActivity).setWidgetDoNotHideToolbar(true)
            ManifestActionRunner.getInstance().runFeature(manifest, feature)
        }

        val text = sectionRoot.findViewById<TextView>(R.id.section0_text)
        text.text = feature.title
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        text.setTextColor(Color.parseColor(manifest.section0TextHex))
        val icon = sectionRoot.findViewById<ImageView>(R.id.section0_icon)
        val image = feature.image
        // Icon source priority: a named bundled image tinted with section0IconHex if set, then a
        // remote URL loaded by Glide, and otherwise the icon is hidden so the text stands alone.
        if (!mAct.isNullOrEmpty(image)) {
            icon.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(image))
            if (!mAct.isNullOrEmpty(manifest.section0IconHex)) { icon.setColorFilter(Color.parseColor(manifest.section0IconHex)) }
        } else if (!mAct.isNullOrEmpty(feature.imageURL)) {
            Glide.with(mAct).load(feature.imageURL).into(icon)
        } else {
            icon.visibility = View.GONE
        }
    }

    private fun updateButtonColor(bgRoot: View, buttonHex: String) {
        var background = bgRoot.background
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        background = background.mutate()
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, keeping its shape and
        // rounded edges.
        background.setColorFilter(Color.parseColor(buttonHex), PorterDuff.Mode.SRC_ATOP)
        bgRoot.background = background
    }

    private fun buildDividerView(pill: Boolean): View {
        val section0Divider = View(mAct)
        // The divider is 1 dp wide and as tall as the row; pill dividers are inset 4 dp at the top
        // and bottom.
        val params = ViewGroup.MarginLayoutParams(mAct.getDP(1), ViewGroup.LayoutParams.MATCH_PARENT)
        if (pill) { params.setMargins(0, mAct.getDP(4), 0, mAct.getDP(4)) }
        section0Divider.layoutParams = params
        section0Divider.setBackgroundColor(Color.parseColor(manifest.section0TextHex))
        return section0Divider
    }

    // Once laid out, stretch every button to the full height of the row
    private fun resizeSection0Buttons(root: View, hotButtons: Vector<View>) {
        // The listener is never removed, so it runs on every later layout pass of the row and
        // keeps the buttons matched to the row height.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            for (v in hotButtons) {
                val lp = v.layoutParams
                // Setting the params lays out again, so only when the height changed.
                if (lp.height == root.measuredHeight) continue
                lp.height = root.measuredHeight
                v.layoutParams = lp
            }
        }
    }
}

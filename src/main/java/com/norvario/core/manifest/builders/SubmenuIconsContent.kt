/*
 * A Compose entry point that turns a submenu "icons" section into a grid of feature icons. It
 * resolves each of the section's feature IDs through `featureLookup` and wraps the three color
 * strings in a color manager. It builds an optional background image config and passes all of
 * these, with the section's column count, icon style and size, to `FeatureIconsGrid`. Taps are
 * handled by a `SubmenuIconsClickAction` bound to the manifest.
 */
package com.norvario.core.manifest.builders

import androidx.compose.runtime.Composable

import com.norvario.core.components.FeatureIconType
import com.norvario.core.components.FeatureIconsGrid
import com.norvario.core.components.SubmenuIconBackgroundImageConfig
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject

class SubmenuIconsContent(
    private val item: SubmenuItem,
    private val submenu: SubmenuObject,
    private val featureLookup: (String) -> FeatureObject,
    private val textHex: String,
    private val buttonHex: String,
    private val circleHex: String,
    private val manifest: MainManifestFeed,
) {

    @Composable
    operator fun invoke() {
        // Empty IDs become a default `FeatureObject` instead of being dropped, so the list has one
        // entry per item and grid positions keep their order.
        val featureObjects = item.items.map {
            if (it.isNotEmpty()) {
                featureLookup.invoke(it)
            } else
                FeatureObject()
        }
        val colorManager = SubmenuIconsColorManager(
            textHex,
            buttonHex,
            circleHex
        )
        // A background config exists only when the item has an image URL; otherwise `null` is
        // passed.
        val background = item.backgroundImageURL?.let {
            SubmenuIconBackgroundImageConfig(imageURL = it, scaleType = item.scaleType, alpha = item.alpha)
        }
        // The grid is set to scroll itself exactly when the submenu is not scrollable. Subtypes
        // other than "circle" or "filledCircle" fall back to plain icons.
        FeatureIconsGrid(
            features = featureObjects,
            colorManager = colorManager,
            backgroundImage = background,
            numColumns = item.columns,
            iconType = when (item.subtype) {
                "circle" -> FeatureIconType.CIRCLE
                "filledCircle" -> FeatureIconType.FILLED_CIRCLE
                else -> FeatureIconType.ICON
            },
            iconSize = item.iconSize,
            isScrollable = !submenu.scrollable,
            runFeature = SubmenuIconsClickAction(manifest),
        )
    }

}

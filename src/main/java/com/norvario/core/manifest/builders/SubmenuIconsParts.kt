/*
 * Colours submenu icons with the shared icon colour manager, and opens a tapped icon's feature
 * through the one shared ManifestActionRunner.
 */
package com.norvario.core.manifest.builders

import com.norvario.core.components.FeatureIconsColorManager
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed

class SubmenuIconsColorManager(textHex: String, buttonHex: String, circleHex: String) :
    FeatureIconsColorManager(textHex, buttonHex, circleHex)

/** Runs a tapped icon's feature. */
class SubmenuIconsClickAction(private val manifest: MainManifestFeed) : (FeatureObject) -> Unit {
    /**
     * The shared runner reads its activity on every path, so that activity must be assigned before
     * the first tap.
     */
    override fun invoke(feature: FeatureObject) {
        ManifestActionRunner.getInstance().runFeature(manifest, feature)
    }
}

/*
 * Opens a manifest feature as a screen. runFeature gathers the feature's non-null fields as named
 * arguments and picks a fragment factory by the feature's type. It then sets the toolbar and
 * pushes the fragment through the FragmentCoordinator. One shared instance lives in the companion,
 * and its activity must be set before runFeature runs.
 */
package com.norvario.core.manifest.runners

import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.all_in_one.AllInOneFragment
import com.norvario.core.features.audio_playlist.AudioPlaylistFragment
import com.norvario.core.features.dynamic_water_calculator.DynamicWaterCalculatorFragment
import com.norvario.core.features.file_gallery.FileViewerFragment
import com.norvario.core.features.form.FormFragment
import com.norvario.core.features.map_2.MapFragment
import com.norvario.core.features.medication_calculator.MedicationCalculatorFragment
import com.norvario.core.features.nex_bill_pay.NexBillPayFragment
import com.norvario.core.features.notes.NotesFragment
import com.norvario.core.features.page.PageSheriffFragment
import com.norvario.core.features.settings.developer_mode.DeveloperModeLoginFragment
import com.norvario.core.features.word_game.WordGameFrag
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.SubmenuFragment
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/** Opens a feature: its type picks the screen, its fields become the screen's arguments. */
class ManifestActionRunner {
    /**
     * Reading this before it is assigned throws, and every branch of runFeature reads it,
     * including the unknown-type toast.
     */
    lateinit var activity: CoordinatorActivity

    fun runFeature(manifest: MainManifestFeed, feature: FeatureObject) {
        // Null values are dropped, so a screen sees only the keys its feature fills. "form"
        // repeats formDetailID, and "submenu" falls back to url when submenuID is null. "feed"
        // exists only for page features, and "about" is true only for about features. Example: a
        // page feature with title "News", url u and nothing else yields title, url, submenu=u and
        // feed=u.
        val pairs = listOf(
            "title" to feature.title, "url" to feature.url, "xAPIKey" to feature.xAPIKey,
            "formDetailID" to feature.formDetailID, "form" to feature.formDetailID,
            "showDate" to feature.showDate, "showTime" to feature.showTime,
            "submenu" to (feature.submenuID ?: feature.url),
            "feed" to feature.url.takeIf { feature.type == "page" },
            "about" to (feature.type == "about").takeIf { it },
        ).filter { it.second != null }.map { SerialPair(it.first, it.second) }
        val args = OCVArgs(*pairs.toTypedArray())
        // Page and about open the same screen, and the "about" argument tells them apart.
        val fragment: BaseFragment = when (feature.type) {
            "submenu" -> SubmenuFragment.newInstance(args, activity)
            "page", "about" -> PageSheriffFragment.newInstance(args, activity)
            "form" -> FormFragment.newInstance(args, activity)
            "nexBillPay" -> NexBillPayFragment.newInstance(args, activity)
            "developerMode" -> DeveloperModeLoginFragment.newInstance(args, activity)
            "notes" -> NotesFragment.newInstance(args, activity)
            "medicationCalculator" -> MedicationCalculatorFragment.newInstance(args, activity)
            "wordGame" -> WordGameFrag.newInstance(args, activity)
            "allInOne" -> AllInOneFragment.newInstance(args, activity)
            "map" -> MapFragment.newInstance(args, activity)
            "audioPlaylist" -> AudioPlaylistFragment.newInstance(args, activity)
            "waterCalculator" -> DynamicWaterCalculatorFragment.newInstance(args, activity)
            "fileViewer" -> FileViewerFragment.newInstance(args, activity)
            else -> {
                // Unknown or null types end here, before the toolbar or the fragment stack is
                // touched.
                activity.displayToast("This feature is not available.")
                return
            }
        }
        // The feature's own title wins, and the manifest title is the fallback.
        activity.setToolbar(feature.title ?: manifest.title, null, true)
        (activity as? ManifestActivity)?.onFeatureOpened()
        FragmentCoordinator.getInstance().newFragment(fragment)
    }

    /**
     * instance is a public mutable field, so getInstance returns whatever runner it holds at the
     * time of the call.
     */
    companion object {
        @JvmField
        var instance = ManifestActionRunner()

        @JvmStatic
        fun getInstance() = instance
    }
}

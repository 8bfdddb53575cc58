package com.norvario.core.manifest

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.builders.SectionZeroBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The app: loads the manifest from the URL in the "manifest_url" setting (the string resource
 * unless the "settings" preferences hold another), then shows the section-0 row over the home
 * submenu. Features open in the fragment container below them.
 */
class ManifestActivity : CoordinatorActivity() {
    var manifest: MainManifestFeed? = null

    private var silenceBack = false
    private var doNotHideToolbar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manifest_activity)
        TransactionCoordinator.instance.activity = this
        FragmentCoordinator.instance.activity = this
        ManifestActionRunner.instance.activity = this
        ManifestResourceRunner.instance.activity = this
        // Back at the home submenu, the bar shows the manifest's title again, as the start sets it.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) setToolbar(manifest?.title, null, false)
        }
        loadManifest()
    }

    private fun loadManifest() {
        val url = getSharedPreferences("settings", MODE_PRIVATE).getString("manifest_url", null)
            ?: getString(R.string.manifest_url)
        startLoading()
        val (api, path) = APICoordinator.split(url)
        api.getManifest(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showHome(it) }, {
                finishLoading()
                displaySnackbar("There was an error loading the app. Try again later", null)
                OCVLog.e("OCV - Critical Error", it.message)
            })
    }

    private fun showHome(feed: MainManifestFeed) {
        manifest = feed
        finishLoading()
        setToolbar(feed.title, null, false)
        if (feed.section0.isNotEmpty()) {
            findViewById<FrameLayout>(R.id.section0_container)
                .addView(SectionZeroBuilder(this).buildSection0(feed.section0, layoutInflater))
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SubmenuFragment.newInstance(OCVArgs(SerialPair("submenu", feed.homeSubmenu)), this))
            .commit()
    }

    override fun getAppColor(): Int = Color.parseColor(manifest?.appColorHex ?: "#1B2E50")

    /** Keeps the action bar shown for the next screen that a feature opens. */
    fun setWidgetDoNotHideToolbar(doNotHide: Boolean) {
        doNotHideToolbar = doNotHide
    }

    fun onFeatureOpened() {
        if (doNotHideToolbar) actionBar?.show()
        doNotHideToolbar = false
        silenceBack = false
    }

    /** While set, until another feature opens, back presses go to the shown fragment's onBackPressed. */
    fun setSilenceBack(silence: Boolean) {
        silenceBack = silence
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val shown = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (silenceBack && shown is BaseFragment) {
            shown.onBackPressed()
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

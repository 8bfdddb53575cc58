/*
 * Loads a form definition in onCreate and posts the filled values to the same address without the
 * ".json" suffix. url is rebuilt from the manifest's formsURL and the "form" argument on each use.
 * The form, the typed values and the last message are Compose state, so loading, typing and
 * submitting each redraw the ComposeView. Loading uses RxJava. Submitting uses a suspend call in
 * lifecycleScope, which is cancelled when the fragment is destroyed.
 */
package com.norvario.core.features.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

/**
 * Defaults fill keys missing from the feed.
 */
data class FormField(val id: String = "", val label: String = "")
data class FormFeed(val title: String? = null, val fields: List<FormField> = emptyList())

/**
 * The form named by the "form" argument: its fields come from "<formsURL><form>.json", one text
 * field each; Submit posts {fieldId: value} to "<formsURL><form>" and shows the answer's message.
 */
class FormFragment : OCVFragment() {
    private val form = mutableStateOf<FormFeed?>(null)
    /**
     * Maps field id to typed text. A field never typed into has no entry, so submit leaves it out
     * of the body.
     */
    private val values = mutableStateMapOf<String, String>()
    private val message = mutableStateOf<String?>(null)

    private val url get() = (mAct as ManifestActivity).manifest?.formsURL + arguments["form"]

    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Titles the action bar from the "title" argument and shows the back arrow.
        mAct.setToolbar(arguments["title"] as String?, null, true)
        mAct.startLoading()
        val (api, path) = APICoordinator.split("$url.json")
        // On success the form is drawn. On failure the error text goes to the message line, and
        // the form and its Submit button never appear.
        api.getForm(path).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ form.value = it.data; finishLoading() }, { message.value = it.message; finishLoading() })
    }

    private fun submit() {
        // Same base URL as the load, with the path "contact".
        val (api, path) = APICoordinator.split(url)
        lifecycleScope.launch {
            // Shows the answer's "message". A failed call, or a non-String message throwing
            // ClassCastException, shows the exception's message instead.
            message.value = try { api.post(path, values.toMap())["message"] as String? } catch (e: Exception) { e.message }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ComposeView(requireContext()).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                form.value?.let { feed ->
                    feed.title?.let { Text(it, fontSize = 20.sp) }
                    // Each field's text lives in values under its id, so text typed into a field
                    // stays through recomposition.
                    feed.fields.forEach { field ->
                        TextField(values[field.id] ?: "", { values[field.id] = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(field.label) })
                    }
                    // Shown only once the form has loaded. Each tap starts another post.
                    Button(::submit) { Text("Submit") }
                }
                // Below the form, or alone when loading failed.
                message.value?.let { Text(it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = FormFragment().also {
            it.setCoordinatorAct(activity)
            it.arguments = Bundle().apply { putSerializable("args", args) }
        }
    }
}

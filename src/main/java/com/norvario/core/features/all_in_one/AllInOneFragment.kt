/*
 * Draws the departments of an AllInOneViewModel with Compose instead of an XML layout, so the
 * OCVFragment layout hooks are left empty. The view model is keyed by the "url" argument, so each
 * URL keeps its own list across recompositions and configuration changes. A tap on an empty star
 * calls addFavorite. A tap on a filled star records the department and opens a confirmation
 * dialog. The dialog's Remove button runs DeleteFavoriteAction, while Cancel or dismissal forgets
 * the department. The activity must be a ManifestActivity, because the favourite actions take one.
 */
package com.norvario.core.features.all_in_one

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/** The departments with a star each: tapping one marks it favourite, or asks before deleting a favourite. */
class AllInOneFragment : OCVFragment() {

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    /**
     * The ComposeView stands in for an inflated layout. It is not null, so
     * OCVFragment.onViewCreated still calls the empty onViewInflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            // The composition is disposed when the fragment's view lifecycle ends, not when the
            // view leaves the window. A fragment returning from the back stack then composes
            // afresh in its new view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Read through BaseFragment's arguments getter, which lifts each OCVArgs pair to a
                // key of its own. A missing or non-String value throws here.
                val url = arguments["url"] as String
                // With this key, the fragment's ViewModelStore returns the same view model for the
                // same url. The factory runs only when none exists yet.
                val model: AllInOneViewModel = viewModel(key = url, factory = viewModelProviderFactoryOf { AllInOneViewModel(url) })
                val activity = mAct as ManifestActivity
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    model.departments.forEach { department ->
                        Row(Modifier.clickable {
                            // Reading the Compose state here makes the click follow the star's
                            // current state.
                            if (department.isFavorite.value) {
                                model.departmentToDelete = department
                                model.showDeleteDepartmentDialog.value = true
                            } else {
                                model.addFavorite(activity, department)
                            }
                        }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(department.name, Modifier.weight(1f), fontSize = 18.sp)
                            Text(if (department.isFavorite.value) "★" else "☆", fontSize = 24.sp)
                        }
                    }
                }
                // Setting this state from a row's click shows the dialog on the next
                // recomposition.
                if (model.showDeleteDepartmentDialog.value) {
                    // Used by both dismissal and Cancel. It hides the dialog and leaves the
                    // favourite in place.
                    val cancel = {
                        model.departmentToDelete = null
                        model.showDeleteDepartmentDialog.value = false
                    }
                    AlertDialog(
                        onDismissRequest = cancel,
                        title = { Text("Remove favourite?") },
                        text = { Text("Remove " + model.departmentToDelete?.name + " from your favourites?") },
                        confirmButton = { TextButton(onClick = DeleteFavoriteAction(model, activity)) { Text("Remove") } },
                        dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } }
                    )
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            AllInOneFragment().also {
                // Sets mAct before the fragment is attached. onAttach sets it again from the
                // context.
                it.setCoordinatorAct(activity)
                // Goes through BaseFragment's setter, which calls setArguments. The OCVArgs sit
                // under "args" until the getter flattens them.
                it.arguments = Bundle().apply { putSerializable("args", args) }
            }
    }
}

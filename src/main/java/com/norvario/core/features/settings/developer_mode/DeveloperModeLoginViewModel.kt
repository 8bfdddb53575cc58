/*
 * Signs in by posting the typed username and password to the service URL taken from the fragment's
 * "url" argument. A reply with success true stores the user text and sets showLoginFragment, the
 * flag that DeveloperModeView's Sign out sets back to false. A refusal or a failure only shows a
 * toast. DeveloperModeView sets the toolbar once and shows who is signed in.
 */
package com.norvario.core.features.settings.developer_mode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import kotlinx.coroutines.launch

/** Signs in at the sign-in service url; the activity tells the user why a sign-in was refused. */
class DeveloperModeLoginViewModel(private val url: String, private val activity: CoordinatorActivity) : ViewModel() {
    val username = mutableStateOf("")
    val password = mutableStateOf("")
    val user = mutableStateOf("")
    val showLoginFragment = mutableStateOf(false)

    fun logIn() {
        viewModelScope.launch {
            try {
                val (api, path) = APICoordinator.split(url)
                val reply = api.post(path, mapOf("username" to username.value, "password" to password.value))
                // Only the Boolean true counts as success, and a missing "user" or "message" turns
                // into the text "null".
                if (reply["success"] == true) {
                    user.value = reply["user"].toString()
                    showLoginFragment.value = true
                } else {
                    activity.displayToast(reply["message"].toString())
                }
            } catch (e: Exception) {
                activity.displayToast("We couldn't sign you in. Please try again later.")
            }
        }
    }
}

/**
 * Throws when the fragment has no "url" argument.
 */
fun developerModeViewModelInit(fragment: DeveloperModeLoginFragment) =
    DeveloperModeLoginViewModel(fragment.arguments.getString("url")!!, fragment.mAct)

@Composable
fun DeveloperModeView(activity: ManifestActivity, viewModel: DeveloperModeLoginViewModel) {
    // With Unit as the key, this runs once when the view enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { activity.setToolbar("Developer Mode", null, true) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Developer mode is on for ${viewModel.user.value}", fontSize = 18.sp)
        // Sign out clears only the password, keeping the username and user values.
        Button(onClick = {
            viewModel.password.value = ""
            viewModel.showLoginFragment.value = false
        }) { Text("Sign out") }
    }
}

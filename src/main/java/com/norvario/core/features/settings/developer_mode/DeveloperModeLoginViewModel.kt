package com.norvario.core.features.settings.developer_mode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.manifest.ManifestActivity

// PLACEHOLDER: to be replaced
class DeveloperModeLoginViewModel(val url: String) : ViewModel() {
    val username = mutableStateOf("")
    val password = mutableStateOf("")
    val showLoginFragment = mutableStateOf(false)
    fun logIn() { TODO() }
}

fun developerModeViewModelInit(fragment: DeveloperModeLoginFragment): DeveloperModeLoginViewModel = TODO()

@Composable
fun DeveloperModeView(activity: ManifestActivity, viewModel: DeveloperModeLoginViewModel) { TODO() }

package com.norvario.core.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** A factory that makes its view model with create. */
fun <VM : ViewModel> viewModelProviderFactoryOf(create: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }

package com.norvario.core.features.all_in_one

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.manifest.ManifestActivity

// PLACEHOLDER: to be replaced
class Department(val id: String = "", val name: String = "") {
    @Transient
    val isFavorite = mutableStateOf(false)
}

class AllInOneViewModel : ViewModel() {
    var departmentToDelete: Department? = null
    val showDeleteDepartmentDialog = mutableStateOf(false)
    fun removeFavoriteFromCache(department: Department) { TODO() }
    fun removePushRegistration(activity: ManifestActivity, department: Department, onDone: (() -> Unit)?) { TODO() }
    fun sortDepartmentList() { TODO() }
}

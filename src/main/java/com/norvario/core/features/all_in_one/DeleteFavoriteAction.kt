/*
 * Clears the favorite flag of the view model's pending department, removes it from the cache and
 * push registration, re-sorts the list, then hides the delete dialog.
 */
package com.norvario.core.features.all_in_one

import com.norvario.core.manifest.ManifestActivity

internal class DeleteFavoriteAction(
    private val vm: AllInOneViewModel,
    private val manifestActivity: ManifestActivity
) : () -> Unit {

    override fun invoke() {
        deleteFavorite()
    }

    private fun deleteFavorite() {
        // departmentToDelete must be set before invoke; a null value throws here.
        vm.departmentToDelete!!.isFavorite.value = false
        vm.removeFavoriteFromCache(vm.departmentToDelete!!)

        vm.removePushRegistration(manifestActivity, vm.departmentToDelete!!, null)
        vm.sortDepartmentList()

        // Cleared only after every use above.
        vm.departmentToDelete = null
        vm.showDeleteDepartmentDialog.value = false
    }

}

/*
 * Loads the department list once, when the view model is built, and keeps it as Compose state for
 * the fragment to draw. Favourite ids are a HashSet read from the cache under ("allInOne",
 * "favorites") at construction, and every change writes the whole set back. Adding a favourite
 * also posts "register" to the manifest's push URL. Removal is split between
 * removeFavoriteFromCache and removePushRegistration, for the caller to combine. The list is
 * re-sorted after loading and after each add.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class Department(val id: String = "", val name: String = "") {
    @Transient
    val isFavorite = mutableStateOf(false)
}

/** The departments of the feed at url, favourites first; favourite ids live in the device cache. */
class AllInOneViewModel(url: String) : ViewModel() {
    /**
     * A snapshot list, so the Column recomposes when departments are added or re-sorted.
     */
    val departments = mutableStateListOf<Department>()
    var departmentToDelete: Department? = null
    val showDeleteDepartmentDialog = mutableStateOf(false)

    /**
     * A missing or unreadable cache file reads as null, so the set starts empty.
     */
    private val favorites = TransactionCoordinator.instance.readCache<HashSet<String>>("allInOne", "favorites") ?: HashSet()

    init {
        val (api, path) = APICoordinator.split(url)
        api.getDepartments(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                response.data.forEach { it.isFavorite.value = it.id in favorites }
                // The flags are set before the items are added, so the first draw already shows
                // the right stars.
                departments.addAll(response.data)
                sortDepartmentList()
            }, { OCVLog.e("OCV - All In One", it.message) })
    }

    /**
     * The star and the cache update at once. If the later post fails, a toast appears but the
     * favourite stays.
     */
    fun addFavorite(activity: ManifestActivity, department: Department) {
        department.isFavorite.value = true
        favorites.add(department.id)
        TransactionCoordinator.instance.cache("allInOne", "favorites", favorites)
        push(activity, "register", department, null)
        sortDepartmentList()
    }

    fun removeFavoriteFromCache(department: Department) {
        favorites.remove(department.id)
        TransactionCoordinator.instance.cache("allInOne", "favorites", favorites)
    }

    fun removePushRegistration(activity: ManifestActivity, department: Department, onDone: (() -> Unit)?) =
        push(activity, "unregister", department, onDone)

    /** Favourites first, each group by name. */
    fun sortDepartmentList() {
        // false sorts before true, so favourites come first, then names in order. Example: A, B
        // (favourite), C (favourite) becomes B, C, A.
        val sorted = departments.sortedWith(compareBy({ !it.isFavorite.value }, { it.name }))
        // Clearing and refilling the snapshot list makes the Column redraw in the new order.
        departments.clear()
        departments.addAll(sorted)
    }

    /**
     * Posts {"department": id} to action, resolved against the manifest's pushURL. That URL serves
     * as the base URL, so it must end with '/'. A null manifest or pushURL throws inside the try,
     * so it also ends in the toast.
     */
    private fun push(activity: ManifestActivity, action: String, department: Department, onDone: (() -> Unit)?) {
        viewModelScope.launch {
            try {
                APICoordinator.createAPI(activity.manifest!!.pushURL!!).post(action, mapOf("department" to department.id))
            } catch (e: Exception) {
                activity.displayToast("Couldn't update notifications for " + department.name + ".")
            }
            // onDone runs after success and after failure alike.
            onDone?.invoke()
        }
    }
}

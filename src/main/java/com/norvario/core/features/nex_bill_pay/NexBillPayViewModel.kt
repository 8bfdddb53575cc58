/*
 * Holds the saved bill-pay account strings as Compose state and persists them through
 * TransactionCoordinator under the "nexBillPay" partition and the "accounts" key. On creation the
 * cached list is read on the IO dispatcher and appended, and then uiState moves from LOADING to
 * READY. Each add or remove rewrites the whole list to the cache. Eligibility checks post an
 * account number to the service URL and report back through a callback, and the biometric check
 * tells whether weak biometrics can authenticate.
 */
package com.norvario.core.features.nex_bill_pay

import android.hardware.biometrics.BiometricManager
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class NexBillPayState { LOADING, BIOMETRIC, READY }

class NexBillPayViewModel(mAct: CoordinatorActivity) : ViewModel() {
    val uiState = mutableStateOf(NexBillPayState.LOADING)
    val accountsList = mutableStateListOf<String>()
    val bindingPartition = "nexBillPay"

    // The bill-pay service: the "url" argument of the screen this model serves
    private val url = (mAct.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment).arguments.getString("url")!!

    init {
        viewModelScope.launch {
            // A null read, such as when nothing is cached yet, leaves the list empty, and READY is
            // set either way.
            withContext(Dispatchers.IO) { TransactionCoordinator.instance.readCache<List<String>>("nexBillPay", "accounts") }
                ?.let { accountsList.addAll(it) }
            uiState.value = NexBillPayState.READY
        }
    }

    /**
     * Adds without checking for duplicates; callers use checkIfAccountNumberAlreadyInList first
     * when that matters.
     */
    fun addAccountToList(account: String) {
        accountsList.add(account)
        cacheAccounts()
    }

    /**
     * Removes only the first equal entry.
     */
    fun removeAccountFromList(account: String) {
        accountsList.remove(account)
        cacheAccounts()
    }

    /**
     * Stores a plain ArrayList copy of the state list, not the state list itself.
     */
    private fun cacheAccounts() = TransactionCoordinator.instance.cache("nexBillPay", "accounts", ArrayList(accountsList))

    fun checkIfAccountNumberAlreadyInList(account: String) = accountsList.contains(account)

    /** Asks the service whether binding's accountNumber may use Nex; calls back (eligible, message) on the main thread. */
    fun checkEligibilityForNex(binding: MutableMap<String, String>, activity: ManifestActivity, callback: (Pair<Boolean, String>) -> Unit) {
        viewModelScope.launch {
            val answer = try {
                val (api, path) = APICoordinator.split(url)
                // The account is eligible only when reply["success"] is the Boolean true, and an
                // absent message becomes the text "null". Any exception, including one from split,
                // gives false with a fixed message.
                val reply = api.post(path, mapOf("accountNumber" to binding["accountNumber"]))
                (reply["success"] == true) to reply["message"].toString()
            } catch (e: Exception) {
                false to "We couldn't check this account. Please try again later."
            }
            callback(answer)
        }
    }

    /**
     * The Authenticators overload of canAuthenticate needs API 30 (R). Below that, or without the
     * system service, the answer is false.
     */
    fun checkSupportForBiometric(activity: ManifestActivity) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        activity.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
}

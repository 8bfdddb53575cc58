package com.norvario.core.features.nex_bill_pay

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity

// PLACEHOLDER: to be replaced
enum class NexBillPayState { LOADING, BIOMETRIC, READY }

class NexBillPayViewModel(val activity: CoordinatorActivity) : ViewModel() {
    val uiState = mutableStateOf(NexBillPayState.LOADING)
    val accountsList = mutableListOf<String>()
    val bindingPartition = "nexBillPay"
    fun addAccountToList(account: String) { TODO() }
    fun removeAccountFromList(account: String) { TODO() }
    fun checkIfAccountNumberAlreadyInList(account: String): Boolean = TODO()
    fun checkEligibilityForNex(binding: MutableMap<String, String>, activity: ManifestActivity, callback: (Pair<Boolean, String>) -> Unit) { TODO() }
    fun checkSupportForBiometric(activity: ManifestActivity): Boolean = TODO()
}

package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// PLACEHOLDER: to be replaced
@Composable
fun NexCard(account: String, editFlag: MutableState<Boolean>, onClick: () -> Unit, onRemove: () -> Unit) { TODO() }

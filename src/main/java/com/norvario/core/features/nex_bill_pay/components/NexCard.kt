/*
 * Draws a white, rounded, black-bordered row in which the account text takes all the width left
 * over, and tapping anywhere on the row runs onClick. Reading editFlag.value during composition
 * makes the card redraw whenever the flag flips, so cards sharing one flag follow edit mode
 * together.
 */
package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One saved account; in edit mode it offers a Remove button that runs onRemove. */
@Composable
fun NexCard(account: String, editFlag: MutableState<Boolean>, onClick: () -> Unit, onRemove: () -> Unit) {
    // Clip comes before background so the white fill takes the rounded corners, and clickable
    // comes before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, Color.Black, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(account, color = Color.Black, fontSize = 18.sp, modifier = Modifier.weight(1f))
        if (editFlag.value) {
            TextButton(onClick = onRemove) { Text("Remove", color = Color.Red) }
        }
    }
}

/*
 * Builds the weight-based dose screen in Compose inside a ComposeView, over a
 * MedicationCalculatorViewModel made from the "url" and "xAPIKey" arguments. The model owns all
 * the state: weightPager picks the unit page, weightText holds the typed weight, and medCalcFeed
 * delivers the medication items. The screen only reads those values and writes user input back.
 * Each recomposition rereads the converted weight and asks the model for every item's measurement
 * unit, per-kg dose and total.
 */
package com.norvario.core.features.medication_calculator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/** Doses by body weight: the weight in lbs or kg, then each medication's dose per kg and for that weight. */
class MedicationCalculatorFragment : OCVFragment() {

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, not each
            // time the view detaches from a window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The factory runs only when the fragment has no model of this type yet, so the
                // arguments are read once and the typed weight survives configuration changes.
                val vm: MedicationCalculatorViewModel = viewModel(factory = viewModelProviderFactoryOf {
                    MedicationCalculatorViewModel(arguments["url"] as String, arguments["xAPIKey"] as String)
                })
                val feed by vm.medCalcFeed.collectAsState()
                val units = listOf("lbs", "kg")
                // Page 0 is lbs and page 1 is kg, the indexes of units. Reading intValue here
                // makes the screen recompose when the page changes.
                val page = vm.weightPager.intValue
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Row {
                        // Each button writes its own index as the page, and the button for the
                        // page already shown is disabled.
                        units.forEachIndexed { i, unit ->
                            Button({ vm.weightPager.intValue = i }, Modifier.padding(end = 8.dp), enabled = page != i) { Text(unit) }
                        }
                    }
                    TextField(
                        vm.weightText.value, { vm.weightText.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Weight (${units[page]})") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // Shows the weight in the other unit, both values coming from the model's
                    // conversions of weightText: on page 0 (lbs) the kg value, on page 1 (kg) the
                    // lbs value.
                    Text(if (page == 0) "${vm.getWeightInKgs()} kg" else "${vm.getWeightInLbs()} lbs", Modifier.padding(vertical = 8.dp))
                    // getResult can't read text that is not a number on the kg page.
                    val weighed = vm.getWeightInKgs().toDoubleOrNull() != null
                    feed.items.forEach { item ->
                        val unit = vm.getMeasurement(item)
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(item.title, fontWeight = FontWeight.Bold)
                                item.subtitle?.let { Text(it) }
                                item.description?.let { Text(it) }
                                // The per-kg dose always shows, but the total for the weight shows
                                // only once the kg value parses, as weighed checks above.
                                Text("${vm.getAdultDosage(item)} $unit/kg")
                                if (weighed) Text("${vm.getResult(item)} $unit", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            MedicationCalculatorFragment().also {
                it.setCoordinatorAct(activity)
                it.setArguments(Bundle().apply { putSerializable("args", args) })
            }
    }
}

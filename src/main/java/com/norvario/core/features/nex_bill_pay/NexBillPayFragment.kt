/*
 * Hosts a Compose screen in a fragment that lets the user look up and save bill-payment account
 * numbers. onCreateView builds a NexBillPayViewModel keyed by the "url" argument and draws a
 * loading spinner, nothing, or one of two screens depending on the model's state. The integer
 * navigation state picks between the add screen and the saved-account list. Both screens run an
 * eligibility check through the model using a binding map from TransactionCoordinator. The options
 * menu item flips editFlag, which shows or hides the edit-only controls on the list. onBackPressed
 * returns from the add screen to the list before handing the back press to the activity.
 */
package com.norvario.core.features.nex_bill_pay

import android.app.AlertDialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.BasicSpacer
import com.norvario.core.error.OCVLog
import com.norvario.core.features.nex_bill_pay.components.NexCard
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import java.io.ObjectInputStream
import java.net.URLEncoder
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class NexBillPayFragment : OCVFragment() {

    lateinit var optionsMenu: Menu
    /**
     * Screen selector: 1 shows the add screen and 0 shows the list, unless the list is empty. The
     * list flips it with its toggle lambda; a saved account and onBackPressed reset it to 0.
     */
    private val navigation = mutableStateOf(0)
    /**
     * Edit mode, flipped only by the options menu item. It is read by the list's "Add Account"
     * button, by every NexCard and by the biometric card, so one change updates all of them.
     */
    var editFlag = mutableStateOf(false)

    override fun setLayoutID() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        // setHasOptionsMenu(true) is required for onCreateOptionsMenu to be called. Back silencing
        // is turned on here and turned off again in onBackPressed, when the fragment gives the
        // back press to the activity, or by the activity when another feature opens.
        setHasOptionsMenu(true)
        (mAct as ManifestActivity).setSilenceBack(true)

        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, not when the
            // view is detached, so the UI state lasts as long as the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                val url = arguments["url"] as String
                val factory = viewModelProviderFactoryOf {
                    NexBillPayViewModel(mAct)
                }
                // The url is the view-model key, so each url gets its own model. Recompositions
                // reuse the existing instance, and the factory lambda runs only when that key has
                // no model yet.
                val model: NexBillPayViewModel = viewModel(key = url, factory = factory)

                Column(
                    modifier = Modifier
                        .background(Color(0xFFEEEEEE)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // LOADING shows a centered spinner and BIOMETRIC draws nothing. Every other
                    // state shows one of the two account screens.
                    when(model.uiState.value) {
                        NexBillPayState.LOADING -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    CircularProgressIndicator(modifier = Modifier
                                        .size(150.dp),
                                        color = Color.Gray,
                                        strokeWidth = 6.dp)
                                    BasicSpacer(height = 16)
                                    Text("Loading, please wait...", color = Color.Gray, fontSize = 20.sp)
                                }
                            }
                        }
                        NexBillPayState.BIOMETRIC -> {
                            // Nothing is drawn in this state
                        }
                        else -> {
                            // The add screen is forced while no account is saved, whatever the
                            // value of navigation. The add screen's toggle returns to the list; the
                            // list's toggle flips navigation between 0 and 1.
                            if (navigation.value == 1 || model.accountsList.isEmpty()) {
                                NexAddScreen(model) { navigation.value = 0 }
                            } else {
                                NexListScreen(model) { navigation.value = if (navigation.value == 1) 0 else 1 }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun NexAddScreen(model: NexBillPayViewModel, toggleNavigation: () -> Unit) {
        // Held with remember, so typed text survives recomposition. It starts empty again whenever
        // the add screen leaves and re-enters the composition.
        val textInputValue = remember { mutableStateOf("") }
        val focusManager = LocalFocusManager.current

        Column(
            modifier = Modifier
                .background(Color(android.graphics.Color.parseColor("#EEEEEE")))
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BasicSpacer(height = 32)

            Text(
                text = "Your Account #",
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .padding(bottom = 4.dp)
            )

            TextField(
                value = textInputValue.value,
                onValueChange = { textInputValue.value = it },
                label = { Text("") },
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .border(1.dp, Color.Black, RoundedCornerShape(14.dp))
                    .fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    focusManager.clearFocus()
                })
            )

            BasicSpacer(height = 40)

            Button(
                onClick = {
                    focusManager.clearFocus()
                    val rawAccountValue = textInputValue.value
                    val binding = TransactionCoordinator.instance.getBindingForPartition(model.bindingPartition)
                    binding["accountNumber"] = rawAccountValue

                    val forbidden = listOf(" ", "{", "}", "-")
                    for (str in forbidden) {
                        // Removes every space, brace and hyphen in turn. For example, " 12-34 {5}"
                        // becomes "12-34{5}", then "12-345}", then "12-345" and finally "12345".
                        // The !! cannot fail, because the key was set two lines above.
                        binding["accountNumber"] = binding["accountNumber"]!!.replace(str, "")
                    }

                    model.checkEligibilityForNex(binding, mAct as ManifestActivity) {
                        // The callback's pair holds success first and a message second. The dialog
                        // shows that message both when the check fails and when rawAccountValue,
                        // the unstripped text, is already in the list.
                        if (!it.first || model.checkIfAccountNumberAlreadyInList(rawAccountValue)) {
                            AlertDialog.Builder(mAct)
                                .setTitle("Oops!")
                                .setMessage(it.second)
                                .setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        } else {
                            // The raw typed text, not the stripped binding value, is what gets
                            // stored. After storing it, toggleNavigation returns to the list.
                            model.addAccountToList(rawAccountValue)
                            toggleNavigation()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF192F50)
                )
            ) {
                Text(text = "Submit", textAlign = TextAlign.Center, fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.ExtraBold)
            }
        }
    }

    @Composable
    private fun NexListScreen(model: NexBillPayViewModel, toggleNavigation: () -> Unit) {
        Column(
            modifier = Modifier
                .padding(12.dp)
                .then(if (model.accountsList.isNotEmpty()) { Modifier.verticalScroll(rememberScrollState()) }
                else { Modifier }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shown only in edit mode. The button runs the eligibility check on the current
            // binding and calls toggleNavigation in its callback without looking at the result.
            AnimatedVisibility(visible = editFlag.value) {
                Column {
                    Button(
                        onClick = {
                            val binding = TransactionCoordinator.instance.getBindingForPartition(model.bindingPartition)
                            model.checkEligibilityForNex(binding, mAct as ManifestActivity) { toggleNavigation() }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF192F50)
                        )
                    ) {
                        Text(text = "Add Account", textAlign = TextAlign.Center, fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.ExtraBold)
                    }

                    BasicSpacer(height = 12)
                }
            }

            // One card per saved account, each followed by a 12 dp gap. The card's last lambda
            // removes that exact account from the model's list.
            model.accountsList.forEach { acc ->
                NexCard(
                    acc,
                    editFlag,
                    { },
                    { model.removeAccountFromList(acc) }
                )
                BasicSpacer(height = 12)
            }

            // Cached "showBiometric" setting, false when it can't be read
            val show = remember {
                // The file name is the package name plus "_nexBillPay_showBiometric". URL encoding
                // leaves these ASCII words unchanged.
                val coordinatorActivity = TransactionCoordinator.instance.activity
                val fileName = coordinatorActivity.packageName + "_" + URLEncoder.encode("nexBillPay", "UTF-8") +
                        "_" + URLEncoder.encode("showBiometric", "UTF-8")
                // Reads one Java-serialized object from app-private storage. A missing file, an
                // unreadable stream or a non-Boolean value all land in the catch block, are
                // logged, and become null.
                val cached = try {
                    coordinatorActivity.openFileInput(fileName).use { fileStream ->
                        ObjectInputStream(fileStream).use { objectStream ->
                            val obj = objectStream.readObject()
                            // The explicit type check turns a wrong stored type into an exception
                            // here, so it falls into the same catch path as any other read
                            // failure.
                            if (obj !is Boolean) {
                                throw ClassCastException("Expected ${Boolean::class}, found ${obj::class}")
                            }
                            obj
                        }
                    }
                } catch (e: Exception) {
                    OCVLog.d("OCV - Caching Error",
                        "Couldn't read cache for " + URLEncoder.encode("nexBillPay") + "_" + URLEncoder.encode("showBiometric"))
                    null
                }
                // Null becomes false. Because this is inside remember, the file is read only on
                // first composition of the list screen; the checkbox writes later changes back.
                mutableStateOf(cached ?: false)
            }

            // The biometric preference card is offered only when the model reports biometric
            // support for the activity.
            if (model.checkSupportForBiometric(mAct as ManifestActivity)) {
                NexBillBiometricCard(show)
            }

            BasicSpacer(height = 10)
        }
    }

    @Composable
    private fun NexBillBiometricCard(show: MutableState<Boolean>) {
        // Tied to the same editFlag as the "Add Account" button, so the card appears and
        // disappears with edit mode.
        AnimatedVisibility(visible = editFlag.value) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .border(1.dp, Color.Black, RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Row(modifier = Modifier
                    .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Show Nex Bill Pay When Swiping?",
                        color = Color.Black,
                        textAlign = TextAlign.Start,
                        fontSize = 18.sp,
                        modifier = Modifier.fillMaxWidth(0.6f)
                    )

                    // Checking or unchecking writes straight into the remembered state passed in
                    // from NexListScreen and into the cache file that it was read from.
                    Checkbox(
                        checked = show.value,
                        onCheckedChange = { v ->
                            show.value = v
                            TransactionCoordinator.instance.cache("nexBillPay", "showBiometric", v)
                        }
                    )
                }
            }
        }
    }

    override fun onViewInflated() {}

    override fun onClick(v: View) {
        return
    }

    override fun onBackPressed(): Boolean {
        // On the add screen, back only returns to the list and returns false. Otherwise it first
        // turns back silencing off and then forwards the back press to the activity.
        return if (navigation.value == 1) {
            navigation.value = 0
            false
        } else {
            (mAct as ManifestActivity).setSilenceBack(false)
            mAct.onBackPressed()
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val tv = TypedValue()
        // Resolves the theme's foregroundColor attribute, following references. tv.data then holds
        // the color value used to tint the menu icons.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, tv, true)
        val color = tv.data
        MaterialMenuInflater.with(context).setDefaultColor(color).inflate(R.menu.menu_dynamic_water_calc, menu)

        optionsMenu = menu
        // Each click flips editFlag and relabels the item: "Done" while editing and "Edit"
        // otherwise. Returning true marks the click as handled.
        menu.findItem(R.id.menu_dynamic_water_calc_edit).setOnMenuItemClickListener {
            editFlag.value = !editFlag.value

            if (editFlag.value) {
                menu.findItem(R.id.menu_dynamic_water_calc_edit).title = "Done"
            } else {
                menu.findItem(R.id.menu_dynamic_water_calc_edit).title = "Edit"
            }

            true
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The coordinator activity is set before returning, and the arguments bundle holds the
            // OCVArgs serialized under the key "args".
            return NexBillPayFragment().also {
                it.setCoordinatorAct(activity)
                val bundle = Bundle()
                bundle.putSerializable("args", args)
                it.setArguments(bundle)
            }
        }
    }
}

/*
 * Shows a lock screen that asks for a username and password before developer-mode content appears.
 * The screen is built entirely in Compose inside a ComposeView returned from onCreateView. The
 * credentials and the login action live in DeveloperModeLoginViewModel, and the fragment only
 * draws its state and forwards input to it. The ViewModel's showLoginFragment flag decides whether
 * the login form or DeveloperModeView is drawn.
 */
package com.norvario.core.features.settings.developer_mode

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.getColor

open class DeveloperModeLoginFragment : OCVFragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = DeveloperModeLoginFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle().apply {
                putSerializable("args", args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Left empty because no layout resource is inflated; onCreateView builds the whole UI in code.
     */
    override fun setLayoutID() { }

    override fun onViewInflated() { }

    override fun onClick(v: View?) { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        // Opts this fragment into options-menu callbacks from the host activity.
        setHasOptionsMenu(true)
        val context = requireContext()

        return ComposeView(context).apply {
            // Sets the soft input mode on the shared activity window, not on this view. The pan
            // mode therefore stays in effect for that window after this fragment is gone.
            mAct.window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            // Disposes the composition when the fragment's view lifecycle is destroyed. A new
            // composition is then built on the next onCreateView.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Get ViewModel
                val devModeVMInit = remember(this@DeveloperModeLoginFragment) {
                    { developerModeViewModelInit(this@DeveloperModeLoginFragment) }
                }
                // The remember keyed on this fragment keeps the same init lambda across
                // recompositions. viewModel() calls the factory only when the ViewModelStoreOwner
                // holds no DeveloperModeLoginViewModel yet. An existing ViewModel, with its typed
                // username and password, is reused.
                val devModeModelFactory = viewModelProviderFactoryOf(devModeVMInit)
                val viewModel: DeveloperModeLoginViewModel = viewModel(factory = devModeModelFactory)

                // The branch is chosen again on each composition. When the flag is true, the form
                // is replaced by DeveloperModeView, which gets the same ViewModel. The cast throws
                // ClassCastException if the host activity is not a ManifestActivity.
                if (viewModel.showLoginFragment.value) {
                    DeveloperModeView(mAct as ManifestActivity, viewModel)
                } else {
                    // Horizontal padding is 8dp on each side. Centered vertical arrangement places
                    // the form in the middle of the screen.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_lock_icon),
                            contentDescription = "Developer Mode",
                            modifier = Modifier.size(45.dp).align(Alignment.CenterHorizontally)
                        )
                        BasicSpacer(20)
                        Text(
                            text = "THIS MENU IS PROTECTED", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(getColor("#1B2E50")), textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        BasicSpacer(15)
                        Text(
                            text = "Please enter your Acme username and password below to proceed", fontSize = 14.sp, color =  Color(getColor("#B7B5B6")), textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        BasicSpacer(15)
                        // Each keystroke writes straight into the ViewModel's username, and the
                        // field reads that value back. The ViewModel is the single source of the
                        // text. ImeAction.Next moves focus onward instead of submitting.
                        TextField(value = viewModel.username.value, onValueChange = { viewModel.username.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Username") }, placeholder = { Text("Enter Email or Phone") },
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Next
                            ),
                            maxLines = 1
                        )
                        BasicSpacer(15)
                        // PasswordVisualTransformation only masks what is drawn on screen.
                        // viewModel.password still holds the characters as typed.
                        TextField(value = viewModel.password.value, onValueChange = { viewModel.password.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, placeholder = { Text("Enter Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password
                            ),
                            singleLine = true
                        )
                        BasicSpacer(15)

                        // The button is filled with the app color from the activity. Clicking it
                        // first hides the soft keyboard using the token of the activity's focused
                        // window, then calls viewModel.logIn().
                        val colors = ButtonDefaults.buttonColors(
                            containerColor = Color(mAct.getAppColor())
                        )
                        // Login button
                        Button(
                            onClick = {
                                val inputManager: InputMethodManager =
                                    mAct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                inputManager.hideSoftInputFromWindow(
                                    mAct.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                                viewModel.logIn()
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp), colors = colors
                        ) {
                            // The label color comes from the activity's contrast color, which
                            // pairs with the app color used for the button background.
                            Text(text = "Login", fontSize = 20.sp, color = Color(getColor(mAct.getContrastColorHex())))
                        }

                    }
                }
            }
        }
    }
}

/*
 * Starts the download in onCreate, before any view exists, and keeps the feed or the error text in
 * Compose state. The view drawn later, or redrawn after returning from the back stack, then shows
 * whatever has arrived. DynamicWaterCalculatorController fetches the "url" argument and answers
 * through a ReturnDelegate, and either answer hides the activity's loading indicator. There is no
 * XML layout: onCreateView returns a ComposeView and the OCVFragment hooks are empty.
 */
package com.norvario.core.features.dynamic_water_calculator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.parsers.DynamicWaterCalculatorController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

/** The water calculator feed at the "url" argument: its title and each entry with its value. */
class DynamicWaterCalculatorFragment : OCVFragment() {
    /**
     * Null until the feed arrives, and the Column draws nothing for it until then.
     */
    private val feed = mutableStateOf<WaterCalcFeed?>(null)
    private val failure = mutableStateOf<String?>(null)

    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mAct is already set here, because onAttach runs before onCreate.
        mAct.startLoading()
        // The cast throws if the "url" argument is missing or is not a String.
        DynamicWaterCalculatorController(mAct).download(arguments["url"] as String, object : ReturnDelegate<WaterCalcFeed> {
            override fun receive(value: WaterCalcFeed) {
                feed.value = value
                finishLoading()
            }

            override fun error(error: String?) {
                // A null error text leaves the screen blank, because the Column draws the failure
                // only when it is non-null.
                failure.value = error
                finishLoading()
            }
        })
    }

    /**
     * Built on every view creation and reads only the state fields, so no second download starts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ComposeView(requireContext()).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The error and the feed are drawn independently, so either or both can appear.
                failure.value?.let { Text(it) }
                feed.value?.let { feed ->
                    feed.title?.let { Text(it, fontSize = 20.sp) }
                    // In each row the title takes the free width through weight 1f, pushing the
                    // value to the end.
                    feed.entries.forEach {
                        Row(Modifier.padding(vertical = 8.dp)) {
                            Text(it.title, Modifier.weight(1f))
                            Text(it.value)
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = DynamicWaterCalculatorFragment().also {
            // Lets mAct be used before the fragment is attached.
            it.setCoordinatorAct(activity)
            it.arguments = Bundle().apply { putSerializable("args", args) }
        }
    }
}

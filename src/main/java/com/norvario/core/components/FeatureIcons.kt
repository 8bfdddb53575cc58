package com.norvario.core.components

import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.getColor

@Composable
fun BasicSpacer(height: Int) {
    Spacer(Modifier.height(height.dp))
}

enum class FeatureIconType { ICON, CIRCLE, FILLED_CIRCLE }

/** The grid's background image; scaleType "fit" fits it, anything else crops. */
data class SubmenuIconBackgroundImageConfig(val imageURL: String, val scaleType: String?, val alpha: Double)

/** The grid's colours: labels, local icons and circles. */
open class FeatureIconsColorManager(val textHex: String, val buttonHex: String, val circleHex: String)

/** One cell of the grid: its feature, colours, local icon and tap action. */
class FeatureIconUIHolder(
    val feature: FeatureObject,
    colorManager: FeatureIconsColorManager,
    val iconType: FeatureIconType,
    val iconSize: Int,
    val openFeature: () -> Unit,
) {
    val textColor = Color(getColor(colorManager.textHex))
    val iconColor = Color(getColor(colorManager.buttonHex))
    val circleColor = Color(getColor(colorManager.circleHex))
    val icon: Drawable? = ManifestResourceRunner.getInstance().getMenuIcon(feature.image)
}

/** What the rows of one grid share while they settle on a height and a column count. */
class FeatureIconsRowConfig(
    val maxRowHeight: MutableState<Dp>,
    val visualOverflowStatuses: MutableMap<FeatureObject, Boolean>,
    val isMinimumColumns: Boolean,
    val columnsDrawnWith: Int,
    val reduceColumns: (Int) -> Unit,
)

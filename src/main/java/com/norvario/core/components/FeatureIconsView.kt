/*
 * Lays out feature shortcuts as a grid of equal-height rows and lowers the column count until
 * every title fits in two lines. FeatureIconsGrid splits FeatureIconUIHolder items into rows of
 * the current column count. FeatureIconsRow gives every row the tallest measured height, and
 * FeatureIcon draws each icon and title and reports whether the title overflows. The overflow
 * flags live in one map shared through FeatureIconsRowConfig; while any flag is set and more than
 * one column remains, the icons and background are hidden and a spinner is drawn instead. An
 * overflowing title calls reduceColumns, which drops one column and rebuilds the rows, repeating
 * until the titles fit or one column is left.
 */
package com.norvario.core.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import com.norvario.core.models.FeatureObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the state that its rows and icons read and write: the column count, the shared row height
 * and the overflow map. numColumns only seeds the remembered column state, so a later different
 * numColumns is not picked up. The overflow map is keyed on features and columns, so it is rebuilt
 * when either changes.
 */
@Composable
fun FeatureIconsGrid(
    features: List<FeatureObject>,
    colorManager: FeatureIconsColorManager,
    backgroundImage: SubmenuIconBackgroundImageConfig?,
    numColumns: Int,
    iconType: FeatureIconType,
    iconSize: Int,
    isScrollable: Boolean,
    runFeature: (FeatureObject) -> Unit
) {
    // Tallest row height seen so far. Every FeatureIconsRow raises it and copies it, so all rows
    // end up the same height. It is remembered without keys, so it is kept across column changes.
    val maxRowHeight = remember { mutableStateOf(0.dp) }
    // Starts at numColumns and only goes down, one step at a time, through reduceColumns.
    var columns by remember { mutableStateOf(numColumns) }
    // Labels of real features start as overflowing so nothing shows until each has been measured,
    // while empty slots (null type) start as not overflowing. The map is rebuilt for each column
    // count, so each starts measuring afresh, and kept over other recompositions.
    val visualOverflowStatuses = remember(features, columns) { features.associateWith { it.type != null }.toMutableMap() }

    // Smallest column count that has already triggered a column reduction
    var columnsRedrawnWith = 100

    // Set false and back to true around the column change inside reduceColumns.
    var showRows by remember { mutableStateOf(true) }

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(
                    if (visualOverflowStatuses.values.contains(true) && columns != 1) {
                        // The box fills the available height, and the centered spinner sits in the
                        // middle of that area.
                        Modifier.fillMaxHeight()
                    } else {
                        // Once the titles fit, or only one column is left, the box is only as tall
                        // as its content's minimum intrinsic height.
                        Modifier.height(IntrinsicSize.Min)
                    },
                ),
    ) {
        // Conditional background container
        if (backgroundImage != null) {
            AsyncImage(
                model = backgroundImage.imageURL,
                contentDescription = "Background Image",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .align(Alignment.Center)
                        .drawWithContent {
                            // Hidden while the rows are still being resized to fit
                            if (
                                !visualOverflowStatuses.values.contains(true) ||
                                columns == 1
                            ) {
                                drawContent()
                            }
                        },
                contentScale =
                    if (backgroundImage.scaleType == "fit") {
                        ContentScale.Fit
                    } else {
                        ContentScale.Crop
                    },
                alpha = backgroundImage.alpha.toFloat(),
            )
        }

        // Placeholder loading spinner, which is shown while visual overflow is detected
        // and the columns can still be reduced
        CircularProgressIndicator(
            modifier =
                Modifier
                    .size(100.dp) // Set the size of the spinner
                    .align(Alignment.Center) // Center within the Box
                    .drawWithContent {
                        // This is the exact opposite of the condition used for the background and
                        // icons, so either the spinner or the settled grid is drawn, never both.
                        if (
                            visualOverflowStatuses.values.contains(true) &&
                            columns != 1
                        ) {
                            drawContent()
                        }
                    },
            color = Color.Gray,
            strokeWidth = 6.dp,
        )

        Column(
            modifier =
                if (isScrollable) {
                    Modifier.verticalScroll(rememberScrollState())
                } else {
                    Modifier
                },
        ) {
            // Convert features to their respective holder classes, which manage the visual
            // styling and behavior for each feature
            val featureHolders =
                features.map { feature ->
                    FeatureIconUIHolder(
                        feature = feature,
                        colorManager = colorManager,
                        iconType = iconType,
                        iconSize = iconSize,
                        openFeature = { runFeature(feature) },
                    )
                }

            if (showRows) {
                // chunked gives full rows of columns items plus a shorter last row; for 7 features
                // and 3 columns that is rows of 3, 3 and 1. Every cell has weight 1f, so the items
                // of a shorter last row spread over the full width.
                featureHolders.chunked(columns).forEach { rowFeatures ->
                    FeatureIconsRow(
                        rowFeatures,
                        FeatureIconsRowConfig(
                            maxRowHeight = maxRowHeight,
                            visualOverflowStatuses = visualOverflowStatuses,
                            isMinimumColumns = columns == 1,
                            columnsDrawnWith = columns,
                            reduceColumns = { columnsDrawnWith ->
                                if (columnsDrawnWith < columnsRedrawnWith) {
                                    // Stores the column count that reported overflow, so further
                                    // reports from the same layout carry the same count and fail
                                    // the check. For example, starting at 4 columns, the first
                                    // report passes 4 < 100, 4 is stored, and columns drops to 3;
                                    // later reports of 4 fail 4 < 4. The variable is a plain
                                    // local, so it starts at 100 again whenever the grid
                                    // recomposes.
                                    columnsRedrawnWith = columnsDrawnWith

                                    // At one column nothing is reduced, and the icons are drawn
                                    // even if their titles still overflow.
                                    if (columns > 1) {
                                        // The change is posted to the main dispatcher instead of
                                        // being made inside the text layout callback that
                                        // triggered it.
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // Rebuild the rows with one column less
                                            showRows = false
                                            // A new column count re-keys the overflow map, so
                                            // every real feature is marked overflowing again until
                                            // its title is remeasured.
                                            columns -= 1
                                            showRows = true
                                        }
                                    }
                                }
                            },
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Lays out one row and keeps its height in step with the grid-wide maximum. Each row reports its
 * measured height upward and adopts the shared maximum, so rows converge on the tallest one. For
 * example, rows measuring 80dp and 96dp both end up fixed at 96dp.
 */
@Composable
fun FeatureIconsRow(
    features: List<FeatureIconUIHolder>,
    rowConfig: FeatureIconsRowConfig,
) {
    val density = LocalDensity.current
    // Height this row is fixed to. 0.dp means not yet known, and in that case the row sizes to its
    // content.
    val dynamicHeight =
        remember {
            mutableStateOf(0.dp)
        }

    // Runs when the row enters composition and whenever the shared maximum changes, so a new row
    // takes the current maximum at once.
    LaunchedEffect(rowConfig.maxRowHeight.value) {
        dynamicHeight.value = rowConfig.maxRowHeight.value
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .then(
                    if (dynamicHeight.value != 0.dp) {
                        Modifier.height(dynamicHeight.value)
                    } else {
                        Modifier
                    },
                ).onGloballyPositioned { layoutCoordinates ->
                    val heightDp: Dp = with(density) { layoutCoordinates.size.height.toDp() }
                    // Only ever raises the shared value. Once a row is fixed to the maximum, it
                    // measures equal to it and stops writing.
                    if (heightDp > rowConfig.maxRowHeight.value) {
                        rowConfig.maxRowHeight.value = heightDp
                    }
                }
                .drawWithContent {
                    // Not drawn until the shared row height is known
                    if (dynamicHeight.value != 0.dp) {
                        drawContent()
                    }
                },
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        features.forEach { featureHolder ->
            if (featureHolder.feature.type == null) {
                // A feature with a null type keeps a weighted empty slot, so the other icons stay
                // aligned in their columns.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Empty slot that keeps the spacing of the row
                }
            } else {
                FeatureIcon(
                    featureHolder = featureHolder,
                    rowConfig = rowConfig,
                )
            }
        }
    }
}

/**
 * Draws one feature's icon and its title, limited to two lines, in a weighted cell. It writes the
 * title's overflow result into the shared map and calls reduceColumns when the title overflows.
 * Tapping the cell calls openFeature.
 */
@Composable
fun RowScope.FeatureIcon(
    featureHolder: FeatureIconUIHolder,
    rowConfig: FeatureIconsRowConfig,
) {
    Column(
        modifier =
            Modifier
                .weight(1f)
                .padding(6.dp)
                .drawWithContent {
                    // Hidden while any label overflows and the columns can still be reduced
                    if (!rowConfig.visualOverflowStatuses.values.contains(true) || rowConfig.isMinimumColumns) {
                        // The shared map is read at draw time, so a cell can stay hidden because
                        // some other cell's title overflows.
                        drawContent()
                    }
                }.clickable { featureHolder.openFeature() },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Determine the modifier based on the feature icon type
        val iconModifier =
            when (featureHolder.iconType) {
                // Plain icon at iconSize dp, with no circle.
                FeatureIconType.ICON -> {
                    Modifier
                        .size(featureHolder.iconSize.dp)
                }
                // The box is 4dp larger than iconSize, and the 2dp padding insets the image. With
                // iconSize 40, the circle spans 44dp around a 40dp image.
                FeatureIconType.CIRCLE -> {
                    Modifier
                        .size((featureHolder.iconSize + 4).dp) // Set circle size
                        .drawBehind {
                            // The stroke width of 4f is in pixels, not dp. The radius is half the
                            // larger side, so the stroke is centered on the box edge and half of
                            // it lies outside the box.
                            drawCircle(
                                color = featureHolder.circleColor,
                                // Circle radius
                                radius = size.maxDimension / 2,
                                style = Stroke(width = 4f),
                            )
                        }.padding(2.dp)
                }
                // Same sizing as CIRCLE, but the circle is filled, so the image sits on a solid
                // disc of circleColor.
                FeatureIconType.FILLED_CIRCLE -> {
                    Modifier
                        .size((featureHolder.iconSize + 4).dp) // Set circle size
                        .drawBehind {
                            drawCircle(
                                color = featureHolder.circleColor,
                                // Circle radius
                                radius = size.maxDimension / 2,
                            )
                        }.padding(2.dp)
                }
            }

        // A non-empty imageURL takes precedence over the holder's drawable.
        if (!featureHolder.feature.imageURL.isNullOrEmpty()) {
            AsyncImage(
                model = featureHolder.feature.imageURL,
                contentDescription = featureHolder.feature.title,
                modifier = iconModifier,
            )
        } else {
            // The drawable is converted to a bitmap on each composition and tinted with iconColor.
            // With no URL and no drawable, only the title is shown.
            featureHolder.icon?.let {
                Image(
                    bitmap = it.toBitmap().asImageBitmap(),
                    contentDescription = featureHolder.feature.title,
                    modifier = iconModifier,
                    colorFilter = ColorFilter.tint(featureHolder.iconColor),
                )
            }
        }

        // With maxLines 2, hasVisualOverflow is true when the title does not fit in two lines at
        // this cell's width, and that result drives the column reduction.
        Text(
            text = featureHolder.feature.title!!,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
            color = featureHolder.textColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            onTextLayout =
                { textLayoutResult ->
                    rowConfig.visualOverflowStatuses[featureHolder.feature] =
                        textLayoutResult.hasVisualOverflow
                    if (textLayoutResult.hasVisualOverflow) {
                        // Passes the column count this icon was laid out with, so the grid can
                        // tell repeated reports from one layout apart from a report after the
                        // count has changed.
                        rowConfig.reduceColumns(rowConfig.columnsDrawnWith)
                    }
                },
        )
    }
}

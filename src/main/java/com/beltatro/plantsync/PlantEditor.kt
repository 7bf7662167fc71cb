package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals keep one lambda instance for the whole process, so each button's content slot
 * gets the same reference on every recomposition instead of a new lambda. The RowScope receiver
 * matches the content parameter of Material3 buttons.
 */
private val editTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Edit") }

private val wateredNowButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Watered now") }

private val stillMoistOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Still moist") }

private val earlierTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Earlier…") }

private val editDetailsTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Edit details") }

private val archivePlantTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Archive plant") }

private val undoRecordTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Undo record") }

/**
 * This has the same label as archivePlantTextButtonLambda but is a separate value, so editing one
 * leaves the other button's text unchanged.
 */
private val archivePlantButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Archive plant") }

private val recordWateringTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Record watering") }

private val cancelTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

private val takePhotoOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Take photo") }

private val choosePhotoOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Choose photo") }

private val enterManuallyTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Enter manually instead") }

private val tryAgainButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Try again") }

private val continueManuallyOutlinedButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Continue manually") }

private val backToPlantsTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Back to plants") }

private val completeWateringGuidanceTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Complete watering guidance") }

private val fillDetailsFromPhotoTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Fill details from a photo") }

private val addRoomTextButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Add room") }

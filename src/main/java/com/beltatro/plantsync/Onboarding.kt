/*
 * Two onboarding screens. Login collects credentials and sends them to the view model's auth call,
 * and HouseholdSetup lets the user create or join a household. Both keep their form input in
 * rememberSaveable state, so typed text survives recomposition and configuration changes. Both
 * read loading status from the ScreenState they are given and disable their actions while a
 * request is in flight. Each screen can also open an app-updates sheet above its form.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/**
 * Sign-in and sign-up share one form. isSignUp adds the name and household-code fields and changes
 * the heading and the submit label.
 */
@Composable
fun Login(vm: PlantViewModel, s: ScreenState) {
    var isSignUp by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var householdCode by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // The saved value is seeded from vm.api.server only when no saved state exists yet. Edits stay
    // local until submit passes them to auth.
    var serverUrl by rememberSaveable { mutableStateOf(vm.api.server) }
    var showServer by rememberSaveable { mutableStateOf(false) }
    var showUpdates by rememberSaveable { mutableStateOf(false) }
    // The safe-drawing and IME padding come before verticalScroll, so the form stays clear of the
    // system bars and the keyboard and can scroll when it is taller than the screen.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Intro("A little care.\nA greener home.", "Know what needs a drink, and what’s already been cared for. Together.")
        Botanical(Modifier.fillMaxWidth().height(145.dp))
        Text(if (isSignUp) "Make yourself at home" else "Welcome home", style = MaterialTheme.typography.titleLarge)
        // Hiding these fields does not clear them. Switching back to sign-up restores what was
        // typed.
        if (isSignUp) {
            Field(name, { name = it }, "Your name")
            Field(householdCode, { householdCode = it }, "Household setup code")
            Text("Ask the person hosting PlantSync for this code.", style = MaterialTheme.typography.bodySmall)
        }
        Field(email, { email = it }, "Email")
        OutlinedTextField(
            value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(16.dp),
        )
        // Precedence groups the enabled check as !isSignUp || (name && code). A 7-character
        // password, for example, keeps the button disabled in either mode. On click, email, name
        // and code are trimmed but the password is sent as typed. takeIf turns the name into null
        // when signing in, but the household code is still passed.
        Button(
            onClick = { vm.auth(email.trim(), password, name.trim().takeIf { isSignUp }, serverUrl, householdCode.trim()) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !s.loading && email.isNotBlank() && password.length >= 8 && (!isSignUp || name.isNotBlank() && householdCode.isNotBlank()),
        ) { Text(if (s.loading) "Connecting…" else if (isSignUp) "Create account" else "Sign in") }
        TextButton(onClick = { isSignUp = !isSignUp }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(if (isSignUp) "Already have an account? Sign in" else "New here? Create an account")
        }
        ErrorNotice(vm, s)
        TextButton(onClick = { showUpdates = true }) { Text("App updates…") }
        // Toggles the server address field below.
        TextButton(onClick = { showServer = !showServer }) { Text("Server settings") }
        // The URL is sent with every auth call, whether or not this field is visible.
        if (showServer) Field(serverUrl, { serverUrl = it }, "Server URL")
        Text("Your household’s plants, in one shared place.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // The sheet sits outside the scrolling Column. Dismissing it resets showUpdates.
    if (showUpdates) PlantSheet("App updates", { showUpdates = false }) { AppUpdateSettings() }
}

/**
 * Offers two alternatives: create a new household, or join an existing one by invitation code.
 */
@Composable
fun HouseholdSetup(vm: PlantViewModel, s: ScreenState) {
    // Because of this default name, Create household is enabled as soon as the screen opens.
    var householdName by rememberSaveable { mutableStateOf("Our home") }
    var invitationCode by rememberSaveable { mutableStateOf("") }
    var showUpdates by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Intro("Let’s grow\nsomething together.", "Create your household, or join your partner’s with an invitation.")
        Botanical(Modifier.fillMaxWidth().height(180.dp))
        Field(householdName, { householdName = it }, "Household name")
        // The name is sent untrimmed, together with the device's current default time-zone ID.
        Button(onClick = { vm.household(householdName, ZoneId.systemDefault().id) }, modifier = Modifier.fillMaxWidth(), enabled = !s.loading && householdName.isNotBlank()) { Text("Create household") }
        HorizontalDivider()
        Field(invitationCode, { invitationCode = it }, "Invitation code")
        // The isNotBlank check blocks whitespace-only codes, and the code is trimmed before it
        // reaches join.
        OutlinedButton(onClick = { vm.join(invitationCode.trim()) }, modifier = Modifier.fillMaxWidth(), enabled = !s.loading && invitationCode.isNotBlank()) { Text("Join household") }
        ErrorNotice(vm, s)
        TextButton(onClick = { showUpdates = true }) { Text("App updates…") }
        // Logout is disabled while loading, so the account cannot be dropped mid-request.
        TextButton(onClick = vm::logout, enabled = !s.loading) { Text("Use another account") }
    }
    if (showUpdates) PlantSheet("App updates", { showUpdates = false }) { AppUpdateSettings() }
}

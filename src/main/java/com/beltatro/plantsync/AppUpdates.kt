/*
 * Shows the app-update controls and checks a downloaded update file. The controls read an
 * AppUpdateModel that is scoped to the activity, so the badge and this screen share one state.
 * Download appears once a release is known and not yet ready, a progress bar with Cancel appears
 * while progress is set, and Install appears once the file is ready. verifyUpdateBytes throws
 * IllegalArgumentException when the file's size or SHA-256 differs from the release.
 */
package com.beltatro.plantsync

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.security.MessageDigest

@Composable
fun AppUpdateSettings() {
    // The same activity-scoped model as the Household tab's badge (see Dashboard).
    val update: AppUpdateModel = viewModel(LocalActivity.current as ComponentActivity)
    val context = LocalContext.current
    update.message?.let { Text(it) }
    Button(update::check, enabled = !update.busy, content = ComposableSingletonsAppUpdates.CheckForUpdatesLabel)
    // The release check hides Download when nothing newer was found, and the ready check hides it
    // once the file is in place.
    if (update.release != null && !update.ready) OutlinedButton(update::download, enabled = !update.busy) { Text("Download") }
    update.progress?.let { progress ->
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
        // Cancel is not gated on busy, so it stays usable during the download.
        TextButton(update::cancel, content = ComposableSingletonsAppUpdates.CancelLabel)
    }
    if (update.ready) Button({ update.install(context) }, enabled = !update.busy) { Text("Install") }
}

/**
 * The file must have exactly the release's size and SHA-256 digest; a missing file has length 0.
 */
internal fun verifyUpdateBytes(apk: File, target: AppRelease) {
    // Checking the size first avoids hashing a file whose length is already wrong.
    require(apk.length() == target.bytes) { "Downloaded update is damaged. Please retry." }
    val digest = MessageDigest.getInstance("SHA-256")
    apk.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
    // Each byte becomes two lowercase hex digits, and a negative byte is formatted as unsigned, so
    // -1 gives "ff". The comparison is exact, so target.sha256 must be lowercase hex.
    require(digest.digest().joinToString("") { "%02x".format(it) } == target.sha256) { "Downloaded update is damaged. Please retry." }
}

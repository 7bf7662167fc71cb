/*
 * Checks an update server for a newer release of this app, downloads its APK into the cache,
 * verifies it and hands it to the Android package installer. check fetches a small JSON
 * description into release, download streams that release's APK to a temporary file and renames it
 * once verify passes, and install verifies again before launching the installer. All three go
 * through run, which allows one action at a time via busy and turns failures into message text.
 * The UI reads the Compose state fields; download and install do nothing until check has set
 * release.
 */
package com.beltatro.plantsync

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    /**
     * Redirects are not followed, so each URL must answer directly; the 15-minute call timeout
     * caps a whole APK download, while the read timeout applies to each read.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
    var release by mutableStateOf<AppRelease?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var progress by mutableStateOf<Float?>(null)
        private set
    var ready by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    private var lastCheck: Long? = null
    private var job: Job? = null
    /**
     * Kept so cancel and onCleared can abort a blocking execute or read on the IO thread.
     */
    private var call: Call? = null
    private val directory get() = File(app.cacheDir, "updates").also(File::mkdirs)
    private val server get() = app.getSharedPreferences("plantsync", Context.MODE_PRIVATE).getString("updateServer", "https://plantsync.example")
    private val installedCode get() = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode

    fun autoCheck() {
        val now = SystemClock.elapsedRealtime()
        // 3_600_000 ms is one hour, so calls within an hour of the last check do nothing.
        if (!busy && (lastCheck == null || now - lastCheck!! >= 3_600_000)) check()
    }

    private fun file(release: AppRelease) = File(directory, "plantsync-${release.code}.apk")

    fun check() = run {
        lastCheck = SystemClock.elapsedRealtime()
        message = "Checking for updates…"
        val latest = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$server/android/latest.json")
                .build()
            client.newCall(request).also { call = it }.execute().use { response ->
                if (!response.isSuccessful) error("Update service is unavailable. Please retry.")
                val limit = 16 * 1024
                val bytes = response.body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    // The loop stops once more than 16 KiB is buffered, so at most limit plus one
                    // buffer is read; a body of exactly 16384 bytes ends on read returning -1 and
                    // passes, while 16385 bytes fails the size check below.
                    while (output.size() <= limit) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                if (bytes.size > limit) throw IllegalArgumentException("Invalid update information.")
                AppRelease.parse(bytes.toString(Charsets.UTF_8))
            }
        }
        // When the release is not newer than the installed build, cached APKs are deleted so stale
        // downloads do not linger.
        if (latest.code <= installedCode) {
            withContext(Dispatchers.IO) { directory.listFiles()?.forEach(File::delete) }
            release = null
            ready = false
            message = "You’re up to date."
            return@run
        }
        release = latest
        // An earlier download counts as ready only if it still passes verify; a missing file
        // yields no package info and fails.
        ready = withContext(Dispatchers.IO) { runCatching { verify(file(latest), latest) }.isSuccess }
        message = if (ready) "Ready to install ${latest.name}"
            else "Version ${latest.name} available · ${latest.bytes / 1_000_000} MB"
    }

    fun download() = run {
        val target = release ?: return@run
        ready = false
        progress = 0f
        message = "Downloading ${target.name}…"
        withContext(Dispatchers.IO) {
            // Removes older APKs and any leftover partial file before writing a fresh one.
            directory.listFiles()?.forEach(File::delete)
            val temp = File(directory, "download.part")
            try {
                val request = Request.Builder()
                    .url("$server${target.path}")
                    .build()
                client.newCall(request).also { call = it }.execute().use { response ->
                    if (!response.isSuccessful) error("Download failed. Please retry.")
                    val length = response.body.contentLength()
                    // -1 means the server sent no length; the running total is then checked
                    // against target.bytes during streaming.
                    if (length != -1L && length != target.bytes) {
                        throw IllegalArgumentException("Download size changed. Check for updates again.")
                    }
                    response.body.byteStream().use { input ->
                        FileOutputStream(temp).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var total = 0L
                            var lastPercent = -1
                            while (true) {
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                if (total > target.bytes) throw IllegalArgumentException("Download is larger than expected.")
                                output.write(buffer, 0, read)
                                // Progress is posted only when the whole percent changes; with
                                // target.bytes 50,000,000, reaching 500,000 bytes gives 1, so the
                                // main thread is touched about 101 times.
                                val percent = (total * 100L / target.bytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    withContext(Dispatchers.Main) { progress = total.toFloat() / target.bytes }
                                }
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    message = "Verifying update…"
                    progress = null
                }
                verify(temp, target)
                // The APK gets its final name only after verify passes; after a successful rename
                // temp no longer exists, so the delete in finally only removes a failed or partial
                // file.
                if (!temp.renameTo(file(target))) error("Could not save update. Please retry.")
            } finally {
                temp.delete()
            }
        }
        ready = true
        message = "Ready to install ${target.name}"
    }

    /**
     * Throws on any mismatch: the archive must parse, carry this package name and exactly the
     * release's version code, be newer than the installed build, and be signed by the same
     * non-empty certificate set as the installed app.
     */
    internal fun verify(apk: File, target: AppRelease) {
        verifyUpdateBytes(apk, target)
        val packageInfo = app.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("Invalid Android update.")
        if (packageInfo.packageName != app.packageName || packageInfo.longVersionCode != target.code ||
            target.code <= installedCode) {
            throw IllegalArgumentException("This update is not for this app version.")
        }
        val installed = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            ?.apkContentsSigners.orEmpty()
        val update = packageInfo.signingInfo?.apkContentsSigners.orEmpty()
        if (installed.isEmpty() || installed.toSet() != update.toSet()) {
            throw IllegalArgumentException("Update signing certificate does not match PlantSync.")
        }
    }

    fun install(context: Context) = run {
        val target = release ?: return@run
        // Verifying again here means the installer only receives a file that passes verify at this
        // moment.
        withContext(Dispatchers.IO) { verify(file(target), target) }
        // Without the install-unknown-apps permission the user is sent to its settings screen and
        // must tap Install again afterwards.
        if (!app.packageManager.canRequestPackageInstalls()) {
            message = "Allow updates from PlantSync, then return and tap Install."
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
            )
            return@run
        }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file(target))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The clipData carries the same URI so the read grant flag reaches the installer.
        intent.clipData = ClipData.newRawUri("PlantSync update", uri)
        context.startActivity(intent)
        message = "Confirm the update in Android. If cancelled, you can tap Install again."
    }

    fun cancel() {
        // Cancelling the call unblocks a thread stuck in a network read, which job cancellation
        // alone would not interrupt.
        call?.cancel()
        job?.cancel()
        progress = null
        message = "Download cancelled. You can retry."
    }

    private fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        job = viewModelScope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = if (e is IOException) {
                    "Connection interrupted or storage unavailable. Please retry."
                } else {
                    // Messages under 180 characters are shown as they are, so the texts passed to
                    // error and IllegalArgumentException reach the user; longer or null messages
                    // get a generic text.
                    e.message?.takeIf { it.length < 180 } ?: "Update failed. Please retry."
                }
            } finally {
                // Reset on every outcome, so busy and progress never stay set after a failure or
                // cancel.
                busy = false
                progress = null
                call = null
            }
        }
    }

    override fun onCleared() {
        // viewModelScope cancels the job itself when cleared; the blocking call needs explicit
        // cancellation.
        call?.cancel()
        super.onCleared()
    }
}

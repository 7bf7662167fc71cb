/*
 * Tests the update check and download in Robolectric against two SyncServer instances that serve
 * the same file under versions 9 and 10. A second test calls verifyUpdateBytes directly.
 */
package com.beltatro.plantsync

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beltatro.plantsync.start.Screen
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.SyncServer

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    @Test fun checksForUpdatesAndRefusesADamagedDownload() {
        // These 70,000 patterned bytes are replaced later by the same number of zero bytes, so
        // only the digest check can reject the download.
        val apk = folder.newFile("plantsync.apk").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        val same = SyncServer("garden", apk, 9, "0.3.1")
        val newer = SyncServer("garden", apk, 10, "0.4.0")
        try {
            val screen = Screen(rule, same.start())
            screen.steps("""
                click App updates…
                click Check for updates
                wait You’re up to date.""")
            // Changing the updateServer preference points the next check at the server that offers
            // version 10.
            screen.prefs.edit().putString("updateServer", newer.start()).commit()
            screen.steps("""
                click Check for updates
                wait Version 0.4.0 available""")
            // The file changes after latest.json gave its size and digest: the same size, other bytes.
            apk.writeBytes(ByteArray(70_000))
            screen.steps("""
                click Download
                wait Downloaded update is damaged. Please retry.""")
            // The rejected download leaves nothing behind in cacheDir/updates.
            assertEquals(emptyList<String>(), File(screen.context.cacheDir, "updates").list()!!.toList())
            // Once 0.4.0 is installed, the same release is no update.
            shadowOf(screen.context.packageManager).getInternalMutablePackageInfo(screen.context.packageName).longVersionCode = 10
            screen.steps("""
                click Check for updates
                wait You’re up to date.""")
        } finally {
            same.stop(); newer.stop()
        }
    }

    @Test fun anUpdateFileNeedsTheExactSizeAndDigest() {
        val file = folder.newFile().apply { writeText("plantsync") }
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // "plantsync" is 9 bytes, so size 9 with the true digest passes. Size 10 fails on length,
        // and the last call keeps size 9 with another digest, so it fails on the hash.
        verifyUpdateBytes(file, AppRelease(10, "0.4.0", 9, sha))
        assertThrows(IllegalArgumentException::class.java) { verifyUpdateBytes(file, AppRelease(10, "0.4.0", 10, sha)) }
        assertThrows(IllegalArgumentException::class.java) { verifyUpdateBytes(file, AppRelease(10, "0.4.0", 9, "0".repeat(64))) }
    }
}

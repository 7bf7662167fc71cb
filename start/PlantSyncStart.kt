package com.beltatro.plantsync.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.SyncServer

/**
 * Starts PlantSync: the server stand-in on 127.0.0.1, then MainActivity under Robolectric. Prints what the screen
 * shows and writes target/screen.png; with -Dsteps=FILE it first runs that file's steps (see Screen.run), in
 * which $SERVER stands for the stand-in's address. -Dsetup=CODE sets the household setup code (default: garden).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PlantSyncStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val apk = File("target/plantsync-update.apk")
        if (!apk.exists()) File("target/plantsync.ap_").copyTo(apk)
        val server = SyncServer(System.getProperty("setup") ?: "garden", apk, 10, "0.4.0")
        val address = server.start()
        println("Server stand-in: $address (setup code ${System.getProperty("setup") ?: "garden"})")
        try {
            val screen = Screen(rule, address)
            System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { screen.steps(File(it).readText(), address) }
            println(screen.text())
            screen.shot("screen").forEach { println("wrote $it") }
        } finally {
            server.stop()
        }
    }
}

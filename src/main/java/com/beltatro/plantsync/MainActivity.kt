/*
 * Hosts the Compose UI and picks screens from PlantViewModel state. PlantSync collects that state,
 * reports start and stop to the model, and shows each state.message as a snackbar. The when block
 * chooses Login, HouseholdSetup or a Navigation 3 back stack rooted at Home, whose entries push
 * PlantDetail or EditPlant keys. A haze state is provided through LocalSheetBackdrop as the blur
 * source.
 */
package com.beltatro.plantsync

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.beltatro.plantsync.ui.theme.PlantSyncTheme
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { PlantSyncTheme { PlantSync() } }
    }
}

/** App root: signed-out → Login, no household → setup, else the dashboard/detail/form flow. */
@Composable
fun PlantSync(model: PlantViewModel = viewModel()) {
    val appUpdate: AppUpdateModel = viewModel()
    // Runs on every ON_START, including each return from the background, so the update check
    // repeats per foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { appUpdate.autoCheck() }

    val state by model.state.collectAsStateWithLifecycle()
    // Start and stop report visibility to the model as a pair.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.foreground(true) }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.foreground(false) }

    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so a new message restarts the effect. clearNotice runs only after
    // showSnackbar returns on dismissal, and a message replaced mid-show skips it.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbar.showSnackbar(it, duration = SnackbarDuration.Short)
            model.clearNotice()
        }
    }

    val backdrop = rememberHazeState()
    CompositionLocalProvider(LocalSheetBackdrop provides backdrop) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // hazeSource on this Box marks every screen and the snackbar as what LocalSheetBackdrop
        // readers blur.
        Box(Modifier.fillMaxSize().hazeSource(backdrop)) {
            when {
                // Branches are checked in order, so signed-out wins over a missing household.
                !state.signedIn -> Login(model, state)
                state.snapshot.household == null -> HouseholdSetup(model, state)
                else -> {
                    // The stack lives only in this branch, so signing out or losing the household
                    // forgets it and the flow restarts at Home.
                    val stack = rememberNavBackStack(Home)
                    // Back is ignored while loading and never pops the root; for example, [Home,
                    // PlantDetail] becomes [Home], and [Home] stays.
                    val back = { if (!state.loading && stack.size > 1) stack.removeAt(stack.lastIndex) }
                    NavDisplay(
                        backStack = stack,
                        onBack = back,
                        entryProvider = entryProvider {
                            entry<Home> {
                                Dashboard(
                                    model, state,
                                    detail = { id ->
                                        if (state.snapshot.drafts.any { it.id == id }) {
                                            stack.add(EditPlant(id))
                                        } else {
                                            stack.add(PlantDetail(id))
                                        }
                                    },
                                    add = { stack.add(EditPlant()) },
                                )
                            }
                            entry<PlantDetail> { key ->
                                Details(model, state, key.id, onBack = { stack.removeAt(stack.lastIndex) },
                                    onEdit = { target -> stack.add(EditPlant(key.id, target)) })
                            }
                            entry<EditPlant> { key ->
                                PlantForm(model, state, key.id, key.aiTarget) {
                                    // Pops only while this entry is on top, so a late or repeated
                                    // completion cannot remove another screen or the root.
                                    if (stack.lastOrNull() == key && stack.size > 1) stack.removeAt(stack.lastIndex)
                                }
                            }
                        },
                    )
                }
            }
            SnackbarHost(
                snackbar,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 90.dp),
            )
        }
    }
    }
}

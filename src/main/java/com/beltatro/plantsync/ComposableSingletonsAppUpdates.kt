/*
 * Keeps the Cancel and Check for updates labels as RowScope composable lambdas. They are built
 * once with the object and reused wherever they are passed as slot content.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppUpdates {
  internal val CancelLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Cancel"
    )
  }

  internal val CheckForUpdatesLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Check for updates"
    )
  }
}

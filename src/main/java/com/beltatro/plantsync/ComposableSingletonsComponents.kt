/*
 * Gathers shared icon and label composables. The icons take no receiver, so they fit slots like an
 * icon button's content, while the text labels need a RowScope, which a button's content slot
 * provides.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsComponents {
  /**
   * contentDescription lets screen readers announce this icon as Close.
   */
  internal val CloseIcon: @Composable
() -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Close"
    )
  }

  internal val RetryConnectionLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Retry connection"
    )
  }

  internal val RetrySaveLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Retry save"
    )
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so Back points the way the reading
   * direction expects.
   */
  internal val BackIcon: @Composable
() -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back"
    )
  }

  internal val DismissLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Dismiss"
    )
  }
}

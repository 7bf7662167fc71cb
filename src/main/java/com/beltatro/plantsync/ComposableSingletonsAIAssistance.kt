package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is created once and shared, so any RowScope content slot reusing it gets the same
 * lambda rather than a new one per recomposition.
 */
object ComposableSingletonsAIAssistance {
  internal val `lambda$-1179571796`: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Improve this with AI"
    )
  }

  internal val `lambda$-1059058422`: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Back to questions"
    )
  }

  internal val `lambda$537034054`: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Continue"
    )
  }

  internal val `lambda$719840568`: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "I don’t know · skip"
    )
  }

  internal val `lambda$1960043146`: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Previous question"
    )
  }
}

/*
 * Holds the fixed text labels for the AI assistance flow as composable lambdas with a RowScope
 * receiver. That receiver fits slots such as a Material 3 button's content.
 */
package com.beltatro.plantsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAIAssistance {
  /**
   * Stored in an object, each lambda is built once and the same instance is reused on every
   * recomposition.
   */
  internal val ImproveWithAiLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Improve this with AI"
    )
  }

  internal val BackToQuestionsLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Back to questions"
    )
  }

  internal val ContinueLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Continue"
    )
  }

  /**
   * The text uses a typographic apostrophe and a middle dot, so any test that matches it by string
   * needs those exact characters.
   */
  internal val SkipQuestionLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "I don’t know · skip"
    )
  }

  internal val PreviousQuestionLabel: @Composable
RowScope.() -> Unit = @Composable {
    Text(
      text = "Previous question"
    )
  }
}

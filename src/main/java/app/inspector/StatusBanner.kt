/*
 * Renders an inspector header as a column: a message strip above a two-pane row. The strip follows
 * the state's error and status flows, collected as Compose state, so the banner redraws when
 * either one changes. A message passes through a full-width tinted surface, a selection container
 * and small styled text. Both panes hand the state and modifier on to separate layout objects.
 */
package app.inspector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Banner(
    state: InspectorState,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        BannerMessage(state)
        // Weight 1f gives the pane row all the height left after the message strip.
        TwoPaneRow(
            firstPane = { m -> RowContent(state, this, m) },
            secondPane = { m, onClick -> ActionRow(state, onAction, this, m, onClick) },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun BannerMessage(bannerState: InspectorState) {
    val warningText by bannerState.error.collectAsState()
    val infoText by bannerState.status.collectAsState()
    // Delegated properties cannot be smart-cast, so the values are copied into locals to let the
    // when branches use them as non-null Strings.
    val warning = warningText
    val info = infoText
    // An error takes precedence over a status; when both are null nothing is drawn and the strip
    // takes no space.
    when {
        warning != null -> MessageSurface(
            "⚠ $warning",
            BannerTheme.warningColor(),
            BannerTheme.warningColor().copy(alpha = 0.08f)
        )

        info != null -> MessageSurface(
            info,
            BannerTheme.infoTextColor(),
            BannerTheme.infoContainerColor()
        )
    }
}

@Composable
private fun MessageSurface(
    message: String,
    textColor: androidx.compose.ui.graphics.Color,
    containerColor: androidx.compose.ui.graphics.Color
) {
    Surface(
        color = containerColor,
        modifier = Modifier.fillMaxWidth()
    ) { MessageSelection(message, textColor) }
}

@Composable
private fun MessageSelection(
    message: String,
    textColor: androidx.compose.ui.graphics.Color
) {
    // The selection container lets the user select and copy the message text.
    SelectionContainer { MessageText(message, textColor) }
}

@Composable
private fun MessageText(
    message: String,
    textColor: androidx.compose.ui.graphics.Color
) {
    Text(
        message,
        style = MaterialTheme.typography.bodySmall,
        fontSize = 11.sp,
        color = textColor,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

@Composable
private fun RowContent(state: InspectorState, scope: androidx.compose.foundation.layout.RowScope, modifier: Modifier) = RowContentLayout.Content(state, modifier)

/**
 * The action pane also gets the click callback and the action callback.
 */
@Composable
private fun ActionRow(
    state: InspectorState,
    onAction: (String) -> Unit,
    scope: androidx.compose.foundation.layout.RowScope,
    modifier: Modifier,
    onClick: () -> Unit
) = ActionRowLayout.Content(state, onAction, onClick, modifier)

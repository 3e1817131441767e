package eu.dordalix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of the brand header's mode button: a glyph and the label of the view to switch to. */
internal fun brandHeaderButtonContent(
    parent: Boolean,
    strings: AppStrings,
): @Composable RowScope.() -> Unit = {
    AppGlyph(if (parent) Glyph.Back else Glyph.Lock, Muted, Modifier.size(17.dp))
    Spacer(Modifier.width(6.dp))
    Text(
        if (parent) strings("Child view") else strings("Parent"),
        color = Muted,
        style = MaterialTheme.typography.labelMedium,
    )
}

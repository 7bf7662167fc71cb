/*
 * Picks the app's color scheme and theme settings, then applies them with MaterialTheme around the
 * given content. It reads the saved appearance choice and the solid flag from SharedPreferences
 * into Compose state and works out whether dark colors are in effect. From that it selects one of
 * two fixed schemes and sets the system bar icon style to match. It passes the values and their
 * setters down through composition locals. Each setter updates state first, so the UI recomposes
 * at once, and then saves the value.
 */
package com.beltatro.plantsync.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// Fixed light and dark color schemes; roles not listed keep Material defaults.

private val LightPlant = lightColorScheme(
    primary = Color(0xFF315F58),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6EEEB),
    onPrimaryContainer = Color(0xFF203E38),
    inversePrimary = Color(0xFFA8CDC0),
    secondary = Color(0xFF596460),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE9ECE9),
    onSecondaryContainer = Color(0xFF343D39),
    tertiary = Color(0xFF756044),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF0EBE2),
    onTertiaryContainer = Color(0xFF493C2B),
    background = Color(0xFFF5F5F2),
    onBackground = Color(0xFF202522),
    surface = Color.White,
    onSurface = Color(0xFF202522),
    surfaceVariant = Color(0xFFE9ECE8),
    onSurfaceVariant = Color(0xFF555E58),
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFF2D352F),
    inverseOnSurface = Color(0xFFF0F3EA),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF7B837D),
    outlineVariant = Color(0xFFDCE1DB),
    surfaceContainer = Color(0xFFF0F1ED),
    surfaceContainerHigh = Color(0xFFECEEE9),
    surfaceContainerHighest = Color(0xFFE4E7E1),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color.White,
)

/**
 * Mirrors the light scheme, with some roles swapped: dark primary 0xFFA8CDC0 is light
 * inversePrimary, and dark inversePrimary is light primary. surfaceTint is transparent in both
 * schemes, so elevated Material surfaces get no primary-colored tint.
 */
private val DarkPlant = darkColorScheme(
    primary = Color(0xFFA8CDC0),
    onPrimary = Color(0xFF203E38),
    primaryContainer = Color(0xFF2E4740),
    onPrimaryContainer = Color(0xFFE6EEEB),
    inversePrimary = Color(0xFF315F58),
    secondary = Color(0xFFC3CCC5),
    onSecondary = Color(0xFF343D39),
    secondaryContainer = Color(0xFF343C37),
    onSecondaryContainer = Color(0xFFE9ECE9),
    tertiary = Color(0xFFD0C0A6),
    onTertiary = Color(0xFF3C3326),
    tertiaryContainer = Color(0xFF484035),
    onTertiaryContainer = Color(0xFFF0EBE2),
    background = Color(0xFF121513),
    onBackground = Color(0xFFE6E9E3),
    surface = Color(0xFF121513),
    onSurface = Color(0xFFE6E9E3),
    surfaceVariant = Color(0xFF555E58),
    onSurfaceVariant = Color(0xFFDCE1DB),
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFFE6E9E3),
    inverseOnSurface = Color(0xFF2D352F),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF929B93),
    outlineVariant = Color(0xFF555E58),
    surfaceContainer = Color(0xFF202521),
    surfaceContainerHigh = Color(0xFF292F2A),
    surfaceContainerHighest = Color(0xFF343B35),
    surfaceContainerLow = Color(0xFF1B1F1C),
    surfaceContainerLowest = Color(0xFF0E100F),
)

// Appearance (light/dark/system) and solid-accent settings, with setters,
// provided to the composition by PlantSyncTheme.

val LocalAppearance = staticCompositionLocalOf { Appearance.SYSTEM }
/**
 * The default is a no-op, so calling the setter outside PlantSyncTheme does nothing and reports no
 * error.
 */
val LocalSetAppearance = staticCompositionLocalOf<(Appearance) -> Unit> { {} }
val LocalSolid = staticCompositionLocalOf { false }
/**
 * Static locals do not track individual reads, so any new provided value recomposes the whole
 * provided subtree.
 */
val LocalSetSolid = staticCompositionLocalOf<(Boolean) -> Unit> { {} }
/** Whether the dark role set is currently in effect (after resolving
 *  SYSTEM against the OS). */
val LocalDark = staticCompositionLocalOf { false }

// Applies the fixed color scheme and adjusted typography, and provides the
// persisted appearance and solid settings together with their setters.
@Composable
fun PlantSyncTheme(
    content: @Composable () -> Unit,
) {
    // Used only to open the two preference files below.
    val context = LocalContext.current

    // Appearance and solid choices, persisted in the "appearance" preferences.
    val prefs = remember { context.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // The stored name must equal an enum name exactly. For example, "DARK" selects
    // Appearance.DARK, while "dark", an unknown name or a missing key falls back to SYSTEM.
    var appearance by remember {
        mutableStateOf(
            Appearance.entries.firstOrNull { it.name == prefs.getString("theme", "SYSTEM") }
                ?: Appearance.SYSTEM
        )
    }
    // Falls back to the "solid" value of the "plantsync" preferences when no
    // choice has been stored here yet.
    var solid by remember {
        // Read once per composition lifetime. Example: with no "solid" key in "appearance" and
        // solid=true in "plantsync", this starts as true. After setSolid has written into
        // "appearance", the "plantsync" value is never consulted again.
        mutableStateOf(
            prefs.getBoolean(
                "solid",
                context.getSharedPreferences("plantsync", Context.MODE_PRIVATE).getBoolean("solid", false)
            )
        )
    }

    val dark = when (appearance) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        // Only this branch follows the OS setting, so LIGHT and DARK ignore system dark-mode
        // changes.
        Appearance.SYSTEM -> isSystemInDarkTheme()
    }

    // Match the system bar icon colors to the resolved theme.
    val view = LocalView.current
    // SideEffect runs after every successful composition of this function, so the bar styles are
    // applied again whenever dark changes.
    SideEffect {
        // The view's context may be wrapped, so unwrap it to find the hosting Activity.
        var ctx: Context? = view.context
        // Stops at the first Activity or at the first context that is not a wrapper; a null
        // baseContext also ends the loop.
        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        // Hosts with no Activity, such as some previews, leave the system bars untouched.
        val activity = ctx as? Activity ?: return@SideEffect
        activity.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, view)
            // A light-appearance status bar means dark icons, so dark=false gives dark icons on
            // the light background.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    // The palette depends on dark alone; no wallpaper-based dynamic color is used.
    val colorScheme = if (dark) DarkPlant else LightPlant

    // Keyed on prefs, so the same lambda instance is reused on each recomposition. Providing it
    // therefore never changes the static local by itself.
    val setAppearance: (Appearance) -> Unit = remember(prefs) {
        { next ->
            appearance = next
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a failed write is not reported here.
            prefs.edit().putString("theme", next.name).apply()
        }
    }
    // Writes only to "appearance". From then on this value takes priority over the "plantsync"
    // fallback.
    val setSolid: (Boolean) -> Unit = remember(prefs) {
        { next ->
            solid = next
            prefs.edit().putBoolean("solid", next).apply()
        }
    }

    // Changing appearance or solid gives new values here, which recomposes all content below.
    CompositionLocalProvider(
        LocalAppearance provides appearance,
        LocalSetAppearance provides setAppearance,
        LocalSolid provides solid,
        LocalSetSolid provides setSolid,
        LocalDark provides dark,
    ) {
    // Starts from Material's default Typography and overrides five styles. headlineLarge becomes
    // 30sp with 36sp line height, Medium weight and -0.6sp letter spacing. Every other style keeps
    // its default.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography().let { base ->
            base.copy(
                headlineLarge = base.headlineLarge.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.6).sp,
                    lineHeight = 36.sp,
                    fontSize = 30.sp,
                ),
                headlineMedium = base.headlineMedium.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.3).sp,
                ),
                titleLarge = base.titleLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                titleMedium = base.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                labelLarge = base.labelLarge.copy(
                    letterSpacing = 0.sp,
                ),
            )
        },
        content = content,
    )
    }
}

/*
 * Three theme choices, each carrying its own label text.
 */
package com.beltatro.plantsync.ui.theme

enum class Appearance(val label: String) {
    SYSTEM("Follow system"),
    LIGHT("Light"),
    DARK("Dark"),
}

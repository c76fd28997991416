/*
 * Theme helpers that pick the dark or light theme from the context's night mode, parse color
 * strings including three-digit shorthand, and read the platform status bar height.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import tech.calindra.eitri.android.publicModels.Theme
import tech.calindra.eitri.android.publicModels.ThemeConfig

object ThemeUtils {
    fun selectTheme(androidContext: Context, themeConfig: ThemeConfig): Theme {
        val isDarkMode = (androidContext.resources.configuration.uiMode
            and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (isDarkMode) themeConfig.dark else themeConfig.light
    }

    fun parseColor(colorCandidate: String): Int {
        val normalizedColor = colorCandidate.trimStart('#')
        // Shorthand doubles each digit: "#f0a" becomes "ff", "00", "aa", which is rgb(255, 0,
        // 170). A non-hex digit throws NumberFormatException.
        return if (normalizedColor.length == 3) {
            val r = normalizedColor[0].toString().repeat(2).toInt(16)
            val g = normalizedColor[1].toString().repeat(2).toInt(16)
            val b = normalizedColor[2].toString().repeat(2).toInt(16)
            Color.rgb(r, g, b)
        } else {
            // Other lengths go to Color.parseColor with the original string, '#' included. It
            // throws IllegalArgumentException for formats it does not know.
            Color.parseColor(colorCandidate)
        }
    }

    fun getStatusBarHeight(resources: Resources): Int {
        // getIdentifier returns 0 when the resource is missing, which makes the method return 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }
}

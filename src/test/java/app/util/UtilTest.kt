/*
 * Checks cookie parsing against a bootstrap URL, theme choice by the context's night mode, hex
 * colour parsing and the status bar height lookup. Robolectric supplies real resources and
 * configurations.
 */
package app.util

import android.content.res.Configuration
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tech.calindra.eitri.android.models.Cookie
import tech.calindra.eitri.android.publicModels.Theme
import tech.calindra.eitri.android.publicModels.ThemeConfig

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun parseCookiesBuildsOneCookieForTheBootstrapHost() {
        // The value keeps everything after the first '=', the domain comes from the URL's host,
        // the path is / and the max age is 172800 seconds, or 48 hours.
        assertEquals(
            listOf(Cookie("AWSALB", "a=b==", "apps.example.com", "/", 172800)),
            CookieParser.parseCookies("https://apps.example.com/boot", "AWSALB=a=b==")
        )
        // An empty header yields no cookies.
        assertEquals(emptyList<Cookie>(), CookieParser.parseCookies("https://apps.example.com/boot", ""))
    }

    @Test
    @Config(qualifiers = "night")
    fun selectThemeFollowsTheNightMode() {
        val config = ThemeConfig(light = Theme(), dark = Theme())
        val context = RuntimeEnvironment.getApplication()
        assertSame(config.dark, ThemeUtils.selectTheme(context, config))
        // Copies the night configuration and swaps only its night bits for NIGHT_NO, so the second
        // call differs only in night mode.
        val day = Configuration(context.resources.configuration).apply {
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
        }
        assertSame(config.light, ThemeUtils.selectTheme(context.createConfigurationContext(day), config))
    }

    @Test
    fun parseColorReadsShortAndLongForms() {
        // Short forms double each digit, so #fa3 becomes ff, aa, 33, or 255, 170, 51; the # is
        // optional.
        assertEquals(Color.rgb(255, 170, 51), ThemeUtils.parseColor("#fa3"))
        assertEquals(Color.rgb(255, 170, 51), ThemeUtils.parseColor("fa3"))
        assertEquals(Color.rgb(255, 136, 0), ThemeUtils.parseColor("#ff8800"))
        // A non-hex digit throws NumberFormatException.
        assertTrue(runCatching { ThemeUtils.parseColor("#fg3") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun statusBarHeightIsThePlatformDimension() {
        assertTrue(ThemeUtils.getStatusBarHeight(RuntimeEnvironment.getApplication().resources) > 0)
    }
}

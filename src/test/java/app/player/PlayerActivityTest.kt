package app.player

import android.graphics.Color
import android.graphics.Insets
import android.view.WindowInsets
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.calindra.eitri.eitri_android.R

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Test
    fun startLoadsTheAppAndAppliesTheImmersiveStatusBar() {
        val player = startPlayer("my-app").get()

        assertEquals("http://localhost:8080/my-app", player.loadedUrl())
        assertEquals(Color.TRANSPARENT, player.window.statusBarColor)
        val root = player.findViewById<RelativeLayout>(R.id.root_layout)!!
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 30, 0, 48)).build()
        )
        assertEquals(listOf(0, 0, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }
}

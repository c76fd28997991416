/*
 * Checks that loading a three-app tab simulation starts the player with one tab per app and runs
 * the first app. It also checks that a tab click switches both the app and the selection.
 */
package app.glue

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.machine.EitriMachine
import app.player.PlayerActivity
import app.player.loadedUrl
import app.player.startPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.calindra.eitri.android.service.model.EitriBottomTabViewSimulation
import tech.calindra.eitri.android.service.model.EitriBottomTabViewSimulation.EitriApp
import tech.calindra.eitri.eitri_android.R

@RunWith(RobolectricTestRunner::class)
class BottomTabLoaderTest {
    @Test
    fun loadStartsThePlayerWithOneTabPerApp() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val simulation = EitriBottomTabViewSimulation(
            listOf(EitriApp("home-app", "Home"), EitriApp("cart", "Cart"), EitriApp("profile", "Profile"))
        )
        // The load only records a started activity on the host; the player is then built from that
        // recorded intent.
        runBlocking { BottomTabLoader(EitriMachine("home-app"), simulation, host).load() }

        val started = shadowOf(host).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // The flags must be exactly no-animation, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.flags)
        val player = startPlayer(intent = started).get()
        val tabBar = player.findViewById<LinearLayout>(R.id.tab_bar)!!
        assertEquals(View.VISIBLE, tabBar.visibility)
        // The titles keep the order of the simulation's apps.
        assertEquals(listOf("Home", "Cart", "Profile"), (0 until tabBar.childCount).map { (tabBar.getChildAt(it) as TextView).text })
        // The apps base address followed by the first slug.
        assertEquals("http://localhost:8080/home-app", player.loadedUrl())

        // Clicking the second tab sets the slug to cart, reloads, and leaves only that tab
        // selected.
        tabBar.getChildAt(1).performClick()
        assertEquals("http://localhost:8080/cart", player.loadedUrl())
        assertEquals(listOf(false, true, false), (0 until tabBar.childCount).map { tabBar.getChildAt(it).isSelected })
    }
}

package app.player

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.calindra.eitri.eitri_android.R

/**
 * Does a host's part: starts the player for the app named by -Dslug and prints what it shows.
 * Run: mvn -q test -Dtest=PlayerExample -Dslug=my-app
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun run() {
        val slug = System.getProperty("slug") ?: "my-app"
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_SLUG, slug)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        println("Player running '$slug' (machine ${player.getMachine()?.id()})")
        println("WebView loads: " + shadowOf(player.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}

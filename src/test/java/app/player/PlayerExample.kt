package app.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does a host's part: starts the player for the app named by -Dslug and prints what it shows.
 * Run: mvn -q test -Dtest=PlayerExample -Dslug=my-app
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun run() {
        // The slug comes from -Dslug and falls back to "my-app".
        val slug = System.getProperty("slug") ?: "my-app"
        val player = startPlayer(slug).get()
        // The machine id prints as null when there is no machine.
        println("Player running '$slug' (machine ${player.getMachine()?.id()})")
        println("WebView loads: " + player.loadedUrl())
    }
}

/*
 * Turns one name=value cookie string into a list holding at most one Cookie, scoped to the
 * bootstrap URL's host.
 */
package app.util

import java.net.URI
import tech.calindra.eitri.android.models.Cookie

object CookieParser {
    fun parseCookies(bootstrapUrl: String, albCookie: String): ArrayList<Cookie> {
        val cookies = ArrayList<Cookie>()
        // An empty string yields an empty list, and so does a string with no '=', because split
        // then returns a single part.
        if (albCookie.isEmpty()) return cookies
        
        // Only the first '=' separates the name, so a value may itself hold '='.
        val parts = albCookie.split("=", limit = 2)
        if (parts.size == 2) {
            val name = parts[0]
            val value = parts[1]
            // URI throws URISyntaxException on a malformed URL. A URL without a host gives an
            // empty domain.
            val domain = URI(bootstrapUrl).host ?: ""
            val path = "/"
            // This expiry value is passed to Cookie unchanged.
            val expires = 172800
            cookies.add(
                Cookie(
                    name,
                    value,
                    domain,
                    path,
                    expires
                )
            )
        }
        return cookies
    }
}

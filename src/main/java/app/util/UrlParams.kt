/*
 * Holds one key and value pair as immutable strings.
 */
package app.util

data class UrlParams(
    val key: String,
    val value: String
)

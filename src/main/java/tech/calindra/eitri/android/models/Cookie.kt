/*
 * A cookie's name, value, domain, path and expiry.
 */
package tech.calindra.eitri.android.models

data class Cookie(
    val name: String,
    val value: String,
    val domain: String,
    val path: String,
    val expires: Int,
)

/*
 * A cached value with its timestamp, in milliseconds since the epoch.
 */
package app.glue

data class CacheEntry(val value: String, val timestamp: Long)

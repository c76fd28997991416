/*
 * One shared Gson, exposed both as a Java field and through a getter.
 */
package tech.calindra.eitri.android.utils

import com.google.gson.Gson

object JsonUtils {
    @JvmField
    val baseGson: Gson = Gson()

    fun getBaseGson(): Gson = baseGson
}

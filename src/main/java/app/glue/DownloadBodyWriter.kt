/*
 * Streams an HTTP response body into a file, appending each chunk of up to DEFAULT_BUFFER_SIZE
 * bytes as it arrives.
 */
package app.glue

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import kotlin.io.appendBytes
import tech.calindra.eitri.android.service.HttpService
import tech.calindra.eitri.android.service.model.DownloadInput

class DownloadBodyWriter(
    private val service: HttpService,
    private val input: DownloadInput,
    private val file: File,
) {
    suspend operator fun invoke(response: HttpResponse) {
        val channel: ByteReadChannel = response.body()

        // The error check runs before any read, so if it throws nothing is written; bytes are
        // appended, so existing file content is kept.
        service.checkHttpErrors(input.httpConfig, response, false)

        while (!channel.isClosedForRead) {
            val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())

            while (!packet.endOfInput) {
                val bytes = packet.readBytes()

                file.appendBytes(bytes)
            }
        }
    }
}

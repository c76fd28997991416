/*
 * Runs GET downloads through a Ktor client on the CIO engine with per-request headers, and turns
 * non-2xx statuses into exceptions.
 */
package tech.calindra.eitri.android.service

import app.glue.DownloadBodyWriter
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.File
import tech.calindra.eitri.android.service.model.DownloadInput

class HttpService {
    private val client = HttpClient(CIO)

    suspend fun downloadFile(input: DownloadInput, file: File) {
        client.prepareGet(input.url) {
            input.httpConfig.forEach { (name, value) -> header(name, value) }
        }.execute { response -> DownloadBodyWriter(this, input, file).invoke(response) }
    }

    /**
     * Throws when the response status is not 2xx.
     */
    fun checkHttpErrors(httpConfig: Map<String, String>, response: HttpResponse, readBody: Boolean) {
        if (!response.status.isSuccess()) {
            // A 404, for example, gives HttpService.error.status.404.
            throw Exception("HttpService.error.status.${response.status.value}")
        }
    }
}

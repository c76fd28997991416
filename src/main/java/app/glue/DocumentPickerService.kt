package app.glue

import app.util.FileUtils

/**
 * The leading dot is optional, so "txt" and ".txt" both map to text/plain. Unknown extensions give
 * application/octet-stream.
 */
class DocumentPickerService {
    /**
     * The MIME types of the extensions asked for; every type when none is asked for.
     */
    fun mimeTypes(fileExtension: List<String>): Array<String> =
        fileExtension.map { FileUtils.getMimeType("file." + it.trimStart('.')) }.distinct()
            .ifEmpty { listOf("*/*") }.toTypedArray()
}

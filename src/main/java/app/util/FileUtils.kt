/*
 * Maps a running app's file names to files in one save directory and keeps apps apart by a name
 * prefix taken from the machine's current slug. It also finds a free name when one is taken,
 * builds FileProvider content Uris, and reads picked content into Base64.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import app.machine.EitriMachine
import java.io.File
import java.net.URLConnection
import tech.calindra.eitri.android.service.model.EncodeOutput
import tech.calindra.eitri.android.service.model.SelectedFileInMemory

/**
 * Where the running app's files are stored. A stored name is "<prefix>-<name>": the prefix is the
 * app's slug without its dashes, or "shared" for files that every app sees.
 */
class FileUtils(private val context: Context, private val machine: EitriMachine) {
    fun getSaveDirectory(): File? = File(context.filesDir, "eitri_files").apply { mkdirs() }

    fun getAppDirectory(): File? = context.cacheDir

    fun resolveFile(fileName: String, shared: Boolean): File =
        File(getSaveDirectory(), prefix(shared) + "-" + fileName)

    /**
     * The stored name for fileName, with " (n)" before the extension when dir already holds it.
     */
    fun resolveFileName(fileName: String, dir: File, shared: Boolean): String {
        // With no dot, the stem is the whole name and the extension taken below is empty.
        val stem = fileName.substringBeforeLast('.')
        val name = prefix(shared) + "-" + fileName
        if (!File(dir, name).exists()) return name
        // Counts up from 1 to the first free name. If myapp-doc.txt and myapp-doc (1).txt exist,
        // this gives myapp-doc (2).txt, and a taken archive.tar.gz gives archive.tar (1).gz.
        return generateSequence(1) { it + 1 }
            .map { prefix(shared) + "-" + stem + " ($it)" + fileName.removePrefix(stem) }
            .first { !File(dir, it).exists() }
    }

    fun buildFileName(fileName: String, dir: File, shared: Boolean): String =
        resolveFileName(fileName, dir, shared)

    fun toUri(file: File, fileName: String): Uri? = getFileUri(file, fileName)

    fun getFileUri(file: File, fileName: String): Uri? =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    fun encodeSelected(selectedFile: SelectedFileInMemory): EncodeOutput {
        // Reads the whole content into memory before encoding; NO_WRAP keeps the Base64 on one
        // line.
        val bytes = context.contentResolver.openInputStream(selectedFile.uri)?.use { it.readBytes() }
            ?: throw Exception("Eitri.FileServiceError.encode.file.read.error")
        return EncodeOutput("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /**
     * The slug is read on every call, so a tab switch that changes it also changes the prefix:
     * my-app becomes myapp.
     */
    private fun prefix(shared: Boolean): String = if (shared) "shared" else machine.slug.replace("-", "")

    companion object {
        fun getMimeType(name: String): String =
            URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

        fun getDisplayName(context: Context, uri: Uri): String? =
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
    }
}

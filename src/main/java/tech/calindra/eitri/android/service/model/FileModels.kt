/*
 * Inputs and results of the file service. Files are named by their unprefixed name plus a shared
 * flag, which selects the shared prefix instead of the app's.
 */
package tech.calindra.eitri.android.service.model

import android.net.Uri

data class EitriFile(
    val id: String,
    val name: String,
    val size: Int,
    val type: String,
    val origin: FileOriginEnum,
    val shared: Boolean,
)

/**
 * IO marks files that were saved or downloaded, and PICKER marks files the user picked.
 */
enum class FileOriginEnum { IO, PICKER }

enum class FilePickerType { DOCUMENT, IMAGE }

/**
 * A GET of url into the file fileName; httpConfig holds the headers that the request sends.
 */
data class DownloadInput(
    val url: String,
    val fileName: String,
    val shared: Boolean = false,
    val httpConfig: Map<String, String> = emptyMap(),
)

/**
 * fileName or fileId is required; fileId names a picked file.
 */
data class EncodeInput(val fileName: String? = null, val fileId: String? = null, val shared: Boolean = false)

data class EncodeOutput(val encoding: String, val data: String)

data class OpenFileInput(val fileName: String, val shared: Boolean = false)

data class ShareFileInput(val fileName: String, val shared: Boolean = false)

data class DeleteFileInput(val fileName: String, val shared: Boolean = false)

data class OpenFilePickerInput(
    val fileExtension: List<String> = emptyList(),
    val allowsMultipleSelection: Boolean = false,
)

data class SelectedFileInMemory(val id: String, val fileName: String, val uri: Uri)

/*
 * Carries out file requests for Eitri apps: it downloads into the app's save directory, picks
 * documents or images through the system picker, encodes files as base64, opens, shares, deletes
 * and lists saved files, and shares a PNG screenshot of the web view. Picked files are kept only
 * as URIs: pickFiles records each one under a random UUID in selectedFileMap, and encodeFile looks
 * it up by that id, so a picker call must come before encoding by fileId. Files named by fileName
 * are located through fileUtils.resolveFile together with the shared flag. Failures surface as
 * plain Exception objects whose message is a dotted error key.
 */
package app.glue

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.graphics.createBitmap
import app.core.ContextHolder
import app.core.SuperApp
import app.player.BasePlayerActivity
import app.util.FileUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.calindra.eitri.android.service.model.DeleteFileInput
import tech.calindra.eitri.android.service.model.DownloadInput
import tech.calindra.eitri.android.service.model.EitriFile
import tech.calindra.eitri.android.service.model.EncodeInput
import tech.calindra.eitri.android.service.model.EncodeOutput
import tech.calindra.eitri.android.service.model.FileOriginEnum
import tech.calindra.eitri.android.service.model.FilePickerType
import tech.calindra.eitri.android.service.model.OpenFileInput
import tech.calindra.eitri.android.service.model.OpenFilePickerInput
import tech.calindra.eitri.android.service.model.SelectedFileInMemory
import tech.calindra.eitri.android.service.model.ShareFileInput
import java.io.File
import java.io.FileInputStream
import java.util.UUID

class FileService(
    private val superApp: SuperApp,
    private val documentPickerService: DocumentPickerService,
    private val fileUtils: FileUtils
) {

    /**
     * Maps the UUID handed out by pickFiles to the picked file's name and URI. No code in this
     * class removes entries.
     */
    private val selectedFileMap = HashMap<String, SelectedFileInMemory>()

    /**
     * Same as pickFiles with the document type, which opens ACTION_OPEN_DOCUMENT rather than the
     * image picker.
     */
    suspend fun pickDocument(input: OpenFilePickerInput): List<EitriFile> {
        return pickFiles(input, FilePickerType.DOCUMENT)
    }

    suspend fun downloadFile(input: DownloadInput): EitriFile {
        // Names longer than 200 characters are rejected before anything touches the disk; a name
        // of exactly 200 passes.
        if (input.fileName.length > 200) {
            throw Exception("Eitri.FileServiceError.file.name.is.too.big")
        }
        // A null save directory means there is nowhere to write, so no download is attempted.
        val path = fileUtils.getSaveDirectory()
        if (path == null) {
            throw Exception("Eitri.FileServiceError.failed.to.save")
        }

        // The short name returned below drops everything up to the first dash of this built name.
        val newFileName = fileUtils.buildFileName(input.fileName, path, input.shared)
        val newFile = File(path.path, newFileName)
        val httpDelegate = this.superApp.services.httpService

        // The HTTP service writes the response into newFile, and the result is judged only by the
        // file's length afterward.
        httpDelegate.downloadFile(input, newFile)

        // An empty file counts as a failed download.
        if (newFile.length() != 0L) {
            // Example: "abc-report-v2.pdf" splits into abc, report and v2.pdf; dropping the first
            // piece and rejoining gives "report-v2.pdf". A name with no dash gives an empty
            // string.
            val shortName = newFile.name.split("-").drop(1).joinToString("-")

            // The short name serves as both id and name, and size converts the Long length with
            // toInt, which keeps the value only while it fits in an Int.
            return EitriFile(
                id = shortName,
                name = shortName,
                size = newFile.length().toInt(),
                type = FileUtils.getMimeType(newFile.name),
                origin = FileOriginEnum.IO,
                shared = input.shared,
            )
        } else {
            throw Exception("Eitri.FileServiceError.failed.to.download")
        }
    }

    fun encodeFile(input: EncodeInput): EncodeOutput {
        // At least one identifier is required. When both are given, fileId wins because it is
        // checked first.
        if (input.fileName == null && input.fileId == null) {
            throw Exception("Eitri.FileServiceError.encode.fileName.or.fileId.required")
        }

        if (input.fileId != null) {
            // Only ids produced by pickFiles on this same FileService instance are present in the
            // map.
            val selectedFile = selectedFileMap[input.fileId]
                ?: throw Exception("Eitri.FileServiceError.fileNotFound")

            return fileUtils.encodeSelected(selectedFile)
        } else if (input.fileName != null) {
            // Saved files are read straight from disk and are capped at 10 MB by readFileBase64.
            val file = fileUtils.resolveFile(input.fileName, input.shared)
            return readFileBase64(file)
        } else {
            throw Exception("Eitri.FileServiceError.origin.unrecognized")
        }
    }

    fun openFile(input: OpenFileInput) {
        // The viewer is started from the context that ContextHolder returns for this service
        // locator.
        val eitriView = ContextHolder.of(this.superApp.serviceLocator).get()
        val file = fileUtils.resolveFile(input.fileName, input.shared)

        if (file.exists()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read this URI without
                // needing storage access of its own.
                val fileUri: Uri? = fileUtils.toUri(file, input.fileName)
                val mimeType = FileUtils.getMimeType(file.path)
                intent.setDataAndType(fileUri, mimeType)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                eitriView.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                throw Exception("Eitri.FileServiceError.no.app.available.to.open.this.file.type")
            } catch (error: Exception) {
                throw Exception("Eitri.FileServiceError.cannot.open.file")
            }
        } else {
            throw Exception("Eitri.FileServiceError.file.not.found")
        }
    }

    fun shareFile(input: ShareFileInput) {
        val eitriView = ContextHolder.of(this.superApp.serviceLocator).get()
        val file = fileUtils.resolveFile(input.fileName, input.shared)

        if (file.exists()) {
            try {
                // Same flow as openFile, except that ACTION_SEND carries the URI in EXTRA_STREAM
                // and is wrapped in a chooser.
                val intent = Intent(Intent.ACTION_SEND)
                val fileUri: Uri? = fileUtils.toUri(file, input.fileName)
                val mimeType = FileUtils.getMimeType(file.path)
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                intent.type = mimeType
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                eitriView.startActivity(Intent.createChooser(intent, "Share"))
            } catch (e: ActivityNotFoundException) {
                throw Exception("Eitri.FileServiceError.no.app.available.to.share.this.file.type")
            } catch (error: Exception) {
                throw Exception("Eitri.FileServiceError.cannot.share.file")
            }
        } else {
            throw Exception("Eitri.FileServiceError.file.not.found")
        }
    }

    fun deleteFile(fileInput: DeleteFileInput) {
        // Only the resolved path is deleted. A non-empty directory would make delete return false.
        val file = fileUtils.resolveFile(fileInput.fileName, fileInput.shared)

        if (file.exists()) {
            // A failed delete on an existing file throws like a missing file.
            if (!file.delete()) {
                throw Exception("Eitri.FileServiceError.failedToDeleteFile")
            }
        } else {
            throw Exception("Eitri.FileServiceError.failedToDeleteFile")
        }
    }

    /**
     * Opens a document or image picker and returns the selected files.
     * Both picker types share the same logic.
     */
    suspend fun pickFiles(
        input: OpenFilePickerInput,
        type: FilePickerType
    ): List<EitriFile> {
        val resultList = mutableListOf<EitriFile>()
        // The cast requires the current context to be a BasePlayerActivity; any other context
        // throws ClassCastException before the picker opens.
        val activity = ContextHolder.of(this.superApp.serviceLocator).get() as BasePlayerActivity
        // Suspends until something resumes the continuation stored in the activity's
        // filePickContinuation with the set of chosen URIs.
        val selectedUris: Set<Uri> = suspendCancellableCoroutine { cont ->
            val acceptedTypes = documentPickerService.mimeTypes(input.fileExtension)
            val intent = if (type == FilePickerType.IMAGE) {
                Intent(Intent.ACTION_PICK).apply {
                    this.type = "image/*"
                }
            } else {
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    this.type = "*/*"
                }
            }
            // EXTRA_MIME_TYPES narrows the broad type to the MIME types derived from the requested
            // extensions.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)

            activity.startActivityForResult(intent, BasePlayerActivity.FILE_PICK_REQUEST_CODE)
            // Handing the continuation to the activity lets the picker result resume this call.
            activity.filePickContinuation = cont
        }
        // The context is read again after the picker returns and is used for every
        // content-resolver query below.
        val currentActivity = ContextHolder.of(this.superApp.serviceLocator).get()
        selectedUris.forEach { uri ->
            val fileName = FileUtils.getDisplayName(currentActivity, uri)

            // Size comes from the OpenableColumns.SIZE column of the first row. A null cursor, an
            // empty result or a missing column each yield -1, and use closes the cursor.
            val fileSize = currentActivity.contentResolver.query(uri, null, null, null, null).use { cursor ->
                val sizeIndex = cursor?.getColumnIndex(OpenableColumns.SIZE) ?: -1

                if (cursor?.moveToFirst() == true && sizeIndex != -1)
                    cursor.getLong(sizeIndex)
                else
                    -1L
            }

            // Each URI gets a fresh UUID, so picking the same document twice creates two separate
            // ids.
            val id = UUID.randomUUID().toString()
            // URIs whose display name is null are skipped: they get no EitriFile and no map entry.
            fileName?.let {
                // An unknown MIME type becomes an empty string.
                val mimeType = currentActivity.contentResolver.getType(uri) ?: ""
                resultList.add(
                    EitriFile(
                        id = id,
                        name = it,
                        size = fileSize.toInt(),
                        type = mimeType,
                        origin = FileOriginEnum.PICKER,
                        shared = false
                    )
                )

                // Storing the URI under the same id is what lets encodeFile find this file later
                // by fileId.
                this.selectedFileMap[id] = SelectedFileInMemory(id, fileName, uri = uri)
            }
        }
        return resultList
    }

    fun shareScreenshot() {
        // The chooser at the end is started from this context.
        val context = superApp.contextHolder.get()
        val webView = superApp.viewHolder().webViewRef().get()
        if (webView == null) {
            throw Exception("eitriView.illegal.state")
        }
        // The bitmap is the WebView's own size.
        val bitmap = createBitmap(webView.width, webView.height)

        // Draw the WebView content onto the bitmap, accounting for scroll position
        val canvas = Canvas(bitmap)
        // With a scrollY of 300 the canvas shifts up by 300 pixels, so content at y=300 lands on
        // the bitmap's top row.
        canvas.translate(-webView.scrollX.toFloat(), -webView.scrollY.toFloat())
        webView.draw(canvas)

        val path = fileUtils.getSaveDirectory()
        if (path == null) {
            throw Exception("Eitri.FileServiceError.failed.to.save")
        }

        // Save bitmap as a PNG file in the save directory
        val screenshotFile =
            File(path, "screenshot_${System.currentTimeMillis()}.png")
        // PNG is lossless, so compress ignores the quality value of 100.
        screenshotFile.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // Get a shareable Uri for the file
        val fileUri: Uri = fileUtils.toUri(screenshotFile, "screenshot")
            ?: throw Exception("file.location.error")
        // Falls back to image/png when the resolver reports no type for the URI.
        val mimeType = context.contentResolver.getType(fileUri) ?: "image/png"

        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, fileUri)
            type = mimeType
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(Intent.createChooser(intent, "Share"))
    }

    companion object {

        /**
         * List files stored in device app folder.
         *
         * @returns list of files
         */
        fun listSavedFiles(fileService: FileService): List<EitriFile> {
            // Stays empty when the save directory is null, missing or not listable, and sorting is
            // skipped in that case.
            var result: List<EitriFile> = listOf()
            val localFile = fileService.fileUtils.getSaveDirectory()

            if (localFile != null && localFile.exists()) {
                val childFiles = localFile.listFiles()
                if (childFiles != null) {
                    // keep only files whose prefix matches the non-shared file prefix
                    val currentPrefix = fileService.fileUtils.resolveFile("", false).name
                    for (childFile: File in childFiles) {
                        // Example: if the prefix were "abc-", then "abc-notes.txt" splits to
                        // "abc", which equals the prefix without dashes, so the file is kept;
                        // "xyz-notes.txt" is not.
                        val childFilePrefix = childFile.name.split("-")[0]
                        if (childFilePrefix == currentPrefix.replace("-", "")) {
                            // Removes only the leading prefix from the name.
                            val shortName = childFile.name.removePrefix(currentPrefix)
                            val eitriFile = EitriFile(
                                id = shortName,
                                name = shortName,
                                size = childFile.length().toInt(),
                                type = FileUtils.getMimeType(childFile.name),
                                origin = FileOriginEnum.IO,
                                shared = false
                            )
                            result += eitriFile
                        }
                    }
                }
                // Sorting is by id, ignoring case, so "B.txt" comes after "a.txt".
                result = result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.id })
            }
            return result
        }

        /**
         * Converts a File to base64 string.
         *
         * @param file is the file object to convert to base64
         * @returns the content of the file as base64 string
         * @throws an exception if there a problem reading the file
         */
        private fun readFileBase64(file: File): EncodeOutput {
            if (!file.exists()) {
                throw Exception("Eitri.FileServiceError.file.not.found")
            }

            // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a file of exactly that size is
            // still encoded.
            val tenMB = 10 * 1024 * 1024
            // The size is compared as a Long, so files of 2 GiB or more cannot wrap past the check.
            val fileSize = file.length()
            if (fileSize <= tenMB) {
                try {
                    // The whole file is loaded into one array, so the cap also bounds memory for
                    // the bytes and for the base64 string, which is about a third larger.
                    val bytes = ByteArray(file.length().toInt())
                    FileInputStream(file).use { fis ->
                        fis.read(bytes)
                    }
                    // NO_WRAP keeps the output on a single line. EncodeOutput labels the string
                    // with the encoding name "base64".
                    val base64String = Base64.encodeToString(bytes, Base64.NO_WRAP).trim()
                    return EncodeOutput("base64", base64String)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw Exception("Eitri.FileServiceError.encode.file.read.error")
                }
            } else {
                throw Exception("Eitri.FileServiceError.encode.file.too.large")
            }
        }
    }
}

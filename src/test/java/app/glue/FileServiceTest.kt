/*
 * Tests FileService end to end for a player running my-app, whose files carry the myapp prefix in
 * the save directory. A local JDK HttpServer answers downloads with a status and body taken from
 * the path. Robolectric shadows record started activities and deliver picker results. Each test
 * covers one operation: download and listing, failures, Base64 encoding, open and share intents,
 * deletion, picking, and screenshots.
 */
package app.glue

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import app.player.PlayerActivity
import app.player.errorOf
import app.player.onMain
import app.player.result
import app.player.startPlayer
import app.player.superApp
import app.player.webView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.calindra.eitri.android.service.model.DeleteFileInput
import tech.calindra.eitri.android.service.model.DownloadInput
import tech.calindra.eitri.android.service.model.EitriFile
import tech.calindra.eitri.android.service.model.EncodeInput
import tech.calindra.eitri.android.service.model.FileOriginEnum
import tech.calindra.eitri.android.service.model.FilePickerType
import tech.calindra.eitri.android.service.model.OpenFileInput
import tech.calindra.eitri.android.service.model.OpenFilePickerInput
import tech.calindra.eitri.android.service.model.ShareFileInput

@RunWith(RobolectricTestRunner::class)
class FileServiceTest {
    /** Answers /<status>/<body> with that status and body. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 lets the system pick a free port, which is read later from server.address.
        createContext("/") { exchange ->
            val parts = exchange.requestURI.path.split("/")
            // /200/first splits into an empty string, 200 and first. Part 1 is the status and part
            // 2 the body, which is empty when absent.
            val body = parts.getOrElse(2) { "" }.toByteArray()
            // A length of -1 sends no body at all, so /200 answers with an empty response.
            exchange.sendResponseHeaders(parts[1].toInt(), if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // Started at construction; stopServer stops it after each test with no delay.
        start()
    }
    /**
     * The slug my-app gives the prefix myapp.
     */
    private val player: PlayerActivity = startPlayer("my-app").get()
    private val files = player.superApp.services.fileService
    /**
     * The same directory FileUtils saves to, created here so listing works before any save.
     */
    private val saveDirectory = File(player.filesDir, "eitri_files").apply { mkdirs() }

    @After
    fun stopServer() = server.stop(0)

    private fun download(path: String, fileName: String, shared: Boolean = false): EitriFile {
        val url = "http://127.0.0.1:${server.address.port}/$path"
        return onMain { files.downloadFile(DownloadInput(url, fileName, shared)) }.result()
    }

    private fun stored(): List<String> = saveDirectory.list()!!.sorted()

    @Test
    fun downloadedFilesAreStoredUnderTheAppPrefixAndListed() {
        // "first" is 5 bytes, and the name comes back without its prefix and with origin IO.
        assertEquals(EitriFile("doc.txt", "doc.txt", 5, "text/plain", FileOriginEnum.IO, false), download("200/first", "doc.txt"))
        // doc.txt is taken, so the second download is stored as myapp-doc (1).txt.
        assertEquals("doc (1).txt", download("200/second", "doc.txt").name)
        download("200/shared", "Zebra.txt", shared = true)
        // Stored as myapp-myapp-notes.txt; listing strips only one prefix.
        download("200/again", "myapp-notes.txt")
        // Written directly under another app's prefix, so it must not be listed.
        File(saveDirectory, "otherapp-b.txt").writeText("other")

        assertEquals("first", File(saveDirectory, "myapp-doc.txt").readText())
        assertEquals("second", File(saveDirectory, "myapp-doc (1).txt").readText())
        // Only this app's files are listed, with shared and other apps' files left out. The
        // expected order is by name, and a space sorts before a dot.
        assertEquals(
            listOf("doc (1).txt", "doc.txt", "myapp-notes.txt"),
            FileService.listSavedFiles(files).map { it.name }
        )
    }

    @Test
    fun failedDownloadsThrowAndLeaveNoFile() {
        // Statuses 404 and 500 appear in the error text.
        assertTrue(errorOf { download("404/gone", "a.txt") }!!.contains("404"))
        assertTrue(errorOf { download("500/broken", "a.txt") }!!.contains("500"))
        // Failed statuses leave the save directory empty.
        assertEquals(emptyList<String>(), stored())
        // Path /200 returns an empty body, which counts as a failed download.
        assertEquals("Eitri.FileServiceError.failed.to.download", errorOf { download("200", "empty.txt") })
        // A 201-character name is rejected.
        assertEquals("Eitri.FileServiceError.file.name.is.too.big", errorOf { download("200/x", "a".repeat(201)) })
    }

    @Test
    fun encodeFileReadsSavedFilesAndRejectsWhatItCannotRead() {
        File(saveDirectory, "myapp-a.txt").writeText("hello")
        File(saveDirectory, "shared-b.txt").writeText("world")
        // The prefix is resolved on read: a.txt reads myapp-a.txt, and b.txt with shared reads
        // shared-b.txt.
        assertEquals("aGVsbG8=", files.encodeFile(EncodeInput(fileName = "a.txt")).data)
        assertEquals("d29ybGQ=", files.encodeFile(EncodeInput(fileName = "b.txt", shared = true)).data)

        // 4 GiB + 1 byte, sparse: its size wraps to 1 as an Int.
        RandomAccessFile(File(saveDirectory, "myapp-big.bin"), "rw").use { it.setLength((4L shl 30) + 1) }
        assertEquals("Eitri.FileServiceError.encode.file.too.large", errorOf { files.encodeFile(EncodeInput(fileName = "big.bin")) })
        assertEquals("Eitri.FileServiceError.file.not.found", errorOf { files.encodeFile(EncodeInput(fileName = "none.txt")) })
        // Neither a name nor an id is given.
        assertEquals("Eitri.FileServiceError.encode.fileName.or.fileId.required", errorOf { files.encodeFile(EncodeInput()) })
        // An unknown id fails with fileNotFound, a different key from the file.not.found of the
        // name path.
        assertEquals("Eitri.FileServiceError.fileNotFound", errorOf { files.encodeFile(EncodeInput(fileId = "unknown")) })
    }

    @Test
    fun openAndShareStartActivitiesWithAContentUri() {
        File(saveDirectory, "myapp-a.txt").writeText("hello")
        files.openFile(OpenFileInput("a.txt"))
        val view = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The content Uri resolves through the FileProvider to the stored file's text.
        assertEquals("hello", player.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })
        // This flag gives the viewer read access to the Uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        files.shareFile(ShareFileInput("a.txt"))
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        val send = shadowOf(player).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Open and share hand out the same content Uri.
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        assertEquals("Eitri.FileServiceError.file.not.found", errorOf { files.openFile(OpenFileInput("none.txt")) })
        assertEquals("Eitri.FileServiceError.file.not.found", errorOf { files.shareFile(ShareFileInput("none.txt")) })
    }

    @Test
    fun deleteFileRemovesTheFileAndThrowsWhenItCannot() {
        File(saveDirectory, "myapp-a.txt").writeText("hello")
        files.deleteFile(DeleteFileInput("a.txt"))
        assertFalse(File(saveDirectory, "myapp-a.txt").exists())
        // Deleting a file that is already gone throws.
        assertEquals("Eitri.FileServiceError.failedToDeleteFile", errorOf { files.deleteFile(DeleteFileInput("a.txt")) })
        File(saveDirectory, "myapp-dir/inner.txt").apply { parentFile!!.mkdirs() }.writeText("x")
        // A non-empty directory under the prefixed name also fails to delete.
        assertEquals("Eitri.FileServiceError.failedToDeleteFile", errorOf { files.deleteFile(DeleteFileInput("dir")) })
    }

    @Test
    fun pickedFilesComeBackWithTheirDetailsAndCanBeEncoded() {
        val uris = listOf("one.txt" to "first", "two.png" to "second").map { (name, text) ->
            val file = File(player.cacheDir, name).apply { writeText(text) }
            // Uses the authority FileUtils builds: the package name plus .fileprovider.
            FileProvider.getUriForFile(player, "tech.calindra.eitri.eitri_android.fileprovider", file)
        }
        val picked = onMain { files.pickDocument(OpenFilePickerInput(listOf("txt", "png"), true)) }
        val request = shadowOf(player).nextStartedActivityForResult
        assertEquals(2019, request.requestCode)
        // txt and png map to their MIME types, in the order given.
        assertArrayEquals(arrayOf("text/plain", "image/png"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Multiple picks come back as ClipData, with one item per Uri.
        val clip = android.content.ClipData.newRawUri("", uris[0]).apply { addItem(android.content.ClipData.Item(uris[1])) }
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val result = picked.result()
        // Names, byte sizes (first is 5 bytes, second is 6) and types all come from the content
        // Uris.
        assertEquals(listOf(Triple("one.txt", 5, "text/plain"), Triple("two.png", 6, "image/png")), result.map { Triple(it.name, it.size, it.type) })
        assertEquals(FileOriginEnum.PICKER, result[0].origin)
        // A picked file is encoded by its id; c2Vjb25k is the Base64 of second.
        assertEquals("c2Vjb25k", files.encodeFile(EncodeInput(fileId = result[1].id)).data)

        // Default input with the IMAGE type opens an image picker instead.
        val cancelled = onMain { files.pickFiles(OpenFilePickerInput(), FilePickerType.IMAGE) }
        val imagePick = shadowOf(player).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to "image/*", imagePick.action to imagePick.type)
        shadowOf(player).receiveResult(imagePick, Activity.RESULT_CANCELED, null)
        // Cancelling gives an empty list, not an error.
        assertEquals(emptyList<EitriFile>(), cancelled.result())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareScreenshotSavesThePlayersWebViewAsAPng() {
        // Robolectric's WebView keeps no layout frame: its size is set as a device's layout would.
        player.webView.right = 300
        // Left and top stay 0, so the view measures 300x200.
        player.webView.bottom = 200
        files.shareScreenshot()
        // single also checks that the screenshot is the only saved file.
        val screenshot = saveDirectory.listFiles()!!.single()
        assertTrue(screenshot.name.endsWith(".png"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(screenshot.path, bounds)
        assertEquals(listOf(300, 200), listOf(bounds.outWidth, bounds.outHeight))
        // Shared through the same chooser wrapping as shareFile.
        val send = shadowOf(player).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)

        // Clearing the weak reference leaves the service without a view.
        player.superApp.viewHolder().webViewRef().clear()
        assertEquals("eitriView.illegal.state", errorOf { files.shareScreenshot() })
    }
}

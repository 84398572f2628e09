/*
 * Robolectric tests of the local stores: BrowserData bookmarks, PasswordStore entries, no-save
 * sites and JSON backups, and DownloadStore saving to MediaStore Downloads or to a picked document
 * tree. TreeProvider backs that tree with a cache folder, so the test can read the saved bytes
 * straight from disk. The tests share the downloads helper from AppTest to read what landed in
 * public Downloads.
 */
package com.ralrodex.dakaapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A document tree whose one folder, "Saved", is a folder on disk: a folder the user picked. */
class TreeProvider : ContentProvider() {
    /**
     * Worked out again on each access and created if missing; tests read provider.dir to see the
     * files the app wrote.
     */
    val dir get() = File(context!!.cacheDir, "Saved").apply { mkdirs() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply {
            // A URI ending in children lists the folder, one row per file name as document id; any
            // other URI gives a single row holding its own document id.
            if (uri.lastPathSegment == "children") dir.list()!!.forEach { addRow(arrayOf(it)) }
            else addRow(arrayOf(DocumentsContract.getDocumentId(uri)))
        }
    /**
     * Treats every call as a create: it makes an empty file named after the display name and
     * returns a tree document URI whose id is that name, so creating an existing name returns the
     * same file.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val name = extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        File(dir, name).createNewFile()
        val parent = extras.getParcelable<Uri>("uri")!!
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, name)) }
    }
    /**
     * The document id is the file name inside dir, and parseMode turns the mode string into open
     * flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bookmarks() {
        assertTrue(BrowserData.addBookmark(app, "A", "https://a/"))
        assertTrue(BrowserData.addBookmark(app, "B", "https://b/"))
        // The same URL is refused a second time, and so is a blank URL.
        assertFalse(BrowserData.addBookmark(app, "B again", "https://b/"))
        assertFalse(BrowserData.addBookmark(app, "blank", " "))
        // Bookmarks are listed newest first.
        assertEquals(listOf("B", "A"), BrowserData.getBookmarks(app).map { it.title })
        assertTrue(BrowserData.isBookmarked(app, "https://a/"))
        BrowserData.removeBookmark(app, "https://a/")
        assertFalse(BrowserData.isBookmarked(app, "https://a/"))
        BrowserData.clearBookmarks(app)
        assertTrue(BrowserData.getBookmarks(app).isEmpty())
    }

    @Test fun passwordBook() {
        PasswordStore.upsert(app, "s1", "u", "p1")
        // The same site and user replaces the stored password.
        PasswordStore.upsert(app, "s1", "u", "p2")
        PasswordStore.upsert(app, "s1", "v", "p3")
        PasswordStore.upsert(app, "s2", "u", "p4")
        // Lists only s1's entries, in the order they were added.
        assertEquals(listOf("u" to "p2", "v" to "p3"), PasswordStore.findForSite(app, "s1").map { it.username to it.password })
        val raw = File(app.filesDir, "passwords.json").readText()
        // Neither a password nor the word site appears in the file's raw text.
        assertFalse(raw.contains("p2") || raw.contains("site"))
        val file = File(app.filesDir, "passwords.json")
        // Once the file is cut in half it no longer reads; upsert then throws and leaves the file
        // exactly as it was instead of overwriting it.
        file.writeText(raw.take(raw.length / 2))
        assertThrows(Exception::class.java) { PasswordStore.upsert(app, "s3", "u", "p5") }
        assertEquals(raw.take(raw.length / 2), file.readText())
        file.writeText(raw)
        PasswordStore.remove(app, "s1", "u")
        assertEquals(listOf("v"), PasswordStore.findForSite(app, "s1").map { it.username })
        PasswordStore.removeAll(app, "s1")
        assertEquals(listOf("s2"), PasswordStore.loadEntries(app).map { it.site })
        PasswordStore.addNoSaveSite(app, "x"); PasswordStore.addNoSaveSite(app, "y")
        PasswordStore.removeNoSaveSite(app, "y")
        assertEquals(setOf("x"), PasswordStore.getNoSaveSites(app))
        PasswordStore.clearAll(app)
        assertTrue(PasswordStore.loadEntries(app).isEmpty() && PasswordStore.getNoSaveSites(app).isEmpty())
    }

    @Test fun passwordBackup() {
        PasswordStore.upsert(app, "s1", "u", "old")
        // Writes one backup file to public Downloads, named with a fixed prefix, then 8 date
        // digits and 6 time digits.
        PasswordStore.exportJson(app)!!
        val (name, bytes) = downloads(app).entries.single()
        assertTrue(name, name.matches(Regex("图牛密码备份_\\d{8}_\\d{6}\\.json")))
        val e = JSONArray(bytes.decodeToString()).getJSONObject(0)
        assertEquals(listOf("s1", "u", "old"), listOf(e["site"], e["username"], e["password"]))
        val backup = Uri.parse("content://backup/1")
        // s1/u is updated, s2/w is added, and the s3 entry with an empty username is not imported.
        shadowOf(app.contentResolver).registerInputStream(backup, """[{"site":"s1","username":"u","password":"new"},
            {"site":"s2","username":"w","password":"q"},{"site":"s3","username":"","password":"z"}]""".byteInputStream())
        assertEquals(1, PasswordStore.importJson(app, backup))
        assertEquals(listOf("s1/u/new", "s2/w/q"), PasswordStore.loadEntries(app).map { "${it.site}/${it.username}/${it.password}" })
        val bad = Uri.parse("content://backup/2")
        shadowOf(app.contentResolver).registerInputStream(bad, "not json".byteInputStream())
        // Input that is not JSON returns -1.
        assertEquals(-1, PasswordStore.importJson(app, bad))
    }

    @Test fun downloadFolder() {
        val bytes = byteArrayOf(1, 2, 3)
        assertEquals("系统下载目录", DownloadStore.getDisplayPath(app))
        // The : and ? characters become _ in the saved name.
        assertTrue(DownloadStore.saveDownload(app, bytes, "a:b?.txt", "text/plain"))
        assertArrayEquals(bytes, downloads(app)["a_b_.txt"])
        val provider = Robolectric.setupContentProvider(TreeProvider::class.java, "tree.test")
        val tree = DocumentsContract.buildTreeDocumentUri("tree.test", "Saved")
        // Once a tree is set, saves go into it and the display path becomes the tree's folder
        // name.
        DownloadStore.setDownloadUri(app, tree)
        assertEquals(tree, DownloadStore.getDownloadUri(app))
        assertEquals("Saved", DownloadStore.getDisplayPath(app))
        assertTrue(DownloadStore.saveDownload(app, bytes, "r.pdf", "application/pdf"))
        // openSink streams into the same document; finish completes the write.
        DownloadStore.openSink(app, "r.pdf", "application/pdf")!!.apply { stream.write(byteArrayOf(7, 8)); finish() }
        assertArrayEquals(byteArrayOf(7, 8), File(provider.dir, "r.pdf").readBytes())
        // Saving r.pdf again overwrites the file instead of adding a second one, and MediaStore
        // still holds only the first save.
        assertTrue(DownloadStore.saveDownload(app, byteArrayOf(9), "r.pdf", "application/pdf"))
        assertEquals(listOf("r.pdf"), provider.dir.list()!!.toList())
        assertArrayEquals(byteArrayOf(9), File(provider.dir, "r.pdf").readBytes())
        assertEquals(1, downloads(app).size)
    }

    @Test fun fileNameRules() {
        // A URL file name is kept when its extension fits the MIME type, and song.bin with
        // audio/mpeg becomes song.m4a. A name with no extension gets the prefix, a timestamp and
        // the MIME type's extension, and a trailing dot with no MIME type gets no extension.
        assertEquals("report.pdf", DownloadStore.buildFileName("https://x/report.pdf?id=1", "application/pdf"))
        assertEquals("song.m4a", DownloadStore.buildFileName("https://x/song.bin", "audio/mpeg"))
        assertTrue(DownloadStore.buildFileName("https://x/report?id=1", "application/zip").matches(Regex("下载_\\d{8}_\\d{6}\\.zip")))
        assertTrue(DownloadStore.buildFileName("https://x/a.", "").matches(Regex("下载_\\d{8}_\\d{6}")))
    }
}

/*
 * Saves downloaded content either into a user-chosen document tree or into the shared Downloads
 * collection. The chosen tree URI is kept in the "daka_settings" preferences, and both
 * saveDownload and openSink branch on whether getDownloadUri returns one. saveDownload writes a
 * whole byte array in one call, while openSink returns a Sink for streamed writing that the caller
 * must finish to flush and close it and, on the Downloads path, to clear the pending flag. Every
 * file name passes through sanitize before use, and buildFileName derives a name from a URL and a
 * MIME type.
 */
package com.ralrodex.dakaapp

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 统一管理下载目录和文件写入。 */
object DownloadStore {
    private const val KEY_DOWNLOAD_URI = "download_dir_uri"

    /**
     * Returns null when the key is missing or blank; setDownloadUri stores an empty string for
     * null, so clearing the choice falls back to the Downloads collection.
     */
    fun getDownloadUri(context: Context): Uri? {
        val raw = context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
            .getString(KEY_DOWNLOAD_URI, null)
        return raw?.takeIf(String::isNotBlank)?.let(Uri::parse)
    }

    fun setDownloadUri(context: Context, uri: Uri?) {
        context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DOWNLOAD_URI, uri?.toString().orEmpty())
            .apply()
        // The URI is stored before this step, so it stays saved even when taking the persistable
        // permission throws.
        if (uri != null) {
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * Prefers the tree's display name, then the raw URI string, and returns a fixed label when no
     * tree is set.
     */
    fun getDisplayPath(context: Context): String {
        val uri = getDownloadUri(context) ?: return "系统下载目录"
        return try {
            DocumentFile.fromTreeUri(context, uri)?.name
                ?.takeIf(String::isNotBlank)
                ?: uri.toString()
        } catch (_: Exception) {
            uri.toString()
        }
    }

    /** 保存完整内存字节。 */
    fun saveDownload(
        context: Context,
        bytes: ByteArray,
        fileName: String,
        mime: String,
    ): Boolean {
        // With a tree URI set, a failed tree write returns false and does not fall back to
        // Downloads.
        val treeUri = getDownloadUri(context)
        return if (treeUri != null) {
            saveToTree(context, treeUri, bytes, fileName, mime)
        } else {
            saveToDefault(context, bytes, fileName, mime)
        }
    }

    /**
     * Wraps an open output stream with an action to run once writing ends. The finished flag makes
     * finish run only once, and each step has its own try, so a failing flush still closes the
     * stream and runs onFinish.
     */
    class Sink(
        val stream: OutputStream,
        val uri: Uri?,
        private val onFinish: () -> Unit,
    ) {
        private var finished = false
        fun finish() {
            if (finished) return
            finished = true
            try { stream.flush() } catch (_: Exception) {}
            try { stream.close() } catch (_: Exception) {}
            try { onFinish() } catch (_: Exception) {}
        }
    }

    /** 打开写入 sink，供流式写入文件。 */
    fun openSink(
        context: Context,
        fileName: String,
        mime: String,
    ): Sink? {
        val safeName = sanitize(fileName)
        val safeType = mime.ifBlank { "application/octet-stream" }
        val treeUri = getDownloadUri(context)
        return if (treeUri != null) {
            try {
                val tree = DocumentFile.fromTreeUri(context, treeUri) ?: return null
                // An existing file with the same name is reused, and the "wt" mode truncates it,
                // so its old contents are replaced rather than appended to.
                val existing = tree.findFile(safeName)
                val documentFile = existing ?: tree.createFile(safeType, safeName) ?: return null
                val stream = context.contentResolver.openOutputStream(documentFile.uri, "wt") ?: return null
                // Tree files have no pending state, so the finish action is empty.
                Sink(stream, documentFile.uri) {}
            } catch (_: Exception) {
                null
            }
        } else {
            try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, safeType)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS,
                    )
                    // The row stays pending until the Sink's finish action sets IS_PENDING to 0.
                    // If finish is never called, the entry is left pending.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values,
                ) ?: return null
                val stream = try { context.contentResolver.openOutputStream(uri) } catch (_: Exception) { null }
                if (stream == null) {
                    // Remove the row just inserted, so a failed or throwing open leaves no empty
                    // pending entry behind.
                    context.contentResolver.delete(uri, null, null)
                    null
                } else {
                    Sink(stream, uri) {
                        try {
                            val done = ContentValues().apply {
                                put(MediaStore.MediaColumns.IS_PENDING, 0)
                            }
                            context.contentResolver.update(uri, done, null, null)
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Uses the same lookup as openSink, but writes the whole array at once. It returns false when
     * the tree, the file or the stream cannot be obtained.
     */
    private fun saveToTree(
        context: Context,
        treeUri: Uri,
        bytes: ByteArray,
        originalName: String,
        contentType: String,
    ): Boolean {
        return try {
            val tree = DocumentFile.fromTreeUri(context, treeUri) ?: return false
            val safeName = sanitize(originalName)
            val df = tree.findFile(safeName)
                ?: tree.createFile(contentType.ifBlank { "application/octet-stream" }, safeName)
                ?: return false
            // The use block closes the stream even if write throws, and the outer catch turns that
            // into false.
            context.contentResolver.openOutputStream(df.uri, "wt")?.use { os ->
                os.write(bytes)
            } ?: return false
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 构造最终文件名；没有可靠扩展名时使用“下载_时间”，并按 MIME 补全扩展名。 */
    fun buildFileName(url: String, mime: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val rawName = url.substringBefore('?').substringAfterLast('/').takeIf(String::isNotBlank).orEmpty()
        var base = rawName
        // A segment without a dot is replaced by the stamped fallback name. Because it has no dot,
        // ext becomes empty.
        if (base.isBlank() || !base.contains('.')) base = "下载_$stamp"
        var ext = base.substringAfterLast('.', "").lowercase(Locale.US)
        val extMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).orEmpty()
        // Only the listed MIME types yield an extension. Any other type keeps whatever extension
        // the URL gave.
        val inferred = when {
            mime == "application/pdf" -> "pdf"
            mime == "application/zip" -> "zip"
            mime.startsWith("audio/") -> if (extMime.startsWith("audio/")) ext else "m4a"
            mime.startsWith("video/") -> if (extMime.startsWith("video/")) ext else "mp4"
            mime == "text/plain" -> "txt"
            else -> ""
        }
        // A known MIME type overrides the URL extension, unless that extension already names audio
        // or video of the same kind. For example, "song.mp3" with "audio/mpeg" stays "song.mp3",
        // and "song.php" with "audio/mpeg" becomes "song.m4a".
        if (inferred.isNotBlank() && !ext.equals(inferred, ignoreCase = true)) {
            ext = inferred
            // substringBeforeLast returns the whole string when there is no dot, so a URL ending
            // in "/file" with "application/pdf" becomes the stamped name plus ".pdf".
            base = base.substringBeforeLast('.') + "." + ext
        }
        // An unknown MIME type with no usable extension, such as a segment ending in ".", leaves
        // only the stamped name without an extension.
        if (ext.isBlank()) base = "下载_$stamp"
        return base
    }

    private fun saveToDefault(
        context: Context,
        bytes: ByteArray,
        originalName: String,
        contentType: String,
    ): Boolean {
        return try {
            // Unlike openSink, this path does not set IS_PENDING, because the bytes are written in
            // one step right after the insert.
            val safeName = sanitize(originalName)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, contentType.ifBlank { "application/octet-stream" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values,
            ) ?: return false
            try {
                context.contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(bytes)
                } ?: return false.also { context.contentResolver.delete(uri, null, null) }
            } catch (e: Exception) {
                // A failed open or write removes the row just inserted, so no empty or partial
                // file stays in Downloads.
                context.contentResolver.delete(uri, null, null)
                // Rethrowing lets the outer catch return false after the cleanup.
                throw e
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Replaces each character reserved in file names with "_", so "a/b:c.txt" becomes "a_b_c.txt".
     * Empty or all-space input gives the fixed fallback name.
     */
    private fun sanitize(name: String): String {
        val clean = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").takeIf(String::isNotBlank)
        return clean ?: "下载"
    }
}

/*
 * Stand-in for the phone's documents provider (host run and tests only): the picker answers with a
 * content URI that this provider serves, with the document's name, size, type and bytes.
 */
package stubs.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

class DocumentsStandIn : ContentProvider() {
    companion object {
        private val files = HashMap<String, Triple<String, Long, File>>()

        /** Serves a document of these bytes and type (the provider reports size); its content URI. */
        fun add(name: String, mime: String, bytes: ByteArray, size: Long = bytes.size.toLong()): Uri {
            Robolectric.setupContentProvider(DocumentsStandIn::class.java, "stubs.host.documents")
            files[name] = Triple(mime, size, File.createTempFile("doc", name).apply { writeBytes(bytes) })
            return Uri.parse("content://stubs.host.documents/$name")
        }
    }

    private fun f(uri: Uri) = files.getValue(uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri) = f(uri).first
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, f(uri).second)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(f(uri).third, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

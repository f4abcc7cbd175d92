/*
 * Stand-in for the system's storage provider, which serves the tree Uri that the folder picker
 * returns on a device and does not exist under Robolectric. It serves this machine's folders as
 * SAF documents whose ids are absolute paths: a children listing and a file opened for reading,
 * only what DoveImport.copyTree calls.
 */
package org.libsdl.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalFolderProvider extends ContentProvider {
    public static final String AUTHORITY = "org.libsdl.app.stubs.folders";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        File[] kids = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (kids != null) for (File k : kids) {
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, k.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, k.getName());
            row.add(Document.COLUMN_MIME_TYPE,
                    k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Host stand-in: a removable SD card in the phone, which Robolectric lacks. insert() makes an empty
 * folder the card: the app's files folders list its Android/data folder after the primary storage's
 * (PhoneStorage), and the phone's external storage documents provider (authority
 * com.android.externalstorage.documents) serves it as one tree of documents, with the ids a phone
 * gives ("<volume>:<path>"): the document and child queries and file opening that DocumentFile
 * uses. Used by the tests, never by main code.
 */
package com.calvenor.soundifya.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class SdCard extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** The card's volume name, as a phone shows it. */
    public static final String VOLUME = "1A2B-3C4D";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    private final File root;

    private SdCard(File root) {
        this.root = root;
    }

    /** Puts an empty card in the phone; returns its root folder. */
    public static File insert() throws IOException {
        File root = Files.createTempDirectory("sdcard").toFile().getCanonicalFile();
        PhoneStorage.sdCard = root;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        ContentProvider provider = new SdCard(root);
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return root;
    }

    /** The tree of the whole card, as the system's folder picker hands it over. */
    public static Uri rootTree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return new File(root, id.substring(id.indexOf(':') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = fileOf(uri);
        if (uri.getLastPathSegment().equals("children")) {
            File[] children = file.listFiles();
            for (File child : children != null ? children : new File[0]) {
                addRow(cursor, child);
            }
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, File file) {
        String path = root.toURI().relativize(file.toURI()).getPath().replaceFirst("/$", "");
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, VOLUME + ":" + path);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        row.add(Document.COLUMN_SIZE, file.length());
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        return file.getName().toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(fileOf(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

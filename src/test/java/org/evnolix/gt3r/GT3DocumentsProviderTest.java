/*
 * Exercises GT3DocumentsProvider as a file app would, through ContentResolver and the
 * DocumentsContract helpers, against the app's real files folder. Document ids are paths: gt3r is
 * the root and stands for the files folder, and a child is gt3r/ plus its relative path, so a
 * rename or move changes both the id and the URI. The helpers build document URIs, list child
 * names in sorted order and read a document whole as UTF-8. The last tests check that ids cannot
 * reach outside the files folder and that refused changes leave the disk untouched.
 */
package org.evnolix.gt3r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: a file app's calls on the provider, through ContentResolver and DocumentsContract. */
@RunWith(RobolectricTestRunner.class)
public class GT3DocumentsProviderTest {

    private Application app;
    private ContentResolver resolver;
    private String authority;
    private Uri root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        authority = GT3DocumentsProvider.authority(app);
        // The root's document id, which the roots query reports too.
        root = doc("gt3r");
    }

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    private Uri create(Uri parent, String mime, String name) throws Exception {
        return DocumentsContract.createDocument(resolver, parent, mime, name);
    }

    private List<String> children(String parentId) {
        List<String> names = new ArrayList<>();
        // Asks only for display names, so column 0 is the name.
        try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, parentId),
                new String[] { Document.COLUMN_DISPLAY_NAME }, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        // Natural order puts save (2).dat before save.dat, because a space sorts before a dot.
        names.sort(null);
        return names;
    }

    private String read(Uri uri) throws Exception {
        // Opened read-only; the stream reads through the descriptor's file.
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
                FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rootOffersTheDataFolder() {
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(authority), null, null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals("GT3 Revisited", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
            // The summary comes from the app's resources, so it is compared with that same string
            // rather than with fixed text.
            assertEquals(app.getString(R.string.documents_summary),
                    roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)));
            assertEquals("gt3r", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
        }
        try (Cursor cursor = resolver.query(root, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("GT3 Revisited", cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
            assertEquals(Document.MIME_TYPE_DIR, cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
        }
    }

    @Test
    public void fileAppManagesDocuments() throws Exception {
        Uri save = create(root, "application/octet-stream", "save.dat");
        assertEquals(doc("gt3r/save.dat"), save);
        // A second save.dat becomes save (2).dat, the number going before the extension.
        assertEquals(doc("gt3r/save (2).dat"), create(root, "application/octet-stream", "save.dat"));
        // Made on disk with a leading dot, it does not appear in the listing below.
        assertTrue(new File(app.getFilesDir(), ".hidden").createNewFile());
        assertEquals(Arrays.asList("save (2).dat", "save.dat"), children("gt3r"));

        try (ParcelFileDescriptor file = resolver.openFileDescriptor(save, "w");
                FileOutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            out.write("lap 1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("lap 1", read(save));

        // Renaming returns a new URI, since the id carries the name.
        Uri renamed = DocumentsContract.renameDocument(resolver, save, "best.dat");
        assertEquals(doc("gt3r/best.dat"), renamed);
        Uri folder = create(root, Document.MIME_TYPE_DIR, "saves");
        assertTrue(new File(app.getFilesDir(), "saves").isDirectory());
        // Moving from root into saves gives the id gt3r/saves/best.dat, and the contents go along.
        Uri moved = DocumentsContract.moveDocument(resolver, renamed, root, folder);
        assertEquals(doc("gt3r/saves/best.dat"), moved);
        assertEquals("lap 1", read(moved));
        assertTrue(DocumentsContract.isChildDocument(resolver, folder, moved));
        assertFalse(DocumentsContract.isChildDocument(resolver, folder, doc("gt3r/save (2).dat")));

        // Finding the path of a plain document URI, not a tree URI, needs MANAGE_DOCUMENTS from
        // the caller, hence the grant.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS);
        DocumentsContract.Path path = DocumentsContract.findDocumentPath(resolver, moved);
        assertEquals("gt3r", path.getRootId());
        // The path lists each id from the root down to the document.
        assertEquals(Arrays.asList("gt3r", "gt3r/saves", "gt3r/saves/best.dat"), path.getPath());

        assertTrue(DocumentsContract.deleteDocument(resolver, doc("gt3r/save (2).dat")));
        // removeDocument takes the parent too; once emptied, the folder can be deleted.
        assertTrue(DocumentsContract.removeDocument(resolver, moved, folder));
        assertTrue(DocumentsContract.deleteDocument(resolver, folder));
        assertEquals(Arrays.asList(), children("gt3r"));
    }

    @Test
    public void imagesServeThemselvesAsThumbnails() throws Exception {
        // image/png earns the thumbnail flag; the three bytes written are no real image, yet the
        // thumbnail returns them unchanged, so the file itself is served.
        Uri picture = create(root, "image/png", "shot.png");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "shot.png"))) {
            out.write(new byte[] { 1, 2, 3 });
        }
        try (Cursor cursor = resolver.query(picture, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            int flags = cursor.getInt(cursor.getColumnIndexOrThrow(Document.COLUMN_FLAGS));
            assertTrue((flags & Document.FLAG_SUPPORTS_THUMBNAIL) != 0);
        }
        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(64, 64));
        try (AssetFileDescriptor thumb = resolver.openTypedAssetFileDescriptor(picture, "image/*", size);
                FileInputStream in = thumb.createInputStream()) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }
    }

    @Test
    public void idsNeverLeadOutOfTheFilesFolder() throws Exception {
        File outside = new File(app.getFilesDir().getParentFile(), "secret");
        assertTrue(outside.createNewFile());
        // A .. step would lead to the secret file beside the files folder, and the query gives
        // null instead; ids outside gt3r and missing documents give null too.
        assertNull(resolver.query(doc("gt3r/../secret"), null, null, null));
        assertNull(resolver.query(doc("other"), null, null, null));
        assertNull(resolver.query(doc("gt3r/missing"), null, null, null));
        try {
            // Creating under gt3r/.. must throw, and no x may appear next to secret.
            create(doc("gt3r/.."), "application/octet-stream", "x");
            fail("created outside the files folder");
        } catch (Exception expected) {
            assertFalse(new File(outside.getParentFile(), "x").exists());
        }
        assertTrue(outside.exists());
    }

    @Test
    public void refusedChangesLeaveFilesAsTheyWere() throws Exception {
        Uri folder = create(root, Document.MIME_TYPE_DIR, "saves");
        Uri inner = create(folder, Document.MIME_TYPE_DIR, "old");
        // A slash in the name becomes an underscore, so a/b is made as a_b in the root rather than
        // inside a folder a.
        Uri file = create(root, "text/plain", "a/b");
        assertEquals(doc("gt3r/a_b"), file);
        create(root, "text/plain", ".cfg");
        // A name starting with a dot has no extension part, so the number goes at the end: .cfg
        // (2).
        assertEquals(doc("gt3r/.cfg (2)"), create(root, "text/plain", ".cfg"));
        // Refused in turn: a rename onto a name in use, renaming the root, moving a folder into
        // its own child, deleting the root and a name of dot-dot.
        expectRefused(() -> DocumentsContract.renameDocument(resolver, file, "saves"));
        expectRefused(() -> DocumentsContract.renameDocument(resolver, root, "other"));
        expectRefused(() -> DocumentsContract.moveDocument(resolver, folder, root, inner));
        expectRefused(() -> DocumentsContract.deleteDocument(resolver, root));
        expectRefused(() -> create(root, "text/plain", ".."));
        // Both the file and the nested folder are still on disk after the refusals.
        assertTrue(new File(app.getFilesDir(), "a_b").isFile());
        assertTrue(new File(app.getFilesDir(), "saves/old").isDirectory());
    }

    private interface Call {
        Object run() throws Exception;
    }

    /**
     * A refusal is either an exception or a null or false result; a failed assertion throws an
     * AssertionError, which is not an Exception, so a wrong result is not swallowed by the catch.
     */
    private static void expectRefused(Call call) {
        try {
            Object result = call.run();
            assertTrue("not refused: " + result, result == null || Boolean.FALSE.equals(result));
        } catch (Exception expected) {
            // refused
        }
    }
}

/*
 * Shows the app's files directory to the system file applications as one document root. Document
 * ids are "gt3r" for the folder itself and "gt3r/" plus a relative path for anything inside it.
 * fileFor turns an id into an existing file inside the folder, and every operation resolves its
 * ids through it first; idFor turns a file back into an id. Queries build rows through addRow.
 * Each change (create, delete, rename, move) calls notifyChildren for each parent it touches, and
 * queryChildDocuments registers that same URI, so open listings refresh. base is set in onCreate,
 * and every other method depends on it.
 */
package org.evnolix.gt3r;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Path;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Shows the app's data folder to the system file applications.
 */
public class GT3DocumentsProvider extends DocumentsProvider
{
    /** The id of the data folder itself; documents inside are "ROOT_ID/path". */
    static final String ROOT_ID = "gt3r";

    /**
     * Columns used when the caller asks for no projection.
     */
    private static final String[] ROOT_COLUMNS = {
        Root.COLUMN_ROOT_ID,
        Root.COLUMN_FLAGS,
        Root.COLUMN_ICON,
        Root.COLUMN_TITLE,
        Root.COLUMN_SUMMARY,
        Root.COLUMN_DOCUMENT_ID,
        Root.COLUMN_AVAILABLE_BYTES,
        Root.COLUMN_MIME_TYPES
    };

    /**
     * Columns used when a document query names no projection.
     */
    private static final String[] DOCUMENT_COLUMNS = {
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED,
        Document.COLUMN_FLAGS,
        Document.COLUMN_SIZE
    };

    /**
     * The files directory, set once in onCreate; every document id is a path relative to it.
     */
    private File base;

    /** The authority: the app's package plus ".documents". */
    static String authority(Context context)
    {
        // GT3Activity compares a picked tree's authority with this value to recognise folders of
        // this provider.
        return context.getPackageName() + ".documents";
    }

    @Override
    public boolean onCreate()
    {
        base = getContext().getFilesDir();
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        // RowBuilder.add by column name drops values for columns the projection leaves out, so one
        // row serves any projection.
        MatrixCursor result = new MatrixCursor(projection != null
                ? projection : ROOT_COLUMNS);
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);
        row.add(Root.COLUMN_TITLE,
                getContext().getString(R.string.app_name));
        row.add(Root.COLUMN_SUMMARY,
                getContext().getString(R.string.documents_summary));
        // FLAG_SUPPORTS_IS_CHILD lets the system call isChildDocument for documents under this
        // root.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY
                | Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
        row.add(Root.COLUMN_MIME_TYPES, "*/*");
        // Read fresh on each query from the file system that holds the files directory.
        row.add(Root.COLUMN_AVAILABLE_BYTES, base.getUsableSpace());
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException
    {
        MatrixCursor result = new MatrixCursor(projection != null
                ? projection : DOCUMENT_COLUMNS);
        addRow(result, fileFor(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection,
            String sortOrder) throws FileNotFoundException
    {
        File folder = fileFor(parentId);
        MatrixCursor result = new MatrixCursor(projection != null
                ? projection : DOCUMENT_COLUMNS);
        // listFiles gives null for a non-folder or an I/O error; the cursor then stays empty.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Hidden files stay hidden.
                if (!child.getName().startsWith(".")) {
                    addRow(result, child);
                }
            }
        }
        // notifyChildren posts to this same URI, so a listing that is open gets re-queried after a
        // change.
        result.setNotificationUri(getContext().getContentResolver(),
                childrenUri(parentId));
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException
    {
        File file = fileFor(documentId);
        // Only plain files can be opened as streams.
        if (file.isDirectory()) {
            throw new FileNotFoundException(documentId + " is a folder");
        }
        // The caller's mode string, such as "r" or "rw", is turned into open flags.
        return ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId,
            Point size, CancellationSignal signal) throws FileNotFoundException
    {
        // The image itself serves as its thumbnail.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                fileFor(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with UNKNOWN_LENGTH covers the whole file.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String createDocument(String parentId, String mimeType,
            String displayName) throws FileNotFoundException
    {
        File parent = fileFor(parentId);
        // Name clashes get a number: creating "save.dat" next to an existing "save.dat" gives
        // "save (2).dat".
        File file = unusedFile(parent, cleanName(displayName));
        boolean made;
        try {
            // mkdir and createNewFile return false when the name is already taken or the parent is
            // gone; an I/O error counts the same.
            made = Document.MIME_TYPE_DIR.equals(mimeType)
                    ? file.mkdir() : file.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (!made) {
            throw new FileNotFoundException("Cannot create " + file.getName());
        }
        notifyChildren(parentId);
        // The returned id follows the name actually used, which can differ from displayName.
        return idFor(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException
    {
        File file = fileFor(documentId);
        // The root folder cannot be deleted; addRow never offers it FLAG_SUPPORTS_DELETE.
        if (isBase(file)) {
            throw new FileNotFoundException("The GT3 Revisited folder itself stays");
        }
        // Only the top file's own delete decides the result; a child left behind keeps its folder
        // non-empty, so that delete fails.
        if (!deleteTree(file)) {
            throw new FileNotFoundException("Cannot delete " + file.getName());
        }
        notifyChildren(idFor(file.getParentFile()));
    }

    @Override
    public void removeDocument(String documentId, String parentId)
            throws FileNotFoundException
    {
        // Every document has one parent, so removing it is deleting it.
        deleteDocument(documentId);
    }

    @Override
    public String renameDocument(String documentId, String displayName)
            throws FileNotFoundException
    {
        File file = fileFor(documentId);
        if (isBase(file)) {
            throw new FileNotFoundException("The GT3 Revisited folder itself stays");
        }
        // cleanName turns "/" into "_", so a rename stays in the same folder: "a/b" becomes "a_b".
        File target = new File(file.getParentFile(), cleanName(displayName));
        // An existing name is refused rather than overwritten.
        if (target.exists() || !file.renameTo(target)) {
            throw new FileNotFoundException("Cannot rename " + file.getName());
        }
        notifyChildren(idFor(file.getParentFile()));
        return idFor(target);
    }

    @Override
    public String moveDocument(String documentId, String sourceParentId,
            String targetParentId) throws FileNotFoundException
    {
        File file = fileFor(documentId);
        // fileFor throws if the target folder is missing or outside the data folder.
        File parent = fileFor(targetParentId);
        if (isBase(file)) {
            throw new FileNotFoundException("The GT3 Revisited folder itself stays");
        }
        // The file keeps its name; a clash in the target folder ends the move.
        File target = new File(parent, file.getName());
        // A folder cannot be moved into itself.
        if (target.exists() || contains(file, parent)
                || !file.renameTo(target)) {
            throw new FileNotFoundException("Cannot move " + file.getName());
        }
        // The old parent comes from the file's own path; both folders are notified.
        notifyChildren(idFor(file.getParentFile()));
        notifyChildren(targetParentId);
        return idFor(target);
    }

    @Override
    public Path findDocumentPath(String parentId, String childId)
            throws FileNotFoundException
    {
        File file = fileFor(childId);
        // A null parentId asks for the path from the root.
        File stop = parentId != null ? fileFor(parentId) : base;
        if (!contains(stop, file)) {
            throw new FileNotFoundException(childId + " is not in " + parentId);
        }
        LinkedList<String> ids = new LinkedList<>();
        // Walks up from the child, adding ids at the front, so the list runs from stop to child:
        // base/a/b.txt gives "gt3r", "gt3r/a", "gt3r/a/b.txt".
        for (;;) {
            ids.addFirst(idFor(file));
            if (file.getAbsolutePath().equals(stop.getAbsolutePath())) {
                break;
            }
            file = file.getParentFile();
        }
        // The root id is given only when the path starts at the root.
        return new Path(parentId != null ? null : ROOT_ID, ids);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId)
    {
        try {
            // A missing or outside document on either side answers false instead of throwing.
            return contains(fileFor(parentId), fileFor(documentId));
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    // --- Mapping between document ids and files. ---

    private File fileFor(String documentId) throws FileNotFoundException
    {
        // For example "gt3r/music/a.ogg" maps to base/music/a.ogg; "gt3rx" is rejected because the
        // prefix must end in "/".
        File file;
        if (documentId.equals(ROOT_ID)) {
            file = base;
        } else if (documentId.startsWith(ROOT_ID + "/")) {
            file = new File(base, documentId.substring(ROOT_ID.length() + 1));
        } else {
            throw new FileNotFoundException(documentId);
        }
        // Ids must not lead out of the data folder.
        if (!contains(base, file)) {
            // Caught by the canonical check: ids such as "gt3r/../x" or links pointing outside.
            throw new FileNotFoundException(documentId);
        }
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private String idFor(File file)
    {
        // Expects a file under base by absolute path, then cuts off base and one separator:
        // base/a/b gives "gt3r/a/b".
        String basePath = base.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (filePath.equals(basePath)) {
            return ROOT_ID;
        }
        return ROOT_ID + "/" + filePath.substring(basePath.length() + 1);
    }

    private boolean isBase(File file)
    {
        // Compares absolute paths, without resolving links.
        return file.getAbsolutePath().equals(base.getAbsolutePath());
    }

    /** Whether "file" is "folder" or lies inside it, after resolving links. */
    private static boolean contains(File folder, File file)
    {
        try {
            // Canonical paths resolve ".." and links. Appending the separator keeps a sibling such
            // as "/files2" from counting as inside "/files".
            String parent = folder.getCanonicalPath();
            String child = file.getCanonicalPath();
            return child.equals(parent)
                    || child.startsWith(parent + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String cleanName(String name) throws FileNotFoundException
    {
        // A null name becomes empty and is refused; "/" and NUL become "_" before trimming.
        String clean = name == null ? "" : name.replace('/', '_')
                .replace('\0', '_').trim();
        // "." and ".." would name the folder itself or its parent.
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) {
            throw new FileNotFoundException("Not a usable name: " + name);
        }
        return clean;
    }

    private static File unusedFile(File folder, String name)
    {
        File file = new File(folder, name);
        // dot > 0 keeps a leading dot in the stem: ".cfg" has no extension, "save.dat" splits into
        // "save" and ".dat". Numbering starts at 2.
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; file.exists(); i++) {
            file = new File(folder, stem + " (" + i + ")" + ext);
        }
        return file;
    }

    private static boolean deleteTree(File file)
    {
        // A symbolic link is deleted itself; what it points to is left alone.
        boolean tricky;
        try {
            // The canonical file differs from the canonical parent plus the name when the file
            // itself is a link. An I/O error counts as a link, so the walk does not go into that
            // entry.
            tricky = !file.getCanonicalFile().equals(new File(
                    file.getParentFile().getCanonicalFile(), file.getName()));
        } catch (IOException e) {
            tricky = true;
        }
        // Children go first because a folder only deletes once it is empty; their results are not
        // checked here.
        File[] kids = file.isDirectory() && !tricky ? file.listFiles() : null;
        if (kids != null) {
            for (File kid : kids) {
                deleteTree(kid);
            }
        }
        return file.delete();
    }

    private static String mimeOf(File file)
    {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Lower-cased with Locale.ROOT, so "LOG" matches "log"; a name with no dot has an empty
        // extension.
        String ext = dot >= 0
                ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        // These text extensions are fixed as text/plain. Others come from MimeTypeMap, with
        // application/octet-stream when it knows none.
        switch (ext) {
            case "txt":
            case "log":
            case "ini":
            case "md":
            case "cfg":
                return "text/plain";
            default:
                String mime = ext.isEmpty() ? null
                        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                return mime != null ? mime : "application/octet-stream";
        }
    }

    private void addRow(MatrixCursor cursor, File file)
    {
        // Folders accept new children and files accept writes. The root gets none of the delete,
        // rename, move or remove flags, matching the checks on those calls.
        int flags = file.isDirectory()
                ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        if (!isBase(file)) {
            flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                    | Document.FLAG_SUPPORTS_MOVE | Document.FLAG_SUPPORTS_REMOVE;
        }
        String mime = mimeOf(file);
        // Image types are offered thumbnails, which openDocumentThumbnail serves from the whole
        // file.
        if (mime.startsWith("image/")) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, idFor(file));
        // The root shows the app's name rather than the directory's own name.
        row.add(Document.COLUMN_DISPLAY_NAME,
                isBase(file) ? getContext().getString(R.string.app_name)
                        : file.getName());
        // Folders report no size.
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
        row.add(Document.COLUMN_MIME_TYPE, mime);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
    }

    private Uri childrenUri(String parentId)
    {
        return DocumentsContract.buildChildDocumentsUri(
                authority(getContext()), parentId);
    }

    private void notifyChildren(String parentId)
    {
        // Tells cursors registered on this parent's children URI to re-query.
        getContext().getContentResolver().notifyChange(
                childrenUri(parentId), null);
    }
}

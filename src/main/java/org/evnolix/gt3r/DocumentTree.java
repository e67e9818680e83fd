package org.evnolix.gt3r;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Maps {@code content://...} tree URIs (the tree itself or any path below it) to the document IDs
 * needed to query, create, delete or rename them. IDs are found on demand by listing parent
 * directories and are cached by path.
 */
final class DocumentTree {

    /**
     * Every new file gets this generic type. Only directories use MIME_TYPE_DIR.
     */
    private static final String FILE_TYPE = "application/octet-stream";
    private static final String TAG = "GT3R";

    private final ContentResolver resolver;

    /** path → documentId. */
    private final HashMap<String, String> ids = new HashMap<>();

    DocumentTree(final ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** Pre-split view of one uri: the tree uri and the path segments below it. */
    private static final class Path {
        final String tree;
        final Uri treeUri;
        final String[] names;

        Path(final String tree, final String[] names) {
            this.tree = tree;
            this.treeUri = Uri.parse(tree);
            this.names = names;
        }

        /** Cache key for the first depth segments: the tree uri and those names, '/'-joined. */
        String key(final int depth) {
            final StringBuilder result = new StringBuilder(tree);
            for (int index = 0; index < depth; index++) {
                result.append('/').append(names[index]);
            }
            return result.toString();
        }

        Path parent() {
            return new Path(tree, Arrays.copyOf(names, names.length - 1));
        }

        String name() {
            return names[names.length - 1];
        }
    }

    /** Splits a tree uri into {treeUri, relativePath} -- null when it isn't one. */
    private static Path split(final String uri) {
        if (uri == null || !uri.startsWith("content://")) {
            return null;
        }
        final int slash = uri.indexOf('/', "content://".length());
        if (slash < 0 || !uri.startsWith("/tree/", slash)) {
            return null;
        }
        final int start = slash + "/tree/".length();
        int end = uri.indexOf('/', start);
        if (end < 0) {
            end = uri.length();
        }
        if (end == start || uri.startsWith("/document/", end)) {
            return null;
        }
        final ArrayList<String> names = new ArrayList<>();
        for (final String segment : uri.substring(end).split("/")) {
            if (!segment.isEmpty()) {
                names.add(segment);
            }
        }
        return new Path(uri.substring(0, end), names.toArray(new String[0]));
    }

    private Uri docUri(final Path path, final String id) {
        return DocumentsContract.buildDocumentUriUsingTree(path.treeUri, id);
    }

    /** Queries one document and reads {mime, last-modified, size} in a single cursor. Null when it
     *  isn't (any longer) there. */
    private String[] query(final Path path, final String id) {
        try (final Cursor cursor = resolver.query(docUri(path, id),
                new String[]{Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new String[]{
                    cursor.getString(0),
                    cursor.isNull(1) ? "0" : Long.toString(cursor.getLong(1)),
                    cursor.isNull(2) ? "0" : Long.toString(cursor.getLong(2))
            };
        } catch (final RuntimeException ex) {
            return null;
        }
    }

    /** Lists a directory's children, caching their ids under the directory's path, and returns one
     *  "D/F" + last-modified + ":" + size + ":" + name entry per child. Null when the directory can't
     *  be listed. */
    private ArrayList<String> children(final Path path, final String id) {
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(path.treeUri, id);
        final ArrayList<String> result = new ArrayList<>();
        final String childPrefix = path.key(path.names.length) + "/";
        try (final Cursor cursor = resolver.query(childrenUri,
                new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                        Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor == null) {
                return null;
            }
            // A fresh listing replaces the earlier one: drop this directory's cached direct children first.
            final Iterator<Map.Entry<String, String>> iterator = ids.entrySet().iterator();
            while (iterator.hasNext()) {
                final String key = iterator.next().getKey();
                if (key.startsWith(childPrefix) && key.indexOf('/', childPrefix.length()) < 0) {
                    iterator.remove();
                }
            }
            while (cursor.moveToNext()) {
                final String childId = cursor.getString(0);
                final String childName = cursor.getString(1);
                // A name containing '/' would be read back as a deeper path, so such children are
                // skipped rather than cached.
                if (childId == null || childName == null || childName.isEmpty() || childName.indexOf('/') >= 0) {
                    continue;
                }
                ids.put(childPrefix + childName, childId);
                result.add((Document.MIME_TYPE_DIR.equals(cursor.getString(2)) ? "D" : "F")
                        + (cursor.isNull(3) ? 0 : cursor.getLong(3))
                        + ":" + (cursor.isNull(4) ? 0 : cursor.getLong(4)) + ":" + childName);
            }
        } catch (final RuntimeException ex) {
            Log.w(TAG, "Cannot list " + childPrefix + ": " + ex);
            return null;
        }
        return result;
    }

    /** The document id of path, or null when it doesn't exist. */
    private String find(final Path path) {
        return find(path, path.names.length);
    }

    /** find() over only the first depth segments -- depth 0 resolving the tree root. */
    private String find(final Path path, final int depth) {
        if (depth == 0) {
            try {
                return DocumentsContract.getTreeDocumentId(path.treeUri);
            } catch (final IllegalArgumentException ex) {
                return null;
            }
        }
        // Only trust a cached entry after checking it still exists.
        final String key = path.key(depth);
        final String cached = ids.get(key);
        if (cached != null) {
            if (query(path, cached) != null) {
                return cached;
            }
            ids.remove(key);
        }
        // Resolve the parent, then list it to cache its children.
        final String parentId = find(path, depth - 1);
        if (parentId == null) {
            return null;
        }
        final Path parent = new Path(path.tree, Arrays.copyOf(path.names, depth - 1));
        if (children(parent, parentId) == null) {
            return null;
        }
        final String listed = ids.get(key);
        if (listed != null) {
            return listed;
        }
        // No exact match: fall back to a case-insensitive match among the parent's children.
        final String childPrefix = parent.key(depth - 1) + "/";
        final String wanted = path.names[depth - 1].toLowerCase(Locale.ROOT);
        for (final Map.Entry<String, String> entry : ids.entrySet()) {
            final String entryKey = entry.getKey();
            if (entryKey.startsWith(childPrefix) && entryKey.indexOf('/', childPrefix.length()) < 0
                    && entryKey.substring(childPrefix.length()).toLowerCase(Locale.ROOT).equals(wanted)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Drops {@code key} and everything cached below it. */
    private void forget(final String key) {
        ids.remove(key);
        final String childPrefix = key + "/";
        ids.keySet().removeIf(k -> k.startsWith(childPrefix));
    }

    /** The document uri of a tree uri, or null when it doesn't point at anything. */
    synchronized String uri(final String treeUri) {
        final Path path = split(treeUri);
        final String id = path != null ? find(path) : null;
        return id != null ? docUri(path, id).toString() : null;
    }

    /** "D/F" + last-modified + ":" + size, or null when the uri is gone. */
    synchronized String info(final String treeUri) {
        final Path path = split(treeUri);
        final String id = path != null ? find(path) : null;
        final String[] meta = id != null ? query(path, id) : null;
        return meta == null ? null : (Document.MIME_TYPE_DIR.equals(meta[0]) ? "D" : "F") + meta[1] + ":" + meta[2];
    }

    /** The children entries of a directory (see children()), or null when it can't be listed. */
    synchronized String[] list(final String treeUri) {
        final Path path = split(treeUri);
        final String id = path != null ? find(path) : null;
        final ArrayList<String> children = id != null ? children(path, id) : null;
        return children != null ? children.toArray(new String[0]) : null;
    }

    /** Creates a file or directory, and missing parent directories. @returns the document uri, or null. */
    synchronized String create(final String treeUri, final boolean directory) {
        final Path path = split(treeUri);
        if (path == null) {
            return null;
        }
        return create(path, directory);
    }

    /** Version of create when path is pre-split already. */
    private String create(final Path path, final boolean directory) {
        final String existing = find(path);
        if (existing != null) {
            return docUri(path, existing).toString();
        }
        // Nothing is left to create when the tree root itself can't be resolved.
        if (path.names.length == 0) {
            return null;
        }
        final Path parent = path.parent();
        String parentId = find(parent);
        if (parentId == null) {
            // Missing parents are made recursively as directories. The id is looked up again
            // because create() returns a uri, not an id.
            if (create(parent, true) == null) {
                return null;
            }
            parentId = find(parent);
            if (parentId == null) {
                return null;
            }
        }
        try {
            final Uri created = DocumentsContract.createDocument(resolver, docUri(parent, parentId),
                    directory ? Document.MIME_TYPE_DIR : FILE_TYPE, path.name());
            if (created == null) {
                return null;
            }
            // Re-list the parent so the new document's id gets cached.
            children(parent, parentId);
            if (!DocumentsContract.getDocumentId(created).equals(ids.get(path.key(path.names.length)))) {
                Log.w(TAG, "Made " + path.name() + " under another name");
            }
            return created.toString();
        } catch (final Exception ex) {
            Log.w(TAG, "Cannot make " + path.key(path.names.length) + ": " + ex);
            return null;
        }
    }

    synchronized boolean remove(final String treeUri) {
        final Path path = split(treeUri);
        // Requires at least one segment, so the tree root itself is never deleted here.
        final String id = path != null && path.names.length > 0 ? find(path) : null;
        if (id == null) {
            return false;
        }
        try {
            final boolean deleted = DocumentsContract.deleteDocument(resolver, docUri(path, id));
            // Drop the cached ids either way; the next find() re-checks the provider.
            forget(path.key(path.names.length));
            return deleted;
        } catch (final Exception ex) {
            Log.w(TAG, "Cannot remove " + treeUri + ": " + ex);
            forget(path.key(path.names.length));
            return false;
        }
    }

    synchronized boolean rename(final String fromTreeUri, final String toTreeUri) {
        final Path from = split(fromTreeUri);
        final Path to = split(toTreeUri);
        if (from == null || to == null || from.names.length == 0 || to.names.length == 0) {
            return false;
        }
        // Only renames within one parent directory are allowed. Comparing the parent keys covers
        // both the tree and the path.
        if (!from.tree.equals(to.tree)
                || !from.parent().key(from.names.length - 1)
                        .equals(to.parent().key(to.names.length - 1))) {
            return false;
        }
        final String fromId = find(from);
        if (fromId == null) {
            return false;
        }
        final String toId = find(to);
        // When both ids match, the names differ only in case or resolve to the same document, so
        // nothing is deleted. Otherwise the target is deleted first, and that deletion stays even
        // if the rename then fails.
        if (toId != null && !toId.equals(fromId)) {
            try {
                DocumentsContract.deleteDocument(resolver, docUri(to, toId));
            } catch (final Exception ex) {
                Log.w(TAG, "Cannot replace " + toTreeUri + ": " + ex);
                return false;
            }
        }
        // A rename can change document ids, so cached ids for both paths, and everything below
        // them, are dropped before it.
        forget(from.key(from.names.length));
        forget(to.key(to.names.length));
        final Uri renamed;
        try {
            renamed = DocumentsContract.renameDocument(resolver, docUri(from, fromId), to.name());
        } catch (final UnsupportedOperationException ex) {
            // The provider can't rename: copy to the new name, then delete the original.
            return copy(from, fromId, to) && removeId(from, fromId);
        } catch (final Exception ex) {
            Log.w(TAG, "Cannot rename " + fromTreeUri + ": " + ex);
            return false;
        }
        if (renamed != null) {
            return true;
        }
        // No uri returned: check whether the new name exists.
        return find(to) != null;
    }

    private boolean copy(final Path from, final String fromId, final Path to) {
        // create() reuses an existing target file, and "wt" truncates it before the copy.
        final String targetUri = create(to, false);
        if (targetUri == null) {
            return false;
        }
        try (final InputStream input = resolver.openInputStream(docUri(from, fromId));
                final OutputStream output = resolver.openOutputStream(Uri.parse(targetUri), "wt")) {
            if (input == null || output == null) {
                return false;
            }
            final byte[] block = new byte[65536];
            int read;
            // read() blocks until at least one byte is available or returns -1 at end of stream.
            // So the loop ends only at end of stream.
            while ((read = input.read(block)) > 0) {
                output.write(block, 0, read);
            }
            return true;
        } catch (final Exception ex) {
            Log.w(TAG, "Cannot copy " + from.key(from.names.length) + ": " + ex);
            return false;
        }
    }

    private boolean removeId(final Path path, final String id) {
        try {
            return DocumentsContract.deleteDocument(resolver, docUri(path, id));
        } catch (final Exception ex) {
            return false;
        }
    }

    /** The display name of the tree's root document, or null. */
    synchronized String treeName(final String treeUri) {
        // Depth 0 resolves only the tree root, whatever path segments follow.
        final Path path = split(treeUri);
        final String rootId = path != null ? find(path, 0) : null;
        if (rootId == null) {
            return null;
        }
        try (final Cursor cursor = resolver.query(docUri(path, rootId),
                new String[] {Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (final RuntimeException ex) {
            return null;
        }
    }

    /**
     * Matches only the exact persisted tree uri string, not paths below it. Both read and write
     * grants are required. It reads only the resolver and touches no cache, so it isn't
     * synchronized.
     */
    boolean hasAccess(final String treeUri) {
        for (final UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(treeUri)
                    && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the uri carries no persistable grant.
     */
    boolean keep(final Uri treeUri) {
        try {
            resolver.takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (final SecurityException ex) {
            Log.w(TAG, "Could not keep access to " + treeUri, ex);
            return false;
        }
    }

    synchronized void release(final String treeUri) {
        // Every cache key of a tree starts with its tree uri. Forgetting it clears the whole tree
        // when treeUri is the bare tree uri.
        forget(treeUri);
        try {
            resolver.releasePersistableUriPermission(Uri.parse(treeUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (final SecurityException ex) {
            Log.i(TAG, "No access kept to " + treeUri);
        }
    }
}

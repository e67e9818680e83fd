package org.evnolix.gt3r;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;

import org.lorvolin.port135264.Entry;
import org.libsdl.app.SDLActivity;

/**
 * The SDL main activity, with the calls the engine makes into Android:
 * <ul>
 *     <li>picking a music folder through the system folder picker;</li>
 *     <li>picking a save folder and reading and writing documents in it;</li>
 *     <li>opening the app's own folder in a file application;</li>
 *     <li>reporting the display cutout and rounded corners.</li>
 * </ul>
 */
public class GT3Activity extends SDLActivity {

    private static final String EXTERNAL_STORAGE =
            "com.android.externalstorage.documents";

    /**
     * These codes route results back to the branches below; a result with any other request code
     * falls through to SDL.
     */
    private static final int REQUEST_MUSIC_FOLDER = 0x6733;
    private static final int REQUEST_MUSIC_ACCESS = 0x6734;
    private static final int REQUEST_SAVE_FOLDER = 0x6735;

    /**
     * The outcome of the last folder pick, for the engine to collect:
     * "P" plus a file path for a chosen folder, "T" plus a tree URI for a
     * kept save folder, "C" for a cancelled picker, "E" for a folder with no
     * usable path, "F" for no picker available, "A" for refused music
     * access, "K" for a save folder whose access could not be kept.
     */
    private volatile String folderPick;

    /** Access to the documents of picked save folders. */
    private DocumentTree documentTree;

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    @Override
    public void finish() {
        // Once the engine's main has returned, leave no task behind.
        if (mSDLMainFinished) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine cannot be restarted within the same process.
        if (mSDLMainFinished) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Turns the folder pickers' answers into {@link #folderPick}; other
     * results keep a persistable grant where one is offered and go on to SDL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A music pick never reaches SDL and takes no persistable grant; only the file path of the
        // tree is handed on.
        if (requestCode == REQUEST_MUSIC_FOLDER) {
            Uri tree = resultCode == Activity.RESULT_OK && data != null
                    ? data.getData() : null;
            String path = tree != null ? treePath(tree) : null;
            // For example, a tree with document id "primary:Music" becomes "P" plus the external
            // storage directory plus "/Music".
            folderPick = tree == null ? "C"
                    : path != null ? "P" + path : "E";
            return;
        }
        if (requestCode == REQUEST_SAVE_FOLDER) {
            // Our own folders are used by path; any other tree is kept by URI.
            Uri tree = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                tree = data.getData();
            }
            // Only trees from this app's own provider are turned into paths under getFilesDir;
            // every other tree goes through DocumentTree by URI.
            String path = tree != null
                    && GT3DocumentsProvider.authority(this).equals(tree.getAuthority())
                    ? treePath(tree) : null;
            // The URI is reported as "T" only after documents().keep succeeds; otherwise the
            // answer is "K".
            folderPick = tree == null ? "C"
                    : path != null ? "P" + path
                    : !documents().keep(tree) ? "K" : "T" + tree;
            return;
        }
        // For other results, read access is kept only when the returned intent offers a
        // persistable grant. A refusal is logged, and the result still goes on to SDL.
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null
                && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                != 0) {
            Uri picked = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(
                        picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w("GT3R", "Could not keep access to " + picked, e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The permission that reads music: audio only on Android 13 and up. */
    private static String musicPermission() {
        return Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Whether music may be read. */
    public boolean hasMusicAccess() {
        return checkSelfPermission(musicPermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the music folder picker, asking for music access first where it
     * is missing. The outcome arrives through {@link #takeFolderPick()}.
     */
    public boolean pickMusicFolder() {
        // Cleared first, so takeFolderPick gives null until this pick's answer arrives rather than
        // an earlier one.
        folderPick = null;
        // The permission request and the picker run on the UI thread. The caller does not wait and
        // collects the outcome through takeFolderPick.
        runOnUiThread(() -> {
            if (hasMusicAccess()) {
                showFolderPicker();
            } else {
                requestPermissions(
                        new String[] { musicPermission() },
                        REQUEST_MUSIC_ACCESS);
            }
        });
        return true;
    }

    /** Returns the pending folder pick once, or null while none is there. */
    public String takeFolderPick() {
        String pick = folderPick;
        if (pick != null) {
            folderPick = null;
        }
        return pick;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode != REQUEST_MUSIC_ACCESS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as for an interrupted request, counts as a refusal and gives "A".
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFolderPicker();
        } else {
            folderPick = "A";
        }
    }

    /**
     * Opens the save folder picker, starting at the given tree URI where
     * there is one. The outcome arrives through {@link #takeFolderPick()}.
     */
    public boolean pickSaveFolder(String hint) {
        folderPick = null;
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && hint != null && hint.startsWith("content://")) {
                try {
                    Uri tree = Uri.parse(hint);
                    String docId = DocumentsContract.getTreeDocumentId(tree);
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUriUsingTree(
                                    tree, docId));
                } catch (IllegalArgumentException e) {
                    Log.i("GT3R", "Not a folder: " + hint);
                }
            }
            // With no picker application, or when starting one is refused, "F" is posted so the
            // engine's polling still ends.
            try {
                startActivityForResult(intent, REQUEST_SAVE_FOLDER);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.i("GT3R", "No folder picker: " + e);
                folderPick = "F";
            }
        });
        return true;
    }

    // ---- Save folder documents -----------------------------------------

    public String docUri(String rel) {
        return documents().uri(rel);
    }

    public String docInfo(String rel) {
        return documents().info(rel);
    }

    public String[] docList(String rel) {
        return documents().list(rel);
    }

    public String docCreate(String rel, boolean dir) {
        return documents().create(rel, dir);
    }

    public boolean docRemove(String rel) {
        return documents().remove(rel);
    }

    public boolean docRename(String rel, String name) {
        return documents().rename(rel, name);
    }

    public String docTreeName(String uri) {
        return documents().treeName(uri);
    }

    public boolean docTreeAccess(String uri) {
        return documents().hasAccess(uri);
    }

    /**
     * Always true; release reports nothing back.
     */
    public boolean docForgetTree(String uri) {
        documents().release(uri);
        return true;
    }

    /**
     * Created on first use. Synchronized so that callers on the UI thread and on other threads
     * share one instance.
     */
    private synchronized DocumentTree documents() {
        if (documentTree == null) {
            documentTree = new DocumentTree(getContentResolver());
        }
        return documentTree;
    }

    private void showFolderPicker() {
        // Starts at the shared "Music" folder where the picker supports it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // From Android 8, the picker starts at document "primary:Music" of the external storage
        // provider; older pickers open at their default place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE,
                            "primary:" + Environment.DIRECTORY_MUSIC));
        }
        try {
            startActivityForResult(intent, REQUEST_MUSIC_FOLDER);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.i("GT3R", "No folder picker: " + e);
            folderPick = "F";
        }
    }

    /**
     * The file path behind a picked tree URI: for shared storage volumes,
     * "raw:" documents and this app's own provider; null for anything else.
     */
    private String treePath(Uri tree) {
        String docId;
        // A URI that is not a tree gives null instead of an exception.
        try {
            docId = DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String authority = tree.getAuthority();
        if (EXTERNAL_STORAGE.equals(authority)) {
            // Document ids here are "volume:relative/path".
            int colon = docId.indexOf(':');
            // An id without a colon names no volume and gives null.
            if (colon < 0) {
                return null;
            }
            String volume = docId.substring(0, colon);
            String rest = docId.substring(colon + 1);
            File base;
            // "primary:Music/Rock" becomes the external storage directory plus "/Music/Rock";
            // "home:" ids resolve inside its Documents folder.
            if (volume.equals("primary")) {
                base = Environment.getExternalStorageDirectory();
            } else if (volume.equals("home")) {
                base = new File(Environment.getExternalStorageDirectory(),
                        Environment.DIRECTORY_DOCUMENTS);
            } else {
                base = null;
                // From Android 11, other volumes are matched by UUID, ignoring case; a volume with
                // no directory is passed over.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    StorageManager storage =
                            getSystemService(StorageManager.class);
                    for (StorageVolume store : storage.getStorageVolumes()) {
                        if (volume.equalsIgnoreCase(store.getUuid())
                                && store.getDirectory() != null) {
                            base = store.getDirectory();
                        }
                    }
                }
                // Without a match, the path is taken as "/storage/" plus the volume part of the
                // id.
                if (base == null) {
                    base = new File("/storage/" + volume);
                }
            }
            // An empty relative part stands for the root of the volume itself.
            return rest.isEmpty() ? base.getPath()
                    : new File(base, rest).getPath();
        }
        // For any other authority, a "raw:" id carries the path itself: "raw:/sdcard/x" gives
        // "/sdcard/x".
        if (docId.startsWith("raw:")) {
            return docId.substring(4);
        }
        // This follows GT3DocumentsProvider.fileFor: ROOT_ID is the files folder and "ROOT_ID/rel"
        // is a path inside it.
        if (GT3DocumentsProvider.authority(this).equals(authority)) {
            if (docId.equals(GT3DocumentsProvider.ROOT_ID)) {
                return getFilesDir().getPath();
            }
            if (docId.startsWith(GT3DocumentsProvider.ROOT_ID + "/")) {
                return new File(getFilesDir(), docId.substring(
                        GT3DocumentsProvider.ROOT_ID.length() + 1)).getPath();
            }
        }
        return null;
    }

    /** Opens this app's page in the system settings; false if none opened. */
    public boolean openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.i("GT3R", "No app settings: " + e);
            return false;
        }
    }

    /**
     * The display's safe insets as left, top, right, bottom, followed by the
     * largest rounded corner radius (Android 12 and up, else 0); null below
     * Android 9 or while the window has no insets.
     */
    public int[] displayInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // Before the decor view is attached, there are no root insets and the result is null.
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        WindowInsets insets = decor != null
                ? decor.getRootWindowInsets() : null;
        if (insets == null) {
            return null;
        }
        // Entries 0 to 3 stay 0 when the display has no cutout.
        int[] result = new int[5];
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            result[0] = cutout.getSafeInsetLeft();
            result[1] = cutout.getSafeInsetTop();
            result[2] = cutout.getSafeInsetRight();
            result[3] = cutout.getSafeInsetBottom();
        }
        // Only the largest of the four radii is kept, and corners the display lacks are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int[] corners = {
                RoundedCorner.POSITION_TOP_LEFT,
                RoundedCorner.POSITION_TOP_RIGHT,
                RoundedCorner.POSITION_BOTTOM_LEFT,
                RoundedCorner.POSITION_BOTTOM_RIGHT
            };
            for (int i = 0; i < corners.length; i++) {
                RoundedCorner corner = insets.getRoundedCorner(corners[i]);
                if (corner != null) {
                    result[4] = Math.max(result[4], corner.getRadius());
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Entry.show(this);
    }

    /**
     * Opens a folder of this app's own documents in a file application,
     * falling back to the provider's root; false if no application opened.
     */
    public boolean openUserFolder(String rel) {
        String authority = GT3DocumentsProvider.authority(this);
        Intent view = new Intent(Intent.ACTION_VIEW);
        // rel "saves" opens document "gt3r/saves", and an empty rel opens the root id. rel must
        // not be null.
        view.setDataAndType(DocumentsContract.buildDocumentUri(authority,
                rel.isEmpty() ? GT3DocumentsProvider.ROOT_ID
                        : GT3DocumentsProvider.ROOT_ID + "/" + rel),
                DocumentsContract.Document.MIME_TYPE_DIR);
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setDataAndType(DocumentsContract.buildRootUri(authority,
                GT3DocumentsProvider.ROOT_ID),
                DocumentsContract.Root.MIME_TYPE_ITEM);
        // The folder view is tried only from Android 8. Browsing the root is the fallback, and the
        // only attempt on older versions.
        Intent[] candidates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent[] { view, browse }
                : new Intent[] { browse };
        for (Intent intent : candidates) {
            // The grant flags let the file application use this app's provider for the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.i("GT3R", "No app opens " + intent.getData() + ": " + e);
            }
        }
        return false;
    }

    /** The display name a content URI reports, or null. */
    public String uriDisplayName(String uri) {
        // A bad URI or a query refused without a grant is caught as a RuntimeException and gives
        // null. A missing row or a null name gives null too.
        try (Cursor cur = getContentResolver().query(Uri.parse(uri),
                new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
                return cur.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w("GT3R", "No name for " + uri, e);
        }
        return null;
    }
}

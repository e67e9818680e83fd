/*
 * Drives GT3Activity under Robolectric through the calls the engine makes on it: choosing a music
 * or save folder, turning a picked document tree into a path, working on documents inside a tree,
 * opening system screens and ending. Each test gets a fresh Ending activity from setUp. A folder
 * pick goes out as an ACTION_OPEN_DOCUMENT_TREE intent and is answered through the shadow. It is
 * then read back once with takeFolderPick as a one-letter code, followed by a path or a tree URI
 * where there is one. Queries on the app's own tree reach GT3DocumentsProvider through
 * ShadowBundleQueryResolver.
 */
package org.evnolix.gt3r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 2 to 10: the calls that the engine makes on GT3Activity, answered as the system does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBundleQueryResolver.class)
public class GT3ActivityTest {

    /**
     * Authority of the external storage documents provider; its tree ids have the form
     * volume:path, such as primary:Music.
     */
    private static final String STORAGE = "com.android.externalstorage.documents";

    /** Notes the task's removal, so that the end of the engine can be seen. */
    public static class Ending extends GT3Activity {
        /**
         * Stays false unless finishAndRemoveTask runs, which lets the last test tell a plain
         * finish from the engine's end.
         */
        boolean taskRemoved;

        @Override
        public void finishAndRemoveTask() {
            taskRemoved = true;
            // Calls through, so the activity still finishes; the last test asserts isFinishing
            // afterwards.
            super.finishAndRemoveTask();
        }
    }

    /**
     * Kept so a test can destroy the activity and see what its destruction does to the process.
     */
    private ActivityController<Ending> controller;
    private GT3Activity activity;
    private ShadowActivity shadow;
    /**
     * Tree URI of the app's own provider root, which the doc* calls extend with slash-separated
     * names, such as ownTree + "/saves/slot1.dat".
     */
    private Uri ownTree;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so every test begins on a
        // resumed activity.
        controller = Robolectric.buildActivity(Ending.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        ownTree = DocumentsContract.buildTreeDocumentUri(
                GT3DocumentsProvider.authority(activity), GT3DocumentsProvider.ROOT_ID);
    }

    @After
    public void tearDown() {
        // The flag is static, so one test setting it would otherwise make later activities remove
        // their task and end the process on finish.
        SDLActivity.mSDLMainFinished = false;
    }

    /** Answers the picker that the activity started last. */
    private String answerPicker(int resultCode, Uri tree, int flags) {
        // Takes the intent off the started list, so each answer uses up one picker; a test that
        // only wants to look at the picker first uses peek instead.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A null tree sends no data intent, as a cancelled picker does.
        shadow.receiveResult(picker, resultCode,
                tree == null ? null : new Intent().setData(tree).addFlags(flags));
        return activity.takeFolderPick();
    }

    private String pathOf(Uri tree) {
        // Needs READ_MEDIA_AUDIO granted first: without it pickMusicFolder asks for the permission
        // and starts no picker, and answerPicker would find none.
        activity.pickMusicFolder();
        return answerPicker(Activity.RESULT_OK, tree, 0);
    }

    @Test
    public void musicFolderAsksForAccessThenGivesThePickedPath() {
        assertFalse(activity.hasMusicAccess());
        activity.pickMusicFolder();
        // Without the permission, the first step is a request for READ_MEDIA_AUDIO alone, and no
        // answer is waiting yet.
        PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_AUDIO },
                request.requestedPermissions);
        assertNull(activity.takeFolderPick());
        // Granting it is what starts the picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Peek leaves the picker for answerPicker to take.
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals("primary:Music", DocumentsContract.getDocumentId(
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class)));
        // A primary: tree id resolves under external storage: primary:Music/Rock gives the storage
        // folder plus Music/Rock, after the P.
        assertEquals("P" + new File(Environment.getExternalStorageDirectory(), "Music/Rock"),
                answerPicker(Activity.RESULT_OK,
                        DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Music/Rock"), 0));
        // An answer is given once; a second take finds nothing.
        assertNull(activity.takeFolderPick());

        // Refused access, and an interrupted request, give "A".
        activity.pickMusicFolder();
        // The first request's code still matches the new request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("A", activity.takeFolderPick());
        activity.pickMusicFolder();
        // Empty arrays are what an interrupted request delivers, and they count as a refusal.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals("A", activity.takeFolderPick());

        // With access, the picker opens at once; a cancelled picker gives "C".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(activity.hasMusicAccess());
        activity.pickMusicFolder();
        assertEquals("C", answerPicker(Activity.RESULT_CANCELED, null, 0));
    }

    @Test
    public void pickedTreesBecomePathsByTheirProvider() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File storage = Environment.getExternalStorageDirectory();
        // Tree ids map by volume: primary: is the storage root, home:Tunes is Documents/Tunes
        // under it, and any other volume, such as 1A2B-3C4D, goes under /storage.
        assertEquals("P" + storage, pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:")));
        assertEquals("P" + new File(storage, "Documents/Tunes"),
                pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "home:Tunes")));
        assertEquals("P/storage/1A2B-3C4D/Music",
                pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "1A2B-3C4D:Music")));
        // An id with no volume prefix cannot be placed, so the answer is E.
        assertEquals("E", pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "Music")));
        // The downloads provider's raw: ids already hold a path, which is used as it is.
        assertEquals("P/sdcard/Music",
                pathOf(DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents",
                        "raw:/sdcard/Music")));
        // Trees of other providers, and document URIs that are not tree URIs, give E as well.
        assertEquals("E", pathOf(DocumentsContract.buildTreeDocumentUri("com.example.cloud", "Music")));
        assertEquals("E", pathOf(DocumentsContract.buildDocumentUri(STORAGE, "primary:Music")));
        // The app's own tree maps straight to its files folder.
        assertEquals("P" + activity.getFilesDir(), pathOf(ownTree));
    }

    @Test
    public void saveFolderPickGivesOwnFoldersByPathAndKeepsOtherTrees() {
        Uri hint = DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Saves");
        // The hint is a tree URI as a string; the picker opens at that tree's own document.
        activity.pickSaveFolder(hint.toString());
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(hint, "primary:Saves"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
        // A pick inside the app's own provider comes back as a path, here gt3r/saves to the files
        // folder's saves.
        assertEquals("P" + new File(activity.getFilesDir(), "saves"), answerPicker(Activity.RESULT_OK,
                DocumentsContract.buildTreeDocumentUri(GT3DocumentsProvider.authority(activity),
                        "gt3r/saves"), 0));

        activity.pickSaveFolder(null);
        // Any other tree comes back as T plus its URI, and with the persistable flags its grant is
        // kept.
        assertEquals("T" + hint, answerPicker(Activity.RESULT_OK, hint,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // docTreeAccess reports the kept grant until docForgetTree gives it up.
        assertTrue(activity.docTreeAccess(hint.toString()));
        assertTrue(activity.docForgetTree(hint.toString()));
        assertFalse(activity.docTreeAccess(hint.toString()));

        // A hint that is not a tree still opens the picker, since answerPicker checks the started
        // intent's action.
        activity.pickSaveFolder("not a tree");
        assertEquals("C", answerPicker(Activity.RESULT_CANCELED, null, 0));
    }

    @Test
    public void noAppToOpenGivesFAndFalse() {
        // checkActivities makes Robolectric refuse an intent that no installed activity handles,
        // so picks answer F at once and the open calls return false.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Granted so that the picker path is taken rather than the permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        activity.pickMusicFolder();
        assertEquals("F", activity.takeFolderPick());
        activity.pickSaveFolder(null);
        assertEquals("F", activity.takeFolderPick());
        assertFalse(activity.openUserFolder("saves"));
        assertFalse(activity.openAppSettings());
    }

    @Test
    public void documentsInAPickedSaveFolder() throws Exception {
        String tree = ownTree.toString();
        String slot = tree + "/saves/slot1.dat";
        // Nothing exists yet: info on a missing document and a list of a missing folder are both
        // null.
        assertNull(activity.docInfo(slot));
        assertNull(activity.docList(tree + "/saves"));
        // Creating saves/slot1.dat also makes the saves folder, as the D info below shows, and
        // returns the new document's URI within the tree.
        String made = activity.docCreate(slot, false);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(ownTree, "gt3r/saves/slot1.dat")
                .toString(), made);
        assertEquals(made, activity.docUri(slot));
        assertTrue(activity.docInfo(tree + "/saves").startsWith("D"));
        // Written straight to disk, not through the activity, so the listing below must read the
        // real folder.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "saves/Notes.txt"))) {
            out.write("abc".getBytes());
        }
        String[] list = activity.docList(tree + "/saves");
        // Sorts on the text from the last colon, the name part, so :Notes.txt comes before
        // :slot1.dat because N sorts before s.
        Arrays.sort(list, Comparator.comparing(entry -> entry.substring(entry.lastIndexOf(':'))));
        assertEquals(2, list.length);
        // Each entry is F and a number, the size in bytes, then the name: Notes.txt holds the
        // three bytes abc.
        assertTrue(list[0], list[0].matches("F[1-9][0-9]*:3:Notes.txt"));
        assertTrue(list[1], list[1].matches("F[1-9][0-9]*:0:slot1.dat"));
        // Names match without regard to case when no exact one is there.
        assertTrue(activity.docInfo(tree + "/SAVES/notes.TXT").endsWith(":3"));

        // A rename may only change the name within the same folder; moving to the tree root is
        // refused.
        assertFalse(activity.docRename(slot, tree + "/slot2.dat"));
        assertTrue(activity.docRename(slot, tree + "/saves/slot2.dat"));
        assertNull(activity.docInfo(slot));
        assertTrue(new File(activity.getFilesDir(), "saves/slot2.dat").isFile());
        // A rename onto a name in use replaces that document.
        assertTrue(activity.docRename(tree + "/saves/Notes.txt", tree + "/saves/slot2.dat"));
        assertTrue(activity.docInfo(tree + "/saves/slot2.dat").endsWith(":3"));
        assertTrue(activity.docRemove(tree + "/saves/slot2.dat"));
        assertFalse(activity.docRemove(tree + "/saves/slot2.dat"));
        assertEquals(0, activity.docList(tree + "/saves").length);
        // The tree root itself cannot be removed.
        assertFalse(activity.docRemove(tree));
        // The tree's name is the provider root's title, asked through a path inside it.
        assertEquals("GT3 Revisited", activity.docTreeName(tree + "/saves"));
        // A plain document URI, not a tree URI, gives no document.
        assertNull(activity.docCreate("content://" + GT3DocumentsProvider.authority(activity)
                + "/document/gt3r/x", false));
    }

    @Test
    public void openUserFolderViewsTheFolderWithGrants() {
        assertTrue(activity.openUserFolder("saves"));
        // The view intent names the folder by its document id in the app's provider, typed as a
        // directory.
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(GT3DocumentsProvider.authority(activity),
                "gt3r/saves"), view.getData());
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, view.getType());
        // Both read and write grants must be set on the intent; other flags may be set as well.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, view.getFlags() & grants);
    }

    @Test
    public void openAppSettingsShowsTheAppsPage() {
        assertTrue(activity.openAppSettings());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:org.evnolix.gt3r"), settings.getData());
    }

    @Test
    public void displayInsetsGivesFourInsetsAndARadius() {
        // Only the count is checked, not the values.
        assertEquals(5, activity.displayInsets().length);
    }

    @Test
    public void uriDisplayNameAsksTheProvider() throws Exception {
        // The file is made on disk so the provider has a display name to report.
        assertTrue(new File(activity.getFilesDir(), "save.dat").createNewFile());
        assertEquals("save.dat", activity.uriDisplayName(DocumentsContract.buildDocumentUri(
                GT3DocumentsProvider.authority(activity), "gt3r/save.dat").toString()));
        // An authority with no provider gives null rather than an error.
        assertNull(activity.uriDisplayName("content://org.example.nothing/item/1"));
    }

    @Test
    public void otherResultsKeepAPersistableReadGrant() {
        Uri song = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
        // Request code 7 belongs to no picker, yet a result carrying a persistable read grant
        // still has that grant kept.
        shadow.callOnActivityResult(7, Activity.RESULT_OK, new Intent().setData(song)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        UriPermission kept = activity.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(song, kept.getUri());
        assertTrue(kept.isReadPermission());
        // Save folders need write access too.
        assertFalse(activity.docTreeAccess(song.toString()));
    }

    @Test
    public void engineEndRemovesTheTaskAndEndsTheProcess() {
        // With the flag clear, finish is a plain finish: no task removal, and destroying leaves
        // the process alive.
        activity.finish();
        assertFalse(controller.get().taskRemoved);
        controller.destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        ActivityController<Ending> next = Robolectric.buildActivity(Ending.class).setup();
        // Set after setup, as the engine's end would set it; the finish now removes the task and
        // the destroy ends the process.
        SDLActivity.mSDLMainFinished = true;
        next.get().finish();
        assertTrue(next.get().taskRemoved);
        assertTrue(next.get().isFinishing());
        next.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

/*
 * Robolectric tests of FenrivexCommon's static helpers, run with DDActivity launched. They cover a
 * message box requested from a non-UI thread; the intents for browser, e-mail and exit; the
 * package name; and listing, reading and testing assets. NorvatraCommon's asset listing is checked
 * against the same folder.
 */
package com.fenrivex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norvatra.lib.NorvatraCommon;
import com.vallelix.dodots.DDActivityTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class FenrivexCommonTest extends DDActivityTestBase {

    /**
     * Pops the oldest activity start that the application shadow recorded and has not yet
     * returned, or null if there is none.
     */
    private static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Sorts in place and returns the same array, so the test does not depend on the order in which
     * asset files are listed.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void showMessageBoxFromAnotherThreadShowsADialog() throws Exception {
        launch();
        // The box is requested from a separate thread. After join, idling the main looper runs
        // whatever that call posted, so the dialog exists before the assertions.
        Thread gameThread = new Thread(new Runnable() {
            public void run() {
                FenrivexCommon.showMessageBox("Title", "Message");
            }
        });
        gameThread.start();
        gameThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void linksEMailExitAndPackageName() {
        launch();

        FenrivexCommon.runDefaultBrowserWithURL("https://example.com/dots");
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/dots", view.getDataString());

        FenrivexCommon.openEMailForm("player@example.com", "Subject", "Text");
        // The started intent carries the send intent as its EXTRA_INTENT, as a chooser does, so
        // the send intent is unwrapped first.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[] {"player@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

        FenrivexCommon.exitApp();
        // Exit is checked as the start of an intent with the home category.
        assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertEquals("com.vallelix.dodots", FenrivexCommon.getPackageName());
    }

    @Test
    public void assetHelpers() {
        launch();
        String[] files = {"a.txt", "b.txt"};
        String[] directories = {"sub"};

        // File listings are sorted before comparing. The directory listing has one entry, so its
        // order does not matter.
        assertArrayEquals(files, sorted(FenrivexCommon.getAssetsFolderFiles("testdata")));
        assertArrayEquals(directories, FenrivexCommon.getAssetsFolderDirectories("testdata"));
        assertArrayEquals(files, sorted(NorvatraCommon.getAssetsFolderFiles("testdata")));
        assertArrayEquals(directories, NorvatraCommon.getAssetsFolderDirectories("testdata"));
        assertEquals("alpha\n", new String(FenrivexCommon.getAssetsFileData("testdata/a.txt")));
        assertTrue(FenrivexCommon.isAssetsFileExists("testdata/a.txt"));
        // A directory is not a file and a file is not a directory, while the top folder itself
        // counts as a directory.
        assertFalse(FenrivexCommon.isAssetsFileExists("testdata/sub"));
        assertTrue(FenrivexCommon.isAssetsDirectoryExists("testdata/sub"));
        assertTrue(FenrivexCommon.isAssetsDirectoryExists("testdata"));
        assertFalse(FenrivexCommon.isAssetsDirectoryExists("testdata/a.txt"));

        // Missing paths give empty arrays, null data and false rather than exceptions.
        assertEquals(0, FenrivexCommon.getAssetsFolderFiles("missing").length);
        assertEquals(0, NorvatraCommon.getAssetsFolderDirectories("missing").length);
        assertNull(FenrivexCommon.getAssetsFileData("missing"));
        assertFalse(FenrivexCommon.isAssetsFileExists("missing"));
        assertFalse(FenrivexCommon.isAssetsDirectoryExists("missing"));
    }
}

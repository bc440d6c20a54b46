/*
 * Drives the app under Robolectric against a local HTTP server. serve() writes a page with eight
 * media sources into a temporary folder and starts LinkApiStub over it. generate() types a URL,
 * clicks generate and waits for the progress dialog to close. Each test then checks the toast, the
 * links dialog, the queued platform download requests or the folder saved by the picker.
 */
package com.torverix.videodezdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torverix.videodezdownloader.folder.picker.FilePojo;
import com.torverix.videodezdownloader.folder.picker.FolderPicker;
import com.torverix.videodezdownloader.lib.GeneratingDownloadLinks;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stubs.LinkApiStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // a medium per branch of the extension rule: file, tag attributes, row label, download extension
    private static final String[][] MEDIA = {
            {"a.mp4", "height=\"720\"", "(video) 720p - mp4", ".mp4"},
            {"b.webm", "type=\"audio/webm\"", "mp3", ".mp3"},
            {"c.webm", "height=\"360\"", "(video) 360p - webm", ".webm"},
            {"d.m4a", "type=\"audio/mp4\"", "(audio - no video) m4a", ".m4a"},
            {"e.mp3", "type=\"audio/mpeg\"", "(audio - no video) mp3", ".mp3"},
            {"f.3gp", "", "(video) 3gp", ".3gp"},
            {"g.flv", "", "(video) flv", ".flv"},
            {"h.ogv", "", "(video) ogv", ".mp4"}};

    /**
     * JUnit gives each test a new root and deletes it afterwards, so served files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh activity.
     */
    private MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private String serve() throws Exception {
        String page = "<title>My Clip</title><video poster=\"p.png\">";
        for (int i = 0; i < MEDIA.length; i++) {
            // File i holds 1024 × (i + 1) zero bytes, so row i must show "(i + 1).00 KB". For
            // example, h.ogv at i = 7 has 8192 bytes and shows "8.00 KB".
            Files.write(new File(site.getRoot(), MEDIA[i][0]).toPath(), new byte[1024 * (i + 1)]);
            page += "<source src=\"" + MEDIA[i][0] + "\" " + MEDIA[i][1] + ">";
        }
        Files.write(site.newFile("clip.html").toPath(), page.getBytes());
        Files.write(site.newFile("none.html").toPath(), "<title>Nothing</title>".getBytes());
        // The poster is a real PNG, so the thumbnail has image bytes that can be decoded.
        Files.copy(new File("src/main/res/drawable/fp_folder.png").toPath(), new File(site.getRoot(), "p.png").toPath());
        // Port 0 makes the system pick a free port, which is then read back from the bound
        // address.
        String base = "http://127.0.0.1:" + LinkApiStub.start(0, site.getRoot()).getAddress().getPort() + "/";
        if (System.getProperty("api.url") == null) // else the app asks the stand-in started by hand
            System.setProperty("api.url", base + "process/?url=%1$s&type=json");
        // Only a.mp4 gets a duration: 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown as "01:02:05".
        ShadowMediaMetadataRetriever.addMetadata(base + "a.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        return base;
    }

    private Dialog generate(String url) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        activity.findViewById(R.id.generate).performClick();
        // Read right after the click, this is the progress dialog if one opened. After the wait,
        // the latest dialog is the one the result opened, if any.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> progress == null || !progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls at most 200 times at 50 ms each, about 10 s in all. Each round sleeps so background
     * threads can progress, and advances the paused main looper so posted UI callbacks run. The
     * test fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Asks the adapter for a new view with nothing to recycle, so the row exists even if the
     * ListView never laid it out.
     */
    private static View row(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * Returns the drawable resource id that the row's icon was created from, as recorded by
     * Robolectric.
     */
    private static int icon(ListView list, int position) {
        return shadowOf(((ImageView) row(list, position, R.id.fp_iv_icon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void generatesDownloadLinksForAPageAndRefusesBlockedSitesAndPagesWithoutMedia() throws Exception {
        // api keeps the working API URL so it can be restored after the failure case.
        String base = serve(), api = System.getProperty("api.url");
        // none.html has a title but no video or source tag.
        generate(base + "none.html");
        assertEquals("This url not supported or no media found!", ShadowToast.getTextOfLatestToast());
        generate("https://www.youtube.com/watch?v=1");
        assertEquals("We cannot allow to download videos form this website.", ShadowToast.getTextOfLatestToast());
        System.setProperty("api.url", base + "gone/%1$s"); // the API fails
        // No file matches the gone/ path, so the server's "/" handler answers 404 with an empty
        // body.
        generate(base + "clip.html");
        // Restored before the assertion, so a failing check cannot leave the broken URL behind.
        // serve() does not replace the property once it is set.
        System.setProperty("api.url", api);
        assertEquals("This url not supported or no media found!", ShadowToast.getTextOfLatestToast());
        Dialog dialog = generate(base + "clip.html");
        assertTrue(dialog.isShowing());
        assertEquals("My Clip", text(dialog.findViewById(R.id.text)));
        assertEquals("01:02:05", text(dialog.findViewById(R.id.duration)));
        ImageView thumbnail = dialog.findViewById(R.id.image);
        // The thumbnail is set after the dialog appears, so it is awaited rather than checked at
        // once.
        await(() -> thumbnail.getDrawable() != null);
        ListView links = dialog.findViewById(R.id.ListView);
        assertEquals(MEDIA.length, links.getCount());
        for (int i = 0; i < MEDIA.length; i++) {
            assertEquals(MEDIA[i][2], text(row(links, i, R.id.label)));
            assertEquals((i + 1) + ".00 KB", text(row(links, i, R.id.size)));
        }
        ShadowMediaMetadataRetriever.reset(); // no duration known
        // Generating again rebuilds the dialog while no duration metadata is registered.
        assertEquals("", text(generate(base + "clip.html").findViewById(R.id.duration)));
    }

    @Test
    public void downloadsTheTappedLinkWithTheExtensionOfItsLabel() throws Exception {
        String base = serve();
        ListView links = generate(base + "clip.html").findViewById(R.id.ListView);
        // The expected folder while no path has been saved in preferences.
        File folder = new File(Environment.getExternalStorageDirectory(), "all_video_downloader");
        for (int i = 0; i < MEDIA.length; i++) {
            if (i == 4) // the folder chosen in the picker
                activity.getSharedPreferences("Video Downloader", Context.MODE_PRIVATE).edit().putString("path", (folder = new File(folder, "Movies/Clips")).getPath()).commit();
            // The row index serves as both position and id.
            links.performItemClick(null, i, i);
            // This DownloadManager is the platform service, not the app's service class of the
            // same name.
            DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(GeneratingDownloadLinks.downloadID);
            String title = "My Clip:" + MEDIA[i][2];
            assertEquals(base + MEDIA[i][0], shadowOf(request).getUri().toString());
            assertEquals(title, shadowOf(request).getTitle().toString());
            // The name is the title with spaces turned into hyphens plus the row's extension, so
            // row 0 gives "My-Clip:(video)-720p---mp4.mp4". From row 4 on, the folder is the saved
            // Movies/Clips path.
            assertEquals(new File(folder, title.replace(" ", "-") + MEDIA[i][3]).getPath(), shadowOf(request).getDestination().getPath());
            assertEquals("Downloading Start!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void choosesTheDownloadFolder() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // Creates exactly one folder and one file at the storage root, so the picker must list two
        // rows. The check also fails if either one already existed.
        assertTrue(new File(movies, "Clips").mkdirs() && new File(movies.getParentFile(), "notes.txt").createNewFile());
        activity.findViewById(R.id.folder).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPicker.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the picker is built from it here.
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.fp_list);
        assertEquals(2, list.getCount());
        // listFiles() gives no fixed order, so the folder's position is looked up rather than
        // assumed.
        int folder = ((FilePojo) list.getItemAtPosition(0)).isFolder() ? 0 : 1;
        assertEquals("Movies", ((FilePojo) list.getItemAtPosition(folder)).getName());
        assertEquals(R.drawable.fp_folder, icon(list, folder));
        assertEquals(R.drawable.fp_file, icon(list, 1 - folder));
        // Tapping the folder moves into Movies, whose only entry is Clips.
        list.performItemClick(null, folder, folder);
        assertEquals("Clips", ((FilePojo) list.getItemAtPosition(0)).getName());
        picker.findViewById(R.id.fp_choose).performClick();
        // The saved path is the folder being shown, Movies, not the Clips entry listed inside it.
        assertEquals(movies.getPath(), picker.getSharedPreferences("Video Downloader", Context.MODE_PRIVATE).getString("path", null));
        assertTrue(picker.isFinishing());
    }
}

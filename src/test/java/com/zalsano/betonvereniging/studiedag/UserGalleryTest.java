/*
 * Drives the user gallery through the app's own activities against a local server that is started
 * once for the class and read back after each change. A single test runs as Anna and then as
 * Pieter, and every step depends on the albums, images and log-outs made before it. Along the way
 * it makes, renames and deletes albums, adds images through a faked image-picker result, and
 * deletes, saves and shares an image. The helpers build row and grid views straight from the
 * adapters, type into the dialog shown last, and fetch the server's copy of the gallery. Each
 * screen step is then checked against what the server stored.
 */
package com.zalsano.betonvereniging.studiedag;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.activities.DownloadImageActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.TutorialActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.activities.UserGalleryActivity;
import com.zalsano.betonvereniging.studiedag.activities.UserGalleryListActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserContentModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user gallery: albums made, renamed and deleted; images added with the image picker, deleted,
 * saved and shared, and the shared ones in another user's shared gallery; a log-out leaves no
 * private album behind for the next user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserGalleryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called without a text and its replacement, so the server is started with no change to
        // its data.
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void albumsAndTheirImagesAreKeptAndShared() throws Exception {
        MainActivity main = AppDriver.startApp().get();
        UserGalleryListActivity albums = openGallery(main, "anna@example.nl", "welkom01");
        final ListView list = (ListView) albums.findViewById(R.id.list_view);

        // The menu item goes straight to onOptionsItemSelected as a RoboMenuItem, so no menu is
        // inflated; enter then fills the name dialog this opens.
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.activities_action_new_album));
        enter("Excursie");
        // The list fills only after the server answers, so the test waits for the row instead of
        // checking it at once.
        AppDriver.runUntil("the first album", () -> AppDriver.rows(list).contains("Excursie"));
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.activities_action_new_album));
        enter("Lezingen");
        AppDriver.runUntil("the second album", () -> AppDriver.rows(list).contains("Lezingen"));

        // An empty name is ignored; another one renames the album.
        rowButton(list, "Excursie", R.id.edit).performClick();
        // An empty name is confirmed, and the server's copy must still hold the old title; the
        // gallery text is the assertion message, so a failure shows what the server holds.
        enter("");
        assertTrue(gallery(), gallery().contains("\"title\":\"Excursie\""));
        rowButton(list, "Excursie", R.id.edit).performClick();
        enter("Excursie Rotterdam");
        AppDriver.runUntil("the renamed album", () -> AppDriver.rows(list).contains("Excursie Rotterdam"));
        // Removing asks for confirmation first, and OK is clicked in the dialog shown last.
        rowButton(list, "Lezingen", R.id.remove).performClick();
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        AppDriver.runUntil("the deleted album gone", () -> !AppDriver.rows(list).contains("Lezingen"));
        // Compared as a whole string, so exactly one album is left: the renamed one.
        assertEquals("[Excursie Rotterdam]", AppDriver.rows(list).toString());
        assertFalse(gallery(), gallery().contains("Lezingen"));
        assertTrue(gallery(), gallery().contains("\"title\":\"Excursie Rotterdam\""));

        // Two images picked with the image picker; the first one deleted.
        AppDriver.click(list, "Excursie Rotterdam");
        // Before any image the grid holds one item, the add tile; addImage taps it as the last
        // position.
        UserGalleryActivity album = AppDriver.follow(albums, UserGalleryActivity.class).get();
        final GridView grid = (GridView) album.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addImage(album, grid, Color.RED);
        // Counts include the add tile: one image gives 2 and two images give 3.
        AppDriver.runUntil("the first image", () -> grid.getAdapter().getCount() == 2);
        addImage(album, grid, Color.BLUE);
        AppDriver.runUntil("the second image", () -> grid.getAdapter().getCount() == 3);
        String first = url(grid, 0);
        String second = url(grid, 1);
        assertTrue(gallery(), gallery().contains(first) && gallery().contains(second));
        // The long click selects the image, and the delete menu item then acts on that selection.
        longClick(grid, 0);
        album.onOptionsItemSelected(new RoboMenuItem(R.id.gallery_action_delete));
        AppDriver.runUntil("the deleted image gone", () -> grid.getAdapter().getCount() == 2);
        // The kept image moves to position 0, and its URL is the one that is later saved and
        // shared.
        assertEquals(second, url(grid, 0));
        assertFalse(gallery(), gallery().contains(first));

        // The image saved; then shared, and a third one not.
        addImage(album, grid, Color.YELLOW);
        // The new image comes after the kept one, so position 0 still holds `second`, as the
        // download and share checks below expect.
        AppDriver.runUntil("the third image", () -> grid.getAdapter().getCount() == 3);
        // A plain tap opens a dialog of choices; clicking its download label starts
        // DownloadImageActivity with the image URL as an extra.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), album.getString(R.string.label_download));
        DownloadImageActivity download = AppDriver.follow(album, DownloadImageActivity.class).get();
        assertEquals(second, download.getIntent().getStringExtra(DownloadImageActivity.ARG_URL));
        // Only position 0 is selected, so only `second` is shared; the yellow image stays private,
        // and Pieter's single-item shared grid confirms this.
        longClick(grid, 0);
        album.onOptionsItemSelected(new RoboMenuItem(R.id.gallery_action_share));
        AppDriver.waitFor(album, album.getString(R.string.gallery_images_shared));

        // Another user finds it, and only it, in the shared gallery.
        main.findViewById(R.id.base_nav_log_out).performClick();
        SplashActivity splash = AppDriver.follow(main, SplashActivity.class).get();
        main = AppDriver.follow(splash, MainActivity.class).get();
        // The first start with the event's content shows its tutorial once.
        AppDriver.follow(main, TutorialActivity.class);
        albums = openGallery(main, "pieter@example.nl", "welkom02");
        // Pieter's own list is empty, so Anna's albums are not listed for him.
        assertEquals(0, AppDriver.rows(albums.findViewById(R.id.list_view)).size());
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.activities_action_shared_gallery));
        UserGalleryActivity shared = AppDriver.follow(albums, UserGalleryActivity.class).get();
        final GridView sharedGrid = (GridView) shared.findViewById(R.id.grid_view);
        // The shared grid has no add tile, so a count of 1 means exactly one image.
        AppDriver.runUntil("the shared image", () -> sharedGrid.getAdapter().getCount() == 1);
        assertEquals(second, url(sharedGrid, 0));
        assertTrue(Steps.get("meetandmatchsecure.svc/user/sharedgallery").contains(second));

        // Pieter's own album, not shared, is not in Anna's shared gallery after he logs out.
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.activities_action_new_album));
        enter("Netwerken");
        final ListView pieters = (ListView) albums.findViewById(R.id.list_view);
        AppDriver.runUntil("Pieter's album", () -> AppDriver.rows(pieters).contains("Netwerken"));
        AppDriver.click(pieters, "Netwerken");
        UserGalleryActivity own = AppDriver.follow(albums, UserGalleryActivity.class).get();
        final GridView ownGrid = (GridView) own.findViewById(R.id.grid_view);
        addImage(own, ownGrid, Color.GREEN);
        // 2 with the add tile, so one image has been added to Pieter's album.
        AppDriver.runUntil("Pieter's image", () -> ownGrid.getAdapter().getCount() == 2);
        main.findViewById(R.id.base_nav_log_out).performClick();
        // No tutorial is followed this time because it shows only on the first start with the
        // event's content.
        main = AppDriver.follow(AppDriver.follow(main, SplashActivity.class).get(), MainActivity.class).get();
        albums = openGallery(main, "anna@example.nl", "welkom01");
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.activities_action_shared_gallery));
        GridView annasShared = (GridView) AppDriver.follow(albums, UserGalleryActivity.class).get().findViewById(R.id.grid_view);
        // An empty grid can't tell a finished fetch from one not yet made, so the test waits for
        // the cached user_shared_gallery entry in Settings. It then idles the main looper so the
        // grid is updated before its count is read.
        AppDriver.runUntil("the shared gallery fetched", () -> Settings.get().getString("user_shared_gallery") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Zero, because Pieter's green image was never shared.
        assertEquals(0, annasShared.getAdapter().getCount());
    }

    /**
     * Opens the user gallery from the home screen, signing in with the e-mail address and password.
     */
    private static UserGalleryListActivity openGallery(MainActivity main, String email, String password) {
        // The module is opened before signing in; signIn completes the prompt this brings up, and
        // only then does the album list start.
        AppDriver.openModule(main, "Mijn foto's");
        Steps.signIn(main, email, password);
        return AppDriver.follow(main, UserGalleryListActivity.class).get();
    }

    /**
     * Types the text in the dialog shown last and confirms it.
     */
    private static void enter(String text) {
        // Takes the dialog shown last, so each call must come straight after the action that
        // opened its dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Steps.find(dialog, EditText.class).setText(text);
        AppDriver.click(dialog, "OK");
    }

    /**
     * Builds each row afresh from the adapter and returns the requested button from the first row
     * in which AppDriver.find finds the title. If no row matches, it throws an AssertionError
     * listing the rows.
     */
    private static View rowButton(ListView list, String title, int button) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.find(row, title) != null) {
                return row.findViewById(button);
            }
        }
        throw new AssertionError(title + " is not in " + AppDriver.rows(list));
    }

    /**
     * Taps the add tile and picks a new JPEG file of one colour in the image picker.
     */
    private static void addImage(Activity album, GridView grid, Color color) throws Exception {
        // The add tile is the last item, so its position is count minus one. For example, with two
        // images the count is 3 and the tap goes to position 2, which is also passed as the id.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
        // The tap must start a pick of external images. That intent is taken off the
        // started-activity queue and answered with receiveResult, as if the picker had returned a
        // file.
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A 64 by 48 image filled with a single colour is written as JPEG to a temp file, and the
        // file URI is returned as the result's data.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        File file = File.createTempFile("picked", ".jpg");
        ImageIO.write(image, "jpg", file);
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void longClick(GridView grid, int position) {
        // Calls the grid's long-click listener directly with a freshly built view, passing the
        // position as the id as well.
        AdapterView.OnItemLongClickListener listener = grid.getOnItemLongClickListener();
        listener.onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static String url(GridView grid, int position) {
        // The URL of the UserContentModel at that position serves as the image's identity in the
        // server and intent checks.
        return ((UserContentModel) grid.getAdapter().getItem(position)).getUrl();
    }

    /**
     * The signed-in user's gallery as the server keeps it.
     */
    private static String gallery() throws Exception {
        // Fetched again on every call, so each assertion sees the server's state at that moment.
        return Steps.get("meetandmatchsecure.svc/user/gallery");
    }
}

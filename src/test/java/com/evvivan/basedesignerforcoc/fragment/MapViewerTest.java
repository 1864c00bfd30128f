/*
 * Tests favourites and the map viewer opened from a list row. The heart in a row adds and removes
 * the favourite in FavoriteDatabase on both hall screens. The viewer shows the downloaded 40 by 30
 * picture without keeping its file open and toggles its own heart. The list row shows that change
 * only once the viewer is dismissed. A failed download shows the viewer's empty layout, and the
 * floating window first asks for the overlay permission, then starts FloatWindow with the local
 * path.
 */
package com.evvivan.basedesignerforcoc.fragment;

import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.drawableRes;
import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.page;
import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.basedesignerforcoc.FloatWindow;
import com.evvivan.basedesignerforcoc.MainActivity;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.util.FavoriteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewerTest {
    @Rule
    public ServedFolder dropbox = new ServedFolder();

    @Test
    public void theHeartOfARowAddsAndRemovesTheFavourite() throws Exception {
        dropbox.map("hall_9_farming/a.png", 1000);
        dropbox.map("build_hall_3/b.png", 1000);
        MainActivity main = startMain();
        FavoriteDatabase favorites = new FavoriteDatabase(main).open();

        RecyclerView.ViewHolder row = page(main, 0).recyclerView.findViewHolderForAdapterPosition(0);
        toggleHeart(row);
        // findFavoriteId gives -1 when the path has no favourite, so any other value means it was
        // stored.
        assertTrue(favorites.findFavoriteId("/hall_9_farming/a.png") != -1);
        assertEquals(R.drawable.ic_favorite, drawableRes(heart(page(main, 0).recyclerView)));
        // The holder is looked up again because the rebind after the tap may have replaced the one
        // used before.
        toggleHeart(page(main, 0).recyclerView.findViewHolderForAdapterPosition(0));
        assertEquals(-1, favorites.findFavoriteId("/hall_9_farming/a.png"));
        assertEquals(R.drawable.ic_favorite_border, drawableRes(heart(page(main, 0).recyclerView)));

        BuilderFragment builder = MapListTest.showBuilder(main);
        toggleHeart(builder.mapRecyclerView.findViewHolderForAdapterPosition(0));
        assertTrue(favorites.findFavoriteId("/build_hall_3/b.png") != -1);
        assertEquals(R.drawable.ic_favorite, drawableRes(heart(builder.mapRecyclerView)));
        toggleHeart(builder.mapRecyclerView.findViewHolderForAdapterPosition(0));
        assertEquals(-1, favorites.findFavoriteId("/build_hall_3/b.png"));
        assertEquals(R.drawable.ic_favorite_border, drawableRes(heart(builder.mapRecyclerView)));
    }

    @Test
    public void theViewerShowsTheMapTogglesItsFavouriteAndTheListRedrawsOnDismiss() throws Exception {
        dropbox.map("hall_9_farming/a.png", 1000);
        MainActivity main = startMain();
        SlidePageFragment farming = page(main, 0);

        ViewMapFragment viewer = openViewer(main, farming.recyclerView);
        assertNotNull(viewer.thumbView.getDrawable());
        // 40 is the width of the picture ServedFolder.map writes, so the viewer holds the real
        // file and not a placeholder.
        assertEquals(40, viewer.thumbView.getDrawable().getIntrinsicWidth());
        // The viewer must have closed the file it loaded the picture from.
        assertFalse("the downloaded map is still open", openInThisProcess(viewer.localPath));
        assertEquals(View.VISIBLE, viewer.popUpView.getVisibility());
        assertEquals(R.drawable.ic_favorite_border, drawableRes(viewer.favoriteView));

        viewer.favoriteView.performClick();
        assertEquals(R.drawable.ic_favorite, drawableRes(viewer.favoriteView));
        assertEquals(viewer.favoriteId, new FavoriteDatabase(main).open().findFavoriteId("/hall_9_farming/a.png"));
        // The row behind the viewer still shows the empty heart; it is expected to change only
        // after dismiss.
        assertEquals(R.drawable.ic_favorite_border, drawableRes(heart(farming.recyclerView)));

        viewer.dismiss();
        AppStart.settle(() -> drawableRes(heart(farming.recyclerView)) == R.drawable.ic_favorite);
        assertEquals(R.drawable.ic_favorite, drawableRes(heart(farming.recyclerView)));
    }

    @Test
    public void aMapThatFailsToDownloadShowsTheEmptyLayout() throws Exception {
        // The file is listed first and deleted afterwards, so the row exists but the download of
        // its map fails.
        File gone = dropbox.map("hall_9_farming/gone.png", 1000);
        MainActivity main = startMain();
        gone.delete();

        ViewMapFragment viewer = openViewer(main, page(main, 0).recyclerView);
        assertEquals(View.VISIBLE, viewer.emptyLayout.getVisibility());
        assertEquals(View.GONE, viewer.popUpView.getVisibility());
    }

    @Test
    public void theFloatingWindowAsksForTheOverlayPermissionThenShowsTheMap() throws Exception {
        dropbox.map("hall_9_farming/a.png", 1000);
        MainActivity main = startMain();
        ViewMapFragment viewer = openViewer(main, page(main, 0).recyclerView);

        // Without the overlay permission a tap starts the system settings screen for it and no
        // service.
        viewer.popUpView.performClick();
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        viewer.popUpView.performClick();
        // Each permitted tap starts two services; the first intent is used below only to create
        // the FloatWindow service, and the second must name FloatWindow and carry the map's local
        // path.
        Intent close = shadowOf(main.getApplication()).getNextStartedService();
        Intent show = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(FloatWindow.class.getName(), show.getComponent().getClassName());
        assertEquals(viewer.localPath, show.getStringExtra("path"));

        // startCommand(0, 1) delivers the first intent; the show intent is then delivered by hand
        // so the window count can be compared before and after.
        FloatWindow window = Robolectric.buildService(FloatWindow.class, close).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(window.getSystemService(Context.WINDOW_SERVICE));
        int shown = windowManager.getViews().size();
        window.onStartCommand(show, 0, 2);
        List<View> views = windowManager.getViews();
        assertEquals(shown + 1, views.size());
        // The added window's view is the ImageView from FloatWindow.createView, holding the 40 px
        // wide picture.
        assertEquals(40, ((ImageView) views.get(shown)).getDrawable().getIntrinsicWidth());
    }

    /**
     * Taps the first row and waits until the viewer fragment exists and its spinner is no longer
     * visible, so the download has finished or failed.
     */
    private static ViewMapFragment openViewer(MainActivity main, RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppStart.settle(() -> AppStart.viewer(main) != null
                && AppStart.viewer(main).spinner.getVisibility() != View.VISIBLE);
        return AppStart.viewer(main);
    }

    /** Whether a file descriptor of this process still points at the file. */
    private static boolean openInThisProcess(String file) throws IOException {
        // Compared by real path, since the links under /proc/self/fd point at resolved paths and a
        // symlinked temporary folder would otherwise not match.
        Path real = Paths.get(file).toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (Files.readSymbolicLink(descriptor).equals(real)) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    /** Taps the heart, then lets the list bind its rows again. */
    private static void toggleHeart(RecyclerView.ViewHolder row) {
        row.itemView.findViewById(R.id.iv_li_favorite).performClick();
        // A condition that is already true makes settle idle the main looper once for 100 ms and
        // return.
        AppStart.settle(() -> true);
    }

    private static ImageView heart(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_li_favorite);
    }
}

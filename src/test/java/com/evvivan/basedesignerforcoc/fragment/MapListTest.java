/*
 * Tests how the town hall and builder hall screens list maps from the served folder. Maps are
 * listed newest modification time first, and each of the four town hall pages reads its own
 * hall_N_title folder. A level pick is saved to preferences and shown in the title, and every list
 * reloads; of two quick picks the last one wins. A missing folder shows the empty layout, which
 * reloads on tap. The helpers startMain, page and showBuilder return only once a listing has
 * landed.
 */
package com.evvivan.basedesignerforcoc.fragment;

import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.page;
import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.paths;
import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.basedesignerforcoc.MainActivity;
import com.evvivan.basedesignerforcoc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {
    @Rule
    public ServedFolder dropbox = new ServedFolder();

    @Test
    public void townHallPagesListTheirFoldersNewestFirstAcrossListingPages() throws Exception {
        // Neither write order nor name order gives new, mid, old, so the expected order can only
        // come from sorting by the modified seconds 3000, 2000, 1000.
        dropbox.map("hall_9_farming/old.png", 1000);
        dropbox.map("hall_9_farming/new.png", 3000);
        dropbox.map("hall_9_farming/mid.png", 2000);
        dropbox.map("hall_9_hybrid/h.png", 1000);
        dropbox.map("hall_9_trophy/t.png", 1000);
        dropbox.map("hall_9_war/w.png", 1000);

        MainActivity main = startMain();

        // Nothing is saved yet, so level 9 is the level the screen starts at.
        assertEquals("Town Hall 9", main.getTitle().toString());
        // Pages 0 to 3 hold the farming, hybrid, trophy and war folders of the current level.
        assertEquals(Arrays.asList("/hall_9_farming/new.png", "/hall_9_farming/mid.png", "/hall_9_farming/old.png"),
                paths(page(main, 0).entries));
        assertEquals(Collections.singletonList("/hall_9_hybrid/h.png"), paths(page(main, 1).entries));
        assertEquals(Collections.singletonList("/hall_9_trophy/t.png"), paths(page(main, 2).entries));
        assertEquals(Collections.singletonList("/hall_9_war/w.png"), paths(page(main, 3).entries));
    }

    @Test
    public void pickingATownHallLevelSavesItAndReloadsEveryPage() throws Exception {
        for (String title : new String[]{"farming", "hybrid", "trophy", "war"}) {
            dropbox.map("hall_10_" + title + "/" + title + ".png", 1000);
        }
        MainActivity main = startMain();

        // In rv_town_hall_list_2 position 2 holds level 10 and, as a later test shows, position 1
        // holds level 11, so higher levels come first.
        RecyclerView levels = main.findViewById(R.id.rv_town_hall_list_2);
        levels.findViewHolderForAdapterPosition(2).itemView.performClick();

        // Default -1 makes a missing save fail the check instead of passing on a default.
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(main).getInt("town_hall_level", -1));
        assertEquals("Town Hall 10", main.getTitle().toString());
        String[] titles = {"farming", "hybrid", "trophy", "war"};
        for (int i = 0; i < 4; i++) {
            assertEquals(Collections.singletonList("/hall_10_" + titles[i] + "/" + titles[i] + ".png"),
                    paths(page(main, i).entries));
        }
    }

    @Test
    public void builderHallListsItsFolderAndPickingALevelSavesIt() throws Exception {
        dropbox.map("build_hall_3/first.png", 1000);
        dropbox.map("build_hall_3/second.png", 2000);
        dropbox.map("build_hall_5/five.png", 1000);
        MainActivity main = startMain();

        BuilderFragment builder = showBuilder(main);
        // With nothing saved the builder screen starts at level 3, also listed newest first.
        assertEquals("Builder Hall 3", main.getTitle().toString());
        assertEquals(Arrays.asList("/build_hall_3/second.png", "/build_hall_3/first.png"), paths(builder.mapEntries));

        // The builder level picker uses the id rv_town_hall_list; here position 3 is level 5, and
        // in the next test position 4 is level 4.
        RecyclerView levels = main.findViewById(R.id.rv_town_hall_list);
        levels.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The builder reload runs off the main thread, so wait for its progress bar to hide before
        // checking.
        AppStart.settle(() -> builder.progressBar.getVisibility() == View.GONE);

        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(main).getInt("builder_hall_level", -1));
        assertEquals("Builder Hall 5", main.getTitle().toString());
        assertEquals(Collections.singletonList("/build_hall_5/five.png"), paths(builder.mapEntries));
    }

    @Test
    public void pickingAnotherLevelBeforeTheListingLandsShowsOnlyThatLevel() throws Exception {
        // Both levels have folders on each screen, so a stale listing for the first pick arriving
        // late would show up in the pages and fail the checks.
        for (String folder : new String[]{"hall_10_farming", "hall_11_farming", "hall_10_hybrid", "hall_11_hybrid",
                "build_hall_4", "build_hall_5"}) {
            dropbox.map(folder + "/" + folder + ".png", 1000);
        }
        MainActivity main = startMain();
        RecyclerView townLevels = main.findViewById(R.id.rv_town_hall_list_2);
        RecyclerView.ViewHolder eleven = townLevels.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder ten = townLevels.findViewHolderForAdapterPosition(2);
        // The two taps run back to back with no settle between them, so the level 11 listing can
        // still be in flight when level 10 is picked.
        eleven.itemView.performClick();
        ten.itemView.performClick();
        assertEquals(Collections.singletonList("/hall_10_farming/hall_10_farming.png"), paths(page(main, 0).entries));
        assertEquals(Collections.singletonList("/hall_10_hybrid/hall_10_hybrid.png"), paths(page(main, 1).entries));

        BuilderFragment builder = showBuilder(main);
        RecyclerView builderLevels = main.findViewById(R.id.rv_town_hall_list);
        RecyclerView.ViewHolder four = builderLevels.findViewHolderForAdapterPosition(4);
        RecyclerView.ViewHolder five = builderLevels.findViewHolderForAdapterPosition(3);
        four.itemView.performClick();
        five.itemView.performClick();
        AppStart.settle(() -> builder.progressBar.getVisibility() == View.GONE);
        assertEquals(Collections.singletonList("/build_hall_5/build_hall_5.png"), paths(builder.mapEntries));
    }

    @Test
    public void aMissingFolderShowsTheEmptyLayoutAndATapLoadsAgain() throws Exception {
        // Nothing was mapped, so the farming folder does not exist and the page shows its empty
        // layout.
        MainActivity main = startMain();
        SlidePageFragment farming = page(main, 0);
        assertEquals(View.VISIBLE, farming.emptyLayout.getVisibility());

        // The file is added after the first listing, so only the tap can have picked it up.
        dropbox.map("hall_9_farming/late.png", 1000);
        farming.emptyLayout.performClick();
        AppStart.settle(() -> ServedFolder.loaded(farming));
        assertEquals(View.GONE, farming.emptyLayout.getVisibility());
        assertEquals(Collections.singletonList("/hall_9_farming/late.png"), paths(farming.entries));

        BuilderFragment builder = showBuilder(main);
        assertEquals(View.VISIBLE, builder.emptyLayout.getVisibility());
        dropbox.map("build_hall_3/late.png", 1000);
        builder.emptyLayout.performClick();
        AppStart.settle(() -> builder.progressBar.getVisibility() == View.GONE);
        assertEquals(View.GONE, builder.emptyLayout.getVisibility());
        assertEquals(Collections.singletonList("/build_hall_3/late.png"), paths(builder.mapEntries));
    }

    /**
     * Opens the builder screen from the menu and waits until it is attached under its tag and its
     * first listing has hidden the progress bar, since the fragment transaction commits
     * asynchronously.
     */
    static BuilderFragment showBuilder(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.nav_builder_hall);
        AppStart.settle(() -> main.getSupportFragmentManager().findFragmentByTag("BuilderFragment") != null
                && ((BuilderFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderFragment"))
                .progressBar.getVisibility() == View.GONE);
        return (BuilderFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderFragment");
    }
}

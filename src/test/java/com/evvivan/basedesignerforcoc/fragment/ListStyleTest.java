/*
 * Checks that the list style menu item flips the saved preference and switches every town hall
 * page, and a builder screen opened later, between a staggered grid and a linear list. The second
 * test measures an AutofitRecyclerView on its own to check how its column count follows its width.
 */
package com.evvivan.basedesignerforcoc.fragment;

import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.page;
import static com.evvivan.basedesignerforcoc.fragment.ServedFolder.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evvivan.basedesignerforcoc.MainActivity;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.control.AutofitRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListStyleTest {
    /**
     * Nothing is put in the served folder, so the pages load with no maps and only their layout
     * managers are checked.
     */
    @Rule
    public ServedFolder dropbox = new ServedFolder();

    @Test
    public void theMenuFlipsThePreferenceAndTheShownScreensLayout() {
        MainActivity main = startMain();
        SlidePageFragment farming = page(main, 0);
        // Grid first, since the preference is read with default true.
        assertTrue(farming.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);

        shadowOf(main).clickMenuItem(R.id.nav_list_style);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_list_view_style", true));
        assertTrue(farming.recyclerView.getLayoutManager() instanceof LinearLayoutManager);
        assertTrue(page(main, 1).recyclerView.getLayoutManager() instanceof LinearLayoutManager);

        // The builder screen is created after the flip, so its list layout has to come from the
        // saved preference.
        BuilderFragment builder = MapListTest.showBuilder(main);
        assertTrue(builder.mapRecyclerView.getLayoutManager() instanceof LinearLayoutManager);
        shadowOf(main).clickMenuItem(R.id.nav_list_style);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_list_view_style", false));
        assertTrue(builder.mapRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);
    }

    @Test
    public void theGridsSpanCountFollowsItsWidth() {
        AutofitRecyclerView grid = new AutofitRecyclerView(Robolectric.buildActivity(MainActivity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.columnWidth, "100px").build());
        grid.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // With columnWidth 100px, 350 px gives 3 columns, the 50 px left over being dropped; 60
        // px, narrower than one column, still gets 1.
        assertEquals(3, grid.getStaggeredLayoutManager().getSpanCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        assertEquals(1, grid.getStaggeredLayoutManager().getSpanCount());
    }
}

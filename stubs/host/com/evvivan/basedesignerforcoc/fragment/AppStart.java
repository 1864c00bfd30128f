// Stand-in for the device and its launcher: starts the app under Robolectric against the Dropbox
// stand-in and prints what its screens show. It asserts nothing and is no part of `mvn test`; run
// it with `mvn -q test -Dtest=AppStart` (-Ddropbox.folder=DIR serves another folder).
package com.evvivan.basedesignerforcoc.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.v2.files.Metadata;
import com.evvivan.basedesignerforcoc.MainActivity;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.SplashScreen;
import com.evvivan.basedesignerforcoc.model.HallLevel;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (DropboxServer dropbox = DropboxServer.start(new File(System.getProperty("dropbox.folder", "stubs/dropbox")))) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            System.out.println("Splash: " + launch.getComponent().getShortClassName() + ", finished " + splash.get().isFinishing());

            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TownFragment town = (TownFragment) main.getSupportFragmentManager().findFragmentByTag("TownFragment");
            System.out.println("Title: " + main.getTitle());
            TabLayout tabs = main.findViewById(R.id.tabs);
            StringBuilder tabTitles = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabTitles.append(i == 0 ? "" : ", ")
                        .append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText());
            }
            System.out.println("Tabs: " + tabTitles);
            System.out.println("Levels: " + titles(town.cachedTownHalls));
            for (int i = 0; i < tabs.getTabCount(); i++) {
                town.viewPager.setCurrentItem(i);
                SlidePageFragment page = (SlidePageFragment) town.pagerAdapter.getFragmentAt(i);
                settle(() -> page.progressBar.getVisibility() == View.GONE);
                printRows(tabTitles.toString().split(", ")[i], page.getView(), page.entries);
            }

            town.viewPager.setCurrentItem(0);
            SlidePageFragment farming = (SlidePageFragment) town.pagerAdapter.getFragmentAt(0);
            settle(() -> farming.recyclerView.findViewHolderForAdapterPosition(0) != null);
            farming.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
            settle(() -> viewer(main) != null && viewer(main).spinner.getVisibility() != View.VISIBLE);
            ViewMapFragment viewer = viewer(main);
            Drawable map = viewer.thumbView.getDrawable();
            System.out.println("Viewer: " + viewer.path + (map == null ? ", no picture"
                    : ", picture " + map.getIntrinsicWidth() + "x" + map.getIntrinsicHeight() + " shown"));
            viewer.dismiss();

            shadowOf(main).clickMenuItem(R.id.nav_builder_hall);
            settle(() -> main.getSupportFragmentManager().findFragmentByTag("BuilderFragment") != null);
            BuilderFragment builder = (BuilderFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderFragment");
            settle(() -> builder.progressBar.getVisibility() == View.GONE);
            System.out.println("Title: " + main.getTitle());
            System.out.println("Levels: " + titles(builder.townHalls));
            printRows(builder.buildFolder, builder.getView(), builder.mapEntries);

            RecyclerView levels = main.findViewById(R.id.rv_town_hall_list);
            levels.findViewHolderForAdapterPosition(4).itemView.performClick();
            settle(() -> builder.progressBar.getVisibility() == View.GONE);
            System.out.println("Title: " + main.getTitle());
            printRows(builder.buildFolder, builder.getView(), builder.mapEntries);
        }
    }

    static ViewMapFragment viewer(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ViewMapFragment) {
                return (ViewMapFragment) fragment;
            }
        }
        return null;
    }

    private static String titles(List<HallLevel> levels) {
        StringBuilder texts = new StringBuilder();
        for (HallLevel level : levels) {
            texts.append(texts.length() == 0 ? "" : ", ").append(level.getTitle());
        }
        return texts.toString();
    }

    private static void printRows(String title, View page, List<? extends Object> entries) {
        RecyclerView list = page.findViewById(R.id.rv_map);
        settle(() -> !thumbnailStates(list, entries.size()).contains("not loaded"));
        System.out.println("Page " + title + (page.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                ? ": empty layout shown" : ":"));
        List<String> states = thumbnailStates(list, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            System.out.println("  " + ((Metadata) entries.get(i)).getPathDisplay() + "  thumbnail " + states.get(i));
        }
    }

    /** Picasso's own drawable replaces the placeholder once a thumbnail has loaded. */
    private static List<String> thumbnailStates(RecyclerView list, int count) {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            Drawable thumbnail = row == null ? null : ((ImageView) row.itemView.findViewById(R.id.iv_li_thumb)).getDrawable();
            boolean loaded = thumbnail instanceof BitmapDrawable && thumbnail.getClass() != BitmapDrawable.class;
            states.add(row == null ? "not laid out" : loaded ? "loaded" : "not loaded");
        }
        return states;
    }

    /** Runs the main looper while background work lands, until done or about ten seconds. */
    static void settle(BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

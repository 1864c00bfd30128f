/*
 * Main screen that puts either the town hall or the builder hall screen into one container, each
 * under a fixed fragment tag, as picked from the options menu. The menu can also flip the saved
 * list or grid preference and pass it to whichever of the two screens is showing. It can also open
 * a dialog whose WebView loads the help page. The two screens report the picked level through
 * listener callbacks, which put the hall name and number in the title.
 */
package com.evvivan.basedesignerforcoc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evvivan.basedesignerforcoc.fragment.BuilderFragment;
import com.evvivan.basedesignerforcoc.fragment.TownFragment;
import com.evvivan.basedesignerforcoc.util.HelpUrl;

/**
 * Hosts TownFragment and BuilderFragment under the tags that ViewMapFragment looks up, and shows
 * the chosen hall level in the title.
 */
public class MainActivity extends AppCompatActivity implements
        TownFragment.OnTownHallChangedListener, BuilderFragment.OnHallChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a first start: after recreation the fragment manager restores the shown screen
        // itself, and a new transaction here would replace it with a fresh town hall screen.
        if (savedInstanceState == null) {
            showFragment(TownFragment.newInstance(""), "TownFragment");
        }
    }

    /**
     * replace removes whatever screen is in the container, so only one of the two exists at a
     * time; the tag is the name findFragmentByTag is called with elsewhere.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_town_hall:
                showFragment(TownFragment.newInstance(""), "TownFragment");
                return true;
            case R.id.nav_builder_hall:
                showFragment(BuilderFragment.newInstance(""), "BuilderFragment");
                return true;
            case R.id.nav_list_style:
                switchListStyle();
                return true;
            case R.id.nav_help:
                WebView helpView = new WebView(this);
                helpView.loadUrl(new HelpUrl().getUrl());
                new AlertDialog.Builder(this).setView(helpView)
                        .setPositiveButton(android.R.string.ok, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Flips "pref_list_view_style" (true is the grid) and applies it to the screen shown.
     */
    private void switchListStyle() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read with default true, so with nothing saved the first tap stores false and switches to
        // the list.
        boolean grid = !preferences.getBoolean("pref_list_view_style", true);
        preferences.edit().putBoolean("pref_list_view_style", grid).apply();
        // Only the screen now in the container is updated; if it is neither of the two, the new
        // value is only saved.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof TownFragment) {
            ((TownFragment) shown).setListStyle(grid);
        } else if (shown instanceof BuilderFragment) {
            ((BuilderFragment) shown).setListStyle(grid);
        }
    }

    @Override
    public void onLevelChanged(int level) {
        // Level 9, for example, gives the title string followed by a space and 9.
        setTitle(getString(R.string.title_town_hall) + " " + level);
    }

    @Override
    public void onHallChanged(int hallNumber) {
        setTitle(getString(R.string.title_builder_hall) + " " + hallNumber);
    }
}

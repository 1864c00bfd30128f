/*
 * Robolectric tests for help: the menu item opens a dialog whose WebView loads the default help
 * asset, and under a Vietnamese locale HelpUrl returns the Vietnamese page.
 */
package com.evvivan.basedesignerforcoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.evvivan.basedesignerforcoc.util.HelpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void helpShowsTheDefaultPageForAnotherLanguage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_help);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        // AlertDialog puts the view given to setView inside the frame with this id, so its first
        // child is the WebView.
        ViewGroup custom = help.findViewById(androidx.appcompat.R.id.custom);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) custom.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "vi")
    public void helpIsInVietnameseOnAVietnameseDevice() {
        assertEquals("file:///android_asset/help_vi.html", new HelpUrl().getUrl());
    }
}

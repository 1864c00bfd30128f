/*
 * JUnit rule that serves a temporary folder through DropboxServer during each test, which the test
 * fills with map. Its static helpers start MainActivity and reach town hall pages only after their
 * listing has finished. They also read back listed paths and drawable resource ids.
 */
package com.evvivan.basedesignerforcoc.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.dropbox.core.v2.files.Metadata;
import com.evvivan.basedesignerforcoc.MainActivity;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.DropboxServer;

/** A folder that the test writes, served by the Dropbox stand-in while the test runs. */
class ServedFolder extends TemporaryFolder {
    private DropboxServer dropbox;

    @Override
    protected void before() throws Throwable {
        // The root folder must exist before the server starts on it.
        super.before();
        dropbox = DropboxServer.start(getRoot());
    }

    @Override
    protected void after() {
        // Closed before super.after deletes the folder the server is serving.
        dropbox.close();
        super.after();
    }

    /** Writes a small picture at path, modified at the given second. */
    File map(String path, long modifiedSecond) throws IOException {
        File file = new File(getRoot(), path);
        file.getParentFile().mkdirs();
        // Every map is a blank 40 by 30 PNG; the viewer tests rely on that 40 px width.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        // setLastModified takes milliseconds, so second 3000 becomes 3,000,000 ms, the time by
        // which MapListTest expects lists to be ordered.
        file.setLastModified(modifiedSecond * 1000);
        return file;
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for page 0 to exist and then for its listing to finish.
        AppStart.settle(() -> town(main).pagerAdapter.getFragmentAt(0) != null
                && loaded((SlidePageFragment) town(main).pagerAdapter.getFragmentAt(0)));
        return main;
    }

    static TownFragment town(MainActivity main) {
        return (TownFragment) main.getSupportFragmentManager().findFragmentByTag("TownFragment");
    }

    /** Shows page i of the town hall screen once its listing has landed. */
    static SlidePageFragment page(MainActivity main, int i) {
        town(main).viewPager.setCurrentItem(i);
        AppStart.settle(() -> town(main).pagerAdapter.getFragmentAt(i) != null
                && loaded((SlidePageFragment) town(main).pagerAdapter.getFragmentAt(i)));
        return (SlidePageFragment) town(main).pagerAdapter.getFragmentAt(i);
    }

    static boolean loaded(SlidePageFragment page) {
        // A page whose progressBar is still null counts as not loaded.
        return page.progressBar != null && page.progressBar.getVisibility() == View.GONE;
    }

    static List<String> paths(List<?> entries) {
        List<String> paths = new ArrayList<>();
        for (Object entry : entries) {
            paths.add(((Metadata) entry).getPathDisplay());
        }
        return paths;
    }

    static int drawableRes(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Robolectric's shadow records which resource id the drawable was created from.
        return shadowOf(drawable).getCreatedFromResId();
    }
}

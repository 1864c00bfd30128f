/*
 * Exercises FavoriteDatabase on Robolectric's SQLite: insert, lookup by path, listing, and removal
 * by id and by path. It then checks that closing the database and the cursors leaves nothing that
 * CloseGuard reports as leaked.
 */
package com.evvivan.basedesignerforcoc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDatabaseTest {

    @Test
    public void favouritesAreFoundListedAndRemovedByIdOrPath() {
        FavoriteDatabase favorites = new FavoriteDatabase(RuntimeEnvironment.getApplication()).open();
        // The padded name and path show that the path is stored trimmed, since the lookup without
        // spaces finds it.
        long first = favorites.insertFavorite(" first ", " /hall_9_farming/a.png ");
        favorites.insertFavorite("", "/hall_9_war/b.png");

        assertEquals(first, favorites.findFavoriteId("/hall_9_farming/a.png"));
        assertEquals(-1, favorites.findFavoriteId("/hall_9_farming/none.png"));
        try (Cursor all = favorites.getAllFavorites()) {
            assertEquals(2, all.getCount());
        }

        // Removal gives true only when a row went away, so a second removal of the same id or path
        // gives false.
        assertTrue(favorites.removeFavoriteById(first));
        assertFalse(favorites.removeFavoriteById(first));
        assertEquals(-1, favorites.findFavoriteId("/hall_9_farming/a.png"));
        assertTrue(favorites.removeFavoriteByPath("/hall_9_war/b.png"));
        assertFalse(favorites.removeFavoriteByPath("/hall_9_war/b.png"));
        try (Cursor all = favorites.getAllFavorites()) {
            assertEquals(0, all.getCount());
        }
        favorites.close();
        assertEquals("resources left open", 0, ShadowCloseGuard.getErrors().size());
    }
}

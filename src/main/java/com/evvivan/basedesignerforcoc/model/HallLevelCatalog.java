/*
 * Builds the lists of hall levels shown to the user, one for town halls and one for builder halls.
 * Every call creates a new list of new HallLevel objects. Each title is the localized hall name
 * from string resources followed by a space and the level number. Both lists run from the highest
 * level down to 2.
 */
package com.evvivan.basedesignerforcoc.model;

import android.content.Context;
import android.content.res.Resources;

import com.evvivan.basedesignerforcoc.R;

import java.util.ArrayList;
import java.util.List;

public class HallLevelCatalog {
    /**
     * Taken from the context at construction so that titles follow the app's current locale
     * resources.
     */
    private Resources resources;
    private Context context;

    public HallLevelCatalog(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }


    /**
     * Eleven entries, levels 12 down to 2, so index 0 is level 12. Its title is the
     * title_town_hall string plus " 12".
     */
    public final List<HallLevel> getTownHallLevels() {
        final List<HallLevel> levels = new ArrayList<>();

        levels.add(new HallLevel(R.drawable.town_hall_12, 12, resources.getString(R.string.title_town_hall) + " 12"));
        levels.add(new HallLevel(R.drawable.town_hall_11, 11, resources.getString(R.string.title_town_hall) + " 11"));
        levels.add(new HallLevel(R.drawable.town_hall_10, 10, resources.getString(R.string.title_town_hall) + " 10"));
        levels.add(new HallLevel(R.drawable.town_hall_9, 9, resources.getString(R.string.title_town_hall) + " 9"));
        levels.add(new HallLevel(R.drawable.town_hall_8, 8, resources.getString(R.string.title_town_hall) + " 8"));
        levels.add(new HallLevel(R.drawable.town_hall_7, 7, resources.getString(R.string.title_town_hall) + " 7"));
        levels.add(new HallLevel(R.drawable.town_hall_6, 6, resources.getString(R.string.title_town_hall) + " 6"));
        levels.add(new HallLevel(R.drawable.town_hall_5, 5, resources.getString(R.string.title_town_hall) + " 5"));
        levels.add(new HallLevel(R.drawable.town_hall_4, 4, resources.getString(R.string.title_town_hall) + " 4"));
        levels.add(new HallLevel(R.drawable.town_hall_3, 3, resources.getString(R.string.title_town_hall) + " 3"));
        levels.add(new HallLevel(R.drawable.town_hall_2, 2, resources.getString(R.string.title_town_hall) + " 2"));
        return levels;

    }

    /**
     * Seven entries, levels 8 down to 2, each paired with its builder_hall drawable.
     */
    public final List<HallLevel> getBuilderHallLevels() {
        final List<HallLevel> levels = new ArrayList<>();


        levels.add(new HallLevel(R.drawable.builder_hall_8, 8, resources.getString(R.string.title_builder_hall) + " 8"));
        levels.add(new HallLevel(R.drawable.builder_hall_7, 7, resources.getString(R.string.title_builder_hall) + " 7"));
        levels.add(new HallLevel(R.drawable.builder_hall_6, 6, resources.getString(R.string.title_builder_hall) + " 6"));
        levels.add(new HallLevel(R.drawable.builder_hall_5, 5, resources.getString(R.string.title_builder_hall) + " 5"));
        levels.add(new HallLevel(R.drawable.builder_hall_4, 4, resources.getString(R.string.title_builder_hall) + " 4"));
        levels.add(new HallLevel(R.drawable.builder_hall_3, 3, resources.getString(R.string.title_builder_hall) + " 3"));
        levels.add(new HallLevel(R.drawable.builder_hall_2, 2, resources.getString(R.string.title_builder_hall) + " 2"));
        return levels;

    }
}

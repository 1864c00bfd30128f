/*
 * Holds one hall entry: a drawable resource ID, a numeric level and a display title. The selected
 * flag starts false and has no accessor here.
 */
package com.evvivan.basedesignerforcoc.model;

//Store information of different levels of Town Hall and BuilderHall level
public class HallLevel {
    private int drawableRes;
    private int level;
    private String title;
    private boolean selected = false;

    public HallLevel() {
    }

    public HallLevel(int drawableRes, int level, String title) {
        this.drawableRes = drawableRes;
        this.level = level;
        this.title = title;
        this.selected = false;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }
}

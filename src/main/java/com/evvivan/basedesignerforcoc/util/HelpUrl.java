package com.evvivan.basedesignerforcoc.util;

import java.util.Locale;

/**
 * Picks the help page asset by the device's default language: Vietnamese ("vi") gets help_vi.html
 * and every other language gets help.html.
 */
public class HelpUrl {

    public String getUrl() {
        String locale = Locale.getDefault().getLanguage();
        Locale displayLocale = new Locale(locale);
        String displayLanguage = displayLocale.getLanguage();
        String url = "file:///android_asset/help.html";

        switch (displayLanguage) {
            case "vi":
                url = "file:///android_asset/help_vi.html";
                break;
            default:
                url = "file:///android_asset/help.html";
                break;

        }
        return url;
    }
}

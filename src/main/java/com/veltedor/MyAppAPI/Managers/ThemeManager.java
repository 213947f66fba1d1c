/*
 * Holds the app-wide theme in a static field and fills ApplicationTheme colors from a map of color
 * strings parsed with Color.parseColor. A missing key leaves its color as it was, except that
 * mainLight, mainDark and mutedButton fall back to other colors. Because of those fallbacks,
 * navbar must be read before mainLight, mainLight before mainDark, and accent before mutedButton.
 * setCurrentThemeFromDictionary starts from a fresh theme so values from an earlier theme do not
 * carry over.
 */
package com.veltedor.MyAppAPI.Managers;

import android.graphics.Color;

import com.veltedor.MyAppAPI.Models.ApplicationTheme;

import java.util.Map;

public class ThemeManager {
    public static ApplicationTheme currentTheme = new ApplicationTheme();

    /**
     * The reference is stored as is, so later updates to that same object change the current
     * theme.
     */
    public static void setTheme(ApplicationTheme theme) {
        currentTheme = theme;
    }
    public static void updateThemeFromDictionary(ApplicationTheme themeToUpdate, Map<String, String> themeDictionary) {
        // An empty or null map returns before any fallback is applied.
        if ((themeDictionary == null) || (themeDictionary.size() == 0)) {
            return;
        }
        if (themeDictionary.containsKey("darkText")) {
            // Color.parseColor throws IllegalArgumentException on an unparseable string, leaving
            // the colors set before it already changed.
            themeToUpdate.darkTextColor = Color.parseColor(themeDictionary.get("darkText"));
        }
        if (themeDictionary.containsKey("mediumText")) {
            themeToUpdate.mediumTextColor = Color.parseColor(themeDictionary.get("mediumText"));
        }
        if (themeDictionary.containsKey("lightText")) {
            themeToUpdate.lightTextColor = Color.parseColor(themeDictionary.get("lightText"));
        }

        if (themeDictionary.containsKey("icon")) {
            themeToUpdate.iconColor = Color.parseColor(themeDictionary.get("icon"));
        }

        if (themeDictionary.containsKey("navbar")) {
            themeToUpdate.navBarColor = Color.parseColor(themeDictionary.get("navbar"));
        }
        if (themeDictionary.containsKey("accent")) {
            themeToUpdate.accentColor = Color.parseColor(themeDictionary.get("accent"));
        }

        if (themeDictionary.containsKey("mainLight")) {
            themeToUpdate.mainThemeLightColor = Color.parseColor(themeDictionary.get("mainLight"));
        } else {
            // Uses navBarColor as just parsed, or the theme's existing value if navbar was absent.
            themeToUpdate.mainThemeLightColor = themeToUpdate.navBarColor; // Monochrome
        }
        if (themeDictionary.containsKey("mainDark")) {
            themeToUpdate.mainThemeDarkColor = Color.parseColor(themeDictionary.get("mainDark"));
        } else {
            // Without mainLight or mainDark, both end up as the navbar color.
            themeToUpdate.mainThemeDarkColor = themeToUpdate.mainThemeLightColor; // Flat
        }

        if (themeDictionary.containsKey("attention")) {
            themeToUpdate.attentionColor = Color.parseColor(themeDictionary.get("attention"));
        }

        if (themeDictionary.containsKey("mutedButton")) {
            themeToUpdate.mutedButtonColor = Color.parseColor(themeDictionary.get("mutedButton"));
        } else {
            // Falls back to accentColor, which was parsed above or left as it was.
            themeToUpdate.mutedButtonColor = themeToUpdate.accentColor;
        }

        if (themeDictionary.containsKey("overlay")) {
            themeToUpdate.overlayColor = Color.parseColor(themeDictionary.get("overlay"));
            if (android.graphics.Color.alpha(themeToUpdate.overlayColor) == 255) {
                // Only a fully opaque overlay is changed: alpha becomes 181 of 255 and RGB is
                // kept, so "#FF0000" becomes 0xB5FF0000. An overlay given with its own alpha below
                // 255 stays as given.
                themeToUpdate.overlayColor = android.graphics.Color.argb(181, android.graphics.Color.red(themeToUpdate.overlayColor), android.graphics.Color.green(themeToUpdate.overlayColor), android.graphics.Color.blue(themeToUpdate.overlayColor));
            }
        }

        if (themeDictionary.containsKey("lightBG")) {
            themeToUpdate.lightBGColor = android.graphics.Color.parseColor(themeDictionary.get("lightBG"));
        }
        if (themeDictionary.containsKey("mediumBG")) {
            themeToUpdate.mediumBGColor = android.graphics.Color.parseColor(themeDictionary.get("mediumBG"));
        }
        if (themeDictionary.containsKey("darkBG")) {
            themeToUpdate.darkBGColor = android.graphics.Color.parseColor(themeDictionary.get("darkBG"));
        }
    }
    public static void setCurrentThemeFromDictionary(Map<String, String> themeDictionary) {
        // currentTheme points to the new object before it is filled, so a parse exception leaves
        // it partly set.
        currentTheme = new ApplicationTheme(); // Remove any cached values (e.g. overlay, light, medium, and dark BG's, main theme light/dark, etc.)
        updateThemeFromDictionary(currentTheme, themeDictionary);
    }
}

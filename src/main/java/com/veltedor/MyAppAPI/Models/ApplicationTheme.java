/*
 * Holds the app's color and font-size values, built in three passes by the constructor. First come
 * fixed font sizes, then hard-coded default colors, then overrides read from the ThemeJson string
 * resource and applied through ThemeManager. Each pass overwrites fields set before it, so the
 * field initializers only matter for fields the first two passes leave alone, such as the
 * social-network colors, darkTextColor, lightTextColor and attentionColor. Any failure while
 * loading settings leaves the values from the first two passes in place.
 */
package com.veltedor.MyAppAPI.Models;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.R;
import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.util.HashMap;
import java.util.Map;

public class ApplicationTheme {

    //Defaults we know we always want
    private static int overlayHex = Color.parseColor("#B5004E54"); //semi-transparent dark teal
    /**
     * These static defaults are parsed once, when the class is initialized, and setupDefaults
     * copies them into instance fields.
     */
    private static int accentHex = Color.parseColor("#00A99D"); //lighter accent color
    private static int darkMainHex = Color.parseColor("#00877D"); //darker main color
    private static int viewBackgroundHex = Color.parseColor("#E9E9E9"); //light gray background


    //Header
    public int navBarColor = Color.parseColor("#000000");
    public int darkTextColor = Color.parseColor("#000000");
    public int mediumTextColor = Color.parseColor("#AAAAAA");
    public int lightTextColor = Color.parseColor("#FFFFFF");
    public int twitterColor = Color.parseColor("#FF28AAE1");
    public int facebookColor = Color.parseColor("#FF3460A1");
    public int instagramColor = Color.parseColor("#FFBC2A8D");

    //Icon colors
    public int iconColor = Color.parseColor("#AAAAAA");
    public int accentColor = Color.parseColor("#000000");
    public int mainThemeLightColor = Color.parseColor("#AAAAAA"); //Lighter main theme color
    public int mainThemeDarkColor = Color.parseColor("#000000"); //Darker main theme color
    public int attentionColor = Color.parseColor("#FF6978"); //Attention getting color like red
    public int mutedButtonColor = Color.parseColor("#000000");
    public int overlayColor = Color.parseColor("#B5004E54");

    //Backgrounds
    public int lightBGColor = Color.parseColor("#FFFFFF"); // Light background
    public int mediumBGColor = Color.parseColor("#FFFFFF"); // Medium bg color
    public int darkBGColor = Color.parseColor("#E9E9E9"); //Dark background

    //Fonts
    public int myAppFont = 17;
    public int giantTitleFont = 17;
    public int majorTitleFont = 17;
    public int largeTitleFont = 17;
    public int mediumTitleFont = 17;
    public int regularTitleFont = 17;
    public int smallTitleFont = 17;
    public int tinyTitleFont = 17;



    public ApplicationTheme() {
        setupFonts();
        setupDefaults();
        loadFromSettings();
    }

    private void setupFonts() {
        myAppFont = 17;
        giantTitleFont = 65;
        majorTitleFont = 18;
        largeTitleFont = 16;
        mediumTitleFont = 15;
        regularTitleFont = 15;
        smallTitleFont = 13;
        tinyTitleFont = 10;
    }

    private void setupDefaults() {
        // Order matters here: mainThemeLightColor copies navBarColor and mutedButtonColor copies
        // accentColor, so moving those lines above their sources would copy the field-initializer
        // values instead.
        navBarColor = accentHex;
        mainThemeLightColor = navBarColor;
        mainThemeDarkColor = darkMainHex;
        mediumTextColor = Color.parseColor("#D3D3D3");
        iconColor = accentHex;
        accentColor = accentHex;
        mutedButtonColor = accentColor;
        overlayColor = overlayHex;
        lightBGColor = Color.parseColor("#FFFFFF");
        mediumBGColor = viewBackgroundHex;
        darkBGColor = Color.parseColor("#404040");
    }

    private void loadFromSettings() {
        try {
            // AppContext.context must be set before a theme is created; if it is null, the
            // resulting exception is caught and the defaults remain.
            Context context = AppContext.context;
            String themeJsonString = context.getResources().getString(R.string.ThemeJson);

            // Each JSON value is read with getAsString, so numbers become their text and a nested
            // object, array or null throws. ThemeManager is only called after the whole map is
            // built, so such a failure applies no overrides at all.
            JsonObject jsonObject = new JsonParser().parse(themeJsonString).getAsJsonObject();
            Map<String, String> themeDictionary = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                themeDictionary.put(entry.getKey(), entry.getValue().getAsString());
            }

            ThemeManager.updateThemeFromDictionary(this, themeDictionary);
        } catch (Exception ex) {
            //keep the defaults
        }
    }
}

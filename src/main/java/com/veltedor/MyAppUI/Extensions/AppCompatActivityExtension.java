package com.veltedor.MyAppUI.Extensions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.veltedor.MyAppAPI.Models.ApplicationTheme;

/**
 * Base activity that colors the action bar and status bar from an ApplicationTheme.
 */
public class AppCompatActivityExtension extends AppCompatActivity {

    public void setBarColorsForTheme(ApplicationTheme theme) {

        // Set the color of the nav header.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(theme.navBarColor));

        // Set the status bar color to a darker shade of the nav bar color.
        Window window = getWindow();
        // This flag is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        float[] hsv = new float[3];
        Color.colorToHSV(theme.navBarColor, hsv);
        // Keeps the hue and saturation but lowers the brightness by 20%, e.g. a value of 1.0
        // becomes 0.8.
        hsv[2] *= 0.8f;
        window.setStatusBarColor(Color.HSVToColor(hsv));
    }
}

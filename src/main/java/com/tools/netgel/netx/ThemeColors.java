package com.tools.netgel.netx;

import android.graphics.drawable.Drawable;

/**
 * The colours (int values), colour resource ids and drawable ids of the current style and theme
 * colour, built by NetworkScanner.applyTheme.
 */
public class ThemeColors {

    ThemeColor themeColor;

    // Colours.
    public int transparentColor;
    public int whiteColor;
    public int lightGreyColor;
    public int darkGreyColor;
    public int titleBarColor;
    public int overlayColor;
    public int lightLightAccentColor;
    public int lightAccentColor;
    public int darkAccentColor;
    public int darkDarkAccentColor;
    public int textColor;
    public int secondaryTextColor;
    public int accentTextColor;
    public int backgroundColor;
    public int itemBackgroundColor;
    public int dividerColor;
    public int offlineColor;
    public int iconColor;

    // Colour resource ids.
    public int darkAccentColorId;
    public int itemBackgroundColorId;

    // Drawable ids.
    public int uploadIcon;
    public int downloadIcon;
    public int checkboxSelector;
    public int wifiLowIcon;
    public int wifiMediumIcon;
    public int wifiHighIcon;
    public int wifiIcon;
    public int circleIcon;
    public int editIcon;
    public int editMacIcon;
    public int addIcon;
    public int clickBackground;
    public int dialogBackground;
    public int arrowIcon;
    public int checkIcon;
    public int wakeOnLanIcon;
    public int deleteCheckIcon;
    public int deleteIcon;
    public int notesIcon;

    public Drawable selectedBackground;
}

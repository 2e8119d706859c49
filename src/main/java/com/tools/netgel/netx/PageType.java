/*
 * Page kinds; DeviceToolsFragment sends LinearLayout as the "pageType" extra.
 */
package com.tools.netgel.netx;

public enum PageType { Main, NavigationDrawer, LinearLayout }

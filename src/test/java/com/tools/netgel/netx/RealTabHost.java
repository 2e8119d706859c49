package com.tools.netgel.netx;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run (set for all tests in robolectric.properties): Robolectric's
 * built-in shadow keeps the tabs in a list of its own, never puts their indicators into the
 * TabWidget and finds the TabWidget only through an Activity, so the device page's
 * FragmentTabHost would have no tabs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The framework's own TabSpec, whose indicator the real TabHost builds.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

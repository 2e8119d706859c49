package com.tools.netgel.netx;

/**
 * Stand-in for SplashActivity while the real one in src/main/java is still kept out of the build
 * (it needs its layout and MainActivity): NetworkMonitorService's notification opens it. The pom's
 * splash-standin profile compiles this file only while layout/activity_splash.xml is missing
 * (under another file name, since the pom keeps SplashActivity.java out of every source root).
 */
class SplashActivity extends BaseFragmentActivity {
}

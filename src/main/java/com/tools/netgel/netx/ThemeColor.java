/*
 * The eight theme colour choices, from Orange to Blue_Grey.
 */
package com.tools.netgel.netx;

public enum ThemeColor { Orange, Red, Pink, Deep_Purple, Blue, Teal, Green, Blue_Grey }

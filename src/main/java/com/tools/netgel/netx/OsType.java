/*
 * Operating system categories, with Unknown as the first constant.
 */
package com.tools.netgel.netx;

public enum OsType { Unknown, Windows, Linux, Mac, VMWare }

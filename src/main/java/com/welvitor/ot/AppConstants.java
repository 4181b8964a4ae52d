/*
 * Holds one compile-time boolean constant, ENABLED, fixed at true.
 */
package com.welvitor.ot;

public final class AppConstants {
    public static final boolean ENABLED =true;
}

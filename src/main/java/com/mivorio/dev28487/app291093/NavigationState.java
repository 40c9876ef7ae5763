/*
 * Plain static fields shared by all activities; they are neither volatile nor synchronised.
 */
package com.mivorio.dev28487.app291093;

/** Navigation facts shared by the activities: depth below the root dashboard, and a back press. */
public final class NavigationState {
    public static int depth;
    public static boolean isBackPressed;

    private NavigationState() {
    }
}

/*
 * Exposes the same C2D_MESSAGE permission name as a constant under the resources package.
 */
package com.galnetra.battlerush.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnetra.battlerush.permission.C2D_MESSAGE";
    }
}

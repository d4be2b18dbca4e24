/*
 * Holds the app's custom permission name strings as constants in a nested permission class.
 */
package com.sylaria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sylaria.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.sylaria.permission.MAPS_RECEIVE";
    }
}

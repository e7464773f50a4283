/*
 * Holds one custom permission name as a string constant for code to reference.
 */
package com.readystatesoftware.mapviewballoons;

public final class Manifest {


    public static final class permission {


        public static final String C2D_MESSAGE = "ru.priveza.permission.C2D_MESSAGE";
    }
}

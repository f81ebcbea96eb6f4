/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.pelrerex.agentaliens;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelrerex.agentaliens.permission.C2D_MESSAGE";
    }
}

/*
 * Defines a single permission name string, used for broadcast receivers that are not exported.
 */
package com.android.fiioupdate;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.android.fiioupdate.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}

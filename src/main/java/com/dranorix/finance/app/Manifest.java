/*
 * Holds one permission name string, prefixed by this app's package.
 */
package com.dranorix.finance.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.dranorix.finance.app.permission.JPUSH_MESSAGE" ;
    }
}

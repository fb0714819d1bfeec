/*
 * Declares the push service permission name as a single string constant.
 */
package com.velsalio.ecardkeyc;

public final class Manifest {

    public static final class permission {
        public static final String MainActivity = "getui.permission.GetuiService.com.velsalio.ecardkeyc.MainActivity";
    }
}

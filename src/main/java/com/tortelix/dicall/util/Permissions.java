/*
 * Groups the permission names needed to place calls and to read and write contacts, as two arrays.
 */
package com.tortelix.dicall.util;

import android.Manifest;

public class Permissions {

    public static String[] phonePermissions = new String[]{
            Manifest.permission.CALL_PHONE
    };

    public static String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
}

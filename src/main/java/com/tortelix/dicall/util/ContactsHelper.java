/*
 * Creates or updates a device contact from a name and a mobile number through the contacts
 * provider. saveContact looks for any data row whose first data column equals the name. If one
 * exists, it rewrites the number on phone rows whose display name matches. Otherwise it calls
 * addContact, which writes a new raw contact and then its name row and its phone row. Both paths
 * need the contact permissions grouped in Permissions.
 */
package com.tortelix.dicall.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsHelper {

    /**
     * The raw contact is inserted first because its parsed id links the two data rows written
     * after it; the still-empty values give that raw contact no columns of its own.
     */
    public static void addContact(Context context, String name, String phone) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long id = ContentUris.parseId(uri);

        Uri numberUri = ContactsContract.Data.CONTENT_URI;
        values.put("raw_contact_id", id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(numberUri, values);
        // Cleared so the name columns are not written again into the phone row that follows.
        values.clear();

        values.put("raw_contact_id", id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        resolver.insert(numberUri, values);
        values.clear();
    }


    public static void saveContact(Context context, String name, String mobilePhone) {
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{ContactsContract.Data._ID},
                        ContactsContract.Data.DATA1 + "=?", new String[]{name}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getLong(cursor
                            .getColumnIndex(ContactsContract.Data._ID));
                    Uri phoneUri = ContactsContract.Data.CONTENT_URI;
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                            mobilePhone);
                    // Every phone row whose contact display name equals name gets the new number,
                    // so several contacts sharing one name are all changed together.
                    resolver.update(phoneUri, values,
                            ContactsContract.Data.MIMETYPE + "=? and "
                                    + ContactsContract.Contacts.DISPLAY_NAME + "=?",
                            new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, name});

                } else {
                    addContact(context, name, mobilePhone);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission, is printed and swallowed, so the caller
            // gets no signal either way.
            e.printStackTrace();
        }
    }
}

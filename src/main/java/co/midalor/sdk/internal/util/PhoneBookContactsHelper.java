/*
 * Queries the phone book's email entries asynchronously and reads the distinct addresses from the
 * resulting cursor.
 */
package co.midalor.sdk.internal.util;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookContactsHelper {
    public static void queryPhoneBookContacts(AsyncQueryHandler handler) {
        // Uses token 0 and a null cookie. The cursor arrives in the handler's onQueryComplete,
        // where parseContactsCursor can read it.
        handler.startQuery(0, null, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
    }

    /** The distinct email addresses the cursor holds; the cursor is closed. */
    public static List<String> parseContactsCursor(Cursor cursor) {
        List<String> emails = new ArrayList<>();
        if (cursor == null) {
            return emails;
        }
        try {
            // If the address column is missing, the loop never runs and the list stays empty.
            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
            while (column >= 0 && cursor.moveToNext()) {
                String email = cursor.getString(column);
                // The duplicate check is a linear scan, and it keeps addresses in first-seen
                // order.
                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        } finally {
            cursor.close();
        }
        return emails;
    }
}

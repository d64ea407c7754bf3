/*
 * Registers a ContactsProvider under the contacts authority that answers every query with two
 * fixed contacts, loads them through GetContactsInfo, and checks lookup by phone number. Spaces
 * and dashes are ignored when matching. With the boolean true, a number that lacks the stored
 * leading country code still matches, but with false it does not.
 */
package com.alterel.cleanhelper;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetContactsInfoTest {

	/** Stands in for the phone's own contacts provider. */
	public static class ContactsProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI and selection and fills whatever projection is asked for; MatrixCursor
		 * rejects a row whose value count differs from the column count, so the projection must
		 * have exactly two columns.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {"Alice", "555 123-4567"});
			c.addRow(new Object[] {"Bob", "+8613800138000"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String sel, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	@Test
	public void findsContactNamesByNumber() {
		// Creating it under ContactsContract.AUTHORITY sends the application's contact queries to
		// this provider.
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		GetContactsInfo info = GetContactsInfo.getInstance(RuntimeEnvironment.getApplication());
		// Loads the contact list before the lookups below.
		info.getContacts();

		assertEquals("Alice", info.getContactName("555-123 4567", false));
		assertEquals("Alice", info.getContactName("+15551234567", true));
		assertEquals("Bob", info.getContactName("13800138000", true));
		// Without the flag, the stored +86 prefix keeps the bare number from matching, and a miss
		// gives an empty string rather than null.
		assertEquals("", info.getContactName("13800138000", false));
		assertEquals("", info.getContactName("99999", true));
	}
}

/*
 * A contacts provider for tests, registered on the contacts authority, that always returns one
 * display_name column. A phone_lookup URI returns the name stored under exactly its last path
 * segment; any other URI lists every name in insertion order. The map is static, and install
 * clears it first, so each test sees only its own contacts.
 */
package com.evlenex.CallerReporter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/** The phone's contacts for a test: number to display name, served on the contacts authority. */
public class PhoneContacts extends ContentProvider {
	static final Map<String, String> byNumber = new LinkedHashMap<String, String>();

	static void install(String... numbersAndNames) {
		byNumber.clear();
		// Arguments come as number, name pairs; an odd count makes the last number read past the
		// array.
		for (int i = 0; i < numbersAndNames.length; i += 2)
			byNumber.put(numbersAndNames[i], numbersAndNames[i + 1]);
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
		if (uri.getPathSegments().get(0).equals("phone_lookup")) {
			if (byNumber.containsKey(uri.getLastPathSegment()))
				cursor.addRow(new Object[] { byNumber.get(uri.getLastPathSegment()) });
		} else {
			for (String name : byNumber.values())
				cursor.addRow(new Object[] { name });
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

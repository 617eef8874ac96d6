package de.caltalin.smstalk.libs.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wraps the content resolver of the given context for contact queries and keeps no cursor open
 * between calls.
 */
final class ContactLookup {
	private final ContentResolver resolver;

	public ContactLookup(Context con) {
		resolver = con.getContentResolver();
	}

	/**
	 * Returns the contact id of a phone number
	 *
	 * @param nr the phone number to lookup
	 * @return The contact ID, null if no contact matches, or the number itself if the lookup failed
	 */
	public String findContactId(String nr) {
		// Stays null when the query runs but matches no row, so callers can tell "no contact"
		// apart from a failed lookup.
		String contactId = null;

		// The number is URI-encoded so characters such as '+', '#' or spaces stay inside one path
		// segment of the filter URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nr));

		Cursor cursor = resolver.query(uri, new String[]{
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID},
				null,
				null,
				null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				// Each row overwrites the id, so with several matching contacts the id of the last
				// row is returned.
				do {
					contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
				} while (cursor.moveToNext());
			}

			cursor.close();
		} else {
			// A null cursor means the query itself failed. The number is returned in place of an
			// id, so callers must not assume the result is a contact id.
			contactId = nr;
		}

		return contactId;
	}

	/**
	 * Returns the photo uri by the given contact id.
	 *
	 * @param contactId the contact id
	 * @return the photo uri or null if no contact photo available
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Uri getContactPhotoUri(long contactId) {
		Uri contactPhotoUri;
		Cursor cursor;

		try {
			// Only rows of the photo MIME type match, so a contact without a photo yields no row
			// and ends as null.
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
					null,
					null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null; // no photo
			}
		} catch (Exception e) {
			// Any query failure, including a SecurityException, gives the same null as "no photo".
			e.printStackTrace();
			return null;
		}
		// The row is only used to confirm a photo exists. The returned URI is built from the
		// contact id, not read from the cursor.
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		cursor.close();

		// The display photo path is used from Ice Cream Sandwich on. Older versions use the photo
		// content directory instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			contactPhotoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		} else {
			contactPhotoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
		return contactPhotoUri;
	}

	/**
	 * Returns the photo uri by the given contact name.
	 *
	 * @param contactName the contacts display name
	 * @return the photo uri or null if no contact photo available
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Uri getContactPhotoUriByName(String contactName) {
		Uri contactPhotoUri;
		Cursor cursor;

		try {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.DISPLAY_NAME + "=" + DatabaseUtils.sqlEscapeString(contactName) + " AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
					null,
					null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null; // no photo
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		int contactId_idx = cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID);
		long idContacto = cursor.getLong(contactId_idx);
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idContacto);
		cursor.close();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			contactPhotoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		} else {
			contactPhotoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
		return contactPhotoUri;
	}

	@SuppressWarnings("deprecation")
	public Bitmap loadBitmap(Uri uri, Context con) {
		try {
			// Any failure to open or decode the image ends as null.
			return MediaStore.Images.Media.getBitmap(resolver, uri);
		} catch (FileNotFoundException fne) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

}

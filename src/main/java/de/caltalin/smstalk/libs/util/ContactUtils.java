/*
 * Reads the ContactsContract provider to find photos, IDs, numbers and display names by phone
 * number, name, email address or URI, and normalises numbers. Queries close their cursors before
 * returning. Lookups that fail mostly return null, while the display-name getters fall back to
 * their input. Photo lookups go through ContactLookup for the ID, photo URI and bitmap.
 */
package de.caltalin.smstalk.libs.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.ArrayList;

public class ContactUtils {

	/**
	 * A null number, a failed lookup (which returns the number itself) or a contact with no ID or
	 * photo URI gives null. The ID must be numeric, or Long.parseLong throws.
	 */
	public static Bitmap getContactPhotoByNumber(Context context, String canonicalNumber) {
		if (canonicalNumber == null)
			return null;
		final ContactLookup lookup = new ContactLookup(context);
		final String contactId = lookup.findContactId(canonicalNumber);
		if (contactId == null || contactId.equals(canonicalNumber))
			return null;
		final long contId = Long.parseLong(contactId);
		final Uri peopleUri = lookup.getContactPhotoUri(contId);
		if (peopleUri == null)
			return null;
		return lookup.loadBitmap(peopleUri, context);
	}
	
	/**
	 * Matches number exactly against the data1 column of any Data row, so its format must equal
	 * what is stored. It returns the _id of the first matching Data row, or null when there is no
	 * row or no cursor.
	 */
	public static String getContactIdByNumber(Context context, String number) {
        final Cursor contact = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[] { "_id" },
                "data1 = ?", new String[] { number }, null);

        if (contact != null) {
            if(contact.moveToNext()) {
            	String contactId = contact.getString(0);
            	contact.close();
            	return contactId;
            } else {
            	contact.close();
            	return null;
            }
        }
        return null;
    }

	/**
	 * Scans every contact and compares display names with case-sensitive equals. It collects the
	 * numbers of each matching contact that has any, so several contacts with the same name all
	 * contribute. Returns null rather than an empty list when nothing is found.
	 */
	public static ArrayList<String> getPhoneNumbersByName(Context context, String name) {
		if (name == null)
			return null;
		final ArrayList<String> numbers = new ArrayList<String>();
		final ContentResolver cr = context.getContentResolver();
		
		final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); 
		if(cur == null)
			return null;
		
		if (cur.getCount() > 0) {
		    while (cur.moveToNext()) {
		        String displName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		        if(displName != null && displName.equals(name)) {
		        	// HAS_PHONE_NUMBER is read as a string, hence parseInt before the comparison.
		        	if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
			        	String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			        	Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
			        	// A missing phone cursor skips only this contact.
			        	if (pCur == null)
			        		continue;
			        	while (pCur.moveToNext()) {
			       			String phoneNo = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			       			numbers.add(phoneNo);
			        	}
			        	pCur.close();
		        	}
		        }
		    }
		}
		cur.close();
		if(numbers.size() > 0)
			return numbers;
		else
			return null;
	}
	
	/**
	 * Keeps only ASCII digits; a plus counts only as the first non-blank character and is kept
	 * unless stripPlus is set. Example: " +1 (555) 010-99" gives "+155501099", or "155501099" with
	 * stripPlus. A null input throws.
	 */
	public static String normalizeNumber(String uncanonicalNumber, boolean stripPlus) {
		final boolean hasPlus = uncanonicalNumber.trim().startsWith("+");
		final String digits = uncanonicalNumber.replaceAll("[^0-9]", "");

		if(hasPlus && !stripPlus) {
			return "+" + digits;
		}

		return digits;
	}

    public static Bitmap getContactPhotoByName(Context context, String name) {
        if (name == null)
            return null;
        final ContactLookup lookup = new ContactLookup(context);
        final Uri peopleUri = lookup.getContactPhotoUriByName(name);
        if (peopleUri == null)
            return null;
        return lookup.loadBitmap(peopleUri, context);
    }

	/**
	 * True when the lookup yields a name that differs from the input. No match returns the number
	 * itself and gives false, as does a contact whose display name equals the number string.
	 */
	public static boolean isContact(String phoneNumber, Context context) {
		SmsTalkSettings.logInfo("SMS Talk ContactUtils", "Is a contact?");
		final String name = getDisplayNameOrNumber(phoneNumber, context);

		if(!name.equals(phoneNumber))
			return true;
		else
			return false;
	}

    public static String getDisplayNameOrNumber(final String phoneNumber, Context context) {
        final String name = lookupPhoneName(phoneNumber, context, true);
        if (name == null)
            return phoneNumber;
        return name;
    }
	
	/**
	 * Queries PhoneLookup with the URL-encoded number and reads only the first row; returnName
	 * picks DISPLAY_NAME, otherwise _ID. An IllegalArgumentException from the query, no cursor or
	 * no rows give null.
	 */
	private static String lookupPhoneName(final String phoneNumber, Context context, boolean returnName) {
		final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		Cursor lookupCursor;
		try {
			lookupCursor = context.getContentResolver().query(uri, new String[] {
					ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		} catch(IllegalArgumentException ex) {
			return null;	
		}
		if (lookupCursor == null)
			return null;

		String name = null;

		if (lookupCursor.getCount() > 0) {
			lookupCursor.moveToFirst();

			if (returnName) {
				name = lookupCursor.getString(lookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			} else {
				name = lookupCursor.getString(lookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
			}
		}
		lookupCursor.close();

		return name;
	}
	
	/**
	 * Starts from the address itself and replaces it with the first matching row's display name,
	 * which may be null if that column holds no value.
	 */
	public static String getEmailDisplayName(String emailAddress, Context context) {
	    Uri lookupUri = Uri.withAppendedPath(
	            ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
	            Uri.encode(emailAddress));
	    
	    final String[] PROJECTION = new String[] {
	            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
	            ContactsContract.CommonDataKinds.Email.TYPE,
	            ContactsContract.Contacts.DISPLAY_NAME};
	    
	    Cursor cursor = context.getContentResolver().query(
	    		lookupUri, PROJECTION, null, null, null);
	    String emailDisplayName = emailAddress;
	    if (cursor == null)
	        return emailDisplayName;
	    
	    if (cursor.moveToFirst()) {
	        emailDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    }

	    cursor.close();
	    return emailDisplayName;
	}
	
	/**
	 * Index 1 is DISPLAY_NAME in the projection; it is read from the first row of uri, and null is
	 * returned when there is no cursor or row.
	 */
	public static String getDisplayNameByUri(Uri uri, Context context) {
		final String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};
		final Cursor resultCursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (resultCursor == null)
			return null;
		
		if(resultCursor.moveToNext()) {
			String ret = resultCursor.getString(1);
			resultCursor.close();
			return ret;
		} else {
			resultCursor.close();
			return null;
		}
	}
}

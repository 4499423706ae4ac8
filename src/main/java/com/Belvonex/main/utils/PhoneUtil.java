/*
 * Reads the device's phone contacts, normalizes each number with libphonenumber, and sorts the
 * results into shared static lists: every parsed contact, local ones (same country code as the
 * current country) and valid foreign ones. fetchContacts fills those lists and must run before
 * getLocalNumbers, getInterNumbers or findContactByPhone read them. It also compares a
 * comma-joined digit signature with the one stored in default SharedPreferences to report whether
 * the contacts changed. Other helpers write contacts back through ContentProviderOperation
 * batches, tell whether a number is local, and format a country's current time from a per-country
 * offset cache.
 */
package com.Belvonex.main.utils;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.R;
import com.Belvonex.main.model.ContactItem;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PhoneUtil {

	private static final String TAG = "phoneUtils"; 

	// current contacts
	public static ArrayList<ContactItem> gContactsLocal;
	/**
	 * Filled only by fetchContacts, with contacts whose country code differs from the current one
	 * and whose number libphonenumber judges valid.
	 */
	public static ArrayList<ContactItem> gContactsInter;

	/**
	 * Holds each contact whose number parsed and formatted, in display-name order, including ones
	 * that land in neither sub-list; findContactByPhone scans it.
	 */
	public static ArrayList<ContactItem> gContactList;
	
	private static final String KEY_OLD_LOCAL = "OLD_LOCAL_CONTACTS";
	private static final String KEY_OLD_INTER = "OLD_INTER_CONTACTS";
	/**
	 * Key for the digit signature that fetchContacts compares against on each run.
	 */
	private static final String KEY_CONTACTS = "userContacts";
	private static final String KEY_CONTACT_FETCH_DATE = "lastContactFetch";
	
	/**
	 * Maps an upper-case country code, as Locale.getCountry returns it, to its zones;
	 * getAvailableTimeZones creates it lazily.
	 */
	private static HashMap<String, Set<TimeZone>>  availableTimezones;
	/**
	 * Caches a zone offset in milliseconds per country ISO string, using the exact case the caller
	 * passed as the key; each value is computed at the first lookup for that key and then reused.
	 */
	private static HashMap<String, Long> offsets = new HashMap<String, Long>();
    static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	/**
	 * Returns true only when this run's number signature differs from the stored one, and false
	 * when permission is missing or nothing changed.
	 */
	public static boolean fetchContacts(Context ctx) {
		boolean ret = false;

		// On API 23+ without READ_CONTACTS the three lists are reset to empty rather than left
		// null, so readers iterate nothing, and the method returns false.
		if (Build.VERSION.SDK_INT >= 23
				&& ActivityCompat.checkSelfPermission(ctx,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			gContactList = new ArrayList<ContactItem>();
			gContactsLocal = new ArrayList<ContactItem>();
			gContactsInter = new ArrayList<ContactItem>();
		} else {
			String[] projection = new String[] {
					ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LABEL,
					ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
			};
			// Selects phone-type data rows flagged as having a number, sorted by display name so
			// that rows with the same name sit next to each other for the duplicate check below.
			Cursor cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "= ? AND "
							+ ContactsContract.CommonDataKinds.Phone.MIMETYPE + "= ?",
					new String[] { "1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

			// Capacity is sized to the row count, which is an upper bound because rows can be
			// skipped.
			gContactList = new ArrayList<ContactItem>(cur.getCount());

			gContactsLocal = new ArrayList<ContactItem>();
			gContactsInter = new ArrayList<ContactItem>();

            // Refreshed before parsing because it is the default region that parse uses for
            // numbers written without a leading plus.
            Const.currentCountryIso = Const.getCurrentCountryIso();

            // Collects each accepted number's digits followed by a comma; this string is the
            // change signature stored under KEY_CONTACTS.
            StringBuilder currContacts = new StringBuilder();

			// go over all people and numbers
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// Only an immediate repeat of the same name and number is dropped; the same pair
			// separated by another row is kept.
			String prevName = "";
			String prevNumber = "";
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (phoneNumber == null || phoneNumber.length() == 0) {
					continue;
				}
				// For example "+44 (20) 7946-0000" becomes "+442079460000".
				phoneNumber = phoneNumber.replaceAll("[^0-9+]+", "");	// remove all non-phone-number characters
				// The length counts a leading plus, so "12-34" stripped to "1234" is skipped, as
				// is "+12345" (6 chars is the minimum).
				if(phoneNumber.length() < 6 ) {
					continue;
				}
				
				// skip consecutive duplicates of the same name and number
				if (prevName.equals(name) && prevNumber.equals(phoneNumber))
					continue;
				else {
					prevName = name;
					prevNumber = phoneNumber;
				}
				// The data row's own _ID, kept as the item's index.
				String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

				int phoneContactType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				String phoneContactLabel = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

				ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(),
				        phoneContactType, phoneContactLabel);

				final String tmpPhotoUri = cur.getString(
                        cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                // A missing thumbnail becomes Uri.EMPTY, so setImage receives a Uri rather than
                // null.
                Uri photoUri = (tmpPhotoUri == null) ? Uri.EMPTY : Uri.parse(tmpPhotoUri);

                Phonenumber.PhoneNumber numberProto = null;

                try {

                    // On a parse failure numberProto stays null and the contact is added to no
                    // list and gets no signature entry.
                    numberProto = phoneUtil.parse(phoneNumber, Const.currentCountryIso);

                } catch (NumberParseException e) {

                    System.err.println("NumberParseException was thrown: " + e.toString());

                }

                ContactItem personItem = new ContactItem();
                personItem.setIndex(id);
                personItem.setName(name);

                personItem.setImage(photoUri );
                if (numberProto != null){
                    try {
                        if(null != phoneUtil.getRegionCodeForNumber(numberProto)){
                            // The region code is lowercased, for example "GB" becomes "gb".
                            personItem.setCountryIso(phoneUtil.getRegionCodeForNumber(numberProto).toLowerCase());
                        }

                        boolean isMobileNumber = (phoneUtil.getNumberType(numberProto) == PhoneNumberUtil.PhoneNumberType.MOBILE);
                        personItem.setMobile(isMobileNumber);
                        // Only the first space is replaced, so "+44 20 7946 0000" becomes "+44-20
                        // 7946 0000".
                        String formatedNumber = phoneUtil
                                .format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceFirst(" ", "-");

                        personItem.setPhone(formatedNumber);

                        // The plus is removed so the signature holds digits only, for example
                        // "+442079460000" adds "442079460000,".
                        currContacts.append(phoneNumber.replaceAll("\\+","")).append(',');

                        // Added before classification, so the full list also keeps numbers that
                        // turn out neither local nor valid.
                        gContactList.add(personItem);
                        // A local match overwrites the ISO with the current one; when two regions
                        // share a calling code (for example current "CA" and a number from "US",
                        // both code 1), the item gets "ca".
                        if(Const.getCurrentCountryCode() == numberProto.getCountryCode()){
                            personItem.setCountryIso(Const.currentCountryIso.toLowerCase());
                            gContactsLocal.add(personItem);
                        } else if (phoneUtil.isValidNumber(numberProto)){
                            gContactsInter.add(personItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}

			// Closed once the loop ends; the preference comparison below needs only the built
			// string.
			cur.close();
            String result = currContacts.toString();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String oldContacts = prefs.getString(KEY_CONTACTS, "");

            // The whole string is compared, so a changed, added, removed or reordered number
            // yields true; an empty result with nothing stored yields false.
            if(oldContacts.equals(result)){
                ret = false;
            } else {
				// apply writes asynchronously, so the new signature may reach disk after this
				// method returns.
				prefs.edit().putString(KEY_CONTACTS, result).apply();
				ret = true;
            }
        }
		return ret;
	}

	/**
	 * Returns true when the number's country calling code equals the current one; parse failures
	 * and other errors give false.
	 */
	public static boolean isLocal(String number) {
		boolean ret = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {

            // Numbers without a plus are read in the current country's numbering plan.
            numberProto = phoneUtil.parse(number, Const.currentCountryIso);

        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());

        }
        // If parsing failed, numberProto is null and the resulting NullPointerException is caught
        // here, leaving ret false.
        try {
            // For example, with a current code of 33, "+33 1 23 45 67 89" is local and "+49 30
            // 123456" is not.
            if(Const.getCurrentCountryCode() == numberProto.getCountryCode()){
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}

	public static boolean isLocalPhoneNumber(String phoneNumber) {

		// Matches the national trunk form only: "0201234567" is true, while "00441234", "+441234"
		// and "2012345" are false.
		return !phoneNumber.startsWith("+") && !phoneNumber.startsWith("00") && phoneNumber.startsWith("0");

	}
	
	public static boolean hasSamePrefix(String phoneNumber){
		return true;
		
	}

	public static boolean isInternationalPhoneNumber(String phoneNumber) {

		return (!isLocalPhoneNumber(phoneNumber) && !hasSamePrefix(phoneNumber));

	}

	public static String getSimPhoneNumber() {
		return "";
	}

	public static String makeInternational(String in) {
		return "";
	}

	/**
	 * @param number
	 * @return true if number correct, shows Dialog if not
	 */
	public static boolean isNumCorrect(final Context ctx, String number) {
		// Shows an error dialog and returns false when the length is out of range.
		boolean ret = false;
		// Bounds are inclusive, 6 to 15 characters as given, so a plus or spaces count toward the
		// length.
		if (number.length() < 6 || number.length() > 15) {
			Const.showErrorDialog(ctx, ctx.getString(R.string.enterValidNumber));
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * get resource id of flag by code png name
	 */
	public static int getFlag(String name) {
		// getIdentifier returns 0 when no drawable named flag_ plus the name exists; Android
		// resource names are lowercase, so "GB" finds nothing while "gb" can.
		return FNApplication
				.getAppContext()
				.getResources()
				.getIdentifier(
						"drawable/flag_" + name,
						null,
						FNApplication.getAppContext().getPackageName());
	}

	/**
	 * Joins the rawPhone of each international contact with commas; an empty list gives "".
	 */
	public static String getInterNumbers() {
		StringBuffer sb = new StringBuffer();
		for(ContactItem item: gContactsInter){
			sb.append(item.getRawPhone()).append(",");
		}
		String outStr = "";
		if (sb != null && sb.length() > 0) {
			// Drops the trailing comma, so "a,b," becomes "a,b".
			sb.deleteCharAt(sb.length() - 1);
			outStr = sb.toString();
		}
		return outStr;
		
	}

	/**
	 * Same joining as getInterNumbers, over the local list.
	 */
	public static String getLocalNumbers() {

		StringBuffer sb = new StringBuffer();
		for(ContactItem item: gContactsLocal){
			sb.append(item.getRawPhone()).append(",");
		}
		String outStr = "";
		if (sb != null && sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			outStr = sb.toString();
		}
		return outStr;
	}
	
    /**
     * Returns the mobile country code, the first three chars of the operator string, as text.
     */
    public static String getMCC(Context ctx){

    	TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	String networkOperator = tel.getNetworkOperator();
    	int mcc = 0;
    	// An empty operator, for example with no network, leaves mcc at 0, so the method returns
    	// "0".
    	if (!TextUtils.isEmpty(networkOperator)) {
    		 // For example, "310260" gives 310.
    		 mcc = Integer.parseInt(networkOperator.substring(0, 3));
    	}
    	
        return mcc+"";
        
    }

    /**
     * Returns the SIM's country ISO as TelephonyManager reports it, or null if the call throws.
     */
    public static String simCountryIso(Context ctx){
    	String simCountryIso = null;
     	TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	tel.getNetworkOperator();
    	try {
    		simCountryIso = tel.getSimCountryIso();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return simCountryIso;
    }
    	
    /**
     * Parses with the current country as the default region, then returns the number's region
     * lowercased; for example "+49 30 123456" gives "de".
     */
    public static String getIso(String number){
    	
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {

            numberProto = phoneUtil.parse(number, Const.currentCountryIso);

        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());

        }
        // Returns "" when the number has no region or does not parse.
        return (null != numberProto && null != phoneUtil.getRegionCodeForNumber(numberProto) ? phoneUtil.getRegionCodeForNumber(numberProto).toLowerCase() : "");
    }
    
    
	/**
	 * Linear scan that compares rawPhone exactly and returns the first match, or null.
	 */
	public static ContactItem findContactByPhone(String phone) {
		// A null list or a null rawPhone throws inside the loop; the catch turns that into a null
		// result.
		try {
			for (ContactItem item : gContactList) {
				if (item.getRawPhone().equals(phone)) {
					return item;
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		  }

		return null;
	}
	
	
	/**
	 * Returns the current time in the given country as HH:mm, or the device's own time when no ISO
	 * is given.
	 */
	public static String getLocalTimeOfCountry(String countryIso) {
			// A GMT calendar holds the current instant, which is shifted below before formatting.
			TimeZone tz = TimeZone.getTimeZone("GMT");
			Calendar cal = Calendar.getInstance(tz);
			String ret = "";

		if (countryIso != null && !countryIso.isEmpty()) {
			
			// The offset is resolved only on a cache miss, using the upper-cased code for the zone
			// lookup.
			if (offsets.get(countryIso) == null) {
				int index = 0;
				// For RU the element at position 20 of the zone set's array is used instead of the
				// first one.
				if (countryIso.toUpperCase().equals("RU"))
					index = 20;
				Set<TimeZone> zones = getAvailableTimeZones().get(countryIso.toUpperCase());
				// A country without a known zone (e.g. Ascension, "AC") has no time to show.
				if (zones == null || zones.size() <= index)
					return ret;
				// getOffset at the current instant includes any daylight saving time then in
				// force.
				long offset = ((TimeZone) zones.toArray()[index])
						.getOffset(new Date().getTime());
				offsets.put(countryIso, offset);
			}
			// sdf formats in the device's zone, so the device offset is subtracted and the target
			// offset added; a device at UTC+2 and a target at UTC+9 turn a local 12:00 into
			// "19:00".
			cal.setTimeInMillis(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(new Date().getTime())
					+ offsets.get(countryIso));
			ret = sdf.format(cal.getTime());
		} else {
			// With no ISO the device's current local time is formatted.
			ret = sdf.format(System.currentTimeMillis());
		}

		return ret;
		
	}
	
	  /**
	   * Each call walks all available locales again and adds ICU zone IDs per country; the sets
	   * deduplicate, so repeated calls keep the same contents.
	   */
	  public static Map<String, Set<TimeZone>> getAvailableTimeZones() {
			if (availableTimezones == null)
				availableTimezones = new HashMap<String, Set<TimeZone>>();

			Locale[] locales = Locale.getAvailableLocales();
			for (Locale locale : locales) {

				String countryCode = locale.getCountry();
				// Several locales share a country, so the set is created once and reused for the
				// next locales of that country.
				Set<TimeZone> timezones = availableTimezones.get(countryCode);
				if (timezones == null) {
					timezones = new HashSet<TimeZone>();
					availableTimezones.put(countryCode, timezones);
				}

				// ICU lists the zone IDs for the country code, and each is turned into a
				// java.util.TimeZone by ID.
				String[] availableIDs = com.ibm.icu.util.TimeZone.getAvailableIDs(countryCode);
				for (String id : availableIDs) {
					timezones.add(TimeZone.getTimeZone(id));
				}
			}

			return availableTimezones;
		}
	  
	  /**
	   * Stores the given string under KEY_OLD_INTER and replaces any earlier value.
	   */
	  public static void saveInterNumber(String numbers, Context ctx) {
		  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		  prefs.edit().putString(KEY_OLD_INTER, numbers).apply();
	  }
	  /**
	   * Stores the given string under KEY_OLD_LOCAL and replaces any earlier value.
	   */
	  public static void saveLocalNumber(String numbers, Context ctx) {
	  		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			 prefs.edit().putString(KEY_OLD_LOCAL, numbers).apply();
			  }
	  /**
	   * Returns null when nothing has been saved yet.
	   */
	  public static String getOldInterContact(Context ctx){
		  return PreferenceManager.getDefaultSharedPreferences(ctx).
				  getString(KEY_OLD_INTER, null);
	  }
	  /**
	   * Returns null when nothing has been saved yet.
	   */
	  public static String getOldLocalContact(Context ctx){
		  return PreferenceManager.getDefaultSharedPreferences(ctx).
				  getString(KEY_OLD_LOCAL, null);
	  }
	  
		/**
		 * Removes every plus and prefixes a single one, so "44+12" and "+4412" both give "+4412".
		 */
		public static String checkPlus(String num) {
			return "+" + num.replace("+", "");
		}
		
		
		/**
		 * Replaces the app-named contact: the earlier one is removed, then a new one with the app
		 * name, the given number as mobile, and the launcher icon as photo is inserted in one
		 * batch.
		 */
		public static void makeContact(Context ctx, String number) {

			// Runs before the new number is saved, so it still finds the contact stored under
			// "tdsdNum" by the previous call.
			deleteContact(ctx);
			String name = Const.appName;

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			// Records the number so the next makeContact call can locate and delete this contact.
			prefs.edit().putString("tdsdNum", number).apply();

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// Index 0 of ops is the raw-contact insert; the back references below resolve to the
			// ID that operation produces.
			int rawContactID = ops.size();

			// Null account type and name create a contact not tied to any sync account.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());

			// Add contact name
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							rawContactID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							name).build());

			// Add contact phone
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// If the launcher bitmap cannot be decoded, the photo operation is left out and the
			// contact is created without a photo.
			Bitmap mBitmap = BitmapFactory.decodeResource(
					ctx.getResources(), R.mipmap.ic_launcher);
			if (mBitmap != null) {
				// PNG is lossless, so Android ignores the quality value of 75.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
						.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
						.withValue(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
								stream.toByteArray()).build());

				try {
					stream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// All operations go in one batch; a failure is only logged and the caller is not
				// told.
				ctx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Deletes the first contact matching the number stored under "tdsdNum" whose display name
		 * equals the app name, ignoring case, and returns whether one was deleted.
		 */
		@SuppressWarnings("deprecation")
		private static boolean deleteContact(Context ctx) {

			boolean isDeleted = false;
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);

			String numberToDelete = prefs.getString("tdsdNum", "");

			// PhoneLookup matches contacts by phone number; the number is URI-encoded because it
			// is appended as a path segment.
			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(numberToDelete));
			try {
				Cursor cur = ctx.getContentResolver().query(contactUri, null, null,
						null, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							String name = cur
									.getString(cur
											.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
							// The name check keeps a user's own contact that shares the number
							// from being deleted.
							if (name.equalsIgnoreCase(Const.appName)) {

								String lookupKey = cur
										.getString(cur
												.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
								// Deleting through the lookup-key URI removes the whole contact.
								Uri uri = Uri.withAppendedPath(
										ContactsContract.Contacts.CONTENT_LOOKUP_URI,
										lookupKey);
								ctx.getContentResolver().delete(uri, null, null);
								isDeleted = true;
								break;

							}

						} while (cur.moveToNext());
					}
					cur.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return isDeleted;
		}
		
		
		/**
		 * Inserts a new local contact with a name, a number and the launcher icon as photo, using
		 * literal provider paths and column names in one batch.
		 */
		public static void addContact(Context ctx,String name, String number){

			Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
			// JPEG at quality 80 via toByteArray.
			byte[] byteArray = toByteArray(bitmap);

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			// Add contact
			operationList.add(ContentProviderOperation
					.newInsert(Uri.parse("content://com.android.contacts/raw_contacts"))
					.withValue("account_type", null).withValue("account_name", null).build());

			// Add name
			operationList.add(ContentProviderOperation
					.newInsert(Uri.parse("content://com.android.contacts/data"))
					.withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name")
					.withValue("data1", name).build());

			// Add phone number
			operationList.add(ContentProviderOperation
					.newInsert(Uri.parse("content://com.android.contacts/data"))
					.withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2")
					.withValue("data1", number).withValue("data2", 1).build());

			// Add photo
			operationList.add(ContentProviderOperation
					.newInsert(Uri.parse("content://com.android.contacts/data"))
					.withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/photo")
					.withValue("data15", byteArray).build());

			// Errors are only logged; nothing is returned to the caller.
			try {
			    ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		/**
		 * The raw contact is selected by contact_id equal to rawContactId, and each data row by that
		 * contact_id and its mimetype.
		 */
		public static void updateContact(Context ctx,String name, String number, String rawContactId) {

			// Each of the four updates below changes only rows that already exist; a missing name,
			// phone or photo row is not created.
			Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
			byte[] byteArray = toByteArray(bitmap);

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			// Update contact
			operationList.add(ContentProviderOperation
					.newUpdate(Uri.parse("content://com.android.contacts/raw_contacts"))
					.withSelection("contact_id=?", new String[]{rawContactId})
					.withValue("account_type", null).withValue("account_name", null).build());

			// Update name
			operationList.add(ContentProviderOperation
					.newUpdate(Uri.parse("content://com.android.contacts/data"))
					.withSelection("contact_id=? AND mimetype=?", new String[]{rawContactId, "vnd.android.cursor.item/name"})
					.withValue("data1", name).build());

			// Update phone number
			operationList.add(ContentProviderOperation
					.newUpdate(Uri.parse("content://com.android.contacts/data"))
					.withSelection("contact_id=? AND mimetype=?", new String[]{rawContactId, "vnd.android.cursor.item/phone_v2"})
					.withValue("data1", number).withValue("data2", 1).build());

			// Update photo
			operationList.add(ContentProviderOperation
					.newUpdate(Uri.parse("content://com.android.contacts/data"))
					.withSelection("contact_id=? AND mimetype=?", new String[]{rawContactId, "vnd.android.cursor.item/photo"})
					.withValue("data15", byteArray).build());

			// The batch runs all four updates together; failures are only logged.
			try {
				ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs on a new background thread and returns at once; the caller gets no result or
		 * completion signal.
		 */
		public static void updateContact(final Context context, final String name, final String number) {
			new Thread(new Runnable(){
				
				public void run() {
					// A plus is prefixed as given, so "4412" becomes "+4412".
					String formattedNumber = "+" + number;
					// Matches by exact display name; when several contacts share it, the first row
					// found decides.
					int id = findContact(context, name);
					// With no contact of that name, a new one is created instead, with the phone
					// type stored as 1.
					if (id == -1){
						addContact(context, name, formattedNumber);
						return;
					}

					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					// Only phone rows of this contact whose type is TYPE_HOME are updated; a
					// contact with no home number is left unchanged.
					String where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?";
					String[] params = new String[]{String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME)};
					// One update sets the new number on every matching home row of that contact.
					ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(where, params).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, formattedNumber).build());
					try {
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		/**
		 * Searches the DISPLAY_NAME column for the given name and returns the first CONTACT_ID.
		 * Returns -1 when there is no row or no cursor.
		 */
		private static int findContact(Context context, String name){
			// Stays null unless the cursor has a row, which makes the method return -1.
			String _id = null;

			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[]{ContactsContract.Data.CONTACT_ID}, 
					ContactsContract.Data.DISPLAY_NAME + " = ?", 
					new String[]{name}, null);

			if (cursor != null) {
				// Only the first row is read, and the query gives no sort order.
				if (cursor.moveToFirst()) _id = cursor.getString(0);
				cursor.close();
			}
			if (_id == null) return -1;
			else return Integer.parseInt(_id);
		}

		/**
		 * Encodes as JPEG at quality 80; JPEG has no alpha channel, so transparent pixels are not
		 * kept.
		 */
		private static byte[] toByteArray(Bitmap bitmap){

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			return outputStream.toByteArray();
		}
		/**
		 * Finds the country name for an upper-case ISO code by scanning the countries string.
		 */
		public static String getCountryByIso(String iso){
			String country = null;
			// The list is scanned in order and the first ISO match wins. For example, "IO" gives
			// "Diego Garcia" and "NA" gives "Namimbia". Returns null when there is no match.
			String[] countriesA = countries.split("\\.");
			for(int i = 0; i < countriesA.length; i++){
				// Each entry splits into name, ISO and dial code, so index 1 is the ISO; the match
				// is case-sensitive, so "GB" gives "United Kingdom" and "gb" gives null.
				String[] countryParam = countriesA[i].split(",");
				if(countryParam[1].equals(iso)){
					country = countryParam[0];
					break;
				}
			}		
			
			return country;
		}
		public static String selfCountryISO;
		// entries separated by '.', each as "name,ISO,dial code"
		public static String countries = "Diego Garcia,IO,246."
				+ "Samoa,WS,685."
				+ "Holy See (Vatican City State),VA,3906."
				+ "US Minor Outlying Islands,UM,1."
				+ "French Southern Territories,TF,262."
				+ "Sint Maarten,SX,1721."
				+ "Sao Tome and Principe,ST,239."
				+ "San Marino,SM,378."
				+ "Svalbard and Jan Mayen,SJ,47."
				+ "Solomon Islands,SB,677."
				+ "Palau,PW,680."
				+ "Puerto Rico,PR,1."
				+ "Pitcairn,PN,870."
				+ "Saint Pierre And Miquelon,PM,508."
				+ "Papua New Guinea,PG,675."
				+ "Oman,OM,968."
				+ "Norfolk Island,NF,672."
				+ "Northern Mariana Islands,MP,1670."
				+ "Saint Martin (French part),MF,590."
				+ "North Korea,KP,850."
				+ "Kyrgyzstan,KG,996."
				+ "Jersey,JE,44."
				+ "British Indian Ocean Territory,IO,246."
				+ "Isle of Man,IM,44."
				+ "Heard Island and McDonald Mcdonald Islands,HM,672."
				+ "South Georgia and the South Sandwich Islands,GS,500."
				+ "Guernsey,GG,44."
				+ "Western Sahara,EH,212."
				+ "Cura\u00e7ao,CW,599."
				+ "Cuba,CU,53."
				+ "Cocos (Keeling) Islands,CC,61."
				+ "Bouvet Island,BV,47."
				+ "Bonaire Sint Eustatius and Saba,BQ,599."
				+ "Saint Barth\u00e9lemy,BL,590."
				+ "\u00c5land Islands,AX,358."
				+ "American Samoa,AS,1684."
				+ "Antarctic,AQ,672."
				+ "Zimbabwe,ZW,263."
				+ "Zambia,ZM,260."
				+ "Yemen,YE,967."
				+ "Wallis And Futuna,WF,681."
				+ "US Virgin Islands,VI,1340."
				+ "British Virgin Islands,VG,1284."
				+ "Viet nam,VN,84."
				+ "Venezuela,VE,58."
				+ "Vanuatu,VU,678."
				+ "Uzbekistan,UZ,998."
				+ "United States,US,1."
				+ "Uruguay,UY,598."
				+ "United Arab Emirates,AE,971."
				+ "Uganda,UG,256."
				+ "Tuvalu,TV,688."
				+ "Turks and Caicos Islands,TC,1649."
				+ "Turkmenistan,TM,993."
				+ "Turkey,TR,90."
				+ "Tunisia,TN,216."
				+ "Trinidad and Tobago,TT,1868."
				+ "Tonga,TO,676."
				+ "Tokelau,TK,690."
				+ "Togo,TG,228."
				+ "Thailand,TH,66."
				+ "Tanzania,TZ,255."
				+ "Tajikistan,TJ,992."
				+ "Taiwan,TW,886."
				+ "Syria,SY,963."
				+ "Switzerland,CH,41."
				+ "Sweden,SE,46."
				+ "Swaziland,SZ,268."
				+ "Suriname,SR,597."
				+ "Sudan,SD,249."
				+ "Sri Lanka,LK,94."
				+ "Spain,ES,34."
				+ "South Sudan,SS,211."
				+ "South Africa,ZA,27."
				+ "Somalia,SO,252."
				+ "Slovenia,SI,386."
				+ "Slovakia,SK,421."
				+ "Singapore,SG,65."
				+ "Sierra Leone,SL,232."
				+ "Seychelles,SC,248."
				+ "Serbia,RS,381."
				+ "Senegal,SN,221."
				+ "Saudi Arabia,SA,966."
				+ "Saint Vincent And The Grenadines,VC,1784."
				+ "Saint Lucia,LC,1758."
				+ "Saint Kitts And Nevis,KN,1869."
				+ "Saint Helena,SH,290."
				+ "Rwanda,RW,250."
				+ "Russia,RU,7."
				+ "Romania,RO,40."
				+ "Reunion,RE,262."
				+ "Qatar,QA,974."
				+ "Portugal,PT,351."
				+ "Poland,PL,48."
				+ "Philippines,PH,63."
				+ "Peru,PE,51."
				+ "Paraguay,PY,595."
				+ "Panama,PA,507."
				+ "Palestine,PS,970."
				+ "Pakistan,PK,92."
				+ "Norway,NO,47."
				+ "Niue,NU,683."
				+ "Nigeria,NG,234."
				+ "Niger,NE,227."
				+ "Nicaragua,NI,505."
				+ "New Zealand,NZ,64."
				+ "New Caledonia,NC,687."
				+ "Netherlands Antilles,AN,559."
				+ "Netherlands,NL,31."
				+ "Nepal,NP,977."
				+ "Nauru,NR,674."
				+ "Namimbia,NA,264."
				+ "Namibia Mobile,NA,264."
				+ "Namibia,NA,264."
				+ "Myanmar,MM,95."
				+ "Mozambique,MZ,258."
				+ "Morocco,MA,212."
				+ "Montserrat,MS,1664."
				+ "Montenegro,ME,382."
				+ "Mongolia,MN,976."
				+ "Monaco,MC,377."
				+ "Moldova,MD,373."
				+ "Micronesia,FM,691."
				+ "Mexico,MX,52."
				+ "Mayotte,YT,262."
				+ "Mauritius,MU,230."
				+ "Mauritania,MR,222."
				+ "Martinique,MQ,596."
				+ "Marshall Islands,MH,692."
				+ "Malta,MT,356."
				+ "Mali,ML,223."
				+ "Maldives,MV,960."
				+ "Malaysia,MY,60."
				+ "Malawi,MW,265."
				+ "Madagascar,MG,261."
				+ "Macao,MO,853."
				+ "Luxembourg,LU,352."
				+ "Lithuania,LT,370."
				+ "Liechtenstein,LI,423."
				+ "Libya,LY,218."
				+ "Liberia,LR,231."
				+ "Lesotho,LS,266."
				+ "Lebanon,LB,961."
				+ "Latvia,LV,371."
				+ "Laos,LA,856."
				+ "Kuwait,KW,965."
				+ "South Korea,KR,82."
				+ "Kiribati,KI,686."
				+ "Kenya,KE,254."
				+ "Kazakhstan,KZ,7."
				+ "Jordan,JO,962."
				+ "Japan,JP,81."
				+ "Jamaica,JM,1876."
				+ "Ivory Coast,CI,225."
				+ "Italy,IT,39."
				+ "Israel,IL,972."
				+ "Ireland,IE,353."
				+ "Iraq,IQ,964."
				+ "Iran,IR,98."
				+ "Indonesia,ID,62."
				+ "India,IN,91."
				+ "Iceland,IS,354."
				+ "Hungary,HU,36."
				+ "Hong Kong,HK,852."
				+ "Honduras,HN,504."
				+ "Haiti,HT,509."
				+ "Guyana,GY,592."
				+ "Guinea Bissau,GW,245."
				+ "Guinea,GN,224."
				+ "Guatemala,GT,502."
				+ "Guam,GU,1671."
				+ "Guadeloupe,GP,590."
				+ "Grenada,GD,1473."
				+ "Greenland,GL,299."
				+ "Greece,GR,30."
				+ "Gibraltar,GI,350."
				+ "Ghana,GH,233."
				+ "Germany,DE,49."
				+ "Georgia,GE,995."
				+ "Gambia,GM,220."
				+ "Gabon,GA,241."
				+ "Macedonia,MK,389."
				+ "French Polynesia,PF,689."
				+ "French Guiana,GF,594."
				+ "France,FR,33."
				+ "Finland,FI,358."
				+ "Fiji,FJ,679."
				+ "Faroe Islands,FO,298."
				+ "Falkland Islands,FK,500."
				+ "Ethiopia,ET,251."
				+ "Estonia,EE,372."
				+ "Eritrea,ER,291."
				+ "Equatorial Guinea,GQ,240."
				+ "El Salvador,SV,503."
				+ "Egypt,EG,20."
				+ "Ecuador,EC,593."
				+ "East Timor,TL,670."
				+ "Dominican Republic,DO,1."
				+ "Dominica,DM,1767."
				+ "Djibouti,DJ,253."
				+ "Denmark,DK,45."
				+ "Democratic Republic Of The Congo,CD,243."
				+ "Czech Republic,CZ,420."
				+ "Cyprus North,CY,357."
				+ "Cyprus,CY,357."
				+ "Croatia,HR,385."
				+ "Costa Rica,CR,506."
				+ "Cook Islands,CK,682."
				+ "Congo,CG,242."
				+ "Comoros,KM,269."
				+ "Colombia,CO,57."
				+ "ChristmasIsland,CX,61."
				+ "China,CN,86."
				+ "Chile,CL,56."
				+ "Chad,TD,235."
				+ "Central African Republic,CF,236."
				+ "Cayman Islands,KY,1345."
				+ "Cape Verde,CV,238."
				+ "Canada,CA,1."
				+ "Cameroon,CM,237."
				+ "Cambodia,KH,855."
				+ "Burundi,BI,257."
				+ "Burkina Faso,BF,226."
				+ "Bulgaria,BG,359."
				+ "Brunei,BN,673."
				+ "Brazil,BR,55."
				+ "Botswana,BW,267."
				+ "Bosnia and Herzegovina,BA,387."
				+ "Bolivia,BO,591."
				+ "Bhutan,BT,975."
				+ "Bermuda,BM,1441."
				+ "Benin,BJ,229."
				+ "Belize,BZ,501."
				+ "Belgium,BE,32."
				+ "Belarus,BY,375."
				+ "Barbados,BB,1246."
				+ "Bangladesh,BD,880."
				+ "Bahrain,BH,973."
				+ "Bahamas,BS,1242."
				+ "Azerbaijan,AZ,994."
				+ "Austria,AT,43."
				+ "Australia,AU,61."
				+ "Ascension,AC,247."
				+ "Aruba ,AW,297."
				+ "Armenia,AM,374."
				+ "Argentina,AR,54."
				+ "Antigua and Barbuda ,AG,1268."
				+ "Anguilla,AI,1264."
				+ "Angola,AO,244."
				+ "Andorra,AD,376."
				+ "Algeria,DZ,213."
				+ "Albania,AL,355."
				+ "Afghanistan,AF,93."
				+ "Ukraine,UA,380."
				+ "United Kingdom,GB,44";		
		
		
}

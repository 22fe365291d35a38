/*
 * Migrates settings from the shared preferences file into the SQLite setup database. updateDB
 * opens or creates the database, runs the schema string from resources and publishes the handle in
 * Settings.db. When any preference exists, it passes all of them to loadPrefs. loadPrefs parses
 * each key with splitKey, stores setup-level counts through Setup, and hands control values to
 * reflectSet, which picks a typed setter on the class chosen from the key's kind prefix. All
 * writes of one import share a single transaction.
 */
package it.ixretix.persistence;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.Settings;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Updater {
	

	/**
	 * True when the file holds at least one entry of any type.
	 */
	public static boolean propertiesExist(SharedPreferences prefs){
		return prefs.getAll().size()>0;
	}
	
	public static boolean updateDB(Activity activity){
		
		SharedPreferences prefs = activity.getSharedPreferences(
				"it.ixretix.midiController.Preferences", Activity.MODE_PRIVATE);
		//Here I have to initialize the DB
		SQLiteDatabase db = activity.openOrCreateDatabase(
				"it.ixretix.midicontroller.setupDB",
				activity.MODE_PRIVATE,
				null);
		// Runs on every call, including when the database file already exists.
		db.execSQL(activity.getString(R.string.db_schema));
		
		// Set before migration, so it is assigned even when there are no preferences.
		Settings.db = db;
		if (propertiesExist(prefs)){
			
			Map<String, ?> prefsMap = prefs.getAll();
			loadPrefs(activity, prefsMap, db);
			
		}
		
		// Returns false on every path.
		return false;
	}
	
	/*
	 * returns an array with [setupName, kind, controlNumber, designator]
	 */
	public static String[] splitKey(Activity activity, String key){
		
		// Key layout is "<setup>*<kind><number><designator>", for example "main*BUT12LABEL" gives
		// ["main", "BUT", "12", "LABEL"]. A key without "*" throws ArrayIndexOutOfBoundsException.
		String[] splitted = key.split("\\*");
		String setupName = splitted[0];
		// kind is everything before the first digit; when nothing matches, group() throws
		// IllegalStateException.
		Pattern p = Pattern.compile("(\\D+)($|(\\d.*$))");
		Matcher m =p.matcher(splitted[1]);
		m.find();
		String kind = m.group(1);
		String controlNumber = m.group(2);
		String designator;
		// "main*NBUTTONS_PREFIX" leaves an empty remainder, so number and designator both come
		// back null.
		if (controlNumber.length()>0){
			// The number must be followed by at least one non-digit, so "BUT12" alone throws on
			// group().
			p = Pattern.compile("(\\d+)(\\D.*)$");
			m= p.matcher(controlNumber);
			m.find();
			controlNumber = m.group(1);
			designator = m.group(2);
		}
		else{
			controlNumber = null;
			designator = null;
		}
		return new String[]{setupName, kind, controlNumber, designator};
	}
	
	public static void reflectSet(Class<? extends Control> clazz, String setup, String controlNumber,
			String designator, Object value, SQLiteDatabase db, Activity activity) {
		String methodName;
		// Designator and value type choose the setter: a String with the COLOR designator goes to
		// setColor, one with LABEL goes to setString, any other String goes to setByteArray, and
		// every non-String value goes to setInt.
		if (value instanceof String){
			if (designator.equals(activity.getString(R.string.COLOR))){
				methodName = "setColor";
			}
			else if (designator.equals(activity.getString(R.string.LABEL))){
				methodName = "setString";
			}
			else{
				methodName = "setByteArray";
			}
		}
		else{
			methodName = "setInt";
		}
		// getMethod also finds the public static setters inherited from Control, and invoke(null,
		// ...) calls them statically, e.g. Button.class with "setInt" runs Control.setInt. A digit
		// run beyond int range makes parseInt throw NumberFormatException, which none of the
		// catches handle.
		try {
			// The setters take (db, setup, control number, designator, value).
			clazz.getMethod(methodName, SQLiteDatabase.class, String.class, int.class, String.class,
					methodName.equals("setInt") ? int.class : methodName.equals("setByteArray") ? byte[].class : String.class)
					.invoke(null, db, setup, Integer.parseInt(controlNumber), designator, value);
		} catch (SecurityException e) {
			// Reflection failures, such as a value whose type doesn't fit the setter's last
			// parameter, are only printed, so the key is skipped and loadPrefs carries on.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	
	public static void loadPrefs(Activity activity, Map<String,?> prefsMap, SQLiteDatabase db){
		
		// One transaction wraps the whole import so the many small inserts and updates commit
		// together.
		db.beginTransaction();
		for (String k : prefsMap.keySet()){
			String[] splitted = splitKey(activity, k);
			
			// No control number marks a setup-level entry. Only the NBUTTONS and NROTARYS prefixes
			// are handled, compared ignoring case, and the (Integer) cast requires the preference
			// to hold an int.
			if (splitted[2]==null){
				if (splitted[1].equalsIgnoreCase(activity.getString(R.string.NBUTTONS_PREFIX))){
					Setup.setNButtons(db, splitted[0], (Integer)prefsMap.get(k));
				}
				else if (splitted[1].equalsIgnoreCase(activity.getString(R.string.NROTARYS_PREFIX))){
					Setup.setNRotaries(db, splitted[0], (Integer)prefsMap.get(k));
				}
			}
			else{
				// Control kinds match case-sensitively: buttons use the literal "BUT" while the
				// other kinds come from string resources, and an unmatched kind is skipped without
				// notice.
				if (splitted[1].equals("BUT")){
					reflectSet(Button.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.DB_PREFIX))){
					reflectSet(Drawbar.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.ROT_PREFIX))){
					reflectSet(Rotary.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.ROT_SETUP_PREFIX))){
					reflectSet(Rotsu.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.DB_SETUP_PREFIX))){
					reflectSet(DWButset.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.TOGGLE_D_PREFIX))){
					reflectSet(Togglet.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
				else if (splitted[1].equals(activity.getString(R.string.XY_PREFIX))){
					reflectSet(XY.class, splitted[0], splitted[2], splitted[3], 
							prefsMap.get(k), db, activity);
				}
			}
			
		}
		// Marking success before endTransaction commits everything written in the loop.
		db.setTransactionSuccessful();
		db.endTransaction();
		
	}
	

}

/*
 * Reads and writes rows of the setup table, keyed by setup name. fetchId and the two counters go
 * through _getInt, which selects one column of the row with that name and returns -1 when no row
 * exists. The setters call fetchId with override true, so a missing setup is inserted before its
 * column is updated.
 */
package it.ixretix.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class Setup {
	
	public static final String SETUP_TABLE = "setup"; 
	public static final String SETUP_NBUTTONS = "nbuttons";
	public static final String SETUP_NROTARIES = "nrotaries"; 
	
	/**
	 * Example: on an empty table, fetchId(db, "main", false) returns -1, while with true it
	 * inserts "main" and returns the new row id.
	 */
	public static int fetchId(SQLiteDatabase db, String setup, boolean override){
		int id = _getInt(db, "id", setup);
		
		if (id == -1 && override){
			id = createSetup(db, setup);
		}
		return id;
	}
	
	/**
	 * A result of -1 means no setup has that name, and it can't be told apart from a stored -1.
	 */
	public static int nButtons(SQLiteDatabase db, String setup){
		return _getInt(db, SETUP_NBUTTONS, setup);
	}
	
	public static void setNButtons(SQLiteDatabase db, String setup, int nButtons){
		
		int id = fetchId(db, setup, true);
		
		SQLiteStatement st = db.compileStatement("UPDATE setup SET "+SETUP_NBUTTONS+"=?" +
				" WHERE id=?");
		st.bindAllArgsAsStrings(new String[]{nButtons+"", id+""});
		st.execute();
		st.close();
		
		
	}
	
	public static int nRotaries(SQLiteDatabase db, String setup){
		return _getInt(db, SETUP_NROTARIES, setup);
	}
	
	public static void setNRotaries(SQLiteDatabase db, String setup, int nRotaries){
		
		int id = fetchId(db, setup, true);
		
		SQLiteStatement st = db.compileStatement("UPDATE setup SET "+SETUP_NROTARIES+"=?" +
				" WHERE id=?");
		st.bindAllArgsAsStrings(new String[]{nRotaries+"", id+""});
		st.execute();
		st.close();
	}
	
	// fieldName is always one of the column names used in this class
	private static int _getInt(SQLiteDatabase db, String fieldName, String setup){
	
		// If several setups share a name, only the first row is read.
		Cursor c = db.rawQuery("SELECT " + fieldName + " FROM " + SETUP_TABLE + " WHERE name=?", new String[]{setup});
		int value;
		if (c.getCount()<1){
			value = -1;
			
		}
		else{
			c.moveToPosition(0);
			value = c.getInt(0);
		}
		c.close();
		return value;
	}

	public static int createSetup(SQLiteDatabase db, String setup) {
		// id is the INTEGER PRIMARY KEY, so the new row id is the setup's id.
		SQLiteStatement st = db.compileStatement("INSERT INTO setup(name) VALUES (?)");
		st.bindString(1, setup);
		int newId = (int) st.executeInsert();
		st.close();
		return newId;
	}
	
}

/*
 * Static helpers that map a setup name, control type, control number and field designator onto
 * rows of the setup, control and field tables. They read or write one typed value per field in the
 * color, intValue, stringvalue or bytearrayvalue tables. Writers go through fetchFieldId with
 * instantiate true, which chains Setup.fetchId, fetchId and createField so each missing parent row
 * is inserted before the value row. Readers join the four tables in one query and return null when
 * nothing matches. Every THIS_TYPE reference here resolves to Control's own 1, because static
 * fields bind to the declaring class, so calls made through a subclass also use type 1.
 */
package it.ixretix.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

public class Control {
	
	/**
	 * Joins color to field, field to control, and control to setup. The four placeholders take
	 * setup name, control type, control number and designator in that order; the other three
	 * queries differ only in the value table.
	 */
	public static final String COLOR_QUERY = 
		"SELECT value"+
		" from color JOIN field" +
		" on color.field = field.id "+
		"JOIN control" +
		" on field.control = control.id "+
		"JOIN setup" +
		" on control.setup = setup.id "+
		"WHERE setup.name=? " +
		"AND control.type=? " +
		"AND control.number=? "+
		"AND field.designator=?";
	
	public static final String INT_QUERY = 
		"SELECT value"+
			" from intValue JOIN field" +
			" on intValue.field = field.id "+
			"JOIN control" +
			" on field.control = control.id "+
			"JOIN setup" +
			" on control.setup = setup.id "+
			"WHERE setup.name=? " +
			"AND control.type=? " +
			"AND control.number=? "+
			"AND field.designator=?";
	
	public static final String STRING_QUERY = 
		"SELECT value"+
	" from stringvalue JOIN field" +
	" on stringvalue.field = field.id "+
	"JOIN control" +
	" on field.control = control.id "+
	"JOIN setup" +
	" on control.setup = setup.id "+
	"WHERE setup.name=? " +
	"AND control.type=? " +
	"AND control.number=? "+
	"AND field.designator=?";
	
	public static final String BYTEARRAY_QUERY = 
		"SELECT value"+
	" from bytearrayvalue JOIN field" +
	" on bytearrayvalue.field = field.id "+
	"JOIN control" +
	" on field.control = control.id "+
	"JOIN setup" +
	" on control.setup = setup.id "+
	"WHERE setup.name=? " +
	"AND control.type=? " +
	"AND control.number=? "+
	"AND field.designator=?";
	
	public static final int THIS_TYPE = 1;
	
	/**
	 * Same codes as the subclasses' THIS_TYPE constants, e.g. CONTROL_TYPE_XY and XY.THIS_TYPE are
	 * both 4.
	 */
	public static final int CONTROL_TYPE_BUTTON = 1;
	public static final int CONTROL_TYPE_ROTARY = 2;
	public static final int CONTROL_TYPE_DRAWBAR = 3;
	public static final int CONTROL_TYPE_XY = 4;
	public static final int CONTROL_TYPE_ROTSU = 5;
	public static final int CONTROL_TYPE_TOGGLET = 6;
	public static final int CONTROL_TYPE_DWBUTSET = 7;

	
	
	/**
	 * return the id of the button. 
	 * It's not instantiated if doesn't exit. 
	 */
	public static int fetchId(SQLiteDatabase db, String setup, int nButton){
		// Lookup only: with false, a missing setup or control yields -1 and nothing is inserted.
		return fetchId(db, setup, nButton, false);
	}


	/**
	 * utility function: inserts the control and returns its id
	 */
	public static int createControl(SQLiteDatabase db, int setup, int controlNumber){
		
		// No existence check is made here; fetchId calls this only after its own lookup returned
		// -1.
		SQLiteStatement st = db.compileStatement("INSERT INTO control(setup, type, number) values(?, ?, ?)");
		st.bindAllArgsAsStrings(new String[]{setup+"", THIS_TYPE+"", controlNumber+""});
		st.execute();
		st.close();
		// The new id is found by re-querying the key columns rather than from the insert's row id;
		// -1 if no row comes back, and only the first row is used if several match.
		Cursor cFetchId = db.rawQuery("SELECT id FROM control WHERE " +
		"control.setup=? and control.number=? and control.type=?", 
		new String[]{setup+"", controlNumber+"", THIS_TYPE+""});
		int id;
		if (cFetchId.getCount()<1){
			id=-1;
		}
		else{
			cFetchId.moveToPosition(0);
			id = cFetchId.getInt(0);
		}
		cFetchId.close();

		return id;
	}
	
	/**
	 * return the id if already defined; if it's not, the control is created
	 * when instantiate is true, otherwise -1 is returned
	 */
	public static int fetchId(SQLiteDatabase db, String setup, int nButton, boolean instantiate){
		
		// With instantiate false and no such setup, setupId is -1 and the control query below then
		// looks for setup -1.
		int setupId = Setup.fetchId(db, setup, instantiate);
		
		Cursor cFetchId = db.rawQuery("SELECT id FROM control WHERE " +
				"control.setup=? and control.number=? and control.type=?", 
				new String[]{setupId+"", nButton+"", THIS_TYPE+""});
		int id;
		if (cFetchId.getCount()<1){
			id=-1;
		}
		else{
			cFetchId.moveToPosition(0);
			id = cFetchId.getInt(0);
		}
		cFetchId.close();
		
		// Example: setup "main" absent and instantiate true: Setup.fetchId inserts it, this query
		// finds no control, and createControl inserts (setupId, 1, nButton) and returns that row's
		// id.
		if (id==-1 && instantiate){
			id = createControl(db, setupId, nButton);
		}
		
		return id;
		
	}
	
	/**
	 * Returns the stored color text, or null when the setup, control, field or color row is
	 * missing; if several rows match, the first is returned.
	 */
	public static String getColor(SQLiteDatabase db, String setup, int nButton, String designator){
		Cursor cColor = db.rawQuery(COLOR_QUERY, 
		new String[]{
			setup,
			THIS_TYPE+"",
			nButton+"",
			designator
		});
		String value;
		if (cColor.getCount()<1){
			value = null;
		}
		else{
			cColor.moveToPosition(0);
			value = cColor.getString(0);
		}
		cColor.close();
		return value;
		
	}
	
	public static String getString(SQLiteDatabase db, String setup, int nButton, String designator){
		Cursor cString = db.rawQuery(STRING_QUERY, new String[]{
			setup,
			THIS_TYPE+"",
			nButton+"",
			designator
		});
		String value;
		if (cString.getCount()<1){
			value = null;
		}
		else{
			cString.moveToPosition(0);
			value = cString.getString(0);
		}
		cString.close();
		return value;
		
	}
	
	/**
	 * Returns the integer in text form via getString, e.g. a stored 64 comes back as "64", or null
	 * when absent, so callers must parse it.
	 */
	public static String getIntValue(SQLiteDatabase db, String setup, int nButton, String designator){
		Cursor cint = db.rawQuery(INT_QUERY, 
		new String[]{
				setup,
				THIS_TYPE+"",
				nButton+"",
				designator
		});
		String value;
		if (cint.getCount()<1){
			value = null;
		}
		else{
			cint.moveToPosition(0);
			value = cint.getString(0);
		}
		cint.close();
		return value;
	}
	
	/**
	 * Byte arrays are kept as Base64 text; decoding with DEFAULT accepts the line breaks that
	 * setByteArray's DEFAULT encoding inserts.
	 */
	public static byte[] getByteArrayValue(SQLiteDatabase db, String setup, int nButton, String designator){
		Cursor cByteArray = db.rawQuery(BYTEARRAY_QUERY, 
		new String[]{
			setup,
			THIS_TYPE+"",
			nButton+"",
			designator
		});
		byte[] value;
		if (cByteArray.getCount()<1){
			value = null;
		}
		else{
			cByteArray.moveToPosition(0);
			String encoded = cByteArray.getString(0);
			value = Base64.decode(encoded, Base64.DEFAULT);
		}
		cByteArray.close();
		return value;
		
	}
	
	
	/**
	 * Same insert-then-reselect pattern as createControl, keyed on (control, designator); returns
	 * -1 if the row can't be read back.
	 */
	public static int createField(SQLiteDatabase db, int controlId, String designator){
		
		SQLiteStatement st = db.compileStatement("INSERT INTO field(control, designator) values(?, ?)");
		st.bindAllArgsAsStrings(new String[]{controlId+"", designator});
		st.execute();
		st.close();
		Cursor cFetchId = db.rawQuery("SELECT id FROM field WHERE " +
		"field.control=? and field.designator=?", 
		new String[]{controlId+"", designator});
		int id;
		if (cFetchId.getCount()<1){
			id=-1;
		}
		else{
			cFetchId.moveToPosition(0);
			id = cFetchId.getInt(0);
		}
		cFetchId.close();

		return id;
		
	}
	
	/**
	 * With instantiate false, a missing control gives controlId -1, so the field lookup searches
	 * under control -1.
	 */
	public static int fetchFieldId(SQLiteDatabase db, String setup, int controlNumber, String designator, boolean instantiate){
		
		int controlId = fetchId(db, setup, controlNumber, instantiate);
		
		
		Cursor cFetchId = db.rawQuery("SELECT id FROM field WHERE " +
				"field.control=? and field.designator=?", 
				new String[]{controlId+"", designator});
		int id;
		if (cFetchId.getCount()<1){
			id=-1;
		}
		else{
			cFetchId.moveToPosition(0);
			id = cFetchId.getInt(0);
		}
		cFetchId.close();
		
		// The field is created under controlId, which fetchId has already created if it was
		// missing.
		if (id==-1 && instantiate){
			id = createField(db, controlId, designator);
		}
		
		return id;
		
	}
	
	
	/**
	 * Creates any missing setup, control and field first, then writes the value; INSERT OR REPLACE
	 * overwrites an existing row only when the schema puts a unique or primary key on field.
	 */
	public static void setColor(SQLiteDatabase db, String setup, int nButton, String designator, String color){
		
		int fieldId = fetchFieldId(db, setup, nButton, designator, true);
		
		SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO color(field, value)" +
				" VALUES (?,?)");
		st.bindAllArgsAsStrings(new String[]{fieldId+"",color});
		st.execute();
		st.close();
		
	}
	
	public static void setInt(SQLiteDatabase db, String setup, int nButton, String designator, int value){
		
		int fieldId = fetchFieldId(db, setup, nButton, designator, true);
		
		SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO intvalue(field, value)" +
				" VALUES (?,?)");
		st.bindAllArgsAsStrings(new String[]{fieldId+"", value+""});
		st.execute();
		st.close();
		
	}
	
	public static void setByteArray(SQLiteDatabase db, String setup, int nButton, String designator, byte[] value){
		
		int fieldId = fetchFieldId(db, setup, nButton, designator, true);
		// Base64.DEFAULT wraps the output with a newline every 76 characters; getByteArrayValue
		// decodes with the same flags.
		String encoded = Base64.encodeToString(value, Base64.DEFAULT);
		SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO bytearrayvalue(field, value)" +
				" VALUES (?,?)");
		st.bindAllArgsAsStrings(new String[]{fieldId+"", encoded});
		st.execute();
		st.close();
		
	}
	
	public static void setString(SQLiteDatabase db, String setup, int nButton, String designator, String value){
		
		int fieldId = fetchFieldId(db, setup, nButton, designator, true);
		
		SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO stringvalue(field, value)" +
				" VALUES (?,?)");
		st.bindAllArgsAsStrings(new String[]{fieldId+"", value});
		st.execute();
		st.close();
		
	}
}

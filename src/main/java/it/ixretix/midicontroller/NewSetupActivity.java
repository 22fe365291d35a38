/*
 * Shows a form that collects a setup name and three counts (buttons, drawbars, rotaries), then
 * stores them in a shared preferences file under keys that start with the name plus "*". Each
 * count lives only as a button's text: tapping a button opens a ValuePickerFragment whose listener
 * writes the chosen number back, and createNewSetup later parses those texts. Saving runs in
 * CheckDuplicatesTask, which looks for an existing setup with the same name and, after the user
 * confirms, runs again with the check turned off. When it succeeds, the setup is recorded as the
 * last loaded one and the activity finishes with RESULT_OK.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class NewSetupActivity extends FragmentActivity {

    final Context context = this;
	final Activity activity = this;
	/**
	 * These four fields are filled by createNewSetup before the task starts, and the task reads
	 * them on its background thread.
	 */
	String newPrefName;
	int nButtons;
	int nRotarys;
	int nDrawbars;
	/**
	 * Reset to false at the start of each task run, set in doInBackground and read in
	 * onPostExecute to choose between the overwrite prompt and success.
	 */
	boolean duplicateSetup = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setup);        

        //This is just creating a default name for the new Setup
        String NewName = getResources().getString(R.string.Name);
        EditText namefield = (EditText) findViewById(R.id.Label);
        namefield.setText(NewName);
        // The default counts are stored as button text because the pickers and createNewSetup read
        // them back with Integer.parseInt, so this text must stay a plain integer.
        Button buts = (Button) findViewById(R.id.nButtons);
        buts.setText("20");
        Button draws = (Button) findViewById(R.id.nDrawbars);
        draws.setText("9");
        Button rots = (Button) findViewById(R.id.nRotarys);
        rots.setText("12");        
    }

    public void createNewSetup(View v) {
    	getSharedPreferences("it.ixretix.midiController.Preferences", MODE_PRIVATE);
    	EditText pref = (EditText) findViewById(R.id.Label);
    	newPrefName = pref.getText().toString();
    	Button temp = (Button) findViewById(R.id.nButtons);
    	// Integer.parseInt throws NumberFormatException on non-numeric text; these texts are set
    	// only by onCreate and the picker listeners.
    	nButtons = Integer.parseInt(temp.getText().toString());
    	temp = (Button) findViewById(R.id.nDrawbars);
    	nDrawbars = Integer.parseInt(temp.getText().toString());
    	temp = (Button) findViewById(R.id.nRotarys);
    	nRotarys = Integer.parseInt(temp.getText().toString());
    	    	
    	// "*" separates the setup name from the rest of each key, so a name such as "a*b" would
    	// match keys of a setup called "a"; such names are refused here.
    	if(newPrefName.contains("*")){
    		new AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.noasterisk))
            .setTitle(getResources().getString(R.string.error))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.cancel();                  
            }
            }).show();
    	}else{
    		// Passing true makes the task check for an existing setup before writing.
    		new CheckDuplicatesTask().execute(true);
    	}
    	    	
    }
    
    public void createNButDialog(View v){
    	ValuePickerFragment nBut = new ValuePickerFragment();
    	final Button b = (Button)v;
    	int current = Integer.parseInt(b.getText().toString());
		// The picker's minimum is 6, so a button showing "3" opens the picker at 6.
		current = Math.max(6, current);
    	nBut.init(getString(R.string.changeNButtons), 6, getResources().getInteger(R.integer.MAX_N_BUTTONS), current, 
    			new ValuePickerFragment.Listener(){

            @Override
            public void acknowledge(int changedValue) {
                b.setText("" + changedValue);
            }
    		
    	});
        nBut.show(getFragmentManager(), "NButDialogFragment");
        
    }

    public void createNDrawbarsDialog(View v){
    	ValuePickerFragment nBut = new ValuePickerFragment();
    	final Button b = (Button)v;
    	int current = Integer.parseInt(b.getText().toString());
    	current = Math.max(1, current);
    	// This picker allows 9 up to MAX_N_DRAWBARS, while the starting value is only raised to at
    	// least 1.
    	nBut.init(getString(R.string.changeNDrawbars), 9, getResources().getInteger(R.integer.MAX_N_DRAWBARS), current, 
    			new ValuePickerFragment.Listener(){

            @Override
            public void acknowledge(int changedValue) {
                b.setText("" + changedValue);
            }
    		
    	});
        nBut.show(getFragmentManager(), "NDrawDialogFragment");
        
    }

    public void createNRotDialog(View v){
    	ValuePickerFragment nBut = new ValuePickerFragment();
    	final Button b = (Button)v;
    	int current = Integer.parseInt(b.getText().toString());
    	current = Math.max(1, current);
    	// Rotaries use a fixed range of 1 to 20 instead of a resource limit.
    	nBut.init(getString(R.string.changeNRotarys), 1, 20, current, 
    			new ValuePickerFragment.Listener(){

            @Override
            public void acknowledge(int changedValue) {
                b.setText("" + changedValue);
            }
    		
    	});
        nBut.show(getFragmentManager(), "NRotDialogFragment");
        
    }
    
    private boolean isDuplicate(){
    	return duplicateSetup;
    }
    
    private void setDuplicateFalse(){
    	duplicateSetup = false;
    }
    
    private void setDuplicateTrue(){
    	duplicateSetup = true;
    }

	/**
	 * The single Boolean parameter turns the duplicate scan on or off; the onPostExecute prompt
	 * restarts the task with false once the user agrees to overwrite.
	 */
	private class CheckDuplicatesTask extends AsyncTask<Boolean,Void,Void>{
    	ProgressDialog progDailog;
    	
        @Override
		protected void onPreExecute() {
            super.onPreExecute();	 
            progDailog = new ProgressDialog(context);
            progDailog.setMessage(getResources().getString(R.string.please_wait));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// params[0] must be present; every execute call in this class passes exactly one
			// value.
			boolean checkDup = params[0];
        	SharedPreferences sharedPref = getSharedPreferences("it.ixretix.midiController.Preferences", 
                    MODE_PRIVATE);
        	Map<String,?> keys = sharedPref.getAll();
        	setDuplicateFalse();
        	
        	if (checkDup) {
	        	for(Map.Entry<String,?> entry : keys.entrySet()){
	            	// The text before the first "*" is the setup name: the key "Live*BUT1CHANNEL"
	            	// gives "Live", which matches a new name "Live". A key without "*" is compared
	            	// whole.
	            	String[] temp = entry.getKey().split(Pattern.quote("*"));
	            	if(temp[0].equals(newPrefName)){
	            		setDuplicateTrue();
	            		break;
	            	}
	        	}
        	}
            
            if(!isDuplicate()){
	            SharedPreferences.Editor defaultEditor = sharedPref.edit();
	            // Every key that starts with "name*" is removed first, so overwriting a setup also
	            // clears its old per-control settings before the new counts are written.
	            String prefNamePrefix = newPrefName + "*";
	            SharedPreferences pref = sharedPref;
	            Map<String, ?> keysMap = pref.getAll();
	            Set<String> ks = keysMap.keySet();
	            Iterator<String>k = ks.iterator();
	    		while(k.hasNext()){
	    			String currkey = k.next();
	    			if(currkey.startsWith(prefNamePrefix)){
	    				defaultEditor.remove(currkey);
	    			}
	    		}
	            // A brand-new setup therefore holds only this channel entry and the three count
	            // entries.
	            defaultEditor.putInt(prefNamePrefix+"BUT1"+"CHANNEL", 0);
	            defaultEditor.putInt(prefNamePrefix+getResources().getString(R.string.NBUTTONS_PREFIX), nButtons);
	            defaultEditor.putInt(prefNamePrefix+getResources().getString(R.string.NDRAWBARS_PREFIX), nDrawbars);
	            defaultEditor.putInt(prefNamePrefix+getResources().getString(R.string.NROTARYS_PREFIX), nRotarys);
	            // commit writes synchronously, which is acceptable here because doInBackground
	            // runs off the UI thread.
	            defaultEditor.commit();
            }
            return null;
		}

		@Override
		protected void onPostExecute(Void n) {
        	// On a duplicate, nothing has been written yet; the spinner is dismissed before the
        	// prompt opens.
        	if(isDuplicate()){
            	Log.i("NEW SETUP ACT", "isDUPLICATE TRUE 2");
            	progDailog.dismiss();
            	new AlertDialog.Builder(context)
                .setMessage(getResources().getString(R.string.overwrite_setup))
                .setTitle(getResources().getString(R.string.warning))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	// Running again with false skips the scan, so the removal and rewrite above go
                	// ahead.
                	new CheckDuplicatesTask().execute(false);
                }
                })
                .setNegativeButton(android.R.string.cancel,
                		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                 // Cancel only closes the prompt, leaving the form open for a different name.
                 dialog.cancel();                  
                }
                })
                .show();
            }else{
            	SharedPreferences globPref = getSharedPreferences(getResources().getString(R.string.GLOBAL_PREFS), 
            			MODE_PRIVATE);
            	// Saving the name in the global preferences marks the new setup as the last loaded
            	// one.
            	globPref.edit().putString(getResources().getString(R.string.GP_LASTLOADEDSETUP), newPrefName).commit();
            	// This static prefix is the "name*" form that the setup's keys were written under.
            	MidiCommanderDrawer.currentPreferencePrefix = newPrefName + "*";
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.newSetupCreated) + " " + newPrefName + 
		    			" " + getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
	        	//return to the previous menu
		    	setResult(RESULT_OK, getIntent());
	        	finish();
	        	progDailog.dismiss();
            }
        }
        

    }

}

/*
 * Shows a paged row of vertical seek bars that send MIDI when moved, eight preset buttons that
 * store and recall all bar positions, and toggle buttons that send MIDI on click. Everything is
 * rebuilt from SharedPreferences keys made of the static
 * MidiCommanderDrawer.currentPreferencePrefix plus resource strings. loadPreferences is therefore
 * the single path after any stored change: it clears the grid, recreates every bar with
 * addDrawbars, rereads presets with addPresets and toggles with loadToggles. The current page
 * number and the static values array are the state shared by building, recalling and resuming.
 * Whole setups can be written to and read from a serialized .dbPref map file with saveDBsetup and
 * loadDBsetup.
 */
package it.ixretix.midicontroller.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.ixretix.midicontroller.ButtonConfigureMidiOutFragment;
import it.ixretix.midicontroller.DrRotConfigureActivity;
import it.ixretix.midicontroller.GenericUtils;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.ValuePickerFragment;
import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.graphics.VerticalSeekBar;
import it.ixretix.midicontroller.graphics.VerticalSeekBarReverse;
import it.ixretix.midicontroller.midi.CCSpec;
import it.ixretix.midicontroller.midi.KnobSpec;
import it.ixretix.midicontroller.midi.MidiPreferencesData;
import it.ixretix.midicontroller.midi.RotDrawbSetupSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Must be hosted by a MidiCommanderDrawer, since onCreateView casts getActivity() to it and nearly
 * every method reads its counts, preferences and global preferences.
 */
public class DrawbarsFragment extends Fragment {
	   /**
	    * Group ids that let onContextItemSelected tell which of the two menus built in
	    * onCreateContextMenu an item came from.
	    */
	   private static final int DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU = 20;
	   private static final int DRAWBAR_FRAGMENT_PLUSB_CONTEXT_MENU = 24;
	   /**
	    * Number of preset buttons; it sizes the presets array and must match the length of
	    * presetIds, which addPresets walks with the same counter.
	    */
	   public static final int NBUTTONS = 8;
	   /**
	    * Config button of every bar, indexed by bar number minus one, kept so recall and move
	    * handlers can rewrite its CC type and value text.
	    */
	   Button[] dbConfigButtons;
	   /**
	    * Every bar, including those not on the current page, indexed by bar number minus one;
	    * presets, resets and onResume read and set all of them.
	    */
	   SeekBar[] seekBars;
	   Handler handler = new Handler();
	   public static final int PRESETS_ID_SHIFT = 100;
	   /**
	    * Position that resetButtonX moves bars to and that addDrawbars fills values with.
	    */
	   public static final int DB_MIN = 0;
	   
	   /**
	    * Linear search returning the position of id in ids, or -1 when it is absent; used to turn
	    * a preset button's view id into its zero-based preset index.
	    */
	   public int getIndexOf(int id, int[] ids) {
	       for (int i = 0; i < ids.length; i++) {
	           if (ids[i] == id) {
	               return i;
	           }
	       }
	       return -1;
	   }

	   /**
	    * View ids of the preset buttons in preset order; position k holds preset k + 1.
	    */
	   public static final int[] presetIds = {
	       R.id.drawbar_preset_1, R.id.drawbar_preset_2,
	       R.id.drawbar_preset_3, R.id.drawbar_preset_4, 
	       R.id.drawbar_preset_5, R.id.drawbar_preset_6, 
	       R.id.drawbar_preset_7,R.id.drawbar_preset_8};
	   /**
	    * View ids of the toggle buttons; loops run up to the N_D_TOGGLES resource count and index
	    * this array, so that count may not exceed its length.
	    */
	   public static final int[] toggleIds = {
           R.id.toggle_1, R.id.toggle_2,
           R.id.toggle_3, R.id.toggle_4};
	   
	   /**
	    * Thumb images for organ-mode bars on large screens, picked by (bar - 1) % length, so with
	    * nine entries bar 10 reuses the first image.
	    */
	   public static final int[] drawbarsImages = {R.drawable.drawbar_red_9_r,
	       R.drawable.drawbar_red_r,R.drawable.drawbar_white_r,R.drawable.drawbar_white_r,
	       R.drawable.drawbar_black_r,R.drawable.drawbar_white_r,R.drawable.drawbar_black_r,
	       R.drawable.drawbar_black_r,R.drawable.drawbar_white_r};
	   
	   /**
	    * Smaller thumb set, indexed the same way, used when the screen-size test in addDrawbars
	    * fails.
	    */
	   public static final int[] drawbarsImages_s = {R.drawable.drawbar_red_9_r_s,
          R.drawable.drawbar_red_r_s,R.drawable.drawbar_white_r_s,R.drawable.drawbar_white_r_s,
          R.drawable.drawbar_black_r_s,R.drawable.drawbar_white_r_s,R.drawable.drawbar_black_r_s,
          R.drawable.drawbar_black_r_s,R.drawable.drawbar_white_r_s};
	   
	   /**
	    * Button whose context menu is open; stored in onCreateContextMenu because the selected
	    * MenuItem only carries its id, group and order.
	    */
	   private Button contextButton;
	   /**
	    * One entry per preset button, recreated on every addPresets call; active means bar
	    * positions are stored for it, linkToPageActive means a page number is stored.
	    */
	   RotDrawbSetupSpec [] presets;
	   private View view;
	   SharedPreferences sharedPrefs = null;
	   /**
	    * Bars grouped by CC type: each key maps to the KnobSpec entries of every bar configured
	    * with that type, so several bars can share one list.
	    */
	   public SparseArray<LinkedList<KnobSpec>> drawbars;
	   /**
	    * Total bar count taken from the activity at the last addDrawbars call; loops over seekBars
	    * and values use it as their bound.
	    */
	   public int NDRAWBARS;
	   ViewGroup grid;
	   TextView pageNLabel;
	   ImageButton plusPageButton;
	   ImageButton minusPageButton;
	   ImageButton settingsButtonD;
	   LayoutInflater inflater;
	   /**
	    * One-based page shown; bars (page - 1) * maxShown + 1 through page * maxShown, clamped to
	    * the total, are added to the grid.
	    */
	   private int currentPageDrawbars;
	   /**
	    * Last progress of each bar; static, so shared by all instances, and onResume pushes it
	    * back into the bars.
	    */
	   private static int[] values;
	   /**
	    * Reused toast handle; each Util.addToast call receives the previous one and its result
	    * replaces it.
	    */
	   private static Toast myToast;
	   MidiCommanderDrawer activity;
	   Drawable originalBackground = null;
	   /**
	    * Builds the view once: finds and wires the paging and settings controls, lays out bars and
	    * presets, then sizes and wires the toggles and applies their stored state.
	    */
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		   super.onCreateView(inflater, container, savedInstanceState);
		   view = inflater.inflate(R.layout.drawbars_layout, null);
		   this.inflater = inflater;
		   activity = (MidiCommanderDrawer) getActivity();
		   pageNLabel = (TextView) view.findViewById(R.id.pageNLabelD);
		   minusPageButton = (ImageButton) view.findViewById(R.id.minusButtonD);
		   plusPageButton = (ImageButton) view.findViewById(R.id.plusButtonD);
		   settingsButtonD = (ImageButton) view.findViewById(R.id.settingsButtonD);
		   // Must exist before addPresets fills it and before any preset menu action indexes it.
		   presets = new RotDrawbSetupSpec[NBUTTONS];
		   this.currentPageDrawbars=1;
		   sharedPrefs = activity.getSharedPreferences("it.ixretix.midiController.Preferences", 0);
		   // Page count is ceil(total / maxShown); e.g. 20 bars at 9 per page gives 3, so the
		   // label reads 1/3.
		   int curPageN = (int) Math.ceil(activity.ndrawbars() / ((double) activity.maxShownDrawbars()));
		   pageNLabel.setText(""+this.currentPageDrawbars+"/"+curPageN);
		   // The settings button also opens this menu on a plain click, through showContextMenu
		   // below.
		   registerForContextMenu(this.settingsButtonD);
		   minusPageButton.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
		             clickMinusB(v);
		         }
		     });
		   plusPageButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 clickPlusB(v);
             }
         });
		   settingsButtonD.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 v.showContextMenu();
             }
         });
		   grid = (ViewGroup) view.findViewById(R.id.grid);
		   // Bars first, since addDrawbars may recall and send the last stored positions;
		   // addPresets only labels, colours and wires buttons.
		   addDrawbars(grid, inflater);
		   addPresets();
		   DisplayMetrics metrics = new DisplayMetrics();
		   activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		   int width = metrics.widthPixels;
		   int height  = metrics.heightPixels;
		   int toggleN = 0;
		   for (final int toggleId : toggleIds) {
			   toggleN++;
			   final ToggleButton tb = (ToggleButton) view.findViewById(toggleId);
			   // Toggle size: portrait uses width / (N_D_TOGGLES + 1) wide and half that high,
			   // landscape a square of height / (N_D_TOGGLES + 1); e.g. 4 toggles on a 1080 px
			   // wide portrait screen give 216 by 108.
			   int resizeFactor = activity.getResources().getInteger(R.integer.N_D_TOGGLES)+1;
			   int w = width/resizeFactor;
			   int h = w/2;
			   if(height<width) {
			       w = height/resizeFactor;
			       h = w;
			   }
			   tb.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			   // Toggles are numbered from 1 in toggleIds order; the number selects their
			   // preference keys.
			   final int toggleNumber = toggleN;
			   tb.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View v) {
					 // A ToggleButton flips its checked state before the click listener runs, so
					 // in edit mode the flip is undone and nothing is sent.
					 if (MidiCommanderDrawer.isEditOn()) {
					     if(tb.isChecked()) {
					         tb.setChecked(false);
					     } else {
					         tb.setChecked(true);
					     }
					 } else {
					     toggleClick(toggleNumber, tb,true);
					 }
				   }
			   });
			   // Long click opens the configuration screen only in edit mode; returning true
			   // consumes the long press either way, so no normal click follows it.
			   tb.setOnLongClickListener(new View.OnLongClickListener() {
				   @Override
				   public boolean onLongClick(View v) {
					   if (MidiCommanderDrawer.isEditOn()) {
						   editToggle(toggleNumber);
					   }
					   return true;
				   }
			   });
		   } 
		   // Applies stored labels, colours and checked states after the listeners are set;
		   // setChecked does not invoke a click listener, so nothing is sent here.
		   loadToggles(view);
		   return view;
	   }

	   /**
	    * Two menus: preset buttons (plain Buttons, ToggleButtons excluded) get label, save,
	    * link-to-page and reset items, and the settings ImageButton gets the two count dialogs.
	    */
	   @Override
	   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		   if (v instanceof Button && ! (v instanceof ToggleButton)) {
			   this.contextButton = (Button) v;
			   super.onCreateContextMenu(menu, v, menuInfo);
			   menu.setHeaderTitle(activity.getResources().getString(R.string.choose_action));
			   // Items are told apart by their order values 0, 5, 10 and 15, which
			   // onContextItemSelected matches, so changing one means changing both.
			   menu.add(DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 0, getResources().getString(R.string.rot_db_preset_name));
			   menu.add(DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 5, activity.getResources().getString(R.string.save_drawbar_preset));
			   menu.add(DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 10, getResources().getString(R.string.link_this_page_preset));
			   menu.add(DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 15, activity.getResources().getString(R.string.reset));
		   }
           if (v instanceof ImageButton ) {
               super.onCreateContextMenu(menu, v, menuInfo);
               menu.add(DRAWBAR_FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 0, activity.getResources().getString(R.string.changeNDrawbars));
               menu.add(DRAWBAR_FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 10, activity.getResources().getString(R.string.setMaxDPerPage));
           }
	   }

	   /**
	    * Dispatches on group, then order; every handled item returns true, anything else returns
	    * false so other handlers may take it.
	    */
	   @Override
	   public boolean onContextItemSelected(MenuItem item) {
		   if (item.getGroupId() == DRAWBAR_FRAGMENT_PRESET_CONTEXT_MENU ) {
			   int order = item.getOrder();
			   if (order == 0) {
				   labelButtonX(this.contextButton);
				   return true;
			   }
			   if (order == 5) {
				   setupButtonX(this.contextButton);
				   return true;
			   }
			   if (order == 10) {
				   linkToPageButtonX(this.contextButton);
				   return true;
			   }
			   if (order == 15) {
				   resetButtonX(this.contextButton);
				   return true;
			   }
			   
		   }
		   if (item.getGroupId() == DRAWBAR_FRAGMENT_PLUSB_CONTEXT_MENU ) {
			   int order = item.getOrder();
			   if (order == 0) {
			       // Order 0 edits the total bar count and order 10 the maximum bars per page; the
			       // order is passed on as the dialog's choice.
			       createDrawbarsPerPageDialog(0);     
				   return true;
			   }
			   if (order == 10) {
			       createDrawbarsPerPageDialog(10);   
				   return true;
			   }
			   
		   }
		   return false;
	   }
	   
	   
	   /**
	    * Stores the current page under the preset's link key, so recalling the preset later jumps
	    * to this page; any stored bar positions stay as they are.
	    */
	   private void linkToPageButtonX(Button setupButton) {
		   // Index is zero-based while keys use index + 1; e.g. the third preset button gives
		   // index 2 and key suffix 3.
		   int index = getIndexOf(setupButton.getId(), presetIds);
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX = PREFIX+getResources().getString(R.string.DB_SETUP_PREFIX)+(index+1);
		   String LINKPREFIX = SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LINK_TO_PAGE);
		   sharedPrefs.edit().putInt(LINKPREFIX, this.currentPageDrawbars).commit();
		   presets[index].linkToPageActive = true;
		   Util.setViewColor(setupButton);
		   this.myToast = Util.addToast(this.myToast, getResources().getString(R.string.drawbar_preset_saved), getActivity(),Color.RED);
	   }

	   /**
	    * Opens a text dialog prefilled with the button's current text and limited to 6 characters,
	    * and stores the entry under the preset's label key on Ok.
	    */
	   public void labelButtonX(Button b) {
		   int n = getIndexOf(b.getId(), presetIds)+1;
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX = PREFIX+getResources().getString(R.string.DB_SETUP_PREFIX)+n;
		   final String LABEL = SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LABEL);
		   String presetName = b.getText().toString();

		   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		   builder.setTitle(getResources().getString(R.string.rot_db_preset_name));
		   builder.setMessage(getResources().getString(R.string.choose_rot_db_preset_name));
		   // Set an EditText view to get user input 
		   final EditText input = new EditText(activity);
		   input.setInputType(InputType.TYPE_CLASS_TEXT);
		   input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
		   input.setText(presetName);
		   builder.setView(input);   

		   builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		       String value = input.getText().toString();
		       sharedPrefs.edit().putString(LABEL,value).commit();
		       // Rereading all presets redraws the button text from the new label.
		       addPresets();
		     }
		   });

		   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  
			   public void onClick(DialogInterface dialog, int whichButton) {
			     // Canceled.
			   }
		   });
	
		   builder.show();
	   }
	   
	   /**
	    * Opens a number picker for either the total bar count (choice 0) or the bars shown per
	    * page (choice 10); the picked value is stored and the whole fragment rebuilt.
	    */
	   public void createDrawbarsPerPageDialog(final int choice) {
	       ValuePickerFragment vpf = new ValuePickerFragment();
	       String title = "";
	       int maxV = 0;
	       int curV = 0;
	       if(choice == 0) {
	           maxV = getResources().getInteger(R.integer.MAX_N_DRAWBARS);
	           curV = activity.ndrawbars();
	           title = getString(R.string.changeNDrawbars);
	       }
           if(choice == 10) {
               maxV = getResources().getInteger(R.integer.MAX_SHOW_N_DRAWBARS);
               // The per-page maximum may not exceed the current total; e.g. a resource limit of
               // 12 with 9 bars offers at most 9.
               maxV = Math.min(maxV, activity.ndrawbars());
               curV = activity.maxShownDrawbars();
               title = getString(R.string.setMaxDPerPage);
           }
	       vpf.init(title, 9, maxV, curV, new ValuePickerFragment.Listener() {
              public void acknowledge(int newValue) {
                  // Back to page 1 because the old page may not exist under the new counts.
                  currentPageDrawbars = 1;
                  if(choice == 0) {
                      activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix+activity.getResources().getString(R.string.NDRAWBARS_PREFIX),newValue).commit();
                  }
                  if(choice == 10) {
                      activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix+activity.getResources().getString(R.string.MAXSHOW_NDRAWBARS_PREFIX),newValue).commit();
                  }
                  // The rebuild reads the counts back through the activity, which is where the
                  // stored value takes effect.
                  loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
               }
            });
	       vpf.show(getFragmentManager(), "MaxDrawbarsPerPageDialogFragment");     
	   }
	   
	   
	   /**
	    * Starts the configuration activity for toggle n with request code 9, which
	    * onActivityResult answers by reloading everything on success.
	    */
	   protected void editToggle(int n) {
		   Intent i = new Intent(getActivity(), DrRotConfigureActivity.class); 
		   i.putExtra(activity.getResources().getString(R.string.TOGGLE_D_PREFIX), n);
		   i.putExtra(activity.getResources().getString(R.string.CONFIGURATOR), activity.getResources().getString(R.string.TOGGLE_D_PREFIX));
		   getActivity().startActivityForResult(i,9); 
	   }
	   
	   /**
	    * Sends a toggle's MIDI and stores its checked state; showToast lets onResume replay
	    * toggles quietly. A toggle whose type is not latch acts as momentary and is unchecked
	    * again before its state is stored.
	    */
	   protected void toggleClick(int number,ToggleButton tb,boolean showToast) {
		   String POSITIONPREFIX = MidiCommanderDrawer.currentPreferencePrefix + activity.getResources().getString(R.string.TOGGLE_D_PREFIX) + number;
		   MidiPreferencesData mpd = new MidiPreferencesData(POSITIONPREFIX, sharedPrefs, activity);
		   CCSpec ccm = new CCSpec();
		   StringBuilder builder =  new StringBuilder("");
		   if(mpd.enabled ){
			   ccm.type = mpd.type;
			   ccm.value = mpd.value;
		   }
		   // Latch only when the stored toggle type equals the TOGGLE_D_LATCH string; any other
		   // value makes a momentary toggle.
		   boolean latch = (mpd.toggleType.equals(activity.getResources().getString(R.string.TOGGLE_D_LATCH)));
		   // The text, e.g. "T2: CH: 1 CC(64): 127 ON!", is built only when ShowOutgoing is set;
		   // an unlabeled toggle is named T plus its number.
		   if(activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
			   String buttonLabel = mpd.label;
			   if(buttonLabel.isEmpty()) {
				   buttonLabel = "T" + number;
			   }
			   builder.append(buttonLabel + ": ");
			   builder.append("CH: "+mpd.channel);
			   if(latch) {
				   if(tb.isChecked()) {
					   if (mpd.enabled){
						   builder.append(" CC("+ccm.type+"): ");
						   builder.append(ccm.value);
						   builder.append(" ");
					   } else {
						   builder.append(" " + 
								   activity.getResources().getString(R.string.CCnotEnabled));
					   }
					   builder.append("ON!");
				   } else {
					   if (mpd.enabled){
						   builder.append(" CC("+ccm.type+"): ");
						   builder.append("0 ");
					   } else {
						   builder.append(" " + 
								   activity.getResources().getString(R.string.CCnotEnabled));
					   }
					   builder.append("OFF!");
				   }
			   }else {
				   if(tb.isChecked()) {
					   if (mpd.enabled){
						   builder.append(" CC("+ccm.type+"): ");
						   builder.append(ccm.value);
						   builder.append(" ");
					   } else {
						   builder.append(" CC not enabled....");
					   }
					   builder.append("CLICK!");
				   }
			   }
			   if(showToast) { 
				   this.myToast = Util.addToast(this.myToast, builder.toString(), activity.getApplicationContext(),Color.LTGRAY);
			   }
		   }
		   // Momentary toggles are unchecked before storing, so their stored status is always
		   // false.
		   if(!latch) {
			   tb.setChecked(false);
		   }
		   String keyName = POSITIONPREFIX + activity.getResources().getString(R.string.TOGGLE_D_STATUS);
		   sharedPrefs.edit().putBoolean(keyName, tb.isChecked()).commit();
		   mpd.isToggleChecked = tb.isChecked(); 
		   mpd.openMidiDrivers();
		   mpd.sendMidiData(number, 2,activity.globalPrefs, 
                   getActivity().getApplicationContext());    
	   }
	   
		   
	   /**
	    * Relies on the minus button being hidden on page 1 (by addDrawbars and onEditChanged) to
	    * keep the page at 1 or above; the rebuild then shows the new page.
	    */
	   public void clickMinusB(View view) {
		   this.currentPageDrawbars --;
		   loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
	   }
	   
	   
	   /**
	    * Relies on the plus button being hidden on the last page to keep the page within
	    * ceil(total / maxShown).
	    */
	   public void clickPlusB(View view) {
		   this.currentPageDrawbars ++;
		   loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
	   }

	   
	   /**
	    * Updates the paging controls when edit mode changes; returns early before the view exists,
	    * since the controls are still null then.
	    */
	   public void onEditChanged() {
	       if(plusPageButton == null) {
	           return;
	       }
		   // Edit mode hides paging and shows only the settings button.
		   if (MidiCommanderDrawer.isEditOn()) {
		       plusPageButton.setVisibility(View.INVISIBLE);
		       settingsButtonD.setVisibility(View.VISIBLE);
		       pageNLabel.setVisibility(View.INVISIBLE);
		       minusPageButton.setVisibility(View.INVISIBLE);
		   } else {
			   // Same page bounds as addDrawbars; e.g. page 2 of 20 bars at 9 per page gives upper
			   // 18 and lower 9, so plus stays visible (18 < 20) and minus too (9 + 1 > 1).
			   int upperBound = 
				   (this.currentPageDrawbars) * activity.maxShownDrawbars();
			   int lowerBound = upperBound - activity.maxShownDrawbars();
			   if (upperBound > activity.ndrawbars()) {
				   upperBound = activity.ndrawbars();
			   }
			   settingsButtonD.setVisibility(View.INVISIBLE); 
			   pageNLabel.setVisibility(View.VISIBLE);
			   if (upperBound == activity.ndrawbars()) {
				   plusPageButton.setVisibility(View.INVISIBLE);
			   } else {
				   plusPageButton.setVisibility(View.VISIBLE);
			   }
			   if (lowerBound+1 > 1) {
				   minusPageButton.setVisibility(View.VISIBLE);
			   } else {
			       minusPageButton.setVisibility(View.INVISIBLE);
			   }
		   }
	   }

	   /**
	    * Recreates the preset specs from preferences and sizes, labels, colours and wires the
	    * preset buttons; runs on every rebuild and after a label change.
	    */
	   private void addPresets() {
		   DisplayMetrics metrics = new DisplayMetrics();
		   int presetN = 0;
		   activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		   int width = metrics.widthPixels;
		   int height = metrics.heightPixels;
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX;
		   String PROGRESSPREFIX;
		   String LABEL;
		   for (int presetId : presetIds) {
			   presetN++;
			   Button button = (Button) view.findViewById(presetId);
			   // Long press opens the preset menu built in onCreateContextMenu.
			   registerForContextMenu(button);
			   RotDrawbSetupSpec setup = new RotDrawbSetupSpec();
			   setup.setupButton = button;
			   presets[presetN-1] = setup;
			   SETUPPREFIX = PREFIX + getResources().getString(R.string.DB_SETUP_PREFIX) + presetN;
			   // A preset counts as saved when its stored position for bar 1 exists, since
			   // setupButtonX writes all bars in one commit.
			   PROGRESSPREFIX = SETUPPREFIX + getResources().getString(R.string.DB_PROGRESS_IN_PRESET) + 1;
			   String LINKPREFIX = SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LINK_TO_PAGE);
			   LABEL = SETUPPREFIX + getResources().getString(R.string.DB_SETUP_LABEL);
			   // The label defaults to the preset number.
			   button.setText(sharedPrefs.getString(LABEL, "" + presetN));
			   button.setTextSize(8);
			   presets[presetN-1].active = false;
			   presets[presetN-1].linkToPageActive = false;
			   // The background is reset first so only saved or linked presets end up coloured
			   // below.
			   button.setBackgroundResource(R.drawable.db_preset_button_background);
			   if (sharedPrefs.contains(PROGRESSPREFIX)) {
				   Util.setViewColor(button);
				   presets[presetN-1].active = true;
			   }
			   if (sharedPrefs.contains(LINKPREFIX)) {
				   Util.setViewColor(button);
				   presets[presetN-1].linkToPageActive = true;
			   }
			   // Width is screen width / 9; in landscape the height is clamped between 40 and
			   // height / 6, e.g. 1920 by 1080 gives 213 wide and 180 high.
			   int w = width / (NBUTTONS + 1);
			   int h = w;
			   if (height < width) {//landscape
				   h = Math.max(40, Math.min(w, height/6));
			   }
			   button.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			   final int presetNumber = presetN;
			   button.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View v) {
					   // Presets are recalled only outside edit mode.
					   if (MidiCommanderDrawer.isEditOn()) {
						   return;
					   }
					   recallButtonX(presetNumber);
				   }
			   });
		   }
	   }


	   /**
	    * Recreates every bar and its arrays from preferences, adds only the current page's bars to
	    * parent, sets the paging controls and optionally resends the last stored positions.
	    * Callers must clear parent first, because this only appends.
	    */
	   private void addDrawbars(ViewGroup parent,LayoutInflater inflater) {
		   NDRAWBARS = (activity.ndrawbars()); 
		   // Arrays are sized for all bars, not just the shown page, so presets and recalls can
		   // set hidden bars too.
		   this.seekBars = new SeekBar[NDRAWBARS];
		   dbConfigButtons = new Button[NDRAWBARS];
		   drawbars = new SparseArray<LinkedList<KnobSpec>>(NDRAWBARS);
		   // Reset to DB_MIN on every rebuild; the recall at the end restores stored positions
		   // when it is enabled.
		   values = new int[NDRAWBARS];
		   for (int i = 0; i < NDRAWBARS; i++) {
			   values[i] = DB_MIN;
		   }
		   // E.g. page 3 of 20 bars at 9 per page: upper 27 is clamped to 20 and lower is 18, so
		   // bars 19 and 20 are shown.
		   int upperBound = 
			   (this.currentPageDrawbars) * activity.maxShownDrawbars();
		   int lowerBound = upperBound - activity.maxShownDrawbars();
		   if (upperBound > activity.ndrawbars()) {
			   upperBound = activity.ndrawbars();
		   }
		   int nDrawbars = upperBound - lowerBound;
		   // One extra column, plus three more in landscape, leaves room beside the bars; bars get
		   // width / (columns - 1) and labels width / columns, e.g. 9 bars on a 1080 px portrait
		   // screen give 120 and 108.
		   int totalViews = nDrawbars + 1;
		   DisplayMetrics metrics = new DisplayMetrics();
		   activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		   int height = metrics.heightPixels;
		   int width = metrics.widthPixels;
		   boolean landscape = height < width;
		   if (landscape) { //LANDSCAPE
		       totalViews += 3;
		   }
		   int seekBarViewWidth = width / (totalViews - 1);
		   int braccioViewWidth = width / totalViews;
		   String DBPREFIX = MidiCommanderDrawer.currentPreferencePrefix
                       + activity.getResources().getString(R.string.DB_PREFIX);
		   // Minus is hidden on the first page and plus when the page reaches the last bar.
		   if (lowerBound + 1 == 1) {
			   minusPageButton.setVisibility(View.INVISIBLE);
		   } else {
			   minusPageButton.setVisibility(View.VISIBLE);
		   }
		   if (upperBound == activity.ndrawbars()) {
			   plusPageButton.setVisibility(View.INVISIBLE);
		   } else {
			   plusPageButton.setVisibility(View.VISIBLE);   
		   }
		   // Edit mode overrides this: the settings button shows, plus and the page label hide,
		   // and the minus button keeps the state set above.
		   if (MidiCommanderDrawer.isEditOn()) {
		       settingsButtonD.setVisibility(View.VISIBLE);
		       plusPageButton.setVisibility(View.INVISIBLE);
		       pageNLabel.setVisibility(View.INVISIBLE);    
		   } else {
		       settingsButtonD.setVisibility(View.INVISIBLE);
		       pageNLabel.setVisibility(View.VISIBLE);
		   }
		   for(int i = 1;i <= NDRAWBARS;i++) {
			   View drawbarView;
			   String POSITIONPREFIX = DBPREFIX + i;
			   MidiPreferencesData mpd = new MidiPreferencesData(POSITIONPREFIX, sharedPrefs, activity);
			   // organModeEnabled picks the normal layout, otherwise the reverse one;
			   // setAndSendSingleDrawbarData casts each bar to VerticalSeekBar or
			   // VerticalSeekBarReverse, so both layouts must supply one of them.
			   if (mpd.organModeEnabled) {
				  drawbarView = inflater.inflate(R.layout.drawbar_layout,null);
			   } else {
				  drawbarView = inflater.inflate(R.layout.drawbar_layout_reverse,null);
			   }
			   // Captured for the listeners below; bar numbers are one-based.
			   final int number=i;
			   Button dbLabel = (Button) drawbarView.findViewById(R.id.drawbar_config_button);
			   TextView db = (TextView) drawbarView.findViewById(R.id.drawbar_label);
			   // The label shows at most 8 characters, or the bar number when empty; clicking it
			   // toasts the full label.
			   if (mpd.label.isEmpty()) {
				   db.setText(""+i);
			   } else {
				   db.setText(mpd.label.substring(0, Math.min(mpd.label.length(), 8)));  
			   }
			   db.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       String text = mpd.label;
                       if (text.isEmpty()) {
                           text = getResources().getString(R.string.noLabelSet);
                       }
                       myToast = Util.addToast(myToast, text, activity.getApplicationContext(),Color.RED);
                   }
               });
			   // A bar counts as configured when CC, PC, NRPN or a SysEx string is set;
			   // unconfigured config buttons are painted black.
			   boolean configured = mpd.enabled || mpd.pcDKenabled || !mpd.sysex.isEmpty() || mpd.nrpnChecked;
			   if (!configured) {
			       Util.setViewColor(dbLabel,Color.BLACK);
			   } else {
			       Util.resetViewColor(dbLabel);
			   }
			   // Config button text is the CC type, with the current value added on a second line
			   // when nonzero.
			   dbLabel.setText(Integer.toString(mpd.type));
			   // 48 dp in pixels: densityDpi / 160 * 48, e.g. 480 dpi gives 144 px.
			   int left = Math.round(metrics.densityDpi / 160f * 48);
			   dbLabel.setLayoutParams(new LinearLayout.LayoutParams(braccioViewWidth, left));
			   db.setLayoutParams(new LinearLayout.LayoutParams(braccioViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			   // In edit mode the config button opens the bar's configuration; otherwise it may
			   // toast the label and CC type.
			   dbLabel.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View v) {
					   if (MidiCommanderDrawer.isEditOn()) {
						   configureDrawbar(number);
					   } else {
						   if (activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
							   String text = mpd.label;
							   if(!text.isEmpty()) {
								   text = text + ", ";
							   }
							   if (mpd.enabled) {
								   text = text + " CC: " + mpd.type;
							   } else {
								   text = text + " CC: --";
							   }
                               myToast = Util.addToast(myToast, text, activity.getApplicationContext(),Color.RED);
						   }
					   }
				   }
			   });
			   SeekBar seekBar = (SeekBar) drawbarView.findViewById(R.id.drawbar);
			   // The bar's view id becomes its one-based number.
			   seekBar.setId(i);
			   seekBars[i-1] = seekBar; 
			   if(!mpd.color.isEmpty()) {
				   // The stored colour must be a string Color.parseColor accepts; an empty one
				   // gives a transparent background.
				   seekBar.setBackgroundColor(Color.parseColor(mpd.color));
			   } else {
				   seekBar.setBackgroundColor(Color.TRANSPARENT);
			   }
	            dbConfigButtons[i - 1] = dbLabel;
	            int curProgress = values[i - 1];
	            if (configured) {
	                if (curProgress != 0) {
	                	dbLabel.setText(mpd.type + "\n" + curProgress);       
	                }
	            } 
	            // Range runs from 0 to the stored maximum, which saveDBsetup writes as 127 when no
	            // key exists.
	            seekBar.setMax(mpd.ccMaxV);
			   
			   // Large thumbs only when width exceeds 720 and height exceeds (shown bars + 5) *
			   // 72, e.g. 1008 px for 9 bars; otherwise the _s set.
			   if (width>720 && (height>((nDrawbars + 5)*72))) {
				   if (mpd.organModeEnabled) {
					   seekBar.setThumb(activity.getResources().getDrawable(drawbarsImages[(i-1)%drawbarsImages.length]));
				   } else {
					   seekBar.setThumb(activity.getResources().getDrawable(R.drawable.slider));
				   }
			   }
			   else {
				   if (mpd.organModeEnabled) {
					   seekBar.setThumb(activity.getResources().getDrawable(drawbarsImages_s[(i-1)%drawbarsImages_s.length]));
				   } else {
					   seekBar.setThumb(activity.getResources().getDrawable(R.drawable.slider_s));   
				   }
			   }
			   seekBar.setThumbOffset(20);
			   // All three callbacks do nothing in edit mode. Moving sends the position on every
			   // change, and releasing stores it as the bar's current progress, which the recall
			   // in addDrawbars reads back.
			   seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				   @Override
				   public void onStopTrackingTouch(SeekBar seekBar) {
					   if (MidiCommanderDrawer.isEditOn()) {
						   return;
					   }
					   values[number-1] = seekBar.getProgress();
					   String PROGRESSPREFIX = MidiCommanderDrawer.currentPreferencePrefix + activity.getString(R.string.DB_PREFIX)
							   + number + getResources().getString(R.string.CURRENT_DB_PROGRESS);
					   activity.sharedPrefs.edit().putInt(PROGRESSPREFIX, values[number-1]).commit();
				   }

				   @Override
				   public void onStartTrackingTouch(SeekBar seekBar) {
					   if (MidiCommanderDrawer.isEditOn()) {
						   return;
					   }
					   // Drivers are opened at touch start, before onProgressChanged sends.
					   mpd.openMidiDrivers();
				   }

				   @Override
				   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					   if (MidiCommanderDrawer.isEditOn()) {
						   return;
					   }
					   if (mpd.enabled || mpd.pcDKenabled || mpd.nrpnChecked || !mpd.sysex.isEmpty()) {
						   dbConfigButtons[number-1].setText(mpd.type + "\n" + seekBar.getProgress());
					   } 
					   // The same progress goes to the CC, NRPN and PC value fields; fromUser is
					   // not checked, so setProgress calls from onResume also send when they move
					   // a bar.
					   mpd.value = seekBar.getProgress();
					   mpd.nrpnValue = seekBar.getProgress();
					   mpd.pcDKvalue = seekBar.getProgress();
					   mpd.sendMidiData(number, 0,activity.globalPrefs, 
							   getActivity().getApplicationContext());
				   }
			   });
			   // Bars take half the screen height in portrait and a third in landscape.
			   int sbHeight = height/2;
			   if(landscape) {
			       sbHeight = height/3;
			   }

			   seekBar.setLayoutParams(new LinearLayout.LayoutParams(seekBarViewWidth, sbHeight));
			   // only the drawbars of the current page are shown
			   if (i >= lowerBound+1 && i <= upperBound) {
				   parent.addView(drawbarView);
			   }
			   // Every bar, shown or not, is recorded in drawbars under its CC type.
			   KnobSpec KS = new KnobSpec();
			   KS.ccType = mpd.type;
			   KS.channel = mpd.channel;
			   KS.enabled = mpd.enabled;
			   KS.maxVal = mpd.ccMaxV;
			   KS.drawbar = seekBar;
			   KS.drawbarValueLabel = dbLabel;
			   // Bars sharing a CC type go into one list in creation order.
			   if (drawbars.indexOfKey(mpd.type) >= 0){
				   LinkedList<KnobSpec> ll = drawbars.get(mpd.type);
				   ll.add(KS);
				   drawbars.put(mpd.type, ll);
			   } else {
				   LinkedList<KnobSpec> ll = new LinkedList<KnobSpec>();
				   ll.add(KS);
				   drawbars.put(mpd.type, ll);   
			   }
		   }
		   // With SendLastDBValues (default true) every bar is set from its stored current
		   // progress and sent.
		   if(activity.globalPrefs.getBoolean("SendLastDBValues", true)) {
		       recallButtonX(-1);
		   }
	   }
	   
	   /**
	    * Restores every bar from values and replays each toggle's stored state without a toast, so
	    * toggleClick stores and sends it again; bars whose position changes also send through
	    * onProgressChanged.
	    */
	   @Override
	   public void onResume() {
		   super.onResume();
		   for (int i = 0; i < NDRAWBARS; i++) {
			   seekBars[i].setProgress(values[i]);
		   }
		   for (int toggleN = 1; toggleN <= activity.getResources().getInteger(R.integer.N_D_TOGGLES); toggleN++) {
		       ToggleButton tb = (ToggleButton) getView().findViewById(toggleIds[toggleN-1]);
		       toggleClick(toggleN,tb,false);   
		   }
	   }

	   /**
	    * Single rebuild path after stored changes: the grid is emptied because addDrawbars only
	    * appends, then bars, presets, toggles and the page label are rebuilt from keys under the
	    * static current prefix.
	    */
	   public void loadPreferences(String preferencePrefix) {
		   grid.removeAllViews();
		   addDrawbars(grid, inflater);
		   addPresets();
		   loadToggles(getView());
		   int curPageN = (int) Math.ceil(activity.ndrawbars() / ((double) activity.maxShownDrawbars()));
		   pageNLabel.setText("" + this.currentPageDrawbars + "/" + curPageN);
	   }
      
	   /**
	    * Applies each toggle's stored label, colour and checked state; the label goes into text,
	    * on text and off text so it shows in both states, falling back to T plus the number.
	    */
	   private void loadToggles(View view){
		   String TOGGLEPREFIX = MidiCommanderDrawer.currentPreferencePrefix + activity.getResources().getString(R.string.TOGGLE_D_PREFIX);
		   String POSITIONPREFIX = "";
		   for (int toggleN = 1; toggleN <= activity.getResources().getInteger(R.integer.N_D_TOGGLES); toggleN++) {
			   ToggleButton toggle = (ToggleButton) view.findViewById(toggleIds[toggleN-1]);
			   POSITIONPREFIX = TOGGLEPREFIX + toggleN;
			   MidiPreferencesData mpd = new MidiPreferencesData(POSITIONPREFIX, sharedPrefs, activity);
			   if (!mpd.label.isEmpty()) {
				   toggle.setText(mpd.label);
				   toggle.setTextOn(mpd.label);
				   toggle.setTextOff(mpd.label);
			   } else {
				   toggle.setText("T" + toggleN);
				   toggle.setTextOn("T" + toggleN);
				   toggle.setTextOff("T" + toggleN);
			   }
			   if (!mpd.color.isEmpty()) {
				   Util.setViewColor(toggle, Color.parseColor(mpd.color));
			   } else {
				   Util.resetViewColor(toggle);
			   }
			   toggle.setChecked(mpd.isToggleChecked);
		   } 
	   }
	   
	   /**
	    * Preset -1 sets and sends every bar from its stored current progress. Presets 1 to 8
	    * highlight the pressed button among saved or linked ones, apply its stored positions if it
	    * is saved, then switch to its linked page if one is stored.
	    */
	   private void recallButtonX(int preset) { 
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX = PREFIX+getResources().getString(R.string.DB_SETUP_PREFIX)+preset;
		   boolean sent = false;
		   int i,j;
		   StringBuilder builder =  new StringBuilder("Preset "+preset + ": ");
		   String DBPREFIX = PREFIX+activity.getResources().getString(R.string.DB_PREFIX);
		   if (preset == -1) {
		       for (i = 1; i<= NDRAWBARS; i++) { 
		           String POSITIONPREFIX = DBPREFIX + i;
		           setAndSendSingleDrawbarData(i,POSITIONPREFIX,null);
		       }       
		   } else{
			   for (i = 1; i<= NBUTTONS; i++) { 
				   // Other saved or linked presets are recoloured, so only the pressed one keeps
				   // the pressed background.
				   if (presets[i-1].active || presets[i-1].linkToPageActive) {
				       if (i == preset) {
				           Util.setViewBackground(presets[preset-1].setupButton, R.drawable.db_preset_button_set_pressed);
				       } else {
                           Util.setViewColor(presets[i-1].setupButton);   
				       }
				   }
			   }
			   for (i = 1; i <= NDRAWBARS; i++) {
				   String POSITIONPREFIX = DBPREFIX + i;
				   String PROGRESSPREFIX = SETUPPREFIX + getResources().getString(R.string.DB_PROGRESS_IN_PRESET) + i;
				   // Short-circuit: an unsaved preset sends nothing; sent becomes true once any
				   // bar had a stored position.
				   if (presets[preset-1].active && setAndSendSingleDrawbarData(i, POSITIONPREFIX,PROGRESSPREFIX)) {
					   sent = true;
				   }
			   }
			   if (presets[preset-1].linkToPageActive) {
				   String LINKPREFIX = SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LINK_TO_PAGE);
				   // A linked page above ceil(total / maxShown), e.g. page 4 with 20 bars at 9 per
				   // page, only toasts; a valid one becomes current and the fragment is rebuilt,
				   // which also redraws the preset buttons from stored keys.
				   j = sharedPrefs.getInt(LINKPREFIX, -1);
				   if (j != -1) {
					   double maxPages = Math.ceil(activity.ndrawbars() / ((double) activity.maxShownDrawbars()));
					   if(j>maxPages) {
						   myToast = Util.addToast(myToast, getResources().getString(R.string.invalidPageNumber), activity.getApplicationContext(),Color.RED);
					   }
					   else {
						   this.currentPageDrawbars = j;
						   loadPreferences(PREFIX);
					   }
				   } else {
					   myToast = Util.addToast(myToast, getResources().getString(R.string.invalidPageNumber), activity.getApplicationContext(),Color.RED);
				   }
				}
			   // A confirmation shows only when something was sent and ShowOutgoing is set.
			   if (sent && activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
				   builder.append("SENT!");
				   myToast = Util.addToast(myToast, builder.toString(), activity.getApplicationContext(),Color.RED);
			   }
		   }
	   }
	   
	   
	   /**
	    * Reads a position from the preset key when PROGRESSPREFIX is given, otherwise from the
	    * bar's current progress key, both defaulting to 0, then moves the bar, records it in
	    * values and sends it. Returns false without sending only when the preset has no key for
	    * this bar.
	    */
	   private boolean setAndSendSingleDrawbarData(final int number, String POSITIONPREFIX,String PROGRESSPREFIX) {
		   int tmp = 0;  
		   MidiPreferencesData mpd = new MidiPreferencesData(POSITIONPREFIX, sharedPrefs, activity);
		   if (PROGRESSPREFIX != null) {
			   tmp = sharedPrefs.getInt(PROGRESSPREFIX, 0);
		   } else {
		       String KEYNAME = POSITIONPREFIX + getResources().getString(R.string.CURRENT_DB_PROGRESS);
		       tmp = sharedPrefs.getInt(KEYNAME, 0);
		   }
		   mpd.value = tmp;
		   mpd.nrpnValue = tmp;
		   mpd.pcDKvalue = tmp;
		   // The cast assumes every bar is one of the two custom seek bar classes.
		   if(seekBars[number-1] instanceof VerticalSeekBar) {
			   ((VerticalSeekBar)seekBars[number-1]).setProgressAndThumb(tmp);
		   } else {
			   ((VerticalSeekBarReverse)seekBars[number-1]).setProgressAndThumb(tmp);
		   }
		   values[number-1] = tmp;
		   // A recalled preset value also becomes the bar's current progress, so a later rebuild
		   // restores it.
		   if (PROGRESSPREFIX != null) {
		       String PROGRESSPREFIX2 = MidiCommanderDrawer.currentPreferencePrefix + activity.getString(R.string.DB_PREFIX) + number 
               + getResources().getString(R.string.CURRENT_DB_PROGRESS);
		       activity.sharedPrefs.edit().putInt(PROGRESSPREFIX2, values[number-1]).commit();
		       // Missing preset key, e.g. for a bar added after the preset was saved: the bar has
		       // still been moved to 0 and that stored, but nothing is sent.
		       if(!sharedPrefs.contains(PROGRESSPREFIX)) {
		           dbConfigButtons[number-1].setText("" + mpd.type);
		           return false;
		       }
		   }
		   // Only configured bars show a value: the type alone for 0, the type and value
		   // otherwise.
		   if (mpd.enabled || mpd.pcDKenabled || mpd.nrpnChecked || !mpd.sysex.isEmpty()) {
			   if (values[number-1] != 0) {
				   dbConfigButtons[number-1].setText(mpd.type + "\n" + values[number-1]);
			   } else {
				   dbConfigButtons[number-1].setText("" + mpd.type);    
			   }
		   } 
		   mpd.openMidiDrivers();
		   mpd.sendMidiData(number, 0, activity.globalPrefs, 
				   getActivity().getApplicationContext());
		   return true;
	   }
	   
	   /**
	    * Saves every bar's progress, hidden pages included, under the preset's keys in one commit
	    * and marks the preset as saved.
	    */
	   private void setupButtonX(Button setupButton) {
		   int index = getIndexOf(setupButton.getId(), presetIds);
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX = PREFIX + getResources().getString(R.string.DB_SETUP_PREFIX) + (index+1);
		   String PROGRESSPREFIX;
		   SharedPreferences.Editor editor = sharedPrefs.edit();
		   for (int i = 1; i <= NDRAWBARS; i++) {
			   PROGRESSPREFIX = SETUPPREFIX + getResources().getString(R.string.DB_PROGRESS_IN_PRESET) + i;
			   editor.putInt(PROGRESSPREFIX, seekBars[i-1].getProgress());
		   }
		   editor.commit();
		   presets[index].active = true;
		   Util.setViewColor(setupButton);
		   this.myToast = Util.addToast(this.myToast, activity.getResources().getString(R.string.drawbar_preset_saved), getActivity(),Color.WHITE);
	   }
	   
	   /**
	    * Removes the preset's stored positions, link and label, restores its default number and
	    * background, and moves all bars to DB_MIN; values and the stored current progress are not
	    * touched here.
	    */
	   private void resetButtonX(Button setupButton) {
		   int index = getIndexOf(setupButton.getId(), presetIds);
		   int preset = index + 1;
		   String PREFIX = MidiCommanderDrawer.currentPreferencePrefix;
		   String SETUPPREFIX = PREFIX + getResources().getString(R.string.DB_SETUP_PREFIX) + preset;
		   String PROGRESSPREFIX;
		   SharedPreferences.Editor editor = sharedPrefs.edit();
		   SeekBar sb;
		   for (int i = 1; i <= NDRAWBARS; i++) {
			   PROGRESSPREFIX = SETUPPREFIX + getResources().getString(R.string.DB_PROGRESS_IN_PRESET) + i;
			   editor.remove(PROGRESSPREFIX);
		   }
		   editor.remove(SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LINK_TO_PAGE));
		   editor.remove(SETUPPREFIX+getResources().getString(R.string.DB_SETUP_LABEL));
		   editor.commit();
		   setupButton.setText("" + preset);
		   presets[index].active = false;
		   presets[index].linkToPageActive = false;
		   setupButton.setBackgroundResource(R.drawable.db_preset_button_background);
		   for (int i = 1; i <= NDRAWBARS; i++) {
			   sb = seekBars[i-1];
			   if (sb instanceof VerticalSeekBar) {
				   ((VerticalSeekBar)sb).setProgressAndThumb(DB_MIN);
			   }
			   if (sb instanceof VerticalSeekBarReverse) {
				   ((VerticalSeekBarReverse)sb).setProgressAndThumb(DB_MIN);
			   }
		   }
	   }
	   
	   /**
	    * Starts the bar configuration activity for this one-based bar number with request code 6.
	    */
	   public void configureDrawbar(int number){
	       Intent i = new Intent(getActivity(), DrRotConfigureActivity.class); 
           i.putExtra(activity.getResources().getString(R.string.DB_PREFIX), number);
           i.putExtra(activity.getResources().getString(R.string.CONFIGURATOR), activity.getResources().getString(R.string.DB_PREFIX));
           getActivity().startActivityForResult(i,6); 
	   }
	   
	   /**
	    * Request codes 1 to 4 and 9 with RESULT_OK rebuild everything from preferences; other
	    * codes and cancelled results change nothing.
	    */
	   @Override
	   public void onActivityResult(int requestCode, int resultCode, Intent data) {
	       // See which child activity is calling us back.
           System.out.println("DRAWBARS -- RELOADING PREFS");
	       switch (requestCode) {
	       case 1:
	       case 2:
	       case 3:
	       case 4:
	       case 9:
	       {
	           if (resultCode != Activity.RESULT_OK) {
	               break;
	           } 
	           else  {
	               Log.i("DRAWBARS", "HANDLER RELOADING PREFS");
	               loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
	           }
	       }
	       }
	   }

	   
	   /**
	    * Reads a serialized map from path and writes each Boolean, Float, Integer, Long or String
	    * entry under the current prefix plus its key, skipping other types. Then rebuilds the
	    * fragment and records the file's base name as the loaded setup.
	    */
	   public void loadDBsetup(String path) {
		   ObjectInputStream input = null;
		   FileInputStream fileInput = null;
		   File f = new File(path);
		   try {
			   // fileInput is kept separately so it can still be closed when the ObjectInputStream
			   // constructor fails.
			   input = new ObjectInputStream(fileInput = new FileInputStream(f));
			   // The cast expects the file to hold a HashMap with String keys, as saveDBsetup
			   // writes.
			   HashMap<String,Object> entries = (HashMap<String, Object>) input.readObject();
			   SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			   for (Map.Entry<String, Object> entry : entries.entrySet()) {
				   Object v = entry.getValue();
				   String key = entry.getKey();
				   String storedPrefsKey = MidiCommanderDrawer.currentPreferencePrefix + key;
				   if (v instanceof Boolean){
					   Log.i("DBFrag", "READ " + 
							   storedPrefsKey + ": " + ((Boolean) v).booleanValue());
					   prefEdit.putBoolean(storedPrefsKey, ((Boolean) v).booleanValue());
				   } else if (v instanceof Float){
					   Log.i("DBFrag", "READ " + 
							   storedPrefsKey + ": " + ((Float) v).floatValue());
					   prefEdit.putFloat(storedPrefsKey, ((Float) v).floatValue());
				   } else if (v instanceof Integer){
					   Log.i("DBFrag", "READ " + 
							   storedPrefsKey + ": " + ((Integer) v).intValue());
					   prefEdit.putInt(storedPrefsKey, ((Integer) v).intValue());
				   } else if (v instanceof Long){
					   Log.i("DBFrag", "READ " + 
							   storedPrefsKey + ": " + ((Long) v).longValue());
					   prefEdit.putLong(storedPrefsKey, ((Long) v).longValue());
				   } else if (v instanceof String){
					   Log.i("DBFrag", "READ " + 
							   storedPrefsKey + ": " + ((String) v));
					   prefEdit.putString(storedPrefsKey, ((String) v));
				   }
			   }
			   // All entries go in one commit before the rebuild reads them.
			   prefEdit.commit();
			   // reload the drawbars, presets and toggles from the updated preferences
			   loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
			   // Base name between the last '/' and '.dbPref', e.g. /kits/a/organ.dbPref gives
			   // organ; the path must contain '.dbPref' after its last '/' or substring throws.
			   activity.globalPrefs.edit().putString(activity.getResources().getString(R.string.GP_DB_PREF_LOADED),
					   path.substring(path.lastIndexOf("/") + 1,path.lastIndexOf(".dbPref"))).commit();
			   myToast = Util.addToast(myToast, 
					   activity.getResources().getString(R.string.db_setup_loaded) + " " + path.substring(path.lastIndexOf("/")+ 1), activity,Color.WHITE);
		   } catch (FileNotFoundException e) {
			   myToast = Util.addToast(myToast, 
					   activity.getResources().getString(R.string.backup_missing), activity,Color.WHITE);
			   e.printStackTrace();
		   } catch (IOException e) {
			   myToast = Util.addToast(myToast, activity.getResources().getString(R.string.error), activity, Color.WHITE);
			   e.printStackTrace();
		   } catch (ClassNotFoundException e) {
			   myToast = Util.addToast(myToast, activity.getResources().getString(R.string.error), activity, Color.WHITE);
			   e.printStackTrace();
		   } finally {
			   // Closing the object stream also closes the file stream beneath it.
			   try {
				   if (input != null){
					   input.close();   
				   } else if (fileInput != null) {
					   fileInput.close();
				   }
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
	   }
	   
	   /**
	    * Collects each bar's and toggle's settings into a map, writes it to
	    * kitName/patchName.dbPref under the storage path and marks it as the loaded, unmodified
	    * setup. Returns true only when the write succeeds.
	    */
	   public boolean saveDBsetup(String kitName,String patchName) {
           int i;
	       ObjectOutputStream output = null;
	       boolean retVal = false;
	       HashMap<String,Object> obj = new HashMap<String,Object>();
	       String prefPrefix = MidiCommanderDrawer.currentPreferencePrefix;
	       String prefix = prefPrefix + activity.getResources().getString(R.string.DB_PREFIX);
	       for(i=1;i<=NDRAWBARS;i++) {
	           String od = prefix + i + activity.getResources().getString(R.string.ORGANMODEENABLED_PREFIX);
	           boolean odValue = sharedPrefs.getBoolean(od, true);
	           // Each key is stored with everything up to and including its last '*' removed, and
	           // a key with no '*' is kept whole; loadDBsetup prepends the current prefix to every
	           // stored key.
	           obj.put(od.substring(od.lastIndexOf("*") + 1), odValue);
	           
	           String en = prefix + i + ButtonConfigureMidiOutFragment.CCENABLED(1, 0);
	           // Missing keys are written with their read defaults, e.g. enabled true, CC type 0,
	           // maximum 127.
	           boolean enValue = sharedPrefs.getBoolean(en, true);
	           obj.put(en.substring(en.lastIndexOf("*") + 1), enValue);
	           
	           String ctype = prefix + i + ButtonConfigureMidiOutFragment.CCTYPE(1, 0);
	           int ctypeValue = sharedPrefs.getInt(ctype, 0);
	           obj.put(ctype.substring(ctype.lastIndexOf("*") + 1), ctypeValue);
	           
	           String maxV = prefix + i + activity.getResources().getString(R.string.MAX_DB_VALUE);
	           int maxVValue = sharedPrefs.getInt(maxV, 127);
               obj.put(maxV.substring(maxV.lastIndexOf("*") + 1), maxVValue);
               
               String nrpnt = prefix + i + activity.getResources().getString(R.string.NRPNTYPE_PREFIX);
               int nrpntValue = sharedPrefs.getInt(nrpnt, activity.getResources().getInteger(R.integer.NRPNdef));
               obj.put(nrpnt.substring(nrpnt.lastIndexOf("*") + 1), nrpntValue);
               
               String nrpnm = prefix + i + activity.getResources().getString(R.string.NRPNMSB_PREFIX);
               int nrpnmValue = sharedPrefs.getInt(nrpnm, activity.getResources().getInteger(R.integer.NRPNdef));
               obj.put(nrpnm.substring(nrpnm.lastIndexOf("*") + 1), nrpnmValue);
               
               String nrpnl = prefix + i + activity.getResources().getString(R.string.NRPNLSB_PREFIX);
               int nrpnlValue = sharedPrefs.getInt(nrpnl, activity.getResources().getInteger(R.integer.NRPNdef));
               obj.put(nrpnl.substring(nrpnl.lastIndexOf("*") + 1), nrpnlValue);
               
               String nrpnch = prefix + i + activity.getResources().getString(R.string.NRPNENABLED_PREFIX);
               boolean nrpnenValue = sharedPrefs.getBoolean(nrpnch, false);
               obj.put(nrpnch.substring(nrpnch.lastIndexOf("*") + 1), nrpnenValue);
               
               String ch = prefix + i + ButtonConfigureMidiOutFragment.CHANNELPREFIX(0);
               int chValue = sharedPrefs.getInt(ch, 0);
               obj.put(ch.substring(ch.lastIndexOf("*") + 1), chValue);
               
               String l = prefix + i + activity.getResources().getString(R.string.LABEL);
               String lValue = sharedPrefs.getString(l, "");
               obj.put(l.substring(l.lastIndexOf("*") + 1), lValue);
               
               String c = prefix + i + activity.getResources().getString(R.string.COLOR);
               String cValue = sharedPrefs.getString(c, "");
               obj.put(c.substring(c.lastIndexOf("*") + 1), cValue);
	           
	       }
           // Toggles store label, colour, type (latch by default), channel, enabled, CC type and
           // CC value (127 by default).
           for(i=1;i<=activity.getResources().getInteger(R.integer.N_D_TOGGLES);i++) {
               prefix = prefPrefix + activity.getResources().getString(R.string.TOGGLE_D_PREFIX) + i;
               String l = prefix + activity.getResources().getString(R.string.LABEL);
               String lValue = sharedPrefs.getString(l, "");
               obj.put(l.substring(l.lastIndexOf("*") + 1), lValue);
               String c = prefix + activity.getResources().getString(R.string.COLOR);
               String cValue = sharedPrefs.getString(c, "");
               obj.put(c.substring(c.lastIndexOf("*") + 1), cValue);
               

               String type = prefix + activity.getResources().getString(R.string.TOGGLE_D_TYPE_PREFIX);
               String typeValue = sharedPrefs.getString(type, activity.getResources().getString(R.string.TOGGLE_D_LATCH));
               obj.put(type.substring(type.lastIndexOf("*") + 1), typeValue);
               

               String od = prefix + ButtonConfigureMidiOutFragment.CHANNELPREFIX(0);
               int odValue = sharedPrefs.getInt(od, 0);
               obj.put(od.substring(od.lastIndexOf("*") + 1), odValue);
               
               String en = prefix + ButtonConfigureMidiOutFragment.CCENABLED(1, 0);
               boolean enValue = sharedPrefs.getBoolean(en, true);
               obj.put(en.substring(en.lastIndexOf("*") + 1), enValue);
               
               String ctype = prefix + ButtonConfigureMidiOutFragment.CCTYPE(1, 0);
               int ctypeValue = sharedPrefs.getInt(ctype, 0);
               obj.put(ctype.substring(ctype.lastIndexOf("*") + 1), ctypeValue);
               
               String maxV = prefix + ButtonConfigureMidiOutFragment.CCVALUE(1, 0);
               int maxVValue = sharedPrefs.getInt(maxV, 127);
               obj.put(maxV.substring(maxV.lastIndexOf("*") + 1), maxVValue);
           }
	       File aDir = GenericUtils.getStoragePath(activity.getApplicationContext());
	       System.out.println(aDir.getAbsolutePath());
	       File newDir = new File(aDir,kitName);
	       // mkdir's result is ignored, so an existing kit folder is simply reused.
	       newDir.mkdir();
	       File file = new File(newDir, patchName+".dbPref");
	       try {
	           output = new ObjectOutputStream(new FileOutputStream(file));
	           output.writeObject(obj);
	           // The loaded name and the cleared modified flag are stored only after writeObject
	           // succeeds.
	           activity.globalPrefs.edit().putString(activity.getResources().getString(R.string.GP_DB_PREF_LOADED), patchName).commit();
	           activity.globalPrefs.edit().putBoolean(activity.getResources().getString(R.string.GP_DB_PREF_MODIFIED), false).commit();
	           MidiCommanderDrawer.mNavigationDrawerFragment.resetDBTitle();
	           this.myToast = Util.addToast(this.myToast, activity.getResources().getString(R.string.db_setup_saved) + " " + patchName+".dbPref", activity,Color.WHITE);
	           retVal = true;
	       } catch(FileNotFoundException e) { 
	           this.myToast = Util.addToast(this.myToast, activity.getResources().getString(R.string.backup_failed), activity,Color.WHITE);
	           e.printStackTrace();
	       } catch(IOException e) { 
	           e.printStackTrace();
	       } finally {
	           try {
	               // Flush and close run even after a failed write; a failure here is only logged
	               // and does not change the result.
	               if (output != null) {
	                   output.flush();
	                   output.close();
	               }
	           } catch (IOException ex){
	               ex.printStackTrace();
	           }
	       }
	       return retVal;
	   }
	   	   
	   /**
	    * Only sets the page; the caller must call loadPreferences to show it.
	    */
	   public void setCurrentPage(int page) {
		   this.currentPageDrawbars = page;
	   }

}

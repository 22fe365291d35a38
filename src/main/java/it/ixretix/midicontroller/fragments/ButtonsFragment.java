/*
 * Shows a paged grid of MIDI controller buttons built from shared preferences whose keys are the
 * current setup prefix plus "BUT", the button number and a suffix. A touch-down sends that
 * button's stored messages through a WhichMidiDriver on a single-thread executor, and the matching
 * touch-up queues note offs through the same drivers. In edit mode, context menus open the editor
 * or run copy, move, insert-before or reset in a MoveCopyResetButtonTask, which rewrites the
 * preference keys and then calls loadPreferences to rebuild the grid. CHAINEXT, CHAINPREV and
 * CHAINHEAD keys link buttons into chains: a press follows CHAINEXT, and fixButtonsBackground
 * draws each button's role in its chain.
 */
package it.ixretix.midicontroller.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.midi.MidiDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.ixretix.midicontroller.ButtonCATab;
import it.ixretix.midicontroller.ButtonConfigureMidiOutFragment;
import it.ixretix.midicontroller.GenericUtils;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.ValuePickerFragment;
import it.ixretix.midicontroller.graphics.ActualFragmentScreenSize;
import it.ixretix.midicontroller.graphics.ToastType;
import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.CCSpec;
import it.ixretix.midicontroller.midi.MidiDriverAutonomous;
import it.ixretix.midicontroller.midi.MidiFilter;
import it.ixretix.midicontroller.midi.MidiUtil;
import it.ixretix.midicontroller.midi.WhichMidiDriver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class ButtonsFragment extends Fragment 
{

    /**
     * One worker thread runs every send task from buttonClick and every note-off task from
     * buttonUnclick in submission order, so a release's note off always runs after the tasks
     * queued by its press.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Replaced by a new driver on each buttonClick call. buttonUnclick reads it for its device
	 * check, so that check reflects the most recent press on any button.
	 */
	private WhichMidiDriver wmd;
	/**
	 * Number, view and stored color string of the button that was pressed last. The next press
	 * uses them to restore that button's normal look, and an empty color means it had no custom
	 * color.
	 */
	public  int lastPressedButtonIndex;
	public Button lastPressedButton;
	String lastPressedColor;

	ImageButton minusPageButton;
	ImageButton plusPageButton;
	ImageButton settingsPageButton;
	MidiCommanderDrawer activity;
    View view;
	int width;
	int height;
	boolean land;
	int relativeHeight;
	/**
	 * Filled by addButtonsInRange on every rebuild and read only there.
	 */
	ActualFragmentScreenSize ASZ;
	GridLayout grid;
	private Button contextButton;
	ButtonsFragment buttonsFragment;

	/**
	 * Initialised from the activity in onCreateView, then overwritten on each press from that
	 * button's own filter preferences.
	 */
	public boolean PCFilterChecked;
	public boolean CCFilterChecked;
	public String midiFilterS;
	public MidiFilter midiFilter;

	/**
	 * Maps a keyboard key code to the numbers of every button assigned to that key, in ascending
	 * button order. It is rebuilt on each grid build and covers all buttons, not only those on the
	 * current page.
	 */
	public SparseArray <LinkedList <Integer>> keyboardValuesArray;

	/**
	 * Scratch prefix and key strings shared by addButtonsInRange, buttonClick, the task and
	 * fixChainReferences. A buttonClick task copies them when it is created, so later calls cannot
	 * change the values it uses.
	 */
	private String bp;
	private String key;
	private StringBuilder message;
	/**
	 * Index b holds the text shown for button b+1 in the value pickers. initButtonLabels fills it
	 * with numbers and fillButtonLabels replaces those with stored labels.
	 */
	private String[] buttonLabels;

	/**
	 * The highest message slot index. Per-button arrays are sized TotalMMessages + 1 so that slots
	 * 0 to 5 all fit.
	 */
	private static final int TotalMMessages = 5;

	/**
	 * Group ids of the two context menus. onContextItemSelected dispatches on the group first,
	 * because both menus use the view id as the item id.
	 */
	private static final int FRAGMENT_CONTEXT_MENU = 10;
	private static final int FRAGMENT_PLUSB_CONTEXT_MENU = 11;

	/**
	 * One-based page number. Together with maxShownButtons it decides which button numbers
	 * addButtons shows, and onCreateView resets it to 1 every time the view is created.
	 */
	private int currentPageButtons = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    { 
	    view = inflater.inflate(R.layout.buttons_layout, null);
	    Log.i ("BUT FRAG", "GGG SEQ onCreateView OTTO....");
	    // The activity comes from a static getter on MidiCommanderDrawer, not from getActivity().
	    // Every shared preference read and every device list goes through it.
	    activity = MidiCommanderDrawer.getMidiCommanderTabbed();
      	wmd = new WhichMidiDriver();
        grid =       (GridLayout) view.findViewById(R.id.grid);
        buttonsFragment = this;

		midiFilterS = activity.midiFilterS;
		PCFilterChecked = activity.PCFilter;
		CCFilterChecked = activity.CCFilter;
	if (midiFilterS!="")
	{
		midiFilter = new MidiFilter (activity.midiFilterS);
	}
	else midiFilter = null;

        currentPageButtons = 1;

        // the page buttons exist only once the layout has been attached
        view.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                // The posted runnable can run after the fragment has been detached. In that case
                // nothing is wired and no buttons are added.
                if (isAdded()) {
                    minusPageButton = (ImageButton) (view.findViewById(R.id.minusButton));
                    plusPageButton = (ImageButton) (view.findViewById(R.id.plusButton));
                    settingsPageButton = (ImageButton) (view.findViewById(R.id.settingsButton));

                    // Only the settings page button gets a context menu. Its click handler opens
                    // that menu directly, so a plain tap is enough.
                    registerForContextMenu(settingsPageButton);

                    minusPageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            clickMinusB(v);
                        }
                    });

                    plusPageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            clickPlusB(v);
                        }
                    });

                    settingsPageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.i("BUT FRAG", "clicked settings....");
                            v.showContextMenu();
                        }
                    });
                    // Buttons are added only after the page buttons have been looked up, so
                    // addButtons can set their visibility. Before this point its null checks skip
                    // them.
                    addButtons(grid);
                }
            }
        });

		// Sized to the current button count and reset to plain numbers. fillButtonLabels later
		// fills it before any picker is shown.
		buttonLabels = new String [activity.nbuttons()];
		initButtonLabels();

            return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	// The menu appears only in edit mode, and only for button views. The grid button is
    	// remembered because the handler needs its id and tag after the menu closes.
    	if (!MidiCommanderDrawer.isEditOn() || (!(v instanceof Button) && !(v instanceof ImageButton))) return;
    	if (v instanceof Button) contextButton = (Button) v;
        super.onCreateContextMenu(menu, v, menuInfo);
        // For the settings button, the item order 0 or 10 is passed unchanged to
        // createButtonsPerPageDialog as its choice. This is how the two entries are told apart.
        if ((v.getId() == R.id.settingsButton))
        {
            menu.add(FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 0, activity.getResources().getString(R.string.changeNButtons));
            menu.add(FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 10, activity.getResources().getString(R.string.setMaxBPerPage));
        }
        else    
        {
            // The order values 0, 10, 20, 25, 30 and 40 are the cases that onContextItemSelected
            // switches on. Changing one here means changing it there too.
            menu.setHeaderTitle(activity.getResources().getString(R.string.choose_action));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 0, activity.getResources().getString(R.string.modify));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 10, activity.getResources().getString(R.string.copy_to));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 20, activity.getResources().getString(R.string.move_to));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 25, activity.getResources().getString(R.string.insert_before));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 30, activity.getResources().getString(R.string.reset));
            menu.add(FRAGMENT_CONTEXT_MENU, v.getId(), 40, activity.getResources().getString(R.string.learn));
    }
	}

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The settings group covers the total button count (order 0) and the buttons per page
        // (order 10).
        if (item.getGroupId() == FRAGMENT_PLUSB_CONTEXT_MENU)
        {
            switch (item.getOrder())
            {
                case 0:
                    createButtonsPerPageDialog(0);
                    return true;
                case 10:
                    createButtonsPerPageDialog(10);
                    return true;
            }

        }
        if (item.getGroupId() == FRAGMENT_CONTEXT_MENU) 
        {
            switch (item.getOrder()) {
                case 0:
                    // Opens the button editor with the button number, its tag (normal or learn)
                    // and the current labels. Request code 5 means the result returns to the host
                    // activity, not to this fragment.
                    Intent buttonSetup = new Intent(getActivity(), ButtonCATab.class);
                    buttonSetup.putExtra("BUT", contextButton.getId());
                    buttonSetup.putExtra(activity.getResources().getString(R.string.BUTTON_TAG), (String) contextButton.getTag());
                    // Stored labels must be merged into the array before it is put in the intent.
                    // Otherwise the editor sees only numbers.
                    fillButtonLabels();
                    buttonSetup.putExtra("ButtonLabels", buttonLabels);
                    getActivity().startActivityForResult(buttonSetup, 5);
                    return true;
                case 10:
                    copyToClick(contextButton.getId());
                    return true;
                case 20:
                    moveToClick(contextButton.getId());
                    return true;
                case 25:
                    insertBeforeToClick(contextButton.getId());
                    return true;
                case 30:
                    // A reset from the menu always passes the normal type, so every key of the
                    // button is removed, not only its learned message keys.
                    resetButton(contextButton.getId(), activity.getResources().getString(R.string.BUTTON_NORMAL));
                    return true;
                case 40:
                    learnButton (contextButton);
                    return true;
            }
        }
    	// Returning false for items not in either group lets other handlers process them.
    	return false;
    }

    // in edit mode only the settings button is shown
    public void onEditChanged ()
    {
        // The page buttons are looked up in the posted runnable. Until it has run, there is
        // nothing to update.
        if (plusPageButton == null)
        {
        return;
        }

    	// In edit mode only the settings button is shown, so the grid cannot be paged while
    	// editing.
    	if (MidiCommanderDrawer.isEditOn()) 
    	{ 
    		settingsPageButton.setVisibility(View.VISIBLE);
    		plusPageButton.setVisibility(View.INVISIBLE);
    		minusPageButton.setVisibility(View.INVISIBLE);
    		return;
    	}

    	// The same page range as addButtons. Example: 12 buttons per page, page 2 and 20 buttons
    	// in all gives first 13 and last min(24, 20) = 20, which is the last page.
    	int first =1+(activity.maxShownButtons()*(currentPageButtons-1));
    	int last =Math.min( (1+(activity.maxShownButtons()*(currentPageButtons))-1),activity.nbuttons());
    	
    	if (last==activity.nbuttons()) 
        	{
        		settingsPageButton.setVisibility(View.INVISIBLE);
        		plusPageButton.setVisibility(View.INVISIBLE);
        	}
    	else
        	{
    			settingsPageButton.setVisibility(View.INVISIBLE);
    			plusPageButton.setVisibility(View.VISIBLE);
        	}
        
        // The minus button is only made visible here. On page 1 its current visibility is kept.
        if (first > 1)
        {
        		minusPageButton.setVisibility(View.VISIBLE);
        }
    }  

    /**
     * Choice 0 edits the total button count in the range 6 to MAX_N_BUTTONS. Choice 10 edits the
     * buttons per page, from min(6, count) up to min(MAX_SHOW_N_BUTTONS, count), so the picker
     * never offers more per page than there are buttons.
     */
    public void createButtonsPerPageDialog(int choice) {
        ValuePickerFragment newFragment = new ValuePickerFragment();
        int maxV = 0;
        int minV = 0 ;
        int setV = 0;
        String title = "";
        if (choice == 0)
        {
            maxV = getResources().getInteger(R.integer.MAX_N_BUTTONS);
            minV = 6;
            setV = activity.nbuttons();
            title = getString(R.string.changeNButtons);
        }
        if (choice == 10)
        {
            minV = Math.min (6, activity.nbuttons());
            maxV = Math.min(getResources().getInteger(R.integer.MAX_SHOW_N_BUTTONS), activity.nbuttons());
            setV = activity.maxShownButtons();
            title = getString(R.string.setMaxBPerPage);
        }
        newFragment.init(title, minV, maxV, setV, new ValuePickerFragment.Listener() {
            @Override
            public void acknowledge(int value) {
                // Each value is committed under the current setup prefix before loadPreferences
                // rebuilds the grid, so the rebuild reads the new count.
                if (choice == 0) activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix+activity.getResources().getString(R.string.NBUTTONS_PREFIX), value).commit();
                if (choice == 10)
                {
                    activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix+activity.getResources().getString(R.string.MAXSHOW_NBUTTONS_PREFIX), value).commit();
                    // Going back to page 1 keeps the range valid. With 40 buttons at 10 per page
                    // on page 4 (31 to 40), switching to 20 per page would otherwise start page 4
                    // at 61, beyond the last button.
                    currentPageButtons = 1;
                }
                loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);

            }
        });
        newFragment.show(getActivity().getFragmentManager(), "MaxButtonsPerPageDialogFragment");
    }

    /**
     * There is no bound check here. addButtons hides the minus button on page 1, and that hiding
     * is what keeps the page at 1 or above.
     */
    public void clickMinusB (View v)
    {
    	Log.i ("BUTT FRAG", "ADD MINUS PRESSED....");
    currentPageButtons--;
    loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
    }

    /**
     * As with minus, only the plus button's visibility limits this. addButtons hides it on the
     * last page outside edit mode.
     */
    public void clickPlusB (View v)
    {
    	Log.i ("BUTT FRAG", "ADD PLUS PRESSED....");
    currentPageButtons++;
    loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
    }

    protected void addButtons(GridLayout grid1)
{
    // Page p covers numbers maxShown*(p-1)+1 up to the smaller of maxShown*p and nbuttons.
    // Example: 10 per page and 25 buttons gives page 3 as 21 to 25.
    int first = 1+(activity.maxShownButtons()*(currentPageButtons-1));
    int last =Math.min( (1+(activity.maxShownButtons()*(currentPageButtons))-1),activity.nbuttons());
    
    Log.i ("BUT FRAG", "Adding Buttons first-last: " +first +"-"+last);

    if (minusPageButton !=null)
    	if (first==1) minusPageButton.setVisibility(View.INVISIBLE);
    	else 
    	{
    		Log.i ("BUT FRAG", "non prima pagina....");
    		minusPageButton.setVisibility(View.VISIBLE);
    	}

    if (settingsPageButton !=null & plusPageButton !=null)
        {
    		// Outside edit mode the plus button is hidden only on the last page. Edit mode then
    		// overrides both buttons so that only settings is visible.
    		if (last==activity.nbuttons() && !MidiCommanderDrawer.isEditOn()) 
        	{
        		settingsPageButton.setVisibility(View.INVISIBLE);
        		plusPageButton.setVisibility(View.INVISIBLE);
        	}
    		else
        	{
    			settingsPageButton.setVisibility(View.INVISIBLE);
        		plusPageButton.setVisibility(View.VISIBLE);
        	}
    		if (MidiCommanderDrawer.isEditOn()) 
    		{ 
    			settingsPageButton.setVisibility(View.VISIBLE);
        		plusPageButton.setVisibility(View.INVISIBLE);
    		}
        }

	// Only the buttons in first..last are created. Chain links and key mappings are still read for
	// every button.
	addButtonsInRange (first, last);

    }

protected void addButtonsInRange(int first, int last)
{
    ASZ = new ActualFragmentScreenSize();
    // Fills screenWidth, screenHeight and land, which set the area the grid is sized from.
    ASZ.getActualScreenSize(activity, 0);
	width = ASZ.screenWidth;
	height =  ASZ.screenHeight;
	land = ASZ.land;

	RelativeLayout relativeButton = (RelativeLayout) view.findViewById(R.id.relative);
    // getHeight returns 0 until the page bar has been laid out, which is one reason the grid is
    // built from a posted runnable.
    relativeHeight=relativeButton.getHeight();
	Log.i ("BUTT FRAG", "POST FFF RELATIVE HEIGHT: " +relativeButton.getHeight());
	// the bar with the page buttons takes part of the height
	height -= relativeButton.getHeight();
    // minTh is the side of a square cell when the free area is split evenly among the buttons per
    // page, and newC is how many of those squares fit across. Example: 1000x600 with 12 buttons
    // gives minTh = sqrt(50000) = 223 and newC = 4.
    int minTh = (int) Math.sqrt((width*height)/(double)activity.maxShownButtons());
	int newC = (width/minTh);

	// Cell width and needed rows for newC columns (A) and newC+1 columns (B). In the example: A is
	// 250 wide with 3 rows, B is 200 wide with 3 rows.
	int wbA = (width/newC);
	int wbB = (width/(newC+1));
	int hbA  =(int) Math.ceil(activity.maxShownButtons()/(double)newC);   
	int hbB  =(int) Math.ceil(activity.maxShownButtons()/(double)(newC+1));  
	int wbC, hbC;

	// The C candidate is one column fewer. With a single column it stays at one column, so the
	// divisor never drops to zero.
	if (newC ==1)
	{
		wbC = (width/(newC));
		hbC = (int) Math.ceil(activity.maxShownButtons()/(double)(newC));
	}
	else
	{
		wbC = (width/(newC-1));
		hbC = (int) Math.ceil(activity.maxShownButtons()/(double)(newC-1));
	}

	// Row heights for the three candidates. In the example: 600/3 = 200 for A, 200 for B, and
	// 600/4 = 150 for C with 3 columns.
	int hb  = height/hbA;
	int hb2  =height/hbB;
	int hb3  =height/hbC;
	Log.i ("BUT FRAG", "FFF Height: " +height +" Width: "  +width + " C: " + newC + "R: " + hbA +" "+ wbA+","+hb); 

	// use one column more or less if that gives the buttons a larger total area
	if (Math.max((wbA*hb)*activity.maxShownButtons(), Math.max((wbB*hb2)*activity.maxShownButtons(), (wbC*hb3)*activity.maxShownButtons())) != (wbA*hb)*activity.maxShownButtons())
	{
		// A neighbour replaces A only if its total area is the largest and it needs at most one
		// row more. In the example the areas are 250*200*12 = 600000, 200*200*12 = 480000 and
		// 333*150*12 = 599400, so 4 columns stay.
		int maxArea = Math.max((wbA*hb)*activity.maxShownButtons(), Math.max((wbB*hb2)*activity.maxShownButtons(), (wbC*hb3)*activity.maxShownButtons()));
		if (maxArea == (wbB*hb2)*activity.maxShownButtons() &&
				hbB <= hbA+1) {  newC=newC+1; hb=hb2; wbA=wbB; }
		else if (maxArea == (wbC*hb3)*activity.maxShownButtons() &&
				hbC <= hbA+1) {  newC=newC-1; hb=hb3; wbA=wbC; }
	}

	// The column count must be set before views are added, because GridLayout places each added
	// view by this count.
	grid.setColumnCount(newC); 

	for (int i=first; i<=last; i++)
	{

		// Each rebuild creates new Button objects. The view id is the button number, which
		// contextButton.getId() and findViewById(lastPressed) depend on.
		Button btnTag = new Button(activity);

		// A per-iteration copy of i, so the touch listener can capture this button's number.
		int buttonIndex = i;
        btnTag.setBackgroundResource(R.drawable.setup_button_background);
		registerForContextMenu(btnTag);
        btnTag.setId(i);
        // Text sizes below 10 from the global preferences are replaced by the default resource
        // value.
        int textSize = activity.globalPrefs.getInt(activity.getResources().getString(R.string.GP_TEXTSIZE), activity.getResources().getInteger(R.integer.GP_TEXTSIZE_DEFAULT));
        if (textSize < 10)
        {
        textSize = activity.getResources().getInteger(R.integer.GP_TEXTSIZE_DEFAULT);
        }
        btnTag.setTextSize(textSize);

         // The listener always returns false. The touch is not consumed, so the button's own
         // handling, including a long press opening the context menu, still runs.
         btnTag.setOnTouchListener(new View.OnTouchListener(){

             private String bp;
             private String key;
             private String bgColor;
             // The drivers of the last press, so that its release reaches the same devices.
             private List<WhichMidiDriver> pressed = new ArrayList<>();

             {
                 bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+buttonIndex;
                 key = bp+"COLOR";
                 // The color is read once, when the listener is created. A color changed later
                 // takes effect only after the grid is rebuilt.
                 bgColor = activity.sharedPrefs.getString(key, "");
             }

             @Override
             public boolean onTouch(View v, MotionEvent event) 
             {
				Util.resetViewColor (btnTag);
	        	// On release the button is redrawn with its chain icon in the pressed style.
	        	// Outside edit mode, note offs go only to the drivers this listener recorded at
	        	// the last press.
	        	if (event.getAction() == MotionEvent.ACTION_UP)
                {
            		Log.i ("BUTTONS FRAGMENT", "CCC FINAL Button Unclicked....");
            		fixButtonsBackground (buttonIndex, btnTag, true);

	            	if (!MidiCommanderDrawer.isEditOn()) 
					{
	                	buttonUnclick (buttonIndex, pressed);
					}
	                return false;
                }
	        	if (event.getAction() == MotionEvent.ACTION_DOWN)
	        		{

	            	if (!MidiCommanderDrawer.isEditOn()) 
					{
						// restore the look of the previously pressed button
						if (lastPressedButton != null) 
						{
							// The previous button gets its default background back and its icons
							// removed, then is re-tinted if it had a stored color.
							// fixButtonsBackground then restores its unpressed chain icons.
							if (!lastPressedColor.isEmpty())
							{
								lastPressedButton.setBackgroundResource(R.drawable.setup_button);
								lastPressedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								Util.setViewColor(lastPressedButton, Color.parseColor(lastPressedColor));
							}
							else
							{
								lastPressedButton.setBackgroundResource(R.drawable.setup_button);
								lastPressedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							}
					    	fixButtonsBackground (lastPressedButtonIndex, lastPressedButton, false);
						}
                    	lastPressedButton = btnTag;
                    	lastPressedButtonIndex = buttonIndex;
                    	lastPressedColor = bgColor;
						btnTag.setBackgroundResource(R.drawable.setup_button_pressed_led);
						fixButtonsBackground (buttonIndex, btnTag, true);
						// A fresh list for each press, so the following release sends to exactly
						// the drivers of this press.
						pressed = new ArrayList<>();

                        // With the all-devices preference on, buttonClick runs once per open
                        // device: the native MidiDevice list when native MIDI is in use, otherwise
                        // the activity's output devices. Each returned driver is collected.
                        if (activity.globalPrefs.getBoolean(getResources().getString(R.string.GP_IN_APP_TO_ALL_CONNECTED_MIDI_DEVICES), false))
	                {
                        if (GenericUtils.getIsNativeMIDIinUse()) {
                            for (MidiDevice portDestination: activity.midiOpenedDevices)
                            {
                                pressed.add(buttonClick (buttonIndex, portDestination));
                            }
                        } else {
                            for (MidiOutputDevice portDestination : activity.myGetAllMidiOutputDevice()) {
                                pressed.add(buttonClick(buttonIndex, portDestination));
                            }
                        }
	                }
	            	else 
					{
   						// Without that preference there is a single call, with null as the device.
   						pressed.add(buttonClick (buttonIndex, null));
					}
				}
				else  btnTag.setBackgroundResource(R.drawable.setup_button_pressed);
	        }
			return false;
		}
		});

        // These are the fragment's shared bp and key fields, not the listener's copies declared
        // above.
        bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+i;
        key = bp+"COLOR";
        String bgColor = activity.sharedPrefs.getString(key, "");
        // An empty color means no custom color. Otherwise the stored string must be in a form
        // Color.parseColor accepts.
        if (!bgColor.isEmpty())
        {
            Util.setViewColor(btnTag, Color.parseColor(bgColor));
        }
        else  btnTag.setBackgroundResource(R.drawable.setup_button);

        fixButtonsBackground (i, btnTag, false);

        // A 5-pixel margin on every side is why 10 is subtracted. The button plus its margins fill
        // exactly one wbA by hb cell, for example 240x190 inside a 250x200 cell.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.setMargins(5, 5, 5, 5);

        params.width = wbA-10;
        params.height = hb-10;
        params.setGravity(android.view.Gravity.CENTER);
        btnTag.setLayoutParams( params);


        key = bp + "LABEL";
        String bLabel = activity.sharedPrefs.getString(key, "");
        if (bLabel.isEmpty())
        {
            btnTag.setText(""+i);
        }
        else btnTag.setText(bLabel);

        // The tag records whether the button has a learned message. buttonClick checks the same
        // key to choose learned playback over the configured messages.
        key = bp+activity.getResources().getString(R.string.LEARNmsg_PREFIX);
        if (activity.sharedPrefs.contains(key))
        {
            btnTag.setTag(activity.getResources().getString(R.string.BUTTON_LEARN));
        }
        else btnTag.setTag(activity.getResources().getString(R.string.BUTTON_NORMAL));
        grid.addView(btnTag);

	}
    // The highlight of the last pressed button survives rebuilds through the activity's stored
    // number. It is redrawn only when that button is on this page.
    int lastPressed = activity.lastPressedButton;
    lastPressedButtonIndex=lastPressed;
     if (lastPressed >= first  && lastPressed <= last)
      {
        lastPressedButton = (Button) view.findViewById(lastPressed);
        if (lastPressedButton !=null)
        {
            bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+lastPressedButtonIndex;
            key = bp+"COLOR";
            lastPressedColor= activity.sharedPrefs.getString(key, "");
            lastPressedButton.setBackgroundResource(R.drawable.setup_button_pressed_led);
			fixButtonsBackground (lastPressedButtonIndex, lastPressedButton, true);
        }
    }

		// map each assigned keyboard key code to the buttons it triggers
		keyboardValuesArray = new SparseArray<LinkedList<Integer>>(256);
		for (int up=1; up<=activity.nbuttons(); up++)
		{
            bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+up;
            key = bp+activity.getResources().getString(R.string.KEY);
            String keyString = activity.sharedPrefs.getString(key, "--");
            int k = -1;
            if (!keyString.equals("--") ) k = Util.getPrimaryKeyCode (keyString);
            if (k != -1)
            {
                if (keyboardValuesArray.indexOfKey(k) >= 0)
                {
                    LinkedList<Integer> help = keyboardValuesArray.get(k);
                    help.add(up);
                    keyboardValuesArray.put(k, help);
                }
                else
                {
                    LinkedList <Integer> help = new LinkedList<>();
                    help.add(up);
                    keyboardValuesArray.put(k, help);
                }

            }
        }
}


    /**
     * Sends everything configured for a button. mmpd is a native MidiDevice, a MidiOutputDevice or
     * null, and is handed to whichUSBDriver before anything is read. The work runs on the
     * executor. Synchronized, as a chain calls it from the executor while the UI thread may call
     * it for another button. Returns the driver the press goes to.
     */
    public synchronized WhichMidiDriver buttonClick (int button, Object mmpd)
    {
    // A new driver for every call. The returned object and the task's copy stay bound to this
    // call's device even when later calls replace the field.
    activity.whichUSBDriver (mmpd, wmd = new WhichMidiDriver());

	// message slots are numbered 0 to TotalMMessages
	int [] PC = new int[TotalMMessages + 1];
	int []channel =new int[TotalMMessages + 1];
	boolean []PCEnabled= new boolean [TotalMMessages + 1];
    
	// One list per message slot, each holding up to two CC specs. The task fills these arrays on
	// the executor and reads them back later in the same run.
	List <List> CCSpecsMM = new ArrayList<List>(TotalMMessages + 1);
		
		bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+button;
        // The presence of this learned-message key decides the branch inside the task.
        key = bp+activity.getResources().getString(R.string.LEARNmsg_PREFIX);

		// The toast text starts with a tag for each output the driver has. It says "no device"
		// when there is none or in DEVELOP_MODE, the same condition that later stops sending.
		message = new StringBuilder("");
		if (wmd.getMmInputPort() !=null) message.append("Android Midi - ");
		if (wmd.getMidiOutputDeviceUSB() !=null) message.append("USB Midi - ");
		if (wmd.getMidiOutputDeviceBLE() !=null) message.append("BLE - ");
		if ((wmd.getMidiOutputDeviceUSB() ==null && wmd.getMidiOutputDeviceBLE() ==null &&
				wmd.getMmInputPort() ==null) || MidiCommanderDrawer.DEVELOP_MODE)
		{
			message.append(getResources().getString(R.string.no_device)+" - ");
		}
    // Toasts travel as Message what 5 with the ToastType as obj. Learned playback also sends what
    // 7 before and what 8 after.
    Handler inputEventHandler = activity.getMidiInputEventHandler();

       executor.execute(new Runnable() { 
		// The task keeps this call's driver and values: a press for all devices calls
		// buttonClick once per device before any task runs.
		private final WhichMidiDriver wmd = ButtonsFragment.this.wmd;
		private final String bp = ButtonsFragment.this.bp;
		// Not final, because run reuses it as scratch while reading each preference.
		private String key = ButtonsFragment.this.key;
		private final StringBuilder message = ButtonsFragment.this.message;
		public void run() {
  	  	  ToastType toast = new ToastType (Gravity.BOTTOM, 0, 0, Color.LTGRAY);
  	  	  int nextButton;
		if (!(activity.sharedPrefs.contains(key)))
		{

		// For each slot 0 to 5 the task reads the program number, its enabled flag, the channel
		// and up to two enabled CCs. Disabled CCs are not added, so a slot's list holds 0, 1 or 2
		// entries.
		for (int e=0; e<=TotalMMessages; e++)
		{
            key = bp+ButtonConfigureMidiOutFragment.PCPREFIX(e);
            PC[e] = activity.sharedPrefs.getInt(key, 0);
            key = bp+ButtonConfigureMidiOutFragment.PCENABLED(e);
            PCEnabled[e] = activity.sharedPrefs.getBoolean(key, ButtonConfigureMidiOutFragment.PCENABLEDDEF(e));
            key = bp+ButtonConfigureMidiOutFragment.CHANNELPREFIX(e);
            channel[e] = activity.sharedPrefs.getInt(key, 0);
            int d=1;
            List <CCSpec> CCSpecs = new ArrayList <CCSpec> (2);
            // The do-while runs the body for d = 1 and d = 2.
            do
            {
	            key = bp+ButtonConfigureMidiOutFragment.CCENABLED(d, e);
                if (activity.sharedPrefs.getBoolean(key, ButtonConfigureMidiOutFragment.CCENABLEDDEF(d, e)))
                {
                    CCSpec CCSpecB= new CCSpec();
	            	CCSpecB.type = activity.sharedPrefs.getInt(bp+ButtonConfigureMidiOutFragment.CCTYPE(d, e), ButtonConfigureMidiOutFragment.CCTYPEDEF(d));
	                CCSpecB.value = activity.sharedPrefs.getInt(bp+ButtonConfigureMidiOutFragment.CCVALUE(d, e), 0);
	                CCSpecs.add(CCSpecB);
                }
            }
            while (++d<=2);

            CCSpecsMM.add(CCSpecs);
        }
        key = bp+activity.getResources().getString(R.string.NOTEVALUE_PREFIX);
        int noteValue = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NOTEVALUEdef));
        key = bp+activity.getResources().getString(R.string.NOTEOCTAVE_PREFIX);
        int noteOctave = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NOTEOCTAVEdef));
        key = bp+activity.getResources().getString(R.string.NOTEVELOCITY_PREFIX);
        int noteVelocity = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NOTEVELOCITYdef));
        key = bp+activity.getResources().getString(R.string.NOTEENABLED_PREFIX);
        boolean noteEnabled = activity.sharedPrefs.getBoolean(key, false);
        key = bp+activity.getResources().getString(R.string.MIDIFILTERENABLED_PREFIX);
        boolean midiFilterEnabled = activity.sharedPrefs.getBoolean(key, false);

        // Each press replaces the fragment's filter fields with this button's settings. The
        // default string is used only when the filter is enabled and nothing is stored.
        midiFilterS = "";
        if (midiFilterEnabled)
        {
            key = bp+activity.getResources().getString(R.string.MIDIFILTER_PREFIX);
            midiFilterS = activity.sharedPrefs.getString(key, "00010203040506070809101112131415");
            midiFilter = new MidiFilter (midiFilterS);
        }
        else
        {
            midiFilter = null;
        }
        key = bp+activity.getResources().getString(R.string.PCFILTERENABLED_PREFIX);
        PCFilterChecked = activity.sharedPrefs.getBoolean(key, true);
        key = bp+activity.getResources().getString(R.string.CCFILTERENABLED_PREFIX);
        CCFilterChecked = activity.sharedPrefs.getBoolean(key, true);


        key = bp+activity.getResources().getString(R.string.NRPNTYPE_PREFIX);
        int nrpnType = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NRPNdef));
        key = bp+activity.getResources().getString(R.string.NRPNMSB_PREFIX);
        int nrpnMSB = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NRPNdef));
        key = bp+activity.getResources().getString(R.string.NRPNLSB_PREFIX);
        int nrpnLSB = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NRPNdef));
        key = bp+activity.getResources().getString(R.string.NRPNVALUE1_PREFIX);
        int nrpnValue1 = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NRPNdef));
        key = bp+activity.getResources().getString(R.string.NRPNVALUE2_PREFIX);
        int nrpnValue2 = activity.sharedPrefs.getInt(key, activity.getResources().getInteger(R.integer.NRPNdef));
        key = bp+activity.getResources().getString(R.string.NRPNENABLED_PREFIX);
        boolean nrpnEnabled = activity.sharedPrefs.getBoolean(key, false);

        key = bp+getResources().getString(R.string.CHAINEXT);
        // The number of the next button in a chain, or -1 when the button is not followed by
        // another.
        nextButton = activity.sharedPrefs.getInt(key, -1);
        key = bp+"SYSEX";
        String SysExString = activity.sharedPrefs.getString(key, "");
        key = bp+"DELAY";
        // The delay is in milliseconds between SysEx chunks. An empty string or 0 disables the
        // pause, and a missing key means 100.
        String DelayString = activity.sharedPrefs.getString(key, "100");
        boolean isDelay = false;
        if (!DelayString.isEmpty() && (Integer.parseInt(DelayString)!=0)) isDelay =true;
        key = bp+getResources().getString (R.string.ROLANDCHECKSUM);
        boolean RolandChec = activity.sharedPrefs.getBoolean(key, true);
	  	  // With "ShowOutgoing" on, the toast lists every message to be sent. Otherwise it is an
	  	  // empty green toast.
	  	  if (((MidiCommanderDrawer)activity).globalPrefs.getBoolean("ShowOutgoing", false))
	  	  {
	            key = bp+"LABEL";
	            String LabelString = activity.sharedPrefs.getString(key, "");
	            if (LabelString.isEmpty())
	            {
	                LabelString = ""+button;
	            }
			message.append(LabelString+":\n"); }
        // This loop only builds the text. Sending happens in the loop further down.
        for (int j=0; j<CCSpecsMM.size(); j++)
        {
	  	  if (((MidiCommanderDrawer)activity).globalPrefs.getBoolean("ShowOutgoing", false))
	  	  {
		        message.append("MM"+j+"--");

        	ArrayList <CCSpec> CCSpecsHelp = (ArrayList<CCSpec>) CCSpecsMM.get(j);
			for (int h=0; h<CCSpecsHelp.size(); h++)
			{

			        message.append("CC"+(h+1)+"("+((CCSpec) (CCSpecsHelp.get(h))).type+"): ");
			        message.append(((CCSpec) (CCSpecsHelp.get(h))).value);
			        message.append(" ");
			}
	        if (PCEnabled[j])
	        {
	        	message.append("PC: "+PC[j]+" ");
	        }
	        message.append("CH: "+channel[j]+"\n"); 
	  	  }
	        
         }
	  	  if (((MidiCommanderDrawer)activity).globalPrefs.getBoolean("ShowOutgoing", false))
	  	  {
	        if (!SysExString.isEmpty())
	        {
	        	message.append("SysEx -  ");
	        }
	        if (isDelay) message.append("Delay: "+DelayString+" -");

	        if (noteEnabled)
	        {
	    		String[] noteNames = activity.getResources().getStringArray(R.array.note_values);

		        	// The note name is looked up by noteValue in the note_values array, so
		        	// noteValue must be a valid index there.
		        	message.append(" NOTE("+noteNames[noteValue]+(noteOctave)+", "
						        +noteVelocity+") -- ");
	        }
	        
	        if (nrpnEnabled)
	        {
		        if (nrpnType == activity.getResources().getInteger(R.integer.NRPN_ID) )				        	
		        	message.append(" NRPN("+nrpnMSB+", "
		        		       +nrpnLSB+", "
		        		       +nrpnValue1+", "
		        		       +nrpnValue2+") -- ");
		        else message.append(" RPN("+nrpnMSB+", "
			        		       +nrpnLSB+", "
			        		       +nrpnValue1+", "
			        		       +nrpnValue2+") -- ");
		}
            if (midiFilterEnabled) {
                message.append(" [MidiTHRU filtering ON] ");
            }
            message.append(" "+activity.getResources().getString(R.string.msgSent));

            toast.setMsg(message.toString());
	  	  }
	  	  else
	  	  {
	  	    toast.setMsg("");
	  	    toast.setColor(Color.GREEN);
	  	  }

        // With no output, or in DEVELOP_MODE, a red toast is posted and the task returns. Nothing
        // is sent and the chain is not continued.
        if (wmd.getMidiOutputDeviceUSB() ==null &&
        		wmd.getMidiOutputDeviceBLE() ==null && wmd.getMmInputPort() ==null || MidiCommanderDrawer.DEVELOP_MODE)
        {
            toast.setColor(Color.RED);
            inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, toast));
            return;
        }
        else
        {
                inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, toast));

           			if (!SysExString.isEmpty())
		        	{
            			// SysEx goes first, split into chunks with the Roland checksum option.
            			// Sleeping between chunks happens on the executor thread, so every later
            			// task, including note offs, waits as well.
            			for (byte[] SysExChunk : MidiUtil.sysexChunksByteArray(SysExString, RolandChec))
						{
						wmd.sendMidiSystemExclusive(activity.globalPrefs.getInt("CableID", 0), SysExChunk);
						if (isDelay) SystemClock.sleep(Integer.parseInt(DelayString));
						}
		        	}
                    // The slots are sent in order 0 to 5, and within a slot its CCs come before
                    // its program change, all on the cable from the global CableID preference.
                    for (int j = 0; j <CCSpecsMM.size(); j++)
                    {
                    	List <CCSpec> CCSpecsHelp = (List <CCSpec>) CCSpecsMM.get(j);
		    			for (CCSpec cc : CCSpecsHelp)
		    			{
							wmd.sendMidiControlChange(activity.globalPrefs.getInt("CableID", 0), channel[j], cc.type, cc.value);
                            MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "CC -- CH: "+channel[j]+", "+cc.type+", "+cc.value);

						}
				        if (PCEnabled[j])
				        {
							wmd.sendMidiProgramChange(activity.globalPrefs.getInt("CableID", 0), channel[j], PC[j]);
                            MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "PC -- CH: "+channel[j]+", "+PC[j]);
                        }
                	}
                	if (noteEnabled)
                	{
						// The note number is noteValue + 12*octave + 24, and buttonUnclick uses
						// the same formula. Example: value 0 at octave 3 gives 60. The note goes
						// on slot 0's channel.
						wmd.sendMidiNoteOn(activity.globalPrefs.getInt("CableID", 0), channel[0], noteValue+(noteOctave*12)+24, noteVelocity);
                        MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "NOTE ON -- CH: "+channel[0]+", "+noteValue+((noteOctave-1)*12)+"24, "+noteVelocity);
                	}
            
                    if (nrpnEnabled) 
                    {

                    // The first value fills the upper bits and the second the lower ones. Example:
                    // values 1 and 5 give (1 << 7) | 5 = 133. Type 0 is sent as NRPN, type 1 as
                    // RPN, and any other type sends nothing.
                    int nrpnValue = (nrpnValue1 << 7) | (nrpnValue2 & 0xFF);

                    if (nrpnType == 0) //Nrpn
						wmd.sendNRPNMessage(activity.globalPrefs.getInt("CableID", 0), channel[0], nrpnMSB, nrpnLSB, nrpnValue);
                    else if (nrpnType == 1) //Rpn msg
						wmd.sendRPNMessage(activity.globalPrefs.getInt("CableID", 0), channel[0], nrpnMSB, nrpnLSB, nrpnValue);
                    }
			}

        MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "BUTTONS FRAG BUTTON CLICK -- BEFORE LAST RESUME: ");
        MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "BUTTONS FRAG BUTTON CLICK -- AFTER LAST RESUME: ");
        MidiCommanderDrawer.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "BUTTONS FRAG BUTTON CLICK -- AFTER LAST SUSPEND: ");

		}
         else              // the button plays a learned MIDI message
        {
		// A learned message is a stored comma-separated list. An empty list only posts a warning
		// toast.
		key = bp+activity.getResources().getString(R.string.LEARNmsg_PREFIX);
		String midiLearnMsg = activity.sharedPrefs.getString(key, "");
		if (midiLearnMsg.isEmpty())
		{
			toast.setMsg("MIDI MSG EMPTY!!!!");
			inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, toast));
			return;
		}
		MidiDriverAutonomous.appendLog(activity.getResources().getString(R.string.extStoragePrefDirname), null, "PLAY: "+midiLearnMsg);

		if (wmd.getMidiOutputDeviceUSB() ==null &&
				wmd.getMidiOutputDeviceBLE() ==null && wmd.getMmInputPort() ==null || MidiCommanderDrawer.DEVELOP_MODE)
		{
            toast.setMsg(activity.getResources().getString(R.string.no_device));
            inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, toast));
            return;
		}
			// Playback runs in its own AsyncTask with the button's prefix. Because nextButton is
			// then set to -1, a learned button never continues a chain.
			new SendLearnMidiMsgs (activity, wmd, bp).execute (midiLearnMsg, Integer.toString(button));
			nextButton = -1;
        }

		// continue with the next button of the chain
		if (nextButton>0)
		{
	    	wmd.getMmInputPort();
			buttonClick (nextButton, null);
		}
		else 
			{
		    	wmd.getMmInputPort();
			}
}
    });
    // This is still this call's driver, because the method holds the lock while reading the field.
    return wmd;
    }

        /**
         * Sends the note off matching buttonClick's note on, with the same note number formula,
         * through each driver of the press. The channel is read from the "CHANNEL" key. Nothing is
         * sent without a device or in DEVELOP_MODE.
         */
        protected void buttonUnclick (int button, final List<WhichMidiDriver> drivers)
    {
		// The note settings are read again at release time, so any edit between press and release
		// changes the note off that is sent.
		String buttonPrefix = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+button;

            String prefKey = buttonPrefix+activity.getResources().getString(R.string.NOTEVALUE_PREFIX);
            int noteValue = activity.sharedPrefs.getInt(prefKey, activity.getResources().getInteger(R.integer.NOTEVALUEdef));
            prefKey = buttonPrefix+activity.getResources().getString(R.string.NOTEOCTAVE_PREFIX);
            int noteOctave = activity.sharedPrefs.getInt(prefKey, activity.getResources().getInteger(R.integer.NOTEOCTAVEdef));
            prefKey = buttonPrefix+activity.getResources().getString(R.string.NOTEENABLED_PREFIX);
            boolean noteEnabled = activity.sharedPrefs.getBoolean(prefKey, false);
            int channel;
            prefKey = buttonPrefix+activity.getResources().getString(R.string.NOTEVELOCITY_PREFIX);
            int noteVelocity = activity.sharedPrefs.getInt(prefKey, activity.getResources().getInteger(R.integer.NOTEVELOCITYdef));
            prefKey = buttonPrefix+"CHANNEL";
            channel = activity.sharedPrefs.getInt(prefKey, 0);
            
		// The release toast shows only the label and, if notes are enabled, the note name. Nothing
		// else that is sent on release is listed.
		if (activity.globalPrefs.getBoolean("ShowOutgoing", false))
		{
	        prefKey = buttonPrefix+"LABEL";
	        String LabelString = activity.sharedPrefs.getString(prefKey, "");
	        if (LabelString.isEmpty())
	        {
	            LabelString = ""+button;
	        }
	        StringBuilder unclickMessage = new StringBuilder(LabelString);
	        unclickMessage.append(": ");
	        if (noteEnabled)
	        {
	    		String[] noteNames = activity.getResources().getStringArray(R.array.note_values);
	        	unclickMessage.append(" NOTE("+noteNames[noteValue]+(noteOctave)+", "
	        			        +noteVelocity+")"+" OFF");
	        }
	        ToastType toast = new ToastType (Gravity.BOTTOM, 0, 0, Color.LTGRAY);
	        toast.setMsg(unclickMessage.toString());
	        Handler inputEventHandler = activity.getMidiInputEventHandler();
	        inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, toast));
		}
        // The device check uses the wmd field, which belongs to the most recent buttonClick on any
        // button, not to the drivers passed in.
        if (wmd.getMidiOutputDeviceUSB() ==null &&
        		wmd.getMidiOutputDeviceBLE() ==null && wmd.getMmInputPort() ==null || MidiCommanderDrawer.DEVELOP_MODE)
        {
			return;
        }
    		if (noteEnabled) 
    		{
    			// Queued behind the press's tasks, so each note off follows its note on.
    			executor.execute(new Runnable() {
    				public void run() {
    					for (WhichMidiDriver driver : drivers)
       						driver.sendMidiNoteOff(activity.globalPrefs.getInt("CableID", 0), channel, noteValue+(noteOctave*12)+24, noteVelocity);
    				}
    			});
    		}

    }

    public void moveToClick (final int buttonFrom)
    {
	ValuePickerFragment newFragment = new ValuePickerFragment();
	
	// The picker starts at the source number and offers 1 to nbuttons. The chosen value is passed
	// to the task as the destination with operation 1.
	int buttonTo = Math.max(1,buttonFrom);
    fillButtonLabels();
	newFragment.init(activity.getResources().getString(R.string.choose_destination_move) + " " + buttonFrom + " " + activity.getResources().getString(R.string.choose_destination_move_extra), 1, activity.nbuttons(), buttonTo, buttonLabels, new ValuePickerFragment.Listener() {
		@Override
		public void acknowledge(int value) {
            new MoveCopyResetButtonTask().execute (buttonFrom, value, 1);
		}
	});
	newFragment.show(getActivity().getFragmentManager(), "MoveButtonDialogFragment");

    }


    public void insertBeforeToClick (final int buttonFrom)
    {
	ValuePickerFragment newFragment = new ValuePickerFragment();
	
	int buttonTo = Math.max(1,buttonFrom);
    fillButtonLabels();
	// Operation 3 moves the source to the chosen number and shifts the buttons in between by one.
	newFragment.init(activity.getResources().getString(R.string.choose_destination_insert) + " " + buttonFrom, 1, activity.nbuttons(), buttonTo, buttonLabels, new ValuePickerFragment.Listener() {
		@Override
		public void acknowledge(int value) {
			new MoveCopyResetButtonTask().execute(buttonFrom,value,3);
			}
		});
	newFragment.show(getActivity().getFragmentManager(), "InsertButtonDialogFragment");
    }


    public void copyToClick (final int buttonFrom)
    {
	ValuePickerFragment newFragment = new ValuePickerFragment();
	
	int buttonTo= Math.max(1, buttonFrom);
    fillButtonLabels();

	// Operation 0 copies. The source keys stay in place.
	newFragment.init(activity.getResources().getString(R.string.choose_destination_copy) + " " + buttonFrom, 1, activity.nbuttons(), buttonTo, buttonLabels, new ValuePickerFragment.Listener() {
			@Override
			public void acknowledge(int value) {
                new MoveCopyResetButtonTask().execute (buttonFrom, value, 0);
				}

		});
		newFragment.show(getActivity().getFragmentManager(), "CopyButtonDialogFragment");
    }


    public void resetButton (int button, String type)
    {
		int learn=0;
		 // A reset with the learn type removes only the learned-message keys. The buttonTo
		 // argument of -1 is not used by operation 2.
		 if (type.equals(activity.getResources().getString(R.string.BUTTON_LEARN))) learn = 1;
		 new MoveCopyResetButtonTask().execute (button, -1, 2, learn);
    }

    // operations: 0 copy, 1 move, 2 reset, 3 insert before
    private class MoveCopyResetButtonTask extends AsyncTask<Integer, String, Integer>
    {

        /**
         * A non-cancellable spinner is shown from onPreExecute until onPostExecute has rebuilt the
         * grid.
         */
        ProgressDialog progDailog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progDailog = new ProgressDialog (activity);
            progDailog.setMessage(activity.getResources().getString(R.string.please_wait));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();

        }

        @Override
        protected Integer  doInBackground(Integer ...nButton)
        {
            int buttonFrom = nButton[0];
            int buttonTo = nButton[1];
            int operation = nButton[2];
            // Edits go through this editor, while the entries to process are read from
            // activity.sharedPrefs.
            SharedPreferences sp = activity.getSharedPreferences("it.ixretix.midiController.Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            if (operation == 3)
            {
                if (buttonFrom == buttonTo) return operation;
                Log.i ("BUTT FRAG", "OPERATION 3 BBB");

                // Keys have the form prefix + "BUT" + number + suffix, where the prefix ends in
                // "*". Splitting on "*" gives, for example, "DEFAULT*BUT12COLOR" -> ["DEFAULT",
                // "BUT12COLOR"], and only the current setup's entries are used.
                Map <String, ?> map = activity.sharedPrefs.getAll();
                String buttonToNew = Integer.toString(buttonTo);
                int nButt = activity.nbuttons();
                // old button number -> new button number, -1 when unchanged
                int [] checkCC = new int [nButt+1];

                for (int i=1; i<nButt+1; i++)
                {
                    checkCC[i]= -1;
                }
                Map <String, Object> tempPrefs = new HashMap<String, Object>();

                for (Map.Entry<String, ?> entry: map.entrySet())
                {
                    String prefNameOrig = entry.getKey();
                    String [] prefName = prefNameOrig.split(Pattern.quote("*"));
                    if ((prefName[0]+"*").equals(MidiCommanderDrawer.currentPreferencePrefix) &&  (prefName[1].matches("BUT[0-9]+[A-Z].*")))
                    {
                        // The number is taken from at most the two characters after "BUT", with
                        // non-digits removed: "12COLOR" gives 12 and "7LABEL" gives 7.
                        String numberOrig = prefName[1].replaceFirst("BUT", "").substring(0, 2).replaceAll("\\D+","");
                        int number = Integer.parseInt(numberOrig);
                        // Example: inserting 5 before 2 renames 5 to 2 and shifts 2, 3 and 4 to 3,
                        // 4 and 5. Inserting 2 at 5 renames 2 to 5 and shifts 3, 4 and 5 down to
                        // 2, 3 and 4.
                        if (number == buttonFrom) // The button to move
                        {
                            // replaceFirst hits the number right after "BUT", since "BUT" itself
                            // holds no digits. Renamed entries go to tempPrefs first, so that no
                            // entry is written over before it has been read.
                            String newSpecName = prefName [1].replaceFirst(numberOrig, buttonToNew);

                            tempPrefs.put(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, entry.getValue());
                            ed.remove(prefNameOrig);
                            checkCC[number] = buttonTo;
                        }
                        else if (buttonTo < buttonFrom && number < buttonFrom && number>=buttonTo) // buttons between source and destination
                        {
                            String newSpecName = prefName [1];
                            newSpecName=newSpecName.replaceFirst(numberOrig, Integer.toString(number+1));

                            tempPrefs.put(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, entry.getValue());
                            ed.remove(prefNameOrig);
                            checkCC[number] = number+1;
                        }
                        else if (buttonTo > buttonFrom && number > buttonFrom && number<=buttonTo) // buttons between source and destination
                        {
                            String newSpecName = prefName [1];
                            newSpecName=newSpecName.replaceFirst(numberOrig, Integer.toString(number-1));
                            tempPrefs.put(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, entry.getValue());

                            ed.remove(prefNameOrig);
                            checkCC[number] = number-1;
                        }
                    }
                }
                // Old keys are removed and new ones written in one commit.
                // SharedPreferences.Editor performs all removals before the puts at commit time,
                // so a removed key that is written again keeps its new value.
                for (Map.Entry<String, ?> entry : tempPrefs.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    if (v instanceof Boolean)
                        ed.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        ed.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        ed.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        ed.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        ed.putString(key, ((String) v));
                }
                ed.commit();

                // renumber the chain references of the shifted buttons
                for (int i = 1; i<=activity.nbuttons(); i++)
                {
                    bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+i;
                    String chainNextKey = bp+getResources().getString(R.string.CHAINEXT);
                    String chainKey = bp+getResources().getString(R.string.CHAINPREV);
                    String chainHead = bp+getResources().getString(R.string.CHAINHEAD);
                    int value = sp.getInt(chainNextKey, -1);
                    if (value != -1)
                    {
                        int value2 = sp.getInt(chainKey, -1);
                        int value3 = sp.getInt(chainHead, -1);
                        if (value > 0){
                            int helpA = checkCC[value];
                            if (helpA != -1)  ed.putInt(chainNextKey, checkCC[value]);
                        }
                        if (value2 != -1)
                        {
                            int helpA = checkCC[value2];
                            if (helpA != -1) ed.putInt(chainKey, checkCC[value2]);
                        }
                        if (value3 != -1)
                        {
                            int helpA = checkCC[value3];
                            if (helpA != -1)  ed.putInt(chainHead, checkCC[value3]);
                        }
                    }
                }
                ed.commit();
                return operation;
            }
            if (operation == 0 || operation == 1)       // MOVE (1) or COPY (0)
            {
                if (buttonFrom == buttonTo) return operation;
                Map <String, ?> map = activity.sharedPrefs.getAll();
                String buttonFromS = Integer.toString(buttonFrom);
                String buttonToS = Integer.toString(buttonTo);
                Map <String, Object> tempPrefs = new HashMap<String, Object>();
                // first the destination: its content is kept to be restored at the source (only for MOVE)
                for (Map.Entry<String, ?> entry: map.entrySet())
                {
                    String prefNameOrig = entry.getKey();
                    String [] prefName = prefNameOrig.split(Pattern.quote("*"));
                    // The regex needs an uppercase letter right after the number, so for button 1
                    // the key "BUT12COLOR" does not match "BUT1[A-Z].*".
                    if ((prefName[0]+"*").equals(MidiCommanderDrawer.currentPreferencePrefix) &&  (prefName[1].matches("BUT"+buttonToS+"[A-Z].*")))
                    {
                        Log.i ("BUTT FRAG", "BBB prefName[0] -- prefName[1]: "+prefName[0]+" -- "+prefName[1]);

                        // The destination's entries are saved under the source number and queued
                        // for removal. Only a move writes them back, which turns a move into a
                        // swap of the two buttons.
                        String newSpecName = prefName [1].replaceFirst(buttonToS, buttonFromS);
                        tempPrefs.put(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, entry.getValue());
                        ed.remove(prefNameOrig);
                    }
                }
                // then the source is written to the destination
                for (Map.Entry<String, ?> entry: map.entrySet())
                {
                    Object v = entry.getValue();
                    String key = entry.getKey();
                    String [] prefName = key.split(Pattern.quote("*"));
                    if ((prefName[0]+"*").equals(MidiCommanderDrawer.currentPreferencePrefix) &&  (prefName[1].matches("BUT"+buttonFromS+"[A-Z].*")))
                    {
                        String newSpecName = prefName [1].replaceFirst(buttonFromS, String.valueOf(buttonTo));
                        if (v instanceof Boolean)
                            ed.putBoolean(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, ((Boolean) v).booleanValue());
                        else if (v instanceof Float)
                            ed.putFloat(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, ((Float) v).floatValue());
                        else if (v instanceof Integer)
                            ed.putInt(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, ((Integer) v).intValue());
                        else if (v instanceof Long)
                            ed.putLong(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, ((Long) v).longValue());
                        else if (v instanceof String)
                            ed.putString(MidiCommanderDrawer.currentPreferencePrefix+newSpecName, ((String) v));
                    }

                }
                // A move removes the source keys and writes the saved destination entries there.
                // Example: moving 3 to 8 leaves 8's old settings on 3 and 3's settings on 8.
                if (operation == 1)      // ONLY FOR MOVE
                {
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        String key = entry.getKey();
                        String[] prefName = key.split(Pattern.quote("*"));
                        if ((prefName[0] + "*").equals(MidiCommanderDrawer.currentPreferencePrefix) && (prefName[1].matches("BUT" + buttonFromS + "[A-Z].*"))) {
                            ed.remove(key);
                        }
                    }
                    for (Map.Entry<String, ?> entry : tempPrefs.entrySet())
                    {
                        Object v = entry.getValue();
                        String key = entry.getKey();
                        if (v instanceof Boolean)
                            ed.putBoolean(key, ((Boolean) v).booleanValue());
                        else if (v instanceof Float)
                            ed.putFloat(key, ((Float) v).floatValue());
                        else if (v instanceof Integer)
                            ed.putInt(key, ((Integer) v).intValue());
                        else if (v instanceof Long)
                            ed.putLong(key, ((Long) v).longValue());
                        else if (v instanceof String)
                            ed.putString(key, ((String) v));
                    }
                }
            }

            if (operation == 2)
            {
				int learn = nButton[3];
                bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+buttonFrom;
                String chainNextKey = bp+getResources().getString(R.string.CHAINEXT);
                String chainPrevKey = bp+getResources().getString(R.string.CHAINPREV);
                int nextElement =  sp.getInt(chainNextKey, -1);
                int prevElement =  sp.getInt(chainPrevKey, -1);
                // The button is unlinked from its chain in preferences before its keys are
                // removed.
                ButtonConfigureMidiOutFragment.removeFromChain (sp, buttonFrom, nextElement, prevElement);

                Map <String, ?> map = activity.sharedPrefs.getAll();
                String buttonFromS = Integer.toString(buttonFrom);
				// With learn set, the pattern only matches keys that continue with the
				// learned-message prefix, so the other settings are kept.
				if (learn==1) buttonFromS+=activity.getResources().getString(R.string.LEARNmsg_PREFIX);
                for (Map.Entry<String, ?> entry: map.entrySet())
                {
                    String prefNameOrig = entry.getKey();
                    String [] prefName = prefNameOrig.split(Pattern.quote("*"));
                    if ((prefName[0]+"*").equals(MidiCommanderDrawer.currentPreferencePrefix) &&  (prefName[1].matches("BUT"+buttonFromS+"[A-Z].*")))
                    {
                        ed.remove(prefNameOrig);
                    }
                }
            }
            if (operation == 0)
            {
                // a copy does not belong to any chain
                bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+buttonTo;
                // The copy's chain links are set to -1, so it stands alone even when the source
                // belongs to a chain.
                key = bp+getResources().getString(R.string.CHAINEXT);
                ed.putInt(key, -1);
                key = bp+getResources().getString(R.string.CHAINPREV);
                ed.putInt(key, -1);
                key = bp+getResources().getString(R.string.CHAINHEAD);
                ed.putInt(key, -1);

            }
            ed.commit();
            if (operation == 1)
            {
                // After a swap, both positions have their neighbours' links pointed back at them.
                fixChainReferences (buttonTo);
				fixChainReferences (buttonFrom);
            }
            return operation;
        }


        @Override
        protected void onPostExecute(Integer operation)
        {
            // The grid is rebuilt for the current page before the dialog is dismissed, so the user
            // sees the result as soon as the spinner closes.
            loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
            progDailog.dismiss();
        }

    }



    /**
     * The prefix is only logged. The rebuild always uses
     * MidiCommanderDrawer.currentPreferencePrefix and the current page.
     */
    public void loadPreferences(String prefix)
    {
        Log.i ("BUTT FRAG", "LOADPREFERENCES CALLED: "+prefix);
    	// Old views are removed first, because addButtons adds new ones without clearing the grid.
    	grid.removeAllViews();
        addButtons(grid);
		buttonLabels = new String [activity.nbuttons()];
		initButtonLabels();
		if (MidiCommanderDrawer.isEditOn())
		{
			minusPageButton.setVisibility(View.INVISIBLE);
		}
    }

    public void learnButton (final Button button)
    {
		// The button's old learned keys are reset first, then the button is handed to the
		// activity's learn mode.
		resetButton (button.getId(), activity.getResources().getString(R.string.BUTTON_LEARN));
                activity.onMidiLearn(button);

    }

    private static class SendLearnMidiMsgs extends AsyncTask<String, Void, String>
    {
        /**
         * Weak references let the task run without holding the activity. Each get() is called each
         * time a value is needed.
         */
        private WeakReference<MidiCommanderDrawer> activityRef;
        private WeakReference<WhichMidiDriver> wmdRef;
        private WeakReference<String> bpRef;
    	private String midiLearnMsg = "";

        private SendLearnMidiMsgs (MidiCommanderDrawer a, WhichMidiDriver wmd1, String bp1)
        {
            activityRef = new WeakReference<MidiCommanderDrawer> (a);
            wmdRef = new WeakReference  <WhichMidiDriver>(wmd1);
            bpRef = new WeakReference <String> (bp1);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Handler inputEventHandler = activityRef.get().getMidiInputEventHandler();
            inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 7));

        }

        // plays the comma separated learned messages; returns the button number
        @Override
        protected String doInBackground(String ...stringMidi)
        {
            // Tokens are read in a fixed order each pass: note on, note off, CC, PC, pitch wheel,
            // SysEx. A matched message moves i past its tokens: 5 for note and CC, 4 for PC and
            // pitch wheel, 3 for SysEx. A 100 ms pause follows each send.
            String [] midiMessage = stringMidi[0].split (",");
			int [] playedMsgs = new int [6];
			playedMsgs[0] = activityRef.get().getResources().getInteger(R.integer.NOTE_ON_learn);
			playedMsgs[1] = activityRef.get().getResources().getInteger(R.integer.NOTE_OFF_learn);
			playedMsgs[2] = activityRef.get().getResources().getInteger(R.integer.CC_learn);
			playedMsgs[3] = activityRef.get().getResources().getInteger(R.integer.PC_learn);
			playedMsgs[4] = activityRef.get().getResources().getInteger(R.integer.PW_learn);
			playedMsgs[5] = activityRef.get().getResources().getInteger(R.integer.SYSEX_learn);
			int i = 0;
			while (i<midiMessage.length)
			{
                // Cancellation is checked only at the start of each pass, so a pass that has
                // started finishes its sends.
                if (isCancelled()) return null;
			if (Integer.parseInt(midiMessage[i])==playedMsgs[0])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+","+midiMessage[i+2]+","+midiMessage[i+3]+","+midiMessage[i+4]);
            midiLearnMsg+="NOTE - ";
            // The four tokens after the type are passed straight to the driver: cable, then three
            // note values.
            wmdRef.get().sendMidiNoteOn(Integer.parseInt(midiMessage[i+1]), Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]), Integer.parseInt(midiMessage[i+4]));
			i+=5;
        	try {Thread.sleep(100);} 
        	catch (InterruptedException ie) { ie.printStackTrace(); }
			}
			if (i<midiMessage.length)
			{
			if (Integer.parseInt(midiMessage[i])==playedMsgs[1])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+","+midiMessage[i+2]+","+midiMessage[i+3]+","+midiMessage[i+4]);

            wmdRef.get().sendMidiNoteOff(Integer.parseInt(midiMessage[i+1]), Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]), Integer.parseInt(midiMessage[i+4]));

        	i+=5;
           try {Thread.sleep(100);} 	
        	catch (InterruptedException ie) { ie.printStackTrace(); }	
			}
			}
			if (i<midiMessage.length)
			{
			if (Integer.parseInt(midiMessage[i])==playedMsgs[2])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+","+midiMessage[i+2]+","+midiMessage[i+3]+","+midiMessage[i+4]);

            midiLearnMsg+="CC - ";

            wmdRef.get().sendMidiControlChange(Integer.parseInt(midiMessage[i+1]), Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]), Integer.parseInt(midiMessage[i+4]));
        	i+=5;
        	try {Thread.sleep(100);} 
            	catch (InterruptedException ie) { ie.printStackTrace(); }
			}
			}
			if (i<midiMessage.length)
			{
			if (Integer.parseInt(midiMessage[i])==playedMsgs[3])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+","+midiMessage[i+2]+","+midiMessage[i+3]);
            midiLearnMsg+="PC - ";
            wmdRef.get().sendMidiProgramChange(Integer.parseInt(midiMessage[i+1]), Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]));
        	i+=4;
        	try {Thread.sleep(100);} 
            	catch (InterruptedException ie) { ie.printStackTrace(); }
			}
            }
			if (i<midiMessage.length)
			{
			if (Integer.parseInt(midiMessage[i])==playedMsgs[4])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+","+midiMessage[i+2]+","+midiMessage[i+3]);
            midiLearnMsg+="PW - ";
            // the pitch wheel goes to every available output
            if (wmdRef.get().getMmInputPort() != null)
                wmdRef.get().getMmInputPort().sendMidiPitchWheel(Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]));
            if (wmdRef.get().getMidiOutputDeviceUSB() != null)
                wmdRef.get().getMidiOutputDeviceUSB().sendMidiPitchWheel(Integer.parseInt(midiMessage[i+1]), Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]));
            if (wmdRef.get().getMidiOutputDeviceBLE() != null)
                wmdRef.get().getMidiOutputDeviceBLE().sendMidiPitchWheel(Integer.parseInt(midiMessage[i+2]), Integer.parseInt(midiMessage[i+3]));
        	i+=4;
        	try {Thread.sleep(100);} 
            	catch (InterruptedException ie) { ie.printStackTrace(); }
			}
            }
			if (i<midiMessage.length)
			{
			if (Integer.parseInt(midiMessage[i])==playedMsgs[5])
			{
            MidiDriverAutonomous.appendLog(activityRef.get().getResources().getString(R.string.extStoragePrefDirname), null, "Iam ACTUALLY PLAYing: "+midiMessage[i]+","+midiMessage[i+1]+", "+midiMessage[i+2]);

			// The SysEx payload is stored as Base64 in the token after the cable and is decoded
			// before sending.
			byte[] SysExMess = Base64.decode(midiMessage[i+2], Base64.DEFAULT);
            midiLearnMsg+="SYSEX - ";

            wmdRef.get().sendMidiSystemExclusive(Integer.parseInt(midiMessage[i+1]), SysExMess);        
        	i+=3;
        	try {Thread.sleep(100);} 
            	catch (InterruptedException ie) { ie.printStackTrace(); }
			}
			}
			}
        // The second argument is the button number as text, used by onPostExecute when the button
        // has no label.
        return stringMidi[1];
       }


        @Override
        protected void onPostExecute (String buttonW)
        {

            Handler inputEventHandler = activityRef.get().getMidiInputEventHandler();
            // The what 8 message matches the what 7 sent in onPreExecute, and is sent once
            // playback has finished.
            inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 8));

    	ToastType msg = new ToastType (Gravity.BOTTOM, 0, 0, Color.LTGRAY);
    	if  (((MidiCommanderDrawer)activityRef.get()).globalPrefs.getBoolean("ShowOutgoing", false))
    	{
	        String key = bpRef.get()+"LABEL";
	        String LabelString = activityRef.get().sharedPrefs.getString(key, "");
	        if (LabelString.isEmpty())
	        {
	            LabelString = buttonW;
	        }
		msg.setMsg(LabelString+": "+activityRef.get().getResources().getString(R.string.msgSent));
    	}
		else
		{
		msg.setMsg("");
		msg.setColor(Color.GREEN);
		}
        inputEventHandler.sendMessage(Message.obtain(inputEventHandler, 5, msg));
        }
    }


    private void fillButtonLabels ()
    {
		Map <String,?> preferences = activity.sharedPrefs.getAll();
    	// Labels are taken from the last loaded setup named in the global preferences, or
    	// "DEFAULT" + "*" when none is stored.
    	String prefP = activity.globalPrefs.getString(getResources().getString(R.string.GP_LASTLOADEDSETUP), "DEFAULT")+"*";
        for ( Map.Entry<String, ?> pair : preferences.entrySet()) 
        {
            if (pair.getKey().startsWith(prefP+"BUT"))
           	{
           	if (!pair.getKey().endsWith("LABEL")) continue;
           	// "BUT12LABEL" after the prefix gives "12", so index 11 becomes the label followed by
           	// " (12)". Empty labels keep the plain number, and numbers outside the array are only
           	// logged.
           	String [] buttonN = pair.getKey().replace(prefP+"BUT", "").split("LABEL");
	            if ((Integer.parseInt(buttonN[0])-1 < buttonLabels.length) && (Integer.parseInt(buttonN[0])-1 >= 0))
		            {
	    		        if (!"".equals(pair.getValue())  && pair.getValue() != null)              
		    	            buttonLabels [Integer.parseInt(buttonN[0])-1] = pair.getValue().toString() + " (" +Integer.parseInt(buttonN[0])+ ")";
		            }
	            else Log.i ("BUT FRAG", "ERROR: index out of bound HERE!!!!");
           	}
        }
    }

    public void initButtonLabels()          // the button number is the default label
    {
    	for (int b=0; b<buttonLabels.length;b++)   
    	{
    		buttonLabels[b] = Integer.toString(b+1);
    	}
    }
    
	/**
	 * In edit mode the chain role is shown by icon and color. Otherwise only the icon changes,
	 * depending on whether the button is pressed.
	 */
	private void fixButtonsBackground (int buttonIndex, Button button, boolean pressed)
	{
		String buttonPrefix = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+buttonIndex;
		String chainNextKey = buttonPrefix + getResources().getString(R.string.CHAINEXT);
		int chainNext =  activity.sharedPrefs.getInt(chainNextKey, -1);
		String colorKey = buttonPrefix + getResources().getString(R.string.COLOR);
		String bgColor = activity.sharedPrefs.getString(colorKey, "");

		String chainPrevKey = buttonPrefix + getResources().getString(R.string.CHAINPREV);
		int chainPrev =  activity.sharedPrefs.getInt(chainPrevKey, -1);

		String chainHeadKey = buttonPrefix +  getResources().getString(R.string.CHAINHEAD);
		// CHAINHEAD holds the first button of the chain. Its color tints inner elements, so a
		// whole chain shares one color.
		int chainBackward = activity.sharedPrefs.getInt(chainHeadKey, -1);
		String chainBackwardColor = "";
		if (chainBackward != -1) 
		{
			chainBackwardColor = activity.sharedPrefs.getString
					(MidiCommanderDrawer.currentPreferencePrefix+"BUT"+chainBackward+ getResources().getString(R.string.COLOR), "");
		}

		if (MidiCommanderDrawer.isEditOn())
		{

			// Example chain 2→5→7: button 2 has a next but no previous and gets the forward icon.
			// Button 5 has both and gets the inner icon tinted with 2's color. Button 7 has no
			// next and is drawn like an unchained button.
			if (chainNext != -1)       // has a following element
			{
				if (chainPrev == -1)    // first of the chain
				{
					if (!bgColor.isEmpty()) {
						Util.setViewColor(button, Color.parseColor(bgColor));

					} else {
						button.setBackgroundResource(R.drawable.setup_button);
						Util.resetViewColor(button);
					}
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_forward_small, 0, 0);
					// The negative padding pulls the top icon down over the text.
					button.setCompoundDrawablePadding(-24);
				} else {                // inside the chain
					if (!chainBackwardColor.isEmpty()) {
						button.setBackgroundResource(R.drawable.setup_button);
						Util.setViewColor(button, Color.parseColor(chainBackwardColor));
						button.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(chainBackwardColor), PorterDuff.Mode.MULTIPLY));
					} else {
						button.setBackgroundResource(R.drawable.setup_button);
						Util.resetViewColor(button);
					}
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_make_available_offline_small, 0, 0);
					button.setCompoundDrawablePadding(-24);
				}
			} else    // last of a chain or not chained
			{
				if (!bgColor.isEmpty()) {
					Util.setViewColor(button, Color.parseColor(bgColor));
					button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					button.setBackgroundResource(R.drawable.setup_button);
				}
			}
			return;
		}
		else if (chainNext != -1)       // has a following element
		{
			if (chainPrev == -1)            // first of the chain
			{
				if (!pressed) {
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_forward_small, 0, 0);
					button.setCompoundDrawablePadding(-24);
				} else {
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setup_button_pressed_chain_first, 0, 0);
					button.setCompoundDrawablePadding(-24);
				}
			} else                          // inside the chain
			{
				if (!pressed) {
					if (!chainBackwardColor.isEmpty()) {
						button.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(chainBackwardColor), PorterDuff.Mode.MULTIPLY));
					}
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_make_available_offline_small, 0, 0);
					button.setCompoundDrawablePadding(-24);

				} else {
					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setup_button_pressed_chain_element, 0, 0);
					button.setCompoundDrawablePadding(-24);
				}
			}

		}
		else                // last of a chain or not chained
		{

			// A pressed button that ends a chain, or is unchained, shows the accept icon.
			if (pressed) {
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_accept_small, 0, 0);
				button.setCompoundDrawablePadding(-24);
			}

		}
	}

	// points the neighbours of a moved button back to its new position
	private void fixChainReferences (int buttonIndex)
	{
		// All link values are read from the committed preferences before this editor commits.
		// Updates from a first call are therefore visible to the second call in a move.
		SharedPreferences.Editor ed = activity.sharedPrefs.edit();
        bp = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+buttonIndex;
        key = bp + getResources().getString(R.string.CHAINPREV);
        int beforeCopied =  activity.sharedPrefs.getInt(key, -1);
        if (beforeCopied != -1)
        {
            String beforePrefix = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+beforeCopied;
            key = beforePrefix + getResources().getString(R.string.CHAINEXT);
            // The predecessor's next link is pointed back to this button's new number.
            ed.putInt(key, buttonIndex);
        }
        key = bp + getResources().getString(R.string.CHAINEXT);
        int nextButton = activity.sharedPrefs.getInt(key, -1);
        if (nextButton > 0)
        {
            String nextPrefix = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+nextButton;
            key = nextPrefix + getResources().getString(R.string.CHAINPREV);
            // The successor's previous link is pointed back to this button's new number.
            ed.putInt(key, buttonIndex);
            // With no predecessor this button heads the chain. The loop follows CHAINEXT links
            // from the successor and writes this number into their CHAINHEAD keys.
            if (beforeCopied == -1)                 // first button of the chain changed
            {
                String chainKey = nextPrefix+getResources().getString(R.string.CHAINEXT);
                String chainHead = nextPrefix+getResources().getString(R.string.CHAINHEAD);

                int test = activity.sharedPrefs.getInt(chainKey, -1);
                while (test != -1)
                {
                    ed.putInt(chainHead, buttonIndex);
                    String chainPrefix = MidiCommanderDrawer.currentPreferencePrefix+"BUT"+test;
                    chainKey = chainPrefix+getResources().getString(R.string.CHAINEXT);
                    chainHead = chainPrefix+getResources().getString(R.string.CHAINHEAD);
                    test = activity.sharedPrefs.getInt(chainKey, -1);
                }

            }
        }
    ed.commit();
	}


/**
 * Only stores the page. The grid changes at the next addButtons or loadPreferences.
 */
public void setCurrentPage(int page)
{
	currentPageButtons =page;
}
}

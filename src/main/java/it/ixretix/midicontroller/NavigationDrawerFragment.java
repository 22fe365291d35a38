/*
 * Drawer that switches the main tabs. onAttach keeps the host activity as the callback, and
 * onCreateView builds the rows from drawer_titles and ICONS. setUp needs that view already
 * created; it builds the five tab fragments and selects the starting tab, and every later tap goes
 * through selectItem. The title of the drawbars row can be rewritten to show which drawbar setup
 * is loaded.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.ixretix.midicontroller.fragments.ButtonsFragment;
import it.ixretix.midicontroller.fragments.DrawbarsFragment;
import it.ixretix.midicontroller.fragments.MidiMonitorFragment;
import it.ixretix.midicontroller.fragments.RotaryFragment;
import it.ixretix.midicontroller.fragments.XYPadsFragment;

/**
 * The navigation drawer: one row per tab, in the fixed order 0 buttons, 1 drawbars, 2 rotary,
 * 3 XY pads, 4 MIDI monitor. Selecting a row shows that tab's fragment and tells the activity.
 */
public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * One icon per row, by position; drawer_titles may have at most as many entries as this array.
	 */
	private static final int[] ICONS = {android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_sort_by_size,
			android.R.drawable.ic_menu_rotate, android.R.drawable.ic_menu_mylocation, android.R.drawable.ic_menu_info_details};

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private ObjectDrawerItem[] mItems;
	/**
	 * Built once in setUp and indexed like the rows; getFragArray hands out this same array, so
	 * the fragments persist across selections.
	 */
	private Fragment[] mFragments;
	private int mCurrentSelectedPosition = 0;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement NavigationDrawerCallbacks; any other host fails here with a
		// ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String[] titles = getResources().getStringArray(R.array.drawer_titles);
		mItems = new ObjectDrawerItem[titles.length];
		for (int i = 0; i < titles.length; i++) {
			mItems[i] = new ObjectDrawerItem(ICONS[i], titles[i]);
		}
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(0xFFEEEEEE);
		// Single choice lets setItemChecked highlight the selected row.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setAdapter(new DrawerItemCustomAdapter(getActivity(), R.layout.drawer_list_item, mItems));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	/**
	 * Builds the tab fragments and shows currentTab.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, int currentTab) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mFragments = new Fragment[]{new ButtonsFragment(), new DrawbarsFragment(), new RotaryFragment(),
				new XYPadsFragment(), new MidiMonitorFragment()};
		selectItem(currentTab);
	}

	/**
	 * Marks the row, closes the drawer, replaces what R.id.container shows with the tab's fragment
	 * and only then tells the activity. mDrawerListView and mDrawerLayout must already be set, so
	 * this works only after onCreateView and setUp.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		mDrawerListView.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		getFragmentManager().beginTransaction().replace(R.id.container, mFragments[position]).commit();
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	public Fragment[] getFragArray() {
		return mFragments;
	}

	public int getmCurrentSelectedPosition() {
		return mCurrentSelectedPosition;
	}

	public void setmCurrentSelectedPosition(int position) {
		mCurrentSelectedPosition = position;
	}

	/**
	 * Index of the last row, the MIDI monitor.
	 */
	public int getmDrawerListViewSize() {
		// For the five rows listed in the class comment this is 4.
		return mItems.length - 1;
	}

	/**
	 * The drawbars row shows the drawbar setup loaded, if any.
	 */
	public void resetDBTitle() {
		setDBTitle("");
	}

	/**
	 * As resetDBTitle, marked as modified.
	 */
	public void changeDBTitle() {
		setDBTitle(" *");
	}

	/**
	 * Rebuilds the name of row 1 from the stored GP_DB_PREF_LOADED name. Empty gives the plain
	 * title; a loaded X gives "title (X)", or "title (X *)" with the mark. The item is changed in
	 * place, so the adapter must be told to redraw.
	 */
	private void setDBTitle(String mark) {
		Activity activity = getActivity();
		String loaded = activity.getSharedPreferences(getString(R.string.GLOBAL_PREFS), Context.MODE_PRIVATE)
				.getString(getString(R.string.GP_DB_PREF_LOADED), "");
		String title = getResources().getStringArray(R.array.drawer_titles)[1];
		mItems[1].name = loaded.isEmpty() ? title : title + " (" + loaded + mark + ")";
		((DrawerItemCustomAdapter) mDrawerListView.getAdapter()).notifyDataSetChanged();
	}
}

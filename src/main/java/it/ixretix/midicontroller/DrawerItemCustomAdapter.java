/*
 * Array adapter that renders each ObjectDrawerItem as a drawer row, showing the item's icon
 * resource and name inside the given row layout.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Adapter Class 
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

	/**
	 * Must be an Activity, because getView casts it to get a layout inflater.
	 */
	Context mContext;
	int layoutResourceId;
	ObjectDrawerItem data[] = null;

	public DrawerItemCustomAdapter(Context mContext, int layoutResourceId,
			ObjectDrawerItem[] data) {

		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    View listItem;

	    // A new row is inflated on every call and convertView is ignored; passing parent with
	    // false gives the row the parent's layout params without attaching it.
	    listItem = ((Activity)mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);

	  ImageView imageViewIcon = (ImageView)listItem.findViewById(R.id.imageViewIcon);
		 TextView textViewName = (TextView)listItem.findViewById(R.id.textViewName);
		 
		 // position indexes the same array handed to the super constructor, so it stays in range
		 // of data.
		 ObjectDrawerItem folder = data[position];
		 
		 imageViewIcon.setImageResource(folder.icon);
		 textViewName.setText(folder.name);
	  
	    return listItem;
	}

}

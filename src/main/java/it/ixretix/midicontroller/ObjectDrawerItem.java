/*
 * Plain data holder; name is public and mutable, so the drawer rewrites titles in place.
 */
package it.ixretix.midicontroller;

/**
 * One row of the navigation drawer: an icon (drawable id) and its name.
 */
public class ObjectDrawerItem {

	public int icon;
	public String name;

	public ObjectDrawerItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}

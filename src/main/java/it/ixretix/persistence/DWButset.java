/*
 * Control subclass declaring THIS_TYPE 7; the inherited static methods still read
 * Control.THIS_TYPE.
 */
package it.ixretix.persistence;

public class DWButset extends Control{
	public static final int THIS_TYPE = 7;

}

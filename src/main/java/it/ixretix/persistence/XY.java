/*
 * XY control subclass declaring THIS_TYPE 4, which hides Control's constant.
 */
package it.ixretix.persistence;

public class XY extends Control{
	public static final int THIS_TYPE = 4;

}

/*
 * Drawbar control subclass with THIS_TYPE 3, hiding Control's static constant.
 */
package it.ixretix.persistence;

public class Drawbar extends Control{
	public static final int THIS_TYPE = 3;

}

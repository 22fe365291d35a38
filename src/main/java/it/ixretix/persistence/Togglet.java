package it.ixretix.persistence;

/**
 * Togglet control subclass; THIS_TYPE 6 hides Control's constant.
 */
public class Togglet extends Control{
	public static final int THIS_TYPE = 6;

}

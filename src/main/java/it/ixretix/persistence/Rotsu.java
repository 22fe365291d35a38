/*
 * Control subclass declaring THIS_TYPE 5; inherited static methods keep using Control's value.
 */
package it.ixretix.persistence;

public class Rotsu extends Control{
	public static final int THIS_TYPE = 5;

}

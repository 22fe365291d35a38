/*
 * Button control type; its THIS_TYPE 1 hides Control's constant of the same value.
 */
package it.ixretix.persistence;

public class Button extends Control{
	public static final int THIS_TYPE = 1;

}

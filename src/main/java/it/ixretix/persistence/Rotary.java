/*
 * Rotary control subclass whose THIS_TYPE, 2, hides Control's constant.
 */
package it.ixretix.persistence;

public class Rotary extends Control{

	public static final int THIS_TYPE = 2;
}

/*
 * Holds the settings for one toast: message, gravity, x and y offsets, background colour and text
 * colour, each with a getter and a setter. The text colour starts as black and the message as an
 * empty string unless a constructor or setter replaces them.
 */
package it.ixretix.midicontroller.graphics;

import android.graphics.Color;

public class ToastType {
	
	/**
	 * Only textColor gets an initial value here; gravity, the offsets and color come from either
	 * constructor.
	 */
	int gravity, xOffset, yOffset, color, textColor = Color.BLACK;
	String msg = "";
	
	/**
	 * Leaves msg at its initial value, so the message has to be supplied later through setMsg.
	 */
	public ToastType(int gravity, int xOffset, int yOffset,	int color) {
		
		this.gravity = gravity;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.color = color;
	}
	
	public ToastType(String msg,int gravity, int xOffset, int yOffset, int color) {
		super();
		this.msg = msg;
		this.gravity = gravity;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public int getGravity() {
		return gravity;
	}

	public String getMsg() {
		return msg;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getxOffset() {
		return xOffset;
	}

	public int getyOffset() {
		return yOffset;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setxOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public void setyOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	
	
}

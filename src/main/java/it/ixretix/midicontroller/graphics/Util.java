/*
 * Stateless static helpers: coloured toasts that replace the previous one, background tinting and
 * its undo, key-name lookup, and hex conversion of byte arrays.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * View and conversion helpers used by the tabs and the configuration screens.
 */
public class Util {

	/**
	 * Colour that marks a stored preset.
	 */
	public static final int PRESET_SET_COLOR = Color.rgb(255, 160, 0);

	/**
	 * Cancels the previous toast and shows msg on a background of the given colour (-1 keeps the
	 * default look).
	 */
	public static Toast addToast(Toast previous, String msg, Context context, int backgroundColor) {
		ToastType type = new ToastType(msg, Gravity.BOTTOM, 0, 0, backgroundColor);
		// White text on black, black text on any other colour.
		type.setTextColor(backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK);
		return addToast(previous, context, type);
	}

	/**
	 * Cancels the previous toast and shows the one described by type; an empty message still shows
	 * as a coloured mark.
	 */
	public static Toast addToast(Toast previous, Context context, ToastType type) {
		// Cancelling the old toast keeps toasts from queueing; callers keep the returned toast to
		// pass as previous next time.
		if (previous != null) {
			previous.cancel();
		}
		TextView text = new TextView(context);
		// Three spaces give an empty view some width.
		text.setText(type.getMsg().isEmpty() ? "   " : type.getMsg());
		text.setPadding(24, 12, 24, 12);
		text.setTextColor(type.getTextColor());
		text.setBackgroundColor(type.getColor() == -1 ? Color.LTGRAY : type.getColor());
		Toast toast = new Toast(context);
		toast.setView(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(type.getGravity(), type.getxOffset(), type.getyOffset());
		toast.show();
		return toast;
	}

	public static void setViewColor(View view, int color) {
		if (view.getBackground() != null) {
			// mutate keeps the tint from reaching other views that share the same drawable state;
			// SRC_ATOP colours only the drawable's painted area.
			view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			view.invalidate();
		} else {
			view.setBackgroundColor(color);
		}
	}

	public static void setViewColor(View view) {
		setViewColor(view, PRESET_SET_COLOR);
	}

	public static void resetViewColor(View view) {
		// A plain colour background, such as the one setViewColor sets on a view without a
		// background, is removed outright; other backgrounds only lose their tint.
		if (view.getBackground() instanceof ColorDrawable) {
			view.setBackground(null);
		} else if (view.getBackground() != null) {
			view.getBackground().mutate().clearColorFilter();
			view.invalidate();
		}
	}

	public static void setViewBackground(View view, int drawableId) {
		view.setBackgroundResource(drawableId);
	}

	/**
	 * Key code of an entry of keyboards_values, -1 for none.
	 */
	public static int getPrimaryKeyCode(String keyName) {
		// For example, A gives KEYCODE_A (29); a name with no KEYCODE_ constant gives
		// KEYCODE_UNKNOWN, which is returned as -1.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + keyName);
		return code == KeyEvent.KEYCODE_UNKNOWN ? -1 : code;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops sign extension: byte -16 becomes 240 and prints as F0 rather
			// than FFFFFFF0.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Pairs of hex digits, either case, to bytes.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Each pair is parsed as a value from 0 to 255 and then narrowed: F0 gives 240, stored
			// as -16. An odd final digit is ignored, and a pair that is not hex throws
			// NumberFormatException.
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}

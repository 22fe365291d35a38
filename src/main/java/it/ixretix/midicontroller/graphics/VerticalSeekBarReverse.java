/*
 * Fader slider: share measures the touch from the bottom, and onDraw turns the horizontal SeekBar
 * so its start sits at the bottom.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A fader: a vertical SeekBar whose value grows upward, 0 at the bottom.
 */
public class VerticalSeekBarReverse extends VerticalSeekBarBase {

	public VerticalSeekBarReverse(Context context) {
		super(context);
	}

	public VerticalSeekBarReverse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBarReverse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	float share(MotionEvent event) {
		// Height 200 and a touch at y 150 give share 0.25; the top edge gives 1, the maximum.
		return 1 - event.getY() / getHeight();
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}
}

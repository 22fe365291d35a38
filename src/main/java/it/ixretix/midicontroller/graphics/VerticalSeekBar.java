/*
 * Drawbar slider: share measures the touch from the top, and onDraw turns the horizontal SeekBar
 * so its start sits at the top.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A vertical SeekBar that acts as an organ drawbar: 0 at the top, growing as it is pulled down.
 */
public class VerticalSeekBar extends VerticalSeekBarBase {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	float share(MotionEvent event) {
		// Height 200 and a touch at y 50 give share 0.25, so with max 127 the progress is 32.
		return event.getY() / getHeight();
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(90);
		c.translate(0, -getWidth());
		super.onDraw(c);
	}
}

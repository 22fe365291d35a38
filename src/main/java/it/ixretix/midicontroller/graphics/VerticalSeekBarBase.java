/*
 * Turns a SeekBar on its side. Measuring and sizing are done with width and height swapped,
 * touches are mapped through share into a progress value, and the subclasses rotate the canvas to
 * match.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically; a touch fires all three OnSeekBarChangeListener
 * callbacks. Subclasses choose the direction.
 */
abstract class VerticalSeekBarBase extends SeekBar {

	/**
	 * Kept here because onTouchEvent fires the start and stop callbacks itself.
	 */
	private OnSeekBarChangeListener listener;

	VerticalSeekBarBase(Context context) {
		super(context);
	}

	VerticalSeekBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	VerticalSeekBarBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Share of the maximum at the touch, from 0 to 1.
	 */
	abstract float share(MotionEvent event);

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so the SeekBar lays out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured in the swapped orientation, then the result is swapped back for the parent.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// The share is clamped to 0..1, so touches past either end pin the value: max 100 and
		// share 0.426 give 43, and share -0.2 gives 0.
		int progress = Math.round(getMax() * Math.max(0, Math.min(1, share(event))));
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
				setProgressAndThumb(progress);
				break;
			case MotionEvent.ACTION_MOVE:
				setProgressAndThumb(progress);
				break;
			case MotionEvent.ACTION_UP:
				setProgressAndThumb(progress);
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
			// A cancelled gesture keeps the last value and only ends tracking.
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
		}
		// Consuming every event keeps the following MOVE and UP events coming here.
		return true;
	}

	/**
	 * Sets the value and moves the thumb at once.
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		// Running onSizeChanged again with the current size makes the SeekBar move its thumb to
		// the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}

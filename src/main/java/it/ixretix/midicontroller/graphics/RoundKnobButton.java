/*
 * A knob control built as a RelativeLayout with a plate image and a rotor image stacked in the
 * centre, both sized to the given width and height. Touches go through a GestureDetector. Vertical
 * scrolls move a 0–100 percentage that turns the rotor and is reported through onRotate. A tap
 * with little angular drift toggles an on/off state, which swaps the rotor bitmap. Lifting the
 * finger reports the percentage through onActionUp. Most gestures do nothing while
 * MidiCommanderDrawer reports edit mode. A listener has to be set before touches arrive, because
 * onTouchEvent, onDown, onSingleTapUp and onLongPress call it directly.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.ixretix.midicontroller.MidiCommanderDrawer;

public class RoundKnobButton extends RelativeLayout implements  GestureDetector.OnGestureListener{
	private GestureDetector gestureDetector;
    public RoundKnobButtonListener m_listener;

	private boolean mState = false; //FALSE = OFF
    private ImageView ivRotor;
	private int percentage = 0;

	/**
	 * Needs ivRotor and both rotor bitmaps, so it works only once the constructor has built them;
	 * it changes the image but does not notify the listener.
	 */
	public void SetState(boolean state){
        mState = state;
        ivRotor.setImageBitmap(mState ? bmpRotorOn : bmpRotorOff);
    }

	public interface RoundKnobButtonListener
	{
		public void onRotate(int percentage);
		public void onStateChange(boolean newState);
		public void onActionUp(int percentage);
        public void onOpenDrivers();
        public void onCloseDrivers();
        public void onLongClik(MotionEvent me);
	}

    private Bitmap bmpRotorOn, bmpRotorOff;
    
    /**
     * Stored for callers; inside this class only getMaxVal reads it.
     */
    private int maxVal;

	public RoundKnobButton(Context context,
			int bmpPlate, int bmpRotorIdOn, int bmpRotorIdOff,
			int maxVal, int screenWidth, int screenHeight) {
		super(context);

        // These sizes set both images' layout, the rotor scaling and the pivot used by
        // setRotorPosAngle.
        m_nWidth = screenWidth;
		m_nHeight = screenHeight;
        this.maxVal = maxVal;	
		
		//ImageView plate
		ImageView ivBack = new ImageView(context);
		ivBack.setImageResource(bmpPlate);
		RelativeLayout.LayoutParams lp_ivBack = new LayoutParams(m_nWidth, m_nHeight);
	    lp_ivBack.addRule(RelativeLayout.CENTER_IN_PARENT);
	    addView(ivBack, lp_ivBack);

	    bmpRotorOn  = BitmapFactory.decodeResource(context.getResources(), bmpRotorIdOn);
        bmpRotorOff = BitmapFactory.decodeResource(context.getResources(), bmpRotorIdOff);

        // The scale factors come from the On bitmap and are applied to both bitmaps. For example,
        // a 200 px rotor at a 300 px size gets a factor of 1.5.
        float fsx = (float) m_nWidth / (float) bmpRotorOn.getWidth();
        float fsy = (float) m_nHeight / (float) bmpRotorOn.getHeight();
        Matrix rscale = new Matrix();
        rscale.postScale(fsx, fsy);
        bmpRotorOn = Bitmap.createBitmap( bmpRotorOn, 0, 0, bmpRotorOn.getWidth(), bmpRotorOn.getHeight(), rscale, true);
        bmpRotorOff = Bitmap.createBitmap(bmpRotorOff, 0, 0, bmpRotorOff.getWidth(), bmpRotorOff.getHeight(), rscale, true);
	    ivRotor = new ImageView(context);
		ivRotor.setImageBitmap(bmpRotorOn);
	    RelativeLayout.LayoutParams lp_ivRotor = new LayoutParams(m_nWidth, m_nHeight);
	    lp_ivRotor.addRule(RelativeLayout.CENTER_IN_PARENT);
	    addView(ivRotor, lp_ivRotor);

        // mState starts false, so the Off rotor replaces the On image set just above.
        this.SetState(mState);

		// onTouchEvent forwards every event to this detector, so it has to exist before the view
		// gets touches.
		gestureDetector = new GestureDetector(this.getContext(), this);
	}

    /**
     * Set in onDown and compared in onSingleTapUp to tell a tap apart from a twist.
     */
    private float mAngleDown;
    private float mAngleUp;
    
    /**
     * Takes fractions of the view size and returns the negated atan2 angle, in degrees, of the
     * offset from the centre (0.5, 0.5). For example, (0.5, 1.0) gives 0 and (1.0, 0.5) gives -90.
     */
    private float cartesianToPolar(float x, float y) {
    	return (float)-Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
    }	
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// This check runs before the detector sees the event, so onActionUp fires on every lift,
		// even in edit mode, with the percentage left by the last scroll.
		if(event.getAction() == MotionEvent.ACTION_UP) {
            Log.i("RKB","ROT on action UP");
			m_listener.onActionUp( percentage);
		}

		if (gestureDetector.onTouchEvent(event))
			return true;
		else 
    		return super.onTouchEvent(event);
    }
    
	@Override
	public boolean onDown(MotionEvent event) {
		Log.i("RKB","ROT onDown");

        if (MidiCommanderDrawer.isEditOn())
            return true;

        m_listener.onOpenDrivers();

        // Stops the parent from taking over the drag, so scroll events keep reaching this view.
        this.getParent().requestDisallowInterceptTouchEvent(true);
    	// The fractions are flipped (1 minus the fraction) here and in onSingleTapUp, so both
    	// angles are measured the same way.
    	mAngleDown = cartesianToPolar(1.0f - event.getX() / getWidth(),
    			1.0f - event.getY() / getHeight());
    	return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
        Log.i("RKB","ROT onSingleTapUp");

        if (MidiCommanderDrawer.isEditOn())
            return true;

        m_listener.onOpenDrivers();

        mAngleUp = cartesianToPolar(1.0f - event.getX() / getWidth(),
				1.0f - event.getY() / getHeight());
	
		// The state toggles only when both angles are numbers and differ by less than 10 degrees.
		if (!Float.isNaN(mAngleDown) && !Float.isNaN(mAngleUp))
		{
			if (Math.abs(mAngleUp - mAngleDown) < 10.0f)
			{
				this.SetState(!mState);
				
				if (m_listener != null)
					m_listener.onStateChange( mState);
			}	
		}

		return true;
	}

    private int m_nWidth, m_nHeight;

	/**
	 * Because both bounds are exclusive, 150 and 210 still rotate the rotor. For example, 300
	 * becomes -60. The rotation pivots on the centre of the configured size.
	 */
	public void setRotorPosAngle(float d) {
        // angles strictly between 150 and 210 degrees are ignored,
        // angles above 180 are turned into negative ones

        if (d < 210 && d > 150)
            return;

        if (d > 180){
            d = d - 360;
        }

		Matrix mat = new Matrix();

		ivRotor.setScaleType(ImageView.ScaleType.MATRIX);
	    mat.postRotate(d, m_nWidth / 2, m_nHeight / 2);
	    ivRotor.setImageMatrix( mat);
	}

	/**
	 * Maps 0–100 onto a 300-degree sweep. For example, p=0 gives -150, which becomes 210 and then
	 * -150 in setRotorPosAngle; p=50 gives 0; p=100 gives 150.
	 */
	public void setRotorPercentage(int p) {
		percentage = p;	//save the percentage

        //set the rotor position via a percentage between 0% and 100%
		setRotorPosAngle( ((p*3)-150) < 0 ? ((p*3)+210) : ((p*3)-150) );
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
        // Forwarded even in edit mode, since no isEditOn check is made here.
        m_listener.onLongClik(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
        Log.i("RKB","ROT onScroll");

        if (MidiCommanderDrawer.isEditOn())
            return true;

		// A single step larger than 10 px is dropped. Otherwise each pixel of upward finger travel
		// (positive distanceY) adds one percent. The compound add truncates: 40 plus 3.7 gives 43.
		if (Math.abs(distanceY) > 10)
			return false;

		percentage += distanceY;
		// Clamped to 0–100 before the rotor moves and the listener hears of it.
		if (percentage<0)
			percentage = 0;
		if (percentage>100)
			percentage = 100;
		setRotorPercentage( percentage);

		if (m_listener != null)
			m_listener.onRotate( percentage);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	public void SetListener(RoundKnobButtonListener listener){
		m_listener = listener;
	}


	public int getMaxVal(){
    	return maxVal;
    }

    public int getRotorPercentage() {
		return percentage;
	}
}

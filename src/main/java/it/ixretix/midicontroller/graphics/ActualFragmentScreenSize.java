/*
 * Measures the part of the activity's window that is left for content, in pixels. It reads the
 * full display size from the window manager, then subtracts the status bar and title bar heights
 * taken from the decor view and the content view. The width, the reduced height and an orientation
 * flag are stored in public fields, which callers read after calling getActualScreenSize.
 */
package it.ixretix.midicontroller.graphics;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import it.ixretix.midicontroller.MidiCommanderDrawer;

public class ActualFragmentScreenSize {

    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * True when the reduced height is below the width; a square area counts as not landscape.
     */
    public boolean land = false;
    public void getActualScreenSize(MidiCommanderDrawer mainActivity, int actual_fragment) {

        Log.i("AFS","FFF FINAL WHO: "+actual_fragment);

        Rect rectangle = new Rect();
        Window window = mainActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The visible frame starts below the status bar, so its top offset is used as the status
        // bar height.
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;
        Log.i("ActualScreenSize", "FFF titleHeight = " + titleBarHeight +" statusHeight = "+statusBarHeight+" contentViewTop = "+contentViewTop);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        screenWidth = displayMetrics.widthPixels;
        Log.i("ActualScreenSize", "FFF Actual Screen Height = "+ screenHeight +" Width = "+ screenWidth);

        // Example: a 1920 px display with a 72 px status bar and a 96 px title bar leaves 1752.
        screenHeight = displayMetrics.heightPixels - (titleBarHeight+statusBarHeight);

        land = screenHeight < screenWidth;

        Log.i("ActualScreenSize", "FFF FINAL Layout Heightss = "+ screenHeight );


    }
}

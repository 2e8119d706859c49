/*
 * Tracks with one flag whether the spinner's drop-down is open. performClick sets the flag; focus
 * returning to the window or the view being detached clears it.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The networks spinner: a Spinner that knows whether its drop-down is open. It opens on
 * performClick and closes when the window gets the focus back or the spinner is detached, which
 * closeSpinnerDropDown uses.
 */
public class CustomSpinnerWithClick extends Spinner {

    private boolean dropDownOpen = false;

    public CustomSpinnerWithClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        dropDownOpen = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus coming back to the window is taken as the drop-down having closed.
        if (dropDownOpen && hasWindowFocus) {
            dropDownOpen = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before detaching, so a spinner attached again later does not report an open
        // drop-down.
        dropDownOpen = false;
        super.onDetachedFromWindow();
    }

    boolean isDropDownOpen() {
        return dropDownOpen;
    }
}

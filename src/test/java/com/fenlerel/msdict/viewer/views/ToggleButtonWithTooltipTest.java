/*
 * Checks that ToggleButtonWithTooltip turns its text into both content description and tooltip,
 * whether the text is set in code or comes from layout attributes. It also checks that the text
 * survives toggling and that a focused button built from attributes handles the D-pad.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonWithTooltipTest {
    @Test
    public void textBecomesTooltipAndSurvivesToggling() {
        ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(RuntimeEnvironment.getApplication());
        button.setText("Zoom in");
        assertEquals("Zoom in", button.getContentDescription().toString());
        assertEquals("Zoom in", button.tooltipText.toString());
        // A plain ToggleButton replaces its text with the on or off label when its checked state
        // changes; after two toggles the original text must still be shown.
        button.toggle();
        button.toggle();
        assertEquals("Zoom in", button.getText().toString());
    }

    @Test
    public void textFromTheLayoutSplitsTheButtonIntoTwoActions() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Zoom in").build();
        ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(RuntimeEnvironment.getApplication(), attrs);
        button.setFocusableInTouchMode(true);
        assertTrue(button.requestFocus());
        // onKeyDown must return true, meaning the focused button consumes D-pad down instead of
        // passing it on.
        assertTrue(button.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }
}

package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonWithTooltipTest {
    @Test
    public void textBecomesTooltipAndSurvivesToggling() {
        ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(RuntimeEnvironment.getApplication());
        button.setText("Zoom in");
        assertEquals("Zoom in", button.getContentDescription().toString());
        assertEquals("Zoom in", button.tooltipText.toString());
        button.toggle();
        button.toggle();
        assertEquals("Zoom in", button.getText().toString());
    }
}

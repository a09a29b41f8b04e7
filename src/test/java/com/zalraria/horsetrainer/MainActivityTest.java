/*
 * Launches MainActivity under Robolectric, then checks that a splash dialog is showing its title
 * text and that the activity reports its expected main component name.
 */
package com.zalraria.horsetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplash() {
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs any posted work, such as showing the dialog, before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertNotNull(splash);
        assertTrue(splash.isShowing());
        TextView view = splash.findViewById(R.id.launch_screen);
        assertEquals("Horse Trainer", view.getText().toString());
        assertEquals("ipos_trainer", activity.getMainComponentName());
    }
}

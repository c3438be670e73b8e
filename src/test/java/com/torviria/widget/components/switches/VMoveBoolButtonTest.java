package com.torviria.widget.components.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The settings list's switch: its listener hears the user's taps, not the states set when binding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VMoveBoolButtonTest {

    @Test
    public void listenerHearsTapsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VMoveBoolButton button = new VMoveBoolButton(activity, null);
        button.enableFollowSystemColor(true);
        activity.setContentView(button);
        List<Boolean> heard = new ArrayList<>();
        button.setOnBBKCheckedChangeListener((b, isChecked) -> {
            assertSame(button, b);
            heard.add(isChecked);
        });
        button.setChecked(true);
        assertEquals(List.of(), heard);
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals(List.of(false), heard);
    }
}

/*
 * Runs PreferenceHelper under Robolectric against a real application context. In a single test it
 * checks three things: defaults come back before anything is stored; boolean, String and long
 * values round-trip; and values stored under one store name are not seen under another.
 */
package com.solleza.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Login state kept across starts: what put stores, get gives back; an unknown key gives the default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceHelperTest {

    @Test
    public void storedValuesComeBackAndMissingOnesGiveTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh sandbox starts with empty preferences, so the given default true comes back.
        assertTrue(PreferenceHelper.get(context, "solleza", "isAuto", true));
        // The cast gives null a type, so the String form of get is chosen.
        assertNull(PreferenceHelper.get(context, "solleza", "token", (String) null));

        PreferenceHelper.put(context, "solleza", "isAuto", false);
        PreferenceHelper.put(context, "solleza", "token", "t-1");
        PreferenceHelper.put(context, "", "startTime", 1500L);

        assertFalse(PreferenceHelper.get(context, "solleza", "isAuto", true));
        assertEquals("t-1", PreferenceHelper.get(context, "solleza", "token", (String) null));
        assertEquals(1500L, (long) PreferenceHelper.get(context, "", "startTime", 0L));
        // token was put only under the solleza store, so the other store returns the default
        // passed here.
        assertEquals("", PreferenceHelper.get(context, "", "token", ""));
    }
}

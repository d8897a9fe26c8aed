package com.personal.tiempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPluginsAndAnswersThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("Widget"));
        assertNotNull(activity.getBridge().getPlugin("Notify"));

        JSONObject answer = new Page(activity.getBridge()).call("Widget", "status", null);
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getInt("count"));
        assertEquals(false, answer.getJSONObject("data").getBoolean("night"));
    }
}

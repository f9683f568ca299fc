package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    @Before
    public void resetBridge() throws Exception {
        // The bridge keeps its state in static fields, as it lives once per game process.
        for (Field field : GooglePlayBilling.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        ShadowLog.clear();
    }

    static List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void initializeWithActivityReportsTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(GooglePlayBilling.SetActivity(activity));
        assertTrue(GooglePlayBilling.Initialize());
        assertTrue(GooglePlayBilling.IsInitialized());
        assertEquals(List.of("taltatiaPlusSystem.OnInit: true"), unity());
    }

    @Test
    public void initializeWithoutActivityReportsFalse() {
        assertFalse(GooglePlayBilling.Initialize());
        assertFalse(GooglePlayBilling.IsInitialized());
        assertEquals(List.of("taltatiaPlusSystem.OnInit: false"), unity());
    }
}

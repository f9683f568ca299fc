package com.taltatia.aeroracer;

import android.app.Activity;

import com.taltatia.mortar.GooglePlayBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: builds the game's Activity, hands it to the plug-ins as
 * Unity would, calls them, and prints what Unity receives. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private int printed = 0;

    private void printUnity() {
        var logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++) {
            System.out.println("Unity <- " + logs.get(printed).msg);
        }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePlayBilling.SetActivity(activity);
        System.out.println("GooglePlayBilling.Initialize() = " + GooglePlayBilling.Initialize());
        printUnity();
    }
}

package com.taltatia.aeroracer;

import android.app.Activity;

import android.media.MediaFormat;

import com.taltatia.mortar.GooglePlayBilling;
import com.taltatia.screenrecorder.plugins.android.AndroidEncoder;
import com.taltatia.screenrecorder.plugins.android.AndroidMediaSharing;
import com.taltatia.screenrecorder.plugins.android.AndroidVideoMerger;
import com.taltatia.screenrecorder.plugins.android.NativeRecorderPlugin;
import com.taltatia.screenrecorder.plugins.android.PlatformMediaExtractor;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: builds the game's Activity, hands it to the plug-ins as
 * Unity would, calls them, and prints what Unity receives. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeRecorderPlugin.EncoderCallbacks.class, NativeRecorderPlugin.MergerCallbacks.class,
        PlatformMediaExtractor.class})
public class Example {

    private int printed = 0;

    private int printedNative = 0;

    private void printUnity() {
        var logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++) {
            System.out.println("Unity <- " + logs.get(printed).msg);
        }
    }

    /** Waits for the recorder's worker thread to call the native side, and prints what it gets. */
    private void printNative() throws InterruptedException {
        var logs = ShadowLog.getLogsForTag(NativeRecorderPlugin.TAG);
        for (int i = 0; i < 500 && logs.size() == printedNative; i++, logs = ShadowLog.getLogsForTag(NativeRecorderPlugin.TAG)) {
            Thread.sleep(10);
        }
        for (; printedNative < logs.size(); printedNative++) {
            System.out.println("native <- " + logs.get(printedNative).msg);
        }
    }

    private void record(File dir) throws Exception {
        String clip = new File(dir, "clip.mp4").getPath();
        AndroidEncoder encoder = new AndroidEncoder();
        encoder.initialise();
        encoder.begin(clip);
        encoder.setVideoFormat(new byte[]{0, 0, 1, 103}, new byte[]{0, 0, 1, 104}, 1280, 720, 0, 4_000_000, 21);
        encoder.setAudioFormat(new byte[]{0x12, 0x10}, 44100, 2);
        System.out.println("AndroidEncoder.tryStartMuxer() = " + encoder.tryStartMuxer());
        encoder.submitVideoSamples(new byte[]{9, 1, 2, 3, 9}, 1, 3, 1, 0);
        encoder.submitAudioSamples(new byte[]{4, 5}, 2, 0, 0);
        encoder.end(1);
        printNative();

        // The recordings to merge, as the device's media framework would read them.
        String[] parts = {new File(dir, "part1.mp4").getPath(), new File(dir, "part2.mp4").getPath()};
        for (String part : parts) {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            video.setLong(MediaFormat.KEY_DURATION, 1_000_000);
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audio.setLong(MediaFormat.KEY_DURATION, 1_000_000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), video, new byte[]{1, 2, 3});
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), audio, new byte[]{4, 5});
        }
        String merged = new File(dir, "merged.mp4").getPath();
        AndroidVideoMerger.mergeVideos(parts, merged, 2);
        printNative();
        System.out.println("merged.mp4 holds " + new File(merged).length() + " bytes");
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePlayBilling.SetActivity(activity);
        System.out.println("GooglePlayBilling.Initialize() = " + GooglePlayBilling.Initialize());
        printUnity();

        record(activity.getFilesDir());
        boolean shared = AndroidMediaSharing.shareMedia(activity, new File(activity.getFilesDir(), "merged.mp4").getPath(), "My race");
        System.out.println("AndroidMediaSharing.shareMedia(...) = " + shared + ", started "
                + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}

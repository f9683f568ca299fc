/*
 * Tests the recorder's encoder, merger and sharing plug-ins against Robolectric's media shadows.
 * Native callbacks are log messages under the plugin's tag, which nativeSide waits for and clears
 * one at a time. The encoder tests cover size fitting against a registered codec and the begin,
 * formats, start, samples, end sequence, checked byte by byte in the written file. The merge tests
 * swap in an extractor that turns each byte into a sample 10 ms apart and a muxer that logs where
 * each sample went, which shows how later files are shifted in time. Sharing is checked through
 * the chooser Intent started from an Activity.
 */
package com.taltatia.screenrecorder.plugins.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeRecorderPlugin.EncoderCallbacks.class, NativeRecorderPlugin.MergerCallbacks.class,
        PlatformMediaExtractor.class})
public class ScreenRecorderTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    /** Waits for the worker thread's one call into the native side. */
    static String nativeSide() throws InterruptedException {
        // Waits for up to 500 rounds of 10 ms.
        for (int i = 0; i < 500; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(NativeRecorderPlugin.TAG);
            if (!logs.isEmpty()) {
                // The log is cleared after each read, so the next call returns the next callback
                // instead of this one again.
                ShadowLog.clear();
                return logs.get(0).msg;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the native side received nothing");
    }

    @Test
    public void resolvesTheEncoderAndFitsTheSizeToItsLimits() {
        AndroidEncoder encoder = new AndroidEncoder();
        // Registers one AVC encoder that supports up to 1920 x 1088, which is the limit the size
        // checks below are fitted to.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("enc.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1088)).setIsEncoder(true)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());

        // 3840 x 2160 is scaled by 1920/3840 = 0.5 to 1920 x 1080, keeping the aspect ratio within
        // the codec's width.
        AndroidEncoder.EncoderDetails wide = encoder.resolveCompatibleVideoEncoderDetails("video/avc", 3840, 2160);
        assertEquals("enc.avc", wide.name);
        assertEquals(List.of(1920, 1080, 2), List.of(wide.width, wide.height, wide.colorFormat));
        AndroidEncoder.EncoderDetails tall = encoder.resolveCompatibleVideoEncoderDetails("video/avc", 1080, 2400);
        // Here height limits: 1080 x 1088/2400 is about 489.6, which comes out as a width of 490
        // at a height of 1088.
        assertEquals(List.of(490, 1088), List.of(tall.width, tall.height));
        AndroidEncoder.EncoderDetails fits = encoder.resolveCompatibleVideoEncoderDetails("video/avc", 1280, 720);
        assertEquals(List.of(1280, 720), List.of(fits.width, fits.height));
    }

    @Test
    public void findsNoEncoderWhenTheDeviceHasNone() {
        assertNull(new AndroidEncoder().resolveCompatibleVideoEncoderDetails("video/avc", 3840, 2160));
    }

    @Test
    public void recordsTheSamplesWrittenAndReportsCompletion() throws Exception {
        String path = new File(dir, "rec.mp4").getPath();
        AndroidEncoder encoder = new AndroidEncoder();
        assertTrue(encoder.initialise());
        assertTrue(encoder.begin(path));
        assertTrue(encoder.setVideoFormat(new byte[]{0, 0, 1, 103}, new byte[]{0, 0, 1, 104}, 1280, 720, 0, 4_000_000, 21));
        // With only the video format set the muxer cannot start yet.
        assertFalse(encoder.tryStartMuxer());
        // Audio sent before the muxer starts is dropped; its byte 99 is not in the file.
        encoder.submitAudioSamples(new byte[]{99}, 1, 0, 0);
        encoder.setAudioFormat(new byte[]{0x12, 0x10}, 44100, 2);
        assertTrue(encoder.tryStartMuxer());

        byte[] raw = new byte[16];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) i;
        // Writes 8 bytes starting at offset 4, that is bytes 4 to 11.
        encoder.submitVideoSamples(raw, 4, 8, 1, 0);
        // For audio the second argument is the length, so only 20, 21 and 22 are written.
        encoder.submitAudioSamples(new byte[]{20, 21, 22, 23}, 3, 0, 0);
        encoder.end(42);

        assertEquals("onMuxerFinalized success=true ptr=42", nativeSide());
        // The file holds exactly the samples written after the start, video first and then audio,
        // in the order they were submitted.
        assertArrayEquals(new byte[]{4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 22}, Files.readAllBytes(new File(path).toPath()));

        // Ending a second time after a successful end reports failure with the new ptr.
        encoder.end(43);
        assertEquals("onMuxerFinalized success=false ptr=43", nativeSide());

        // Without audio the muxer never starts; ending still fails and releases it.
        assertTrue(encoder.begin(path));
        assertTrue(encoder.setVideoFormat(new byte[]{0, 0, 1, 103}, null, 1280, 720, 0, 4_000_000, 21));
        encoder.end(44);
        assertEquals("onMuxerFinalized success=false ptr=44", nativeSide());
        // No object with a close guard reported being left unclosed during the three sessions.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }

    /** A phone's extractor as the merger meets it: each byte of a track is a sample, STEP_US apart. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        static final long STEP_US = 10_000;
        private long sampleTime;

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Reads one byte into a one-byte slice at the offset, so each call returns a single
            // sample.
            int size = super.readSampleData(buffer.clear().slice(offset, 1), 0);
            // Sets the window of the caller's buffer to the byte read, or makes it empty when the
            // read returns a negative size.
            buffer.limit(offset + Math.max(size, 0)).position(offset);
            return size;
        }

        @Implementation
        @Override
        protected void selectTrack(int index) {
            // Selecting a track restarts its clock at 0.
            sampleTime = 0;
            super.selectTrack(index);
        }

        @Implementation
        @Override
        protected boolean advance() {
            // Each advance moves the sample time 10 ms forward, so the third sample of a track is
            // at 20000 us.
            sampleTime += STEP_US;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            return sampleTime;
        }
    }

    /** Robolectric's muxer, noting each sample's track and time as "track@us". */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * Static and thread-safe because the merge writes from its own thread while the test reads
         * the list.
         */
        static final List<String> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                long timeUs, int flags) {
            // Notes the track and time before passing the sample on, so the bytes still reach the
            // file.
            written.add(track + "@" + timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    private String recording(String name, int width, byte[] video, byte[] audio) {
        String path = new File(dir, name).getPath();
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", width, 720);
        // The duration is the sample count times 10 ms, which matches the times TimedExtractor
        // reports.
        v.setLong(MediaFormat.KEY_DURATION, video.length * TimedExtractor.STEP_US);
        MediaFormat a = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        a.setLong(MediaFormat.KEY_DURATION, audio.length * TimedExtractor.STEP_US);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), v, video);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), a, audio);
        return path;
    }

    @Test
    @Config(shadows = {TimedExtractor.class, TimedMuxer.class})
    public void mergesRecordingsInOrder() throws Exception {
        String a = recording("a.mp4", 1280, new byte[]{1, 2, 3}, new byte[]{4, 5});
        String b = recording("b.mp4", 1280, new byte[]{6, 7, 8, 9}, new byte[]{10});
        File out = new File(dir, "merged.mp4");

        // Returns before the merge finishes; ptr 7 comes back in the completion callback.
        AndroidVideoMerger.mergeVideos(new String[]{a, b}, out.getPath(), 7);

        assertEquals("onMergeCompleted success=true error=null ptr=7", nativeSide());
        // Bytes follow file order, and within each file the video track comes before the audio
        // track.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, Files.readAllBytes(out.toPath()));
        // b starts after a's 30 ms in both tracks: video on track 0, audio on track 1
        assertEquals(List.of("0@0", "0@10000", "0@20000", "1@0", "1@10000",
                "0@30000", "0@40000", "0@50000", "0@60000", "1@30000"), TimedMuxer.written);
    }

    @Test
    public void mergeReportsEmptyListsAndMismatchedSizes() throws Exception {
        String out = new File(dir, "merged.mp4").getPath();
        // An empty list is rejected with its own message, and no file is read.
        AndroidVideoMerger.mergeVideos(new String[0], out, 8);
        assertEquals("onMergeCompleted success=false error=Input file list is empty ptr=8", nativeSide());

        String a = recording("a.mp4", 1280, new byte[]{1}, new byte[]{2});
        String b = recording("b.mp4", 1920, new byte[]{3}, new byte[]{4});
        AndroidVideoMerger.mergeVideos(new String[]{a, b}, out, 9);
        // The 1920-wide second file does not match the first file's 1280 width, and the error
        // names that file.
        assertTrue(nativeSide().startsWith("onMergeCompleted success=false error=Video format mismatch in file: " + b));
    }

    @Test
    public void sharesARecordingThroughTheChooser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[]{1});

        assertTrue(AndroidMediaSharing.shareMedia(activity, video.getPath(), "text"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The path in the files directory is mapped to a content URI under the fileprovider
        // authority, with "files" as the root name.
        assertEquals("content://com.taltatia.aeroracer.fileprovider/files/clip.mp4", stream.toString());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File image = new File(dir, "shot.png");
        Files.write(image.toPath(), new byte[]{1});
        assertTrue(AndroidMediaSharing.shareMedia(activity, image.getPath(), null));
        Intent imageSend = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", imageSend.getType());

        // A missing file returns false and no chooser is started.
        assertFalse(AndroidMediaSharing.shareMedia(activity, new File(dir, "gone.mp4").getPath(), "text"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

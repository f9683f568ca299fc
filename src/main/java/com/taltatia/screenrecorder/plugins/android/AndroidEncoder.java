/*
 * Records into one MPEG-4 file by passing already encoded AVC video and AAC audio samples to a
 * MediaMuxer, and picks a device video encoder and capture size. The calls must come in order.
 * begin creates the muxer and clears both track indices. setVideoFormat and setAudioFormat each
 * add one track, and tryStartMuxer starts the muxer only once both tracks exist. The submit
 * methods then write samples, and end finalizes on a new thread that reports to native code. The
 * muxer and the two track indices are shared state; the audio, start, write and finalize paths
 * guard them with muxerLock.
 */
package com.taltatia.screenrecorder.plugins.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes encoded video and audio samples into an MP4 file through a MediaMuxer,
 * and looks up a compatible video encoder.
 */
public class AndroidEncoder {
    private static final String TAG = "AndroidEncoder";

    /**
     * Serializes muxer use between the threads that add the audio track, write samples, start the
     * muxer and finalize it, since finalizeMuxer runs on its own thread.
     */
    private final Object muxerLock = new Object();
    private MediaMuxer muxer;
    /**
     * -1 means the track has not been added yet. The submit methods drop samples for that track,
     * and tryStartMuxer refuses to start while either index is -1.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Opaque native pointer stored by end, handed back through onMuxerFinalizedNative, then
     * cleared to 0.
     */
    private long nativeCompletionPtr = 0;

    /**
     * Does no setup and always reports success.
     */
    public boolean initialise() {
        return true;
    }

    /**
     * Must come before every track or sample call, since they use the muxer created here.
     * Resetting the indices and the pointer lets one instance record again after a previous end.
     * On IOException the muxer field is not replaced and false is returned.
     */
    public boolean begin(String outputPath) {
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        nativeCompletionPtr = 0;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Log.i(TAG, "Started recording.");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "startRecording: Failed to initialize", e);
            return false;
        }
    }

    /**
     * Adds the AVC video track, with the SPS as csd-0 and the optional PPS as csd-1, a fixed frame
     * rate of 30 and a key frame interval of 1 second. It runs without muxerLock and without a
     * null check, so it must follow begin. Any exception, such as from a missing muxer, yields
     * false and leaves videoTrackIndex unchanged.
     */
    public boolean setVideoFormat(byte[] sps, byte[] pps, int width, int height, int orientation, int bitrate, int colorFormat) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_WIDTH, width);
            format.setInteger(MediaFormat.KEY_HEIGHT, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_ROTATION, orientation);
            // sps is wrapped without a check; a null sps throws here, and the catch turns that
            // into false.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            if (pps != null && pps.length > 0) {
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            videoTrackIndex = muxer.addTrack(format);
            Log.i(TAG, "Video track added.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setVideoFormat: Exception", e);
            return false;
        }
    }

    public void setAudioFormat(byte[] csd0, int sampleRate, int channelCount) {
        // Only the first audio format of a recording adds a track. Later calls return at once
        // until begin or finalizeMuxer resets the index. This check runs before the lock is taken.
        if (audioTrackIndex != -1) {
            Log.w(TAG, "setAudioFormat: Format changed in the midst of encoding audio. This is not supported.");
            return;
        }
        synchronized (muxerLock) {
            try {
                MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate,
                    channelCount
                );

                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // The AAC-LC profile and the 128 kbps bit rate are fixed, whatever the caller's
                // stream uses.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

                if (muxer != null) {
                    audioTrackIndex = muxer.addTrack(format);
                } else {
                    Log.e(TAG, "setAudioFormat: muxer is null, cannot add track.");
                }
            } catch (Exception e) {
                Log.e(TAG, "setAudioFormat: Exception during addTrack", e);
            }
        }
    }

    /**
     * Wraps the first size bytes of raw without copying and writes them as one sample at
     * presentationTimeUs. Samples are dropped while no audio track exists. A failed write, such as
     * on a muxer not yet started, is only logged, so the caller's loop continues.
     */
    public void submitAudioSamples(byte[] raw, int size, int flags, long presentationTimeUs) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(raw, 0, size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.offset = 0;
            info.size = size;
            info.flags = flags;
            info.presentationTimeUs = presentationTimeUs;
            synchronized (muxerLock) {
                if (audioTrackIndex == -1) {
                    Log.w(TAG, "submitAudioSamples: Audio track not ready. Dropping audio sample.");
                    return;
                }
                muxer.writeSampleData(audioTrackIndex, buffer, info);
            }
        } catch (Exception e) {
            Log.e(TAG, "submitAudioSamples: Failed to write audio frame", e);
        }
    }

    /**
     * Both tracks must exist first, because MediaMuxer accepts no new tracks after start. When the
     * muxer or either track is missing, it returns false without side effects and may be called
     * again later.
     */
    public boolean tryStartMuxer() {
        synchronized (muxerLock) {
            try {
                if (muxer == null || audioTrackIndex == -1 || videoTrackIndex == -1) {
                    if (muxer == null) {
                        Log.e(TAG, "tryStartMuxer: Muxer is null.");
                    }
                    if (videoTrackIndex == -1 || audioTrackIndex == -1) {
                        Log.e(TAG, "tryStartMuxer: Track(s) not ready: videoTrackIndex=" + videoTrackIndex + ", audioTrackIndex=" + audioTrackIndex);
                    }
                    return false;
                }
                muxer.start();
                Log.i(TAG, "tryStartMuxer: Muxer started successfully.");
                return true;
            } catch (IllegalStateException e) {
                Log.e(TAG, "tryStartMuxer: Muxer start failed", e);
                return false;
            }
        }
    }

    /**
     * Returns at once; stopping and releasing happen on FinalizeEncoderThread, and completion is
     * signalled through onMuxerFinalizedNative with completionPtr. The pointer is stored before
     * the thread starts, so finalizeMuxer reads it.
     */
    public void end(long completionPtr) {
        Log.i(TAG, "submitRecordingEnded: Finalizing recording...");
        nativeCompletionPtr = completionPtr;
        Thread finalizeThread = new Thread(this::finalizeMuxer, "FinalizeEncoderThread");
        finalizeThread.start();
    }

    /**
     * Unlike the audio path, info.offset is the caller's offset. wrap sets the position to offset
     * and the limit to offset + size, so offset 4 and size 100 cover bytes 4 through 103 of raw.
     * An offset or size outside raw throws from wrap and is logged like a failed write.
     */
    public void submitVideoSamples(byte[] raw, int offset, int size, int flags, long pts) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(raw, offset, size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.offset = offset;
            info.size = size;
            info.flags = flags;
            info.presentationTimeUs = pts;
            synchronized (muxerLock) {
                if (videoTrackIndex == -1) {
                    Log.w(TAG, "submitVideoSamples: Video track not ready, so muxer has not started. Dropping video sample.");
                    return;
                }
                muxer.writeSampleData(videoTrackIndex, buffer, info);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to write video sample: " + e.getMessage(), e);
        }
    }

    /**
     * Stop and release run under muxerLock so no sample write overlaps them. The fields are
     * cleared in the finally block, so a failed stop still leaves the encoder ready for begin. Any
     * throwable, including one from a null muxer, makes success false, and native code is called
     * either way with the stored pointer.
     */
    private void finalizeMuxer() {
        Log.i(TAG, "finalizeMuxer: called");
        boolean success = false;
        try {
            synchronized (muxerLock) {
                try {
                    muxer.stop();
                } finally {
                    // Released even when stop() fails, e.g. for a muxer that never started.
                    muxer.release();
                    muxer = null;
                    videoTrackIndex = -1;
                    audioTrackIndex = -1;
                }
            }
            Log.i(TAG, "finalizeMuxer: Muxer stopped and finalized.");
            success = true;
        } catch (Throwable t) {
            Log.e(TAG, "finalizeMuxer: Exception during shutdown", t);
        }
        onMuxerFinalizedNative(success, nativeCompletionPtr);
        nativeCompletionPtr = 0;
   }

    private static native void onMuxerFinalizedNative(boolean success, long completionPtr);

    /**
     * Returns the first encoder, in MediaCodecList.ALL_CODECS order, that supports mimeType
     * (compared case-insensitively) and lists COLOR_FormatYUV420Flexible among its color formats.
     * Returns null when none does.
     */
    private MediaCodecInfo findCompatibleVideoEncoder(String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    for (int fmt : caps.colorFormats) {
                        if (fmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                            Log.i(TAG, "Using encoder: " + info.getName());
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Immutable holder for the encoder name, the size to capture at and the chosen color format
     * code.
     */
    public static class EncoderDetails {
        public final String name;
        public final int width;
        public final int height;
        public final int colorFormat;

        public EncoderDetails(String name, int width, int height, int colorFormat) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Resolves the capabilities of a compatible video encoder.
     *
     * <p>If the input dimensions exceed the codec’s supported range, the method adjusts
     * them proportionally to fit within the codec’s limits while preserving the input aspect ratio.</p>
     *
     * <p>The returned color format is the 1-based position of the first supported entry in the
     * preferred color format list, or 0 if none of them is supported.</p>
     *
     * @param mimeType The MIME type of the video encoder to query (e.g., {@code MediaFormat.MIMETYPE_VIDEO_AVC}).
     * @param videoWidth The video width expected to be captured.
     * @param videoHeight The video height expected to be captured.
     * @return {@link EncoderDetails} encoder characteristics that meet or approximate the requested format. 
     *         Returns {@code null} if no compatible encoder is found.
     */
    public EncoderDetails resolveCompatibleVideoEncoderDetails(String mimeType, int videoWidth, int videoHeight) {
    MediaCodecInfo encoderInfo = this.findCompatibleVideoEncoder(mimeType);
    if (encoderInfo == null) {
        Log.e(TAG, "No compatible encoder found!");
        return null;
    }

    // Only the upper bounds of the supported width and height ranges are used.
    MediaCodecInfo.VideoCapabilities caps = encoderInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
    int maxWidth = caps.getSupportedWidths().getUpper();
    int maxHeight = caps.getSupportedHeights().getUpper();

    // The width is cast to float before dividing, so 1080x2400 gives 0.45 rather than integer 0.
    float aspectRatio = (float) videoWidth / videoHeight;
    int adjustedWidth = videoWidth;
    int adjustedHeight = videoHeight;

    if (videoWidth > maxWidth || videoHeight > maxHeight) {
        Log.w(TAG, "Requested resolution " + videoWidth + "x" + videoHeight + " exceeds codec limits " + maxWidth + "x" + maxHeight + ". Adjusting with aspect ratio preserved.");

        // The code tries the maximum width first. Example: 3840x2160 against limits 1920x1088
        // gives a candidate height of round(1920 / 1.778) = 1080, which fits, so the result is
        // 1920x1080. A portrait 1080x2400 against the same limits gives 4267, which is too tall,
        // so the height is pinned at 1088 and the width becomes round(1088 * 0.45) = 490.
        int candidateHeight = Math.round(maxWidth / aspectRatio);
        if (candidateHeight > maxHeight) {
            adjustedWidth = Math.round(maxHeight * aspectRatio);
            adjustedHeight = maxHeight;
        } else {
            adjustedHeight = Math.round(maxWidth / aspectRatio);
            adjustedWidth = maxWidth;
        }

        Log.w(TAG, "Adjusted resolution to " + adjustedWidth + "x" + adjustedHeight);
    }

    final int PREFERRED_COLOR_FORMATS[] = {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    };
    MediaCodecInfo.CodecCapabilities codecCapabilities = encoderInfo.getCapabilitiesForType(mimeType);
    Log.i(TAG, "Supported colorFormats: " + Arrays.toString(codecCapabilities.colorFormats));

    // Stays 0 when the encoder offers neither preferred format.
    int matchedColorFormat = 0;
    int priority = 0;
    // Prefer `COLOR_FormatYUV420Planar` (19), then `COLOR_FormatYUV420SemiPlanar` (21)
    for(int i = 0 ; i < PREFERRED_COLOR_FORMATS.length ; i++) {
        int preferredFormat = PREFERRED_COLOR_FORMATS[i];
        // priority always equals i + 1; e.g. an encoder offering only SemiPlanar yields 2, and
        // one offering neither leaves 0.
        priority++;
        for (int fmt : codecCapabilities.colorFormats) {
            if (preferredFormat == fmt) {
                matchedColorFormat = priority;
                break;
            }
        }
        
        // Stops at the first preferred format found, so Planar wins when an encoder offers both.
        if (matchedColorFormat != 0)
            break;
    }

    if (matchedColorFormat == 0) {
        Log.w(TAG, "A preferred color formats not found.");
    } else {
        Log.i(TAG, "Chosen color format: " + matchedColorFormat);
    }

    return new EncoderDetails(
        encoderInfo.getName(),
        adjustedWidth,
        adjustedHeight,
        matchedColorFormat
    );
    }
}

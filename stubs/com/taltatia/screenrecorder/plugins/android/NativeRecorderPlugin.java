// Stand-in for the game's native screen-recorder plug-in, which implements the encoder's and the
// merger's native completion callbacks on a phone. These Robolectric shadows hand on what they
// receive, as the host would see it, as one log line each under the tag "NativeRecorder".
// List both in @Config(shadows = ...).
package com.taltatia.screenrecorder.plugins.android;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeRecorderPlugin {
    public static final String TAG = "NativeRecorder";

    private NativeRecorderPlugin() {
    }

    @Implements(AndroidEncoder.class)
    public static class EncoderCallbacks {
        @Implementation
        protected static void onMuxerFinalizedNative(boolean success, long completionPtr) {
            Log.i(TAG, "onMuxerFinalized success=" + success + " ptr=" + completionPtr);
        }
    }

    @Implements(AndroidVideoMerger.class)
    public static class MergerCallbacks {
        @Implementation
        protected static void onMergeCompletedNative(boolean success, String errorMessage, long nativeCallbackPtr) {
            Log.i(TAG, "onMergeCompleted success=" + success + " error=" + errorMessage + " ptr=" + nativeCallbackPtr);
        }
    }
}

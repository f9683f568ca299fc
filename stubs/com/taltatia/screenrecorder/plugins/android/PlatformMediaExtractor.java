// Stand-in for the device's media framework: Robolectric's ShadowMediaExtractor with the
// platform's readSampleData contract (API 21+): the sample is stored at the given offset, and the
// buffer's position and limit are set to the sample. List it in @Config(shadows = ...).
package com.taltatia.screenrecorder.plugins.android;

import android.media.MediaExtractor;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class PlatformMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear();
        buffer.position(offset);
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) {
            buffer.limit(offset + size);
            buffer.position(offset);
        }
        return size;
    }
}

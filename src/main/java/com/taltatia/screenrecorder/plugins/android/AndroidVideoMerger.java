/*
 * Joins several MP4 recordings into one MPEG-4 file without re-encoding, on a background thread,
 * and reports the outcome to native code through onMergeCompletedNative. The first file supplies
 * the reference video format and, if it has one, the audio format. Every file must then have a
 * video track whose MIME type, width and height match; audio tracks are checked only when the
 * reference has audio. The output gets one video track and at most one audio track. Each file's
 * samples are copied in order, with timestamps shifted by the summed durations of the files before
 * it.
 */
package com.taltatia.screenrecorder.plugins.android;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidVideoMerger {
    private static final String TAG = "AndroidVideoMerger";
    /**
     * One buffer is reused for every sample: each sample is read into it and written out before
     * the next read.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB buffer

    /**
     * Returns at once. The order of inputPaths is the playback order, and nativeCallbackPtr is
     * passed back unchanged with the result. Input errors also arrive through the callback rather
     * than as thrown exceptions.
     */
    public static void mergeVideos(final String[] inputPaths, final String outputPath, final long nativeCallbackPtr) {
        // Launch merge operation on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String errorMessage = null;
                // Declared outside the try so the catch can release whichever extractor and muxer
                // were open when an error occurred.
                MediaExtractor extractor = null;
                MediaMuxer muxer = null;

                try {
                    // A null or empty list fails before any file or muxer is opened.
                    if (inputPaths == null || inputPaths.length == 0) {
                        throw new IllegalArgumentException("Input file list is empty");
                    }

                    // First, get a reference format from the first file
                    MediaFormat videoFormat = null;
                    // Stays null when the first file has no audio. Audio in later files is then
                    // neither checked nor copied, since the output gets no audio track.
                    MediaFormat audioFormat = null;
                    
                    String firstFile = inputPaths[0];
                    extractor = new MediaExtractor();
                    // An unreadable path throws IOException here, which ends the merge with
                    // success false.
                    extractor.setDataSource(firstFile);
                    
                    int trackCount = extractor.getTrackCount();
                    for (int i = 0; i < trackCount; i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        
                        // Only the first video track and the first audio track count; later tracks
                        // of the same kind are skipped.
                        if (mime != null && mime.startsWith("video/") && videoFormat == null) {
                            videoFormat = format;
                        } else if (mime != null && mime.startsWith("audio/") && audioFormat == null) {
                            audioFormat = format;
                        }
                        
                        // Stop once the video format is found, and the audio format too if the file has audio
                        if (videoFormat != null && (audioFormat != null || !hasAudioTrack(firstFile))) {
                            break;
                        }
                    }
                    extractor.release();

                    if (videoFormat == null) {
                        throw new IOException("No video track found in first file: " + firstFile);
                    }

                    // Verify all files have compatible formats
                    for (String filePath : inputPaths) {
                        // The first file is checked again in this pass, so it too must hold a
                        // video track, and an extra video track in any file must also match.
                        extractor = new MediaExtractor();
                        extractor.setDataSource(filePath);
                        trackCount = extractor.getTrackCount();
                        
                        boolean foundVideo = false;
                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat format = extractor.getTrackFormat(i);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            
                            if (mime != null && mime.startsWith("video/")) {
                                foundVideo = true;
                                if (!isFormatCompatible(videoFormat, format)) {
                                    extractor.release();
                                    throw new IOException(String.format(
                                        "Video format mismatch in file: %s\nExpected: %s\nFound: %s",
                                        filePath, videoFormat.toString(), format.toString()));
                                }
                            } else if (mime != null && mime.startsWith("audio/") && audioFormat != null) {
                                if (!isFormatCompatible(audioFormat, format)) {
                                    extractor.release();
                                    throw new IOException(String.format(
                                        "Audio format mismatch in file: %s\nExpected: %s\nFound: %s",
                                        filePath, audioFormat.toString(), format.toString()));
                                }
                            }
                        }
                        
                        extractor.release();
                        
                        if (!foundVideo) {
                            throw new IOException("No video track found in file: " + filePath);
                        }
                    }

                    // Setup muxer
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    
                    // Tracks must be added before start. These indices are output track numbers,
                    // separate from the per-file extractor track indices found below.
                    int videoTrackIndex = muxer.addTrack(videoFormat);
                    int audioTrackIndex = -1;
                    if (audioFormat != null) {
                        audioTrackIndex = muxer.addTrack(audioFormat);
                    }
                    
                    muxer.start();

                    // Setup buffer for reading samples
                    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    
                    // Keep track of time offset for each file; video and audio share it
                    long timeOffset = 0;

                    // Process each file
                    for (String filePath : inputPaths) {
                        // Each file gets a fresh extractor, and only its first video track and
                        // first audio track are copied.
                        extractor = new MediaExtractor();
                        extractor.setDataSource(filePath);
                        
                        // Find video and audio tracks
                        int videoTrack = -1;
                        int audioTrack = -1;
                        trackCount = extractor.getTrackCount();
                        
                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat format = extractor.getTrackFormat(i);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime != null && mime.startsWith("video/") && videoTrack == -1) {
                                videoTrack = i;
                            } else if (mime != null && mime.startsWith("audio/") && audioTrack == -1) {
                                audioTrack = i;
                            }
                        }
                        
                        if (videoTrack == -1) {
                            extractor.release();
                            throw new IOException("No video track in file: " + filePath);
                        }
                        
                        // Process video track
                        extractor.selectTrack(videoTrack);
                        // Keeps the last sample's own timestamp, without the offset, as the
                        // duration fallback; it stays 0 for a file whose video track yields no
                        // sample.
                        long lastVideoSampleTime = 0;
                        while (true) {
                            bufferInfo.offset = 0;
                            // readSampleData returns a negative size once the selected track has
                            // no more samples, which ends the loop.
                            bufferInfo.size = extractor.readSampleData(buffer, 0);
                            if (bufferInfo.size < 0) {
                                break;
                            }

                            lastVideoSampleTime = extractor.getSampleTime();
                            // E.g. if the previous file lasted 5000000 us, this file's sample at
                            // 0 is written at 5000000.
                            bufferInfo.presentationTimeUs = lastVideoSampleTime + timeOffset;
                            // Sample flags, such as key frame markers, are carried over as read.
                            bufferInfo.flags = extractor.getSampleFlags();
                            
                            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                            extractor.advance();
                        }
                        
                        // The file lasts as long as its longest track; the last sample time stands
                        // in for a track without a duration
                        long fileDurationUs = Math.max(getDurationUs(filePath, videoTrack), lastVideoSampleTime);
                        
                        // Process audio track if present
                        if (audioTrack != -1 && audioTrackIndex != -1) {
                            // Only one track is selected at a time, so all of a file's video is
                            // written before any of its audio.
                            extractor.unselectTrack(videoTrack);
                            extractor.selectTrack(audioTrack);
                            
                            long lastAudioSampleTime = 0;
                            while (true) {
                                bufferInfo.offset = 0;
                                bufferInfo.size = extractor.readSampleData(buffer, 0);
                                if (bufferInfo.size < 0) {
                                    break;
                                }

                                lastAudioSampleTime = extractor.getSampleTime();
                                bufferInfo.presentationTimeUs = lastAudioSampleTime + timeOffset;
                                bufferInfo.flags = extractor.getSampleFlags();
                                
                                muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                                extractor.advance();
                            }
                            
                            // Example: a video duration of 4966666, a last video sample at 4933333
                            // and an audio duration of 5013333 make the file count as 5013333 us.
                            fileDurationUs = Math.max(fileDurationUs,
                                Math.max(getDurationUs(filePath, audioTrack), lastAudioSampleTime));
                        }
                        // The next file's samples start at this running sum, which only grows
                        // across files.
                        timeOffset += fileDurationUs;
                        
                        extractor.release();
                    }

                    // Cleanup
                    muxer.stop();
                    // Reached only after every file has been copied; stop, just above, finishes
                    // the MP4 before release.
                    muxer.release();
                    success = true;

                } catch (Exception e) {
                    Log.e(TAG, "Merging error: " + e.getMessage());
                    e.printStackTrace();
                    // Passed to native code as the error text; it stays null on success.
                    errorMessage = e.getMessage();
                    // A failed merge still closes the input being read and the output file.
                    if (extractor != null) extractor.release();
                    try {
                        if (muxer != null) muxer.release();
                    } catch (IllegalStateException stopFailed) {
                        // release() stops a started muxer first, which fails when it holds no sample
                    }
                }

                // Callback to native code
                onMergeCompletedNative(success, errorMessage, nativeCallbackPtr);
            }
        }).start();
    }

    /**
     * Compares the MIME type, then width and height only when both formats carry them, so audio
     * formats match on MIME type alone. A format without KEY_MIME throws inside the try and counts
     * as incompatible.
     */
    private static boolean isFormatCompatible(MediaFormat format1, MediaFormat format2) {
        try {
            // Check essential format properties
            if (!format1.getString(MediaFormat.KEY_MIME).equals(
                format2.getString(MediaFormat.KEY_MIME))) {
                return false;
            }

            // Check video-specific properties
            if (format1.containsKey(MediaFormat.KEY_WIDTH) && format2.containsKey(MediaFormat.KEY_WIDTH)) {
                if (format1.getInteger(MediaFormat.KEY_WIDTH) != format2.getInteger(MediaFormat.KEY_WIDTH)) {
                    return false;
                }
            }

            if (format1.containsKey(MediaFormat.KEY_HEIGHT) && format2.containsKey(MediaFormat.KEY_HEIGHT)) {
                if (format1.getInteger(MediaFormat.KEY_HEIGHT) != format2.getInteger(MediaFormat.KEY_HEIGHT)) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error comparing formats: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens its own extractor so the caller's extractor keeps its position. Returns 0 when the
     * track has no KEY_DURATION or the file cannot be opened.
     */
    private static long getDurationUs(String filePath, int trackIndex) {
        MediaExtractor extractor = new MediaExtractor();
        long durationUs = 0;
        
        try {
            extractor.setDataSource(filePath);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error getting duration: " + e.getMessage());
        } finally {
            extractor.release();
        }
        
        return durationUs;
    }

    /**
     * Opens the file separately and reports whether any track's MIME type starts with audio/.
     * Returns false when the file cannot be opened.
     */
    private static boolean hasAudioTrack(String filePath) {
        MediaExtractor extractor = new MediaExtractor();
        boolean hasAudio = false;
        
        try {
            extractor.setDataSource(filePath);
            int trackCount = extractor.getTrackCount();
            
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    hasAudio = true;
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error checking audio track: " + e.getMessage());
        } finally {
            extractor.release();
        }
        
        return hasAudio;
    }

    /**
     * Native callback that gets called when the merge process is complete
     * @param success True if merging was successful, false otherwise
     * @param errorMessage Error message if failed, null if successful
     * @param nativeCallbackPtr Native pointer passed to mergeVideos
     */
    private static native void onMergeCompletedNative(boolean success, String errorMessage, long nativeCallbackPtr);
}

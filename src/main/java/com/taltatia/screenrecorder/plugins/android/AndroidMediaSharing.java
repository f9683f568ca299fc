package com.taltatia.screenrecorder.plugins.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Utility class for sharing media files using Android's sharing system.
 */
public class AndroidMediaSharing {
    
    /**
     * Shares a media file using Android's standard sharing intent.
     * @param context The context used to start the chooser
     * @param filePath Full path to the media file
     * @param dialogTitle Text shared along with the file (optional)
     * @return true if sharing intent was launched, false otherwise
     */
    public static boolean shareMedia(Context context, String filePath, String dialogTitle) {
        File file = new File(filePath);
        // A missing file returns false without showing any chooser.
        if (!file.exists()) {
            return false;
        }
        
        try {
            // Create the sharing intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            
            // Get URI for the file using FileProvider
            String authority = context.getPackageName() + ".fileprovider";
            // The authority must match a FileProvider declared as "<package>.fileprovider"; a file
            // outside its configured paths throws, and the catch returns false.
            Uri fileUri = FileProvider.getUriForFile(context, authority, file);
            
            // Set the intent type and data
            String mimeType = filePath.toLowerCase().endsWith(".mp4") ? "video/*" : "image/*";
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            
            // Attach the optional text
            if (dialogTitle != null && !dialogTitle.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, dialogTitle);
            }
            
            // Grant temporary read permission to the content URI
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // Start the sharing activity
            Intent chooser = Intent.createChooser(shareIntent, "Share via");
            context.startActivity(chooser);
            
            // true means the chooser was launched, not that anything was shared.
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

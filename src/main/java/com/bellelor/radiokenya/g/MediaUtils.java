/*
 * Static helpers for media display: formatting milliseconds as a clock string, turning a position
 * into a percentage, and reading a media source's duration.
 */
package com.bellelor.radiokenya.g;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class MediaUtils {

    /**
     * Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5 s and the string "1:2:05".
     * Only seconds are zero-padded, and the hour part is left out when it is 0.
     */
    public static String formatTime(long timeMs) {

        int totalSec = (int) (timeMs / 1000);

        int hours = totalSec / 3600;
        int minutes = (totalSec % 3600) / 60;
        int seconds = (totalSec % 3600) % 60;

        String sHour = (hours > 0) ? hours + ":" : "";
        String sMinute = minutes + ":";
        String sSecond = (seconds < 10) ? "0"+seconds : ""+seconds;

        return sHour+sMinute+sSecond;
    }

    /**
     * Both values are truncated to whole seconds first, so 90,500 of 181,999 ms becomes 90/181,
     * which is 49.7, returned as 49.
     */
    public static int calculateProgress(long currentPos, long totalMs) {
        double current = (int) (currentPos / 1000);
        double total = (int) (totalMs / 1000);
        return Double.valueOf(current/total*100).intValue();
    }

    public static int getDuration(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);
            // The duration is in milliseconds. A missing value makes parseInt throw
            // NumberFormatException, which is caught, so the method returns 0.
            return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return 0;
    }
}

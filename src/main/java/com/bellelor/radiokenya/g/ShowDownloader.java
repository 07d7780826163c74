/*
 * Downloads the URL in params[0] on a background thread into the app's external cache directory as
 * "<params[1]>-<yyyy_MM_dd_HHmm>.mp3". It publishes percent progress when the server reports a
 * length. The result is null on success or cancellation and an error string otherwise. Streams are
 * closed and the connection is disconnected in finally, which also runs on each early return.
 */
package com.bellelor.radiokenya.g;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowDownloader extends AsyncTask<String, Integer, String> {

    //FOR DOWNLOAD FUNCTION
    public String fileName ="";

    /**
     * Used only to find the external cache directory.
     */
    private final Context context;

    public ShowDownloader(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Fewer than two params throws ArrayIndexOutOfBoundsException, which the catch below
            // returns as a string.
            fileName = params[1];
            URL audiofile = new URL(params[0]);

            connection = (HttpURLConnection) audiofile.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 response returns before any file is created, so an error page is never
                // saved as audio.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            Log.v("Download-update", fileLength + "MB FILE FOUND Code :" + connection.getResponseCode() + " Response:" + connection.getResponseCode() + " " + connection.getResponseMessage());

            // download the file
            input = connection.getInputStream();

            // save into the external cache dir, which the Recordings tab lists
            File dir = context.getExternalCacheDir();


            // getExternalCacheDir can return null when storage is unavailable. The resulting
            // NullPointerException is caught and returned as the result string.
            if (dir.exists()) {
                Log.v("Download-update", "Directory EXISTS !");
            } else {
                Log.v("Download-update", "Directory doesn't exist trying to create it");
                dir.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmm").format(new Date());
            // The timestamp is only accurate to the minute. A second download with the same name
            // in the same minute opens the same path, and FileOutputStream truncates it.
            File file = new File(dir, fileName + "-"+timeStamp+".mp3");
            file.createNewFile();
            output = new FileOutputStream(file.getAbsolutePath());

            // total is a long so total * 100 cannot overflow: with a length of 1,000,000, after
            // 250,000 bytes the progress is 25.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress...
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                // Cancellation is checked only after each chunk is written, so a cancelled
                // download leaves a partial file behind.
                output.write(data, 0, count);
                // stop once the task has been cancelled
                if (isCancelled()) {
                    return null;
                }
            }
        } catch (Exception e) {
            // Any failure, including I/O errors mid-stream, becomes the task's result string.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Progress values reach the main thread here but are not shown anywhere.
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v("Download-update", "Download started");
    }

    @Override
    protected void onPostExecute(String result) {
    }

}

/*
 * File helpers: read a file or stream into a String, copy one file to another, and download a
 * small file. The read and copy methods report failure as null or false rather than throwing.
 * downloadSmallFile builds a Volley request on a background thread, receives the whole body as a
 * byte array, writes it to the target path, and reports the outcome through
 * DownloadFileCompletion.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.InputStreamVolleyRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Class containing utility methods to perform file actions
 *
 */
public class bfgFileUtils
{
    /**
     * Reads file of fileLocation and returns its contents as string.
     *
     * @param fileLocation
     *            File location
     * @return Contents of File
     */
    public static String readFileToString(String fileLocation)
    {
        // Returns null for a missing file, an unreadable file or an I/O error alike, so callers
        // cannot tell these cases apart.
        try
        {
            File file = new File(fileLocation);
            if (file.exists() && file.canRead())
            {
                FileInputStream fis = new FileInputStream(file);
                try
                {
                    return readStreamToString(fis);
                }
                finally
                {
                    // readStreamToString already closes the reader and the stream under it; this
                    // close still runs if reading throws, and a second close of a FileInputStream
                    // is harmless.
                    fis.close();
                }
            }
            else
            {
                return null;
            }
        } catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Reads inputStream and converts to String.
     *
     * @param inputStream
     *            The inputStream to read
     * @return contents as a String
     * @throws IOException
     */
    public static String readStreamToString(InputStream inputStream) throws IOException
    {
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            // Every line gets "\n", so "a\r\nb" becomes "a\nb\n", a missing final newline is
            // added, and an empty stream gives "".
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the caller's stream, so the stream cannot be reused
        // afterwards.
        reader.close();
        return sb.toString();
    }

    /**
     * Copies a file and its contents from sourceFile to destinationFile
     *
     * @param sourceFile
     *            The file to be copied
     * @param destinationFile
     *            Destination for the copied file
     * @return true if successfully false otherwise
     */
    public static boolean copyFile(String sourceFile, String destinationFile)
    {
        boolean copied = false;
        try
        {
            File fromFile = new File(sourceFile);
            if (fromFile.exists() && fromFile.canRead())
            {
                File toFile = new File(destinationFile);

                File dir = new File(toFile.getParent());
                if (!dir.exists())
                {
                    // The result of mkdirs is not checked; if the directories can't be made,
                    // opening the output fails with FileNotFoundException and the method returns
                    // false.
                    dir.mkdirs();
                }

                InputStream in = new FileInputStream(fromFile);
                try
                {
                    // FileOutputStream replaces any existing destination contents.
                    OutputStream out = new FileOutputStream(toFile);
                    try
                    {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1)
                        {
                            // Only len bytes are written because the last read can be partial; for
                            // example, 10000 bytes arrive as 4096, 4096 and 1808.
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
                finally
                {
                    in.close();
                }
                // Reached only after both streams closed without an exception; a missing or
                // unreadable source returns false without logging.
                copied = true;
            }
            return copied;
        }
        catch (FileNotFoundException e)
        {
            // Covers a source that disappears after the exists check and a destination that cannot
            // be opened.
            bfgLog.e("MidaLor", "File not found", e);
            return false;
        } catch(Exception e) {
            Log.e("MidaLor", "Unexpected error while copying file", e);
            return false;
        }
    }

    public interface DownloadFileCompletion {
        void onComplete(String inputFileUrl, String outputFilePath, Exception exception);
    }

    /**
     * The whole response is held in memory as a byte array before writing, so this fits small
     * files only.
     */
    public static void downloadSmallFile(final String inputFileUrl, final String outputFilePath, final DownloadFileCompletion completionListener) {
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, inputFileUrl, new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (response != null) {
                            try {
                                File outputFile = new File(outputFilePath);

                                // Any existing file at the path is removed before the new bytes
                                // are written.
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }

                                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
                                try {
                                    output.write(response, 0, response.length);
                                    output.flush();
                                } finally {
                                    output.close();
                                }
                                // A null exception means success; the I/O failure path and the
                                // network error path pass the same two paths plus the exception.
                                completionListener.onComplete(inputFileUrl, outputFilePath, null);
                            } catch (IOException e) {
                                e.printStackTrace();
                                completionListener.onComplete(inputFileUrl, outputFilePath, e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        completionListener.onComplete(inputFileUrl, outputFilePath, error);
                    }
                }, null, true);

                // Queuing returns immediately; the listeners run later when the request completes.
                bfgVolley.getInstance().addToRequestQueue(request);
            }
        });
    }
}

/*
 * Uploads an in-memory JPEG to host + location as a multipart/form-data POST with one file part.
 * The constructor builds the URL and a boundary from the clock; call() runs start() on an
 * AsyncTask so the network work happens off the main thread. start() writes the part header, the
 * bytes in chunks of up to 1 MiB and the closing boundary, then packs the outcome into a JSON
 * object with status, data and code. The task's result handler clears uploadedFileURL and logs
 * that JSON.
 */
package com.obvaza.webcontainer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadImageBytes {
    URL url = null;
    HttpURLConnection connection = null;
    byte[] fileBytes;
    String host;
    String location;
    String fileName;
    String photoId;
    String boundary = null;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String filefield = "file";
    String uploadedFileURL = null;
    float MAX_IMAGE_SIZE = 1200;

    public UploadImageBytes(String host, String location, byte[] imageBytes, String fileName) {
        try {
            this.host = host;
            this.location = location;
            this.fileName = fileName;
            this.photoId = fileName;
            this.fileBytes = imageBytes;
            // The boundary is the millisecond clock value padded with underscores, so uploads
            // built in different milliseconds get different boundaries.
            this.boundary = "________" + Long.toString(System.currentTimeMillis()) + "_______";
            // If building the URL throws, url stays null; start() then fails on openConnection and
            // returns status -1.
            url = new URL(host + location);
        } catch (Exception es) {
            System.out.println("E0097:" + es.toString());
        }
    }

    public void call() {
        // Each call starts a new task on the same object, so start() runs on a background thread
        // and onPostExecute runs later on the main thread.
        new PostImageToImaggaAsync(this).execute();
    }


    class PostImageToImaggaAsync extends AsyncTask<Void, JSONObject, JSONObject> {
        UploadImageBytes uploadImage;

        PostImageToImaggaAsync(UploadImageBytes base) {
            this.uploadImage = base;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonObject = null;
            try {
                jsonObject = start();
            } catch (Exception ees) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {
            try {
                this.uploadImage.uploadedFileURL = null;
                System.out.println(" JSON-RESULT-IMAGE");
                System.out.println(jsonObj.toString());
                if (jsonObj != null) {
                    jsonObj.getInt("status");
                }
            } catch (Exception exx) {
            }
        }
    }

    public JSONObject start() {
        JSONObject jsonObj = new JSONObject();
        try {
            int bufferSize;
            int maxBufferSize = 1024 * 1024;

            DataOutputStream outputStream;
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The file name is also sent as an assetId request header.
            connection.setRequestProperty("assetId", photoId);
            System.out.println("Initiated");
            System.out.println("Start Uploading");
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The body is: --boundary CRLF, the disposition, type and encoding headers, a blank
            // line, the raw bytes, CRLF, then --boundary-- CRLF.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + filefield + "\"; filename=\"" + fileName + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // For 2,621,440 bytes the loop writes 1,048,576, then 1,048,576, then 524,288, and
            // stops when the remainder is 0. An empty array writes no bytes, and a null array
            // throws and yields status -1.
            bufferSize = Math.min(fileBytes.length, maxBufferSize);

            int read = bufferSize;
            int offset = 0;

            while (read > 0) {
                outputStream.write(fileBytes, offset, read);
                offset = offset + read;
                read = Math.min(fileBytes.length - offset, maxBufferSize);
            }

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            System.out.println("File Data has been sent");
            // Completes the request and blocks until the server answers.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so a multi-line response body ends up joined into
                // one string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                inputStream.close();
                connection.disconnect();
                outputStream.flush();
                outputStream.close();
                // status is 1 on HTTP 200, 0 on any other code and -1 on an exception;
                // only the non-exception paths add "code".
                jsonObj.put("status", 1);
                jsonObj.put("data", response.toString());
            } else {
                connection.disconnect();
                jsonObj.put("status", 0);
                jsonObj.put("data", "no response");
            }
            jsonObj.put("code", responseCode);
            System.out.println("Uploading Complteted");
        } catch (Exception es) {

            System.out.println("E0098:" + es.toString());
            // Checked because the exception may come before openConnection has assigned
            // connection.
            if (connection != null) {
                connection.disconnect();
            }

            try {
                jsonObj.put("status", -1);
                jsonObj.put("data", "no response");
            } catch (Exception eee) {
                // Only reached if adding the fields itself fails; the caller then gets null.
                return null;
            }
            return jsonObj;
        }
        return jsonObj;
    }
}

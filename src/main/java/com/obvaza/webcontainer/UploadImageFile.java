/*
 * Uploads one local file to a server as a single-part multipart/form-data POST and reports
 * progress through shared status fields on JConfig. The constructor builds the target URL from
 * host plus location and a boundary from the current time. call() resets
 * JConfig.UPLOAD_IMAGE_STATUS to 1 and UPLOAD_IMAGE_RESPONSE to empty, then runs start() on a
 * background AsyncTask. start() streams the file, reads the reply and returns a JSON object with
 * status, data and code. onPostExecute stores that result and sets the status to 2 when both the
 * outer status and the server's own JSON status are 1, otherwise 3.
 */
package com.obvaza.webcontainer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadImageFile{

    URL url = null;
    HttpURLConnection connection = null;
    /**
     * boundary, lineEnd and twoHyphens together frame the multipart body; filefield is the form
     * field name under which the server receives the file part.
     */
    String boundary = null, lineEnd = "\r\n", twoHyphens = "--", filefield = "file",uploadedFileURL=null;
    String host, location,fileName,photoId, fileFullPath;
    float MAX_IMAGE_SIZE = 1200;

    public UploadImageFile(String uhost, String ulocation, String filePath, String assetId){
        try {
            host=uhost;
            location=ulocation;

            // the asset id serves both as the uploaded file name and the photo id
            fileName=assetId;
            photoId=assetId;

            fileFullPath=filePath;
            // The current time in milliseconds makes the boundary unlikely to occur inside the
            // file bytes; at time 42 it would be eight underscores, 42, then seven underscores.
            boundary = "________"+ Long.toString(System.currentTimeMillis()) +"_______";
            url = new URL(host+location);
        }catch(Exception e){
            System.out.println("E0097:"+e.toString());
        }
    }


    public void call(){
        JConfig.UPLOAD_IMAGE_STATUS=1;
        JConfig.UPLOAD_IMAGE_RESPONSE="";
        // The upload runs off the calling thread, so its outcome is only visible later through the
        // JConfig fields, which stay at status 1 until onPostExecute sets 2 or 3.
        new PostImageToImaggaAsync(this).execute();
    }

    public JSONObject start(){

        JSONObject jo = new JSONObject();
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Setting Connection Parameters
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
                // The id is also sent as a request header, in addition to being the part's
                // filename.
                connection.setRequestProperty("assetId", photoId);


                System.out.println("Initiated");
                System.out.println("Start Uploading");
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // The part header is the opening boundary line, the disposition naming field and
                // file, the JPEG type and encoding, then a blank line before the raw bytes.
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\""+ filefield + "\"; filename=\""+ fileName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                outputStream.writeBytes(lineEnd);

                System.out.println(" InputSTream------"+fileFullPath);

                FileInputStream filereaderTemp = new FileInputStream(fileFullPath);
                int bufferSize;
                byte[] buffer;

                bufferSize = 1024 * 1024;
                buffer = new byte[bufferSize];
                try {
                    // The file is copied in 1 MiB chunks until read returns -1 at end of file, and
                    // the finally closes the file even if a write fails.
                    int bytesRead = filereaderTemp.read(buffer);
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesRead = filereaderTemp.read(buffer);
                    }
                } finally {
                    filereaderTemp.close();
                }

                System.out.println(" InputSTream END------"+fileFullPath);

                                /**
                                 Write the multipart upload data on socket streams
                                 */
                outputStream.writeBytes(lineEnd);
                // The boundary followed by two hyphens closes the whole body; the preceding CRLF
                // ends the file bytes.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                System.out.println("File Data has been sent");
                                /**
                                 Get the response data
                                 */
                int responseCode=connection.getResponseCode();
                // Only 200 counts as success; any other code, such as 500, yields status 0 with
                // "no response", though the code is still recorded. Response lines are joined
                // without newlines.
                if (responseCode == HttpURLConnection.HTTP_OK){
                    InputStream responseStream = connection.getInputStream();
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    responseStream.close();
                    connection.disconnect();
                    outputStream.flush();
                    outputStream.close();

                    jo.put("status",1);
                    jo.put("data", stringBuilder.toString());
                }else{
                    connection.disconnect();
                    jo.put("status",0);
                    jo.put("data", "no response");
                }
                jo.put("code", responseCode);
            System.out.println("Uploading Complteted");
        }
        catch(Exception e){
            // Any failure, such as a missing file or a network error, yields status -1 with the
            // exception text; if even that put fails, null is returned.
            System.out.println("E0098:"+e.toString());
            if (connection != null) {
                connection.disconnect();
            }
            try {
                jo.put("status", -1);
                jo.put("data", "" + e.toString());
            }catch (Exception ee){
                jo=null;
            }
        }
        return jo;
    }


    class PostImageToImaggaAsync extends AsyncTask<Void,JSONObject,JSONObject> {
        UploadImageFile uploadImage;
        PostImageToImaggaAsync(UploadImageFile i){
            uploadImage=i;
        }
        @Override
        protected void onPreExecute(){
            try{
                JConfig.UPLOAD_IMAGE_STATUS=1;
            }catch (Exception e){

            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try{
                return uploadImage.start();
            }catch (Exception e){}
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject j){
            try{
                uploadImage.uploadedFileURL=null;
                System.out.println(" JSON-RESULT-IMAGE");
                System.out.println(j.toString());
                JConfig.UPLOAD_IMAGE_RESPONSE=j.toString();
                // The reply body must itself be JSON with an integer status, so {"status":1} gives
                // 2; a non-JSON body throws and the catch sets 3.
                if(j!=null && j.getInt("status")==1){
                    JSONObject j2=new JSONObject(j.getString("data"));
                    if (j2.getInt("status") == 1) {
                        JConfig.UPLOAD_IMAGE_STATUS=2;
                    } else {
                        JConfig.UPLOAD_IMAGE_STATUS=3;
                    }
                }else{
                    JConfig.UPLOAD_IMAGE_STATUS=3;
                }
            }catch (Exception e){
                try {
                    JConfig.UPLOAD_IMAGE_STATUS=3;
                }catch (Exception ee){}
            }
        }
    }
}

package com.zalrafen.shared.http;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

public class HTTPHelper {
    /**
     * Log tag for most messages here; httpPost and httpPut log their bodies under a separate tag.
     */
    public static String TAG="HTTPHelper";
    /**
     * Milliseconds, used for both the connect and read timeouts by sendPutRequest and deleteFile.
     */
    public static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Reasons passed to ProgressUpdate.downloadFailed by downloadFile.
     */
    public enum DownloadErrorCode{
        FILE_IS_EMPTY,
        CONNECTION_TIMED_OUT,
        HTTP_NOT_FOUND,
        GENERIC_ERROR
    };

    public interface ProgressUpdate {
        /**
         * size is this response's Content-Length, so after a 206 resume it counts only the
         * remaining bytes; -1 is sent on a 404. isDownload is true for a full 200 response and
         * false for a resumed 206.
         */
        void actualFileSize(long size,boolean isDownload);
        /**
         * Gets the running total including the resume offset, e.g. offset 1000 plus a 512-byte
         * read gives 1512; returning false stops the read loop.
         */
        boolean bytesCopied(long copied);
        void downloadFailed(final String error,final DownloadErrorCode code);
        /**
         * Called once the stream ends or bytesCopied stops the loop, before downloadFile checks
         * the byte total, so it does not by itself mean the file is whole.
         */
        void downloadComplete();
    }

    /**
     * Result of one request; data may be null, so check it as well as httpCode.
     */
    public static class HTTPReply{
        public int httpCode=0;
        public byte[] data=null;
    }
    /**
     * Sends a GET with optional headers and returns the whole body only for status 200; any other
     * status returns just the code with null data.
     */
    public static HTTPReply httpGet(String url,Map<String,String> properties,int timeout){
        HTTPReply retVal = new HTTPReply();
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();

            // The same timeout in milliseconds bounds the connect and each individual read.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Asking for no compression keeps the count of bytes read comparable with
            // Content-Length in the length check after the loop.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // Caller headers are applied after the defaults, so a caller key such as
            // Accept-Encoding replaces the value set above.
            if(properties!=null){
                for(String key:properties.keySet()){
                    String value = properties.get(key);
                    conn.setRequestProperty(key,value);
                }
            }

            conn.connect();
            final int replyCode = conn.getResponseCode();
            // getContentLength gives -1 when the header is missing, which skips the length check
            // below.
            int length = conn.getContentLength();

            retVal.httpCode=replyCode;

            // Any other code, including other 2xx codes such as 204, leaves data null.
            if (replyCode != HttpURLConnection.HTTP_OK){
                conn.disconnect();
                return retVal;
            }

            int allocateBufferSize = 1024;
            byte[] responseBuffer;
            responseBuffer = new byte[allocateBufferSize];
            InputStream inputStream = conn.getInputStream();

            ByteArrayOutputStream output = new ByteArrayOutputStream(allocateBufferSize);
            int count = -1;
            int total = 0;
            long firstByteTime = 0;
            while ((count = inputStream.read(responseBuffer, 0, responseBuffer.length)) != -1) {
                if(firstByteTime == 0)
                    firstByteTime = System.currentTimeMillis();
                total += count;
                output.write(responseBuffer, 0, count);
            }
            retVal.data = output.toByteArray();
            inputStream.close();
            conn.getResponseMessage();


            conn.disconnect();

            // Example: Content-Length 5000 but the stream ended after 4096 bytes gives httpCode
            // 200 with null data, so callers must not treat 200 alone as success.
            if (length > 0 && length != total) {
                Log.e(TAG,"Did not got all the data we were expecting");
                retVal.data = null;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            retVal.httpCode=HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            retVal.data = e.getMessage().getBytes();
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal.httpCode=HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            if(e!=null && e.getMessage()!=null)
                retVal.data = e.getMessage().getBytes();
            else
                retVal.data=null;
            if (conn != null) {
                conn.disconnect();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return retVal;
    }

    public static HTTPReply httpHead(String url,int timeout){
        // Uses default routing.
        return httpHead(url,timeout,null);
    }

    /**
     * Sends a GET on the chosen network and keeps only the status code; the body is never read, so
     * data stays null unless an exception occurs.
     */
    public static HTTPReply httpHead(String url, int timeout,Network network){
        HTTPReply retVal = new HTTPReply();
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            // Network.openConnection exists only from API 21, so older devices, or a null network,
            // use the default route.
            if(network!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) network.openConnection(urlObj);
            else{
                conn = (HttpURLConnection) urlObj.openConnection();
            }

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            final int replyCode = conn.getResponseCode();

            retVal.httpCode=replyCode;
            conn.disconnect();

        } catch (UnknownHostException e) {
            e.printStackTrace();
            retVal.httpCode=HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            retVal.data = e.getMessage().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            retVal.httpCode=HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            if(e!=null && e.getMessage()!=null)
                retVal.data = e.getMessage().getBytes();
            else
                retVal.data=null;
        }
        return retVal;
    }

    /**
     * Sends postData as the body with optional headers; status 200 returns the full body, any
     * other status returns up to the first read of the error body.
     */
    public static HTTPReply httpPost(String url,Map<String,String> properties,byte[] postData,int timeout){
        // A null body becomes empty, so the declared fixed length below is 0.
        if(postData== null)
            postData=new byte[0];
        HTTPReply retVal = new HTTPReply();
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming sends Content-Length equal to postData.length and streams the
            // body without buffering it; the exact array is written below, which keeps the count
            // matching.
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestMethod("POST");
            if(properties!=null){
                for(String key:properties.keySet()){
                    String value = properties.get(key);
                    conn.setRequestProperty(key,value);
                }
            }

            conn.connect();

            // The body is written and flushed before getResponseCode, which waits for the server
            // reply.
            OutputStream postOutputStream = conn.getOutputStream();
            postOutputStream.write(postData);
            postOutputStream.flush();

            final int replyCode = conn.getResponseCode();
            retVal.httpCode=replyCode;
            byte[] responseBuffer;
            if (replyCode != HttpURLConnection.HTTP_OK) {
                // Only one read is made, so data holds at most the first 1024 bytes the stream
                // returns; e.g. a read of 300 bytes gives a 300-byte array.
                int _httpReply = 1024;
                byte[] buffer = new byte[_httpReply];
                // getErrorStream returns null for success codes or when the server sent no body;
                // data then stays null.
                InputStream errorStream = conn.getErrorStream();
                int read = errorStream != null ? errorStream.read(buffer) : -1;
                // A read of 0 or -1 leaves data null.
                if(read>0){
                    buffer = Arrays.copyOf(buffer,read);
                    retVal.data=buffer;
                }
                conn.disconnect();
                return retVal;
            }
            int allocateBufferSize = 1024;
            responseBuffer = new byte[allocateBufferSize];
            InputStream inputStream = conn.getInputStream();

            ByteArrayOutputStream output = new ByteArrayOutputStream(allocateBufferSize);
            int count = -1;

            long firstByteTime = 0;
            while ((count = inputStream.read(responseBuffer, 0, responseBuffer.length)) != -1) {
                if(firstByteTime ==0)
                    firstByteTime = System.currentTimeMillis();

                output.write(responseBuffer, 0, count);
            }
            retVal.data = output.toByteArray();

            Log.d("HTTP_REQUEST","Request Post "+url+" response="+((retVal.data!=null)?new String(retVal.data):"null"));

            inputStream.close();
            postOutputStream.close();
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            retVal.httpCode=HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            // Any exception becomes 408, with the message bytes as data or null when there is no
            // message.
            retVal.data = e.getMessage() != null ? e.getMessage().getBytes() : null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return retVal;
    }


    /**
     * Same flow as httpPost with method PUT, except that a status other than 200 returns no body.
     */
    public static HTTPReply httpPut(String url,Map<String,String> properties,byte[] postData,int timeout){
        if(postData== null)
            postData=new byte[0];
        HTTPReply retVal = new HTTPReply();
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestMethod("PUT");
            if(properties!=null){
                for(String key:properties.keySet()){
                    String value = properties.get(key);
                    conn.setRequestProperty(key,value);
                }
            }

            conn.connect();

            OutputStream postOutputStream = conn.getOutputStream();
            postOutputStream.write(postData);
            postOutputStream.flush();

            final int replyCode = conn.getResponseCode();
            retVal.httpCode = replyCode;
            byte[] responseBuffer;
            // data stays null for every status except 200.
            if (replyCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();

                return retVal;
            }
            int allocateBufferSize = 1024;
            responseBuffer = new byte[allocateBufferSize];
            InputStream inputStream = conn.getInputStream();

            ByteArrayOutputStream output = new ByteArrayOutputStream(allocateBufferSize);
            int count = -1;

            long firstByteTime = 0;
            while ((count = inputStream.read(responseBuffer, 0, responseBuffer.length)) != -1) {
                if(firstByteTime == 0)
                    firstByteTime = System.currentTimeMillis();

                output.write(responseBuffer, 0, count);
            }
            retVal.data = output.toByteArray();

            Log.d("HTTP_REQUEST","Request Post "+url+" response="+((retVal.data!=null)?new String(retVal.data):"null"));

            inputStream.close();
            postOutputStream.close();
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            retVal.httpCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            retVal.data = e.getMessage() != null ? e.getMessage().getBytes() : null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return retVal;
    }

    public static boolean sendAckForFile(final String url, Network fileSharingNetwork) {
        return sendPutRequest(url,fileSharingNetwork,"ACK");
    }

    public static boolean sendCloseServer(final String url, Network fileSharingNetwork) {
        return sendPutRequest(url,fileSharingNetwork,"CLOSE");
    }

    public static boolean sendPutRequest(final String url, Network fileSharingNetwork,String pragmaVal) {
        boolean success = false;

        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn;
            if(fileSharingNetwork!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) fileSharingNetwork.openConnection(urlObj);
            else
                conn = (HttpURLConnection) urlObj.openConnection();

            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Pragma", pragmaVal);

            conn.connect();
            final int replyCode = conn.getResponseCode();
            Log.i(TAG, "HTTP delete Response is : " + replyCode );
            if (replyCode != HttpURLConnection.HTTP_OK)
                return success;
            else
                success = true;
        } catch (Exception e) {

        }

        return success;
    }

    public static boolean downloadFile(final String getUrlStr, final String saveTo, final String pragmaValue, final ProgressUpdate progressCallback, final int readTimeout,long resumeOff) {
        // Default route, resuming from resumeOff.
        return downloadFile(getUrlStr,saveTo,pragmaValue,progressCallback,readTimeout,null,resumeOff);
    }

    public static boolean downloadFile(final String getUrlStr, final String saveTo, final String pragmaValue, final ProgressUpdate progressCallback, final int readTimeout) {
        // Default route, starting from byte 0.
        return downloadFile(getUrlStr,saveTo,pragmaValue,progressCallback,readTimeout,null,0L);
    }

    public static boolean downloadFile(final String getUrlStr,final String saveTo,final String pragmaValue,final ProgressUpdate progressCallback,final int readTimeout,Network fileSharingNetwork) {
        // Chosen network, starting from byte 0.
        return downloadFile(getUrlStr,saveTo,pragmaValue,progressCallback,readTimeout,fileSharingNetwork,0L);
    }
    /**
     * Downloads getUrlStr into saveTo, resuming from resumeOff when the server answers 206;
     * returns true only when the bytes on disk add up to the expected total, and reports through
     * progressCallback when it is not null.
     */
    public static boolean downloadFile(final String getUrlStr, final String saveTo, final String pragmaValue, final ProgressUpdate progressCallback, final int readTimeout,Network fileSharingNetwork,long resumeOff) {
        boolean success = false;
        int contentLength = 0;
        long totalPackageWritten = 0L;
        int responseCode = 0;
        try {
            Log.e(TAG, "Starting downloadFile ... " + getUrlStr );
            URL url = new URL(getUrlStr);
            HttpURLConnection conn;
            if(fileSharingNetwork!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) fileSharingNetwork.openConnection(url);
            else
                conn = (HttpURLConnection) url.openConnection();
            conn.setChunkedStreamingMode(16384);
            // readTimeout is in milliseconds and also bounds the connect.
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(readTimeout);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            if (pragmaValue != null)
                conn.setRequestProperty("Pragma", pragmaValue);

            // Example: resumeOff 1000 sends "bytes=1000-", asking for everything from byte 1000
            // on; a server that ignores Range answers 200 with the whole file.
            if(resumeOff>0)
                conn.setRequestProperty("Range", "bytes="+resumeOff+"-");

            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();
            responseCode = conn.getResponseCode();
            contentLength = conn.getContentLength();
            Log.i(TAG, "HTTP Response response=" + responseCode + " length Of File =" + contentLength+" [offset is: "+resumeOff+"]");
            // Only 200 (full) and 206 (partial) continue; every other status reports failure and
            // returns false, and a 404 first reports size -1.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode!=HttpURLConnection.HTTP_PARTIAL ) {
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && progressCallback != null) {
                    progressCallback.actualFileSize(-1,true);
                }
                if (progressCallback != null)
                    progressCallback.downloadFailed("Http not found", DownloadErrorCode.HTTP_NOT_FOUND);
                conn.disconnect();
                return false;
            }


            // A 200 carries the whole file, so the offset is reset; the existing file is then
            // deleted below and the byte total starts at zero.
            if(responseCode==HttpURLConnection.HTTP_OK){
                Log.d(TAG,"file download resume failed - will download all file again");
                resumeOff=0;
            }else{
                Log.d(TAG,"file download resume ok");
            }


            if(progressCallback!=null)
                if(responseCode==HttpURLConnection.HTTP_OK)
                    progressCallback.actualFileSize(contentLength,true);
                else
                    progressCallback.actualFileSize(contentLength,false);

            // Covers both a length of 0 and -1 for a missing header, so a response without
            // Content-Length is refused as FILE_IS_EMPTY.
            if (contentLength < 1) {
                conn.disconnect();
                if (progressCallback != null) {
                    progressCallback.downloadFailed("File size is too small (" + contentLength + ")", DownloadErrorCode.FILE_IS_EMPTY);
                }
                return false;
            }

            int read = 0;
            int bufferLength = 16 * 1024;
            byte[] buffer = new byte[bufferLength];
            final File file = new File(saveTo);
            // The old file is removed only when starting from zero, so a resumed download keeps
            // the prefix already on disk.
            if(file.exists() && resumeOff<=0){
                if(!file.delete()){
                    Log.e(TAG,"failed to delete file");
                }
            }

            InputStream is = conn.getInputStream();
            // Append mode places resumed bytes after the existing prefix; for a fresh download the
            // file was deleted above.
            FileOutputStream fos = new FileOutputStream(file,true);
            // the written total includes the part already on disk
            totalPackageWritten = resumeOff;
            long firstByteTime = 0;
            while ( ( read = is.read( buffer ) ) != -1 ) {
                if(firstByteTime == 0)
                    firstByteTime = System.currentTimeMillis();

                totalPackageWritten += read;
                if (progressCallback != null) {
                    // The callback runs before the write, so on cancel the current chunk is
                    // counted but not written.
                    if (!progressCallback.bytesCopied(totalPackageWritten)) {
                        Log.d(TAG,"Download canceled by user");
                        break;
                    }
                }

                fos.write( buffer, 0, read );
            }

            fos.flush();
            fos.close();
            is.close();
            String message = conn.getResponseMessage();

            if (progressCallback != null) {
                progressCallback.downloadComplete();
            }

            conn.disconnect();
            long firstLastBytesTime = System.currentTimeMillis();
            double allTime = ((double)(firstLastBytesTime-firstByteTime))/1000.0;
            Log.i(TAG, "HTTP Response is : " + message );
            Log.d(TAG, "File download Complete. " + totalPackageWritten
                    + " bytes length Of File=" + contentLength
                    + " @" + ((totalPackageWritten/allTime)/1024.0) + "kB/sec");
            Log.d(TAG, "Over all took "+allTime+"sec");

            // Example: resumeOff 1000 with a 206 of Content-Length 4000 must reach 5000; after a
            // 200 the offset is 0, so the total must equal Content-Length. A cancelled or short
            // read returns false.
            if ((responseCode == HttpURLConnection.HTTP_OK || responseCode==HttpURLConnection.HTTP_PARTIAL) && (contentLength + resumeOff == totalPackageWritten))
                return true;
            else
                return success;
        } catch (Exception e) {
            // Any exception, including a timeout, is reported as GENERIC_ERROR with the exception
            // message, and the method returns false.
            if (progressCallback != null)
                progressCallback.downloadFailed(e.getMessage(), DownloadErrorCode.GENERIC_ERROR);
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Sends a DELETE with DEFAULT_TIMEOUT on the chosen network; true only for status 200, and any
     * exception yields false.
     */
    public static boolean deleteFile(String url, Network fileSharingNetwork) {
        boolean success=false;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn ;
            if(fileSharingNetwork!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) fileSharingNetwork.openConnection(urlObj);
            else
                conn = (HttpURLConnection) urlObj.openConnection();

            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod("DELETE");

            conn.connect();
            final int replyCode = conn.getResponseCode();
            Log.i(TAG, "HTTP delete Response is : " + replyCode );
            if (replyCode != HttpURLConnection.HTTP_OK)
                return success;
            else
                success = true;
        } catch (Exception e) {

        }

        return success;
    }

    /**
     * Returns true whenever a HEAD request gets any status back, even 404 or 500; false only when
     * an exception occurs, such as a timeout or an unreachable host.
     */
    public static boolean checkConnection(String url,int timeout){
        HttpURLConnection conn = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestMethod("HEAD");
            conn.connect();
            // Reading the status forces the round trip; its value is not used.
            conn.getResponseCode();
            return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * One multipart/form-data POST spread over calls: the constructor connects and opens the body,
     * addFormField and addFilePart append parts in call order, and finish closes the body and
     * reads the reply, so no part can be added after finish.
     */
    public static class MultipartUtility {
        public final String boundary;
        /**
         * Multipart syntax requires CRLF line endings.
         */
        public static final String LINE_FEED = "\r\n";
        public HttpURLConnection httpConn;
        public DataOutputStream outputStream;

        /**
         * This constructor initializes a new HTTP POST request with content type
         * is set to multipart/form-data
         * @param requestURL
         * @throws IOException
         */
        public MultipartUtility(String requestURL, Map<String,String> properties,int timeout) throws IOException {
            // creates a unique boundary based on time stamp
            boundary = "****" + System.currentTimeMillis() + "****";
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true); // indicates POST method
            httpConn.setDoInput(true);
            httpConn.setReadTimeout(timeout);
            httpConn.setConnectTimeout(timeout);
            // A chunk length of 0 selects the default chunk size, so the total body size need not
            // be known before parts are added.
            httpConn.setChunkedStreamingMode(0);
            httpConn.setRequestMethod("POST");
            // Set before the caller headers, so a caller Content-Type would replace this one and
            // its boundary.
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            if(properties!=null){
                for(String key:properties.keySet()){
                    String value = properties.get(key);
                    httpConn.setRequestProperty(key,value);
                }
            }
            httpConn.connect();
            // The request stays open from here until finish closes this stream.
            outputStream = new DataOutputStream(httpConn.getOutputStream());
        }

        /**
         * Adds a form field to the request
         * @param name field name
         * @param value field value
         */
        public void addFormField(String name, String value) throws IOException {
            // The name and value are written as UTF-8 bytes to match the UTF-8 label.
            outputStream.writeBytes("--" + boundary + LINE_FEED);
            outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED).getBytes("UTF-8"));
            outputStream.writeBytes("Content-Type: text/plain; charset=" + "UTF-8" + LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            outputStream.write(value.getBytes("UTF-8"));
            outputStream.writeBytes(LINE_FEED);
        }

        /**
         * Adds a upload file section to the request
         * @param fieldName name attribute in <input type="file" name="..." />
         * @param uploadFile a File to be uploaded
         * @throws IOException
         */
        public void addFilePart(String fieldName, File uploadFile)
                throws IOException {
            String fileName = uploadFile.getName();
            outputStream.writeBytes("--" + boundary + LINE_FEED);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""
                    + fieldName + "\"; filename=\"" + fileName + "\""
                    + LINE_FEED);
            outputStream.writeBytes("Content-Type: application/octet-stream"
                    + LINE_FEED);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            // The file is copied in 4096-byte chunks, so it is never held in memory whole.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            // CRLF ends the part's content before the next boundary line.
            outputStream.writeBytes(LINE_FEED);
        }

        /**
         * Completes the request and receives response from the server.
         * @return the server reply; its data is filled only when the server
         * returned status OK.
         * @throws IOException
         */
        public HTTPReply finish() throws IOException {
            HTTPReply retVal = new HTTPReply();

            // The closing delimiter, the boundary followed by "--", must come after all parts.
            outputStream.writeBytes("--" + boundary + "--" + LINE_FEED);
            outputStream.flush();
            // Closing the stream ends the chunked body; only then is the status read.
            outputStream.close();

            retVal.httpCode= httpConn.getResponseCode();
            // Any non-200 status returns without reading a body.
            if (retVal.httpCode != HttpURLConnection.HTTP_OK) {
                httpConn.disconnect();

                return retVal;
            }


            byte[] responseBuffer;
            int allocateBufferSize = 1024;

            responseBuffer = new byte[allocateBufferSize];
            InputStream inputStream = httpConn.getInputStream();

            ByteArrayOutputStream output = new ByteArrayOutputStream(allocateBufferSize);
            int count = -1;

            long firstByteTime = 0;
            while ((count = inputStream.read(responseBuffer, 0, responseBuffer.length)) != -1) {
                if(firstByteTime == 0)
                    firstByteTime = System.currentTimeMillis();

                output.write(responseBuffer, 0, count);
            }
            retVal.data = output.toByteArray();
            inputStream.close();
            httpConn.disconnect();
            return retVal;
        }
    }
}

package com.zalrafen.shared.events.fromGlasses;

import android.content.Intent;

import com.zalrafen.shared.utils.DataUtils;
import com.zalrafen.shared.utils.GZip;
import com.zalrafen.shared.utils.SimpleGSON;

import java.io.OutputStream;

/**
 * Helper class for evs out messages.
 */
public class EvsOutMsg
{

	public static String TAG = "EvsOutMsg";
	
	public static SimpleGSON gson = new SimpleGSON();

    /**
     * Cached once so getType does not copy values() on every call.
     */
    public static final OutMsgType[] enumVals = OutMsgType.values();

    /**
     * The header size of an event
     */
    public final static int MSG_HEADER_SIZE = 13;
	
	public static class EvsEventResult
	{
        /**
         * The result object
         */
		@SimpleGSON.NameOverride("res") public String result;
		
		/**
		 * The content object
		 */
		@SimpleGSON.NameOverride("dta") @SimpleGSON.DontQuote public String content;

		/**
		 * The message object
		 */
		@SimpleGSON.NameOverride("msg") public String message;

		/**
		 * Check if the result is ok.
		 * @return true if the result is ok, otherwise - false.
		 */
		public boolean isResultOK() {return result != null && result.equals("OK");}
	}

    /**
     * Send the response to the server connection (amongst IP and BT).
     */
	public static void writeOutMessage(OutputStream os, byte type, byte[] stJson, byte[] vrData, int maxMsgLen, boolean hideJsonPacketSize)
	{
	    // the size of the response headers
	    final int respHeadersLen = MSG_HEADER_SIZE;
	    
	    // get the response content size
	    int stJsonDataLen = (stJson == null) ? 0 : stJson.length;
	    // Null payloads count as zero length and are sent as a zero size field with no body.
	    int vrDataLen = (vrData == null) ? 0 : vrData.length;
	    
	    // if the response is larger than the maximal allowed
	    boolean compress = (stJsonDataLen + vrDataLen + respHeadersLen) > maxMsgLen;
	    
	    // Compression is all or nothing: when the total with the 13-byte header exceeds maxMsgLen
	    // both parts are gzipped and the flag byte is 1. With maxMsgLen 1000, json 900 and bin 100
	    // give 1013, so both are compressed; the result is not checked against maxMsgLen again.
	    if (compress) {
	        
	        // compress the json string
	        byte[] compressedJsonStrData = (stJson == null) ? null : GZip.compress(stJson);
	        stJson = compressedJsonStrData;
	        stJsonDataLen = compressedJsonStrData == null ? 0: compressedJsonStrData.length;
	        
	        // compress the response
	        byte[] compressedVrData = (vrData == null) ? null : GZip.compress(vrData);
	        vrData = compressedVrData;
	        vrDataLen = compressedVrData == null ? 0 : compressedVrData.length;
	    }
	    
	    // try to send the headers
	    try {
            // 13-byte header: type(1), 0(1), magic(2), compress flag(1), json length(4), bin
            // length(4). Lengths are the post-compression sizes.
            os.write(type);
            os.write(0);
            // magic value 0xDEAD
            os.write(hideJsonPacketSize ? DataUtils.shortToByteArraySwapped((short) -8531) : DataUtils.shortToByteArray((short) -8531));
            os.write(compress ? 1 : 0);
            os.write(hideJsonPacketSize ? DataUtils.intToByteArraySwapped(stJsonDataLen) : DataUtils.intToByteArray(stJsonDataLen));
            os.write(hideJsonPacketSize ? DataUtils.intToByteArraySwapped(vrDataLen) : DataUtils.intToByteArray(vrDataLen));
            
            // send the json data
            if(stJson != null) {
	            int sent = 0;
	            
	            while(sent < stJson.length) {
	                // Payloads are written in chunks of at most 2048 bytes; 5000 bytes go as 2048,
	                // 2048, 904.
	                final int l = Math.min(stJson.length - sent, 2048);
	                os.write(stJson, sent, l);
	                sent += l;
	            }
            }
	        
            // send the binary data
            if(vrData != null) {
                int sent = 0;
                
                while(sent < vrData.length) {
                    final int l = Math.min(vrData.length - sent, 2048);
                    os.write(vrData, sent, l);
                    sent += l;
                }
            }
	    } catch(Exception e) {
	        // A write failure is only printed, so the caller cannot tell a partial message from a
	        // sent one.
	        e.printStackTrace();
	    }
	}

	/**
	 * Create a json result string from the given inputs.
	 * @param res The input result string.
	 * @param msg The input message string.
	 * @param content The input content object.
	 * @return A json result string.
	 */
	public static String createOutEventResult(String res, String msg, Object content)
	{
	    EvsEventResult evsEventResult = new EvsEventResult();
	    // content is serialized first and stored unquoted under "dta", so it stays nested JSON
	    // rather than a string.
	    evsEventResult.content = gson.toJson(content);
	    evsEventResult.result = res;
	    evsEventResult.message = msg;
	    
	    return gson.toJson(evsEventResult);
	}
	
	/**
	 * Extracts and casts the event result's content object
	 */
	public static <T> T extractContentObject(byte[] inContent, Class<T> contentCastClass)
	{
	    // Decoded with the platform default charset.
	    final String inContentString = new String(inContent);
	    
	    String contentStr = gson.getStringByName(inContentString, "dta");
	    return gson.fromJson(contentStr, contentCastClass);
	}
	
	public static String extractContentString(byte[] inContent)
    {
        final String inContentString = new String(inContent);
        
        String contentStr = gson.getStringByName(inContentString, "dta");
        return contentStr;
    }

    /**
     * Extract the event result's message.
     * @param inContent The input content.
     * @return The result's message
     */
	public static String extractMessage(byte[] inContent)
    {
        final String inContentString = new String(inContent);
        return gson.getStringByName(inContentString, "msg");
    }
	
	/**
	 * Checks if the extracted result of the given output message is OK.
	 * @param inContent The output message.
	 * @return True if extracted result == "OK", false otherwise.
	 */
	public static boolean isResultOk(byte[] inContent)
	{
		final String inContentString = new String(inContent);
		
		String result = gson.getStringByName(inContentString, "res");
		return result != null && result.equals("OK");
	}

    /**
     * Get the message type from the intent
     * @param i The intent to be read
     * @return The parsed type
     */
    public static OutMsgType getType(Intent i)
    {
        // A missing "type" extra gives -1 and an index outside the enum throws
        // ArrayIndexOutOfBoundsException.
        int typeIdx = i.getIntExtra("type", -1);
        return enumVals[typeIdx];
    }

}

/*
 * Sends form-style POST requests and returns the reply as one string, with failures folded into
 * that string rather than thrown. doPost builds a UTF-8 form body from name-value pairs through
 * the Apache client. connPost writes a body the caller has already encoded over HttpURLConnection,
 * can forward a cookie, and appends the server's set-cookie value to the result. The class keeps
 * no state between calls, and both methods block until the exchange ends.
 */
package com.ralnonix.apk.gjjquery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil
{      
    /**
     * Only status 200 yields the body; any other status yields "Error Response: " plus the status
     * line, so callers can tell errors only by the text.
     */
    public static String doPost(String uriAPI, List<NameValuePair> params)  
    {  
        String reStr="";
        HttpPost httpRequest =new HttpPost(uriAPI);  
          try  
          {          
              httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
              // A new client is made per call, so no cookie from one call reaches the next.
              HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);  
              if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  
              {  
                  reStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");  
              }  
              else  
              {  
            	  reStr = "Error Response: "+httpResponse.getStatusLine().toString();
              }  
          }  
          catch (ClientProtocolException e)  
          {  
        	  // ClientProtocolException is a subclass of IOException, so its handler must come
        	  // first to be reachable.
        	  reStr = "Err57:"+e.getMessage();
        	  e.printStackTrace();  
          }  
          catch (IOException e)  
          {  
        	  reStr = "Err63:"+e.getMessage();
        	  e.printStackTrace();  
          }  
          catch (Exception e)  
          {
                reStr = "Err69:"+e.getMessage();
          	  	e.printStackTrace();  
          }  
          return reStr;
    }  


	/**
	 * Returns an empty string if an exception occurs before anything is read; a null or empty
	 * pCookie sends no Cookie header.
	 */
	public static String connPost(String link, String pData, String pCookie)
	{
		String strOut="";
		try
		{	
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoOutput(true);
			conn.setRequestMethod("POST");
	        // Each limit is 20 seconds, applied separately to connecting and to reading.
	        conn.setReadTimeout(20000);
	        conn.setConnectTimeout(20000);
	        if(pCookie !=null && pCookie.length()>0)
	        	conn.setRequestProperty("Cookie", pCookie); 
	        OutputStream out = conn.getOutputStream(); 
	        out.write(pData.getBytes());
	        out.flush();
	        out.close();
	        
	        int responseCode = conn.getResponseCode();
	        if (responseCode==HttpURLConnection.HTTP_OK)        //Responses from servers can be read
	        {   // Read content
	        	InputStream is = conn.getInputStream();
	        	StringBuffer buffer = new StringBuffer();
	        	BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
	        	String line;
	        	while (true)
	        	{
	        		// readLine drops line breaks, so "<td>a</td>" and "<td>b</td>" on two lines
	        		// come back as "<td>a</td><td>b</td>".
	        		line = bufferReader.readLine();
	        		if(line == null)
	        		{	
	        			strOut = buffer.toString();
	        			is.close();
	        			break;
	        		}
	        		buffer.append(line);
	        	}
	        }
	        else
	        {	strOut = "response err: "+responseCode;	}
        
	        // The cookie note is appended for either status, after the body or the error text.
	        String cookie=conn.getHeaderField("set-cookie");
	        if(cookie!=null && cookie.length()>0 )
	        {
	        	strOut += "\ncookies:"+cookie;
	        }
	        else
	        {
	        	strOut += "\n no cookies";
	        }
	        
	        conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return strOut;
	}
	
	 
}

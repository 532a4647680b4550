/*
 * Performs a blocking HTTP request through a shared HttpConn instance and packs the result into an
 * HttpConnResponse: status, message, Content-Length, headers, and either the whole body as bytes
 * or the open body stream. The request asks for identity encoding, uses the connect timeout and
 * applies any headers in requestHeaders.
 */
package com.cf.common.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpConn{
	
	private final int defaultTimeout = 30000;
	private int connectTimeout = defaultTimeout;
	private HashMap<String, String> requestHeaders = null;
	private static HttpConn instance = null;

	private HttpConn() {
	}

	public static HttpConn getInstance() {
	    if (instance != null) return instance;
	    instance = new HttpConn();
	    return instance;
	}

	/**
	 * Blocks on the network, so it is called from a worker thread, as JsonGetterFromWeb does.
	 * Failures are printed and swallowed, and the response is still returned, with code 0 if no
	 * status was read.
	 */
	public HttpConnResponse requestSync(String _method, String _url,boolean _readData) {
		HttpConnResponse response = new HttpConnResponse();
		try {
			URL url = new URL(_url);
			HttpURLConnection conn =(HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "identity");
	        conn.setRequestMethod("GET");
	        // タイムアウトを設定
	        conn.setConnectTimeout(connectTimeout);

	        // Extra headers are applied after the default ones, so an entry for Accept-Encoding
	        // would replace identity.
	        if(requestHeaders != null){
	        	for(Map.Entry<String, String> kvp :requestHeaders.entrySet()){
	        		conn.setRequestProperty(kvp.getKey(), kvp.getValue());
	        	}
	        }
	        
	        // 接続
	        conn.connect();
	        
	        // ヘッダー取得
	        conn.getHeaderFields();
	        response.setCode(conn.getResponseCode());
	        response.setMsg(conn.getResponseMessage());
	        // Set to -1 when the server sends no Content-Length.
	        response.setLength(conn.getContentLength());
			Map<String, List<String>> headers = conn.getHeaderFields();
			if(headers != null){
				Iterator<String> keys = headers.keySet().iterator();
				HashMap<String, String> headerMap = new HashMap<String, String>();
				while(keys.hasNext()){
					String key =keys.next();
					// getHeaderField returns a single value, so only one value is kept for a
					// header that repeats.
					headerMap.put(key, conn.getHeaderField(key));
				}
				response.setHeader(headerMap);
			}
			// HttpURLConnection throws IOException here for status 400 and above, so those
			// responses carry code and headers but neither data nor stream.
			InputStream in = conn.getInputStream();
			if(in != null && _readData){
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int readLen;
				while(true){
					readLen = in.read(buf);
					if(readLen < 0){
						break;
					}
					os.write(buf, 0, readLen);			
				}
				response.setData(os.toByteArray());
				in.close();
			}else{
				// In stream mode the connection's input stream is handed over open, and the caller
				// must read and close it.
				response.setInputStream(in);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Holds one request's result: data is filled only when the body was read, otherwise the stream
	 * is kept.
	 */
	public class HttpConnResponse{
		private int code = 0;
		private int length = 0;
		private String msg = "";
		private HashMap<String, String> headers = new HashMap<String, String>();
		private byte[] data = null;
		private InputStream stream = null;
		
		public void setCode(int _code){
			code = _code;
		}
		
		public void setLength(int _length){
			length = _length;
		}

		public void setMsg(String _msg){
			msg = _msg;
		}
		
		public void setHeader(HashMap<String, String> _header){
			headers = _header;
		}
		
		public void setData(byte[] _data){
			data = _data;
		}
		
		public void setInputStream(InputStream _stream){
			stream = _stream;
		}
		
		public int getCode(){
			return code;
		}

		public int getLength(){
			return length;
		}
		
		public InputStream getInputStream(){
			return stream;
		}
	}
}

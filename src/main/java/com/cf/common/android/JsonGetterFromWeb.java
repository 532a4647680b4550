/*
 * Loads JSON either from a private cache file or from the web, and in both cases parses from the
 * saved file. Subclasses supply the file name, the URL and the parser. getJsonDataAsync picks the
 * source on a new thread, downloads through HttpConn in stream mode, copies the body into the
 * file, then reads it back with getJsonDataFromFile. Results and failures reach the
 * JsonDataReceiver through its four callbacks.
 */
package com.cf.common.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class JsonGetterFromWeb {
    /**
     * The four outcomes are parsed data, a parse failure, a failure to write the cache, and a
     * status other than 200.
     */
    public interface JsonDataReceiver {
    	public void onParseData(JsonData _data);
    	public void onParseDataError();
		public void onSaveDataError();
    	public void onGetDataError(int _responseCode);
    }
    
    /**
     * The callbacks run on a new worker thread, not the UI thread. A saved file is reused unless
     * _isRefresh is set.
     */
    protected void getJsonDataAsync(final Context _context ,final JsonDataReceiver _receiver, final boolean _isRefresh) {
    	  new Thread(new Runnable() {
    	    @Override
    	    public void run() {
    	      // ファイルパス取得
    	      File file = _context.getFileStreamPath(getFileName());

    	      // A cached file is used as it is, with no age check; only _isRefresh forces a
    	      // download.
    	      if(file.exists() && !_isRefresh) {
    	        // ファイル存在する かつ 強制リフレッシュ指定なし
    	        JsonData data = getJsonDataFromFile(_context);
    	        if(data == null) {
        	        _receiver.onParseDataError();
    	        } else {
        	        _receiver.onParseData(data);
    	        }
    	      } else {
    	        // HTTPリクエスト
    	    	HttpConn.HttpConnResponse conResp = HttpConn.getInstance().requestSync("GET", getHttpUrl(), false);
    	    	// Any status other than 200 is reported, including 0 when HttpConn failed before
    	    	// reading a status. Nothing is written, so an existing cache file stays.
    	    	if(conResp.getCode() != HttpURLConnection.HTTP_OK){
        	        _receiver.onGetDataError(conResp.getCode());
    	    		return;
    	    	}

    	        // 保存
    	          try {
    	            InputStream in = conResp.getInputStream();
    	            // MODE_PRIVATE replaces any existing cache file with the new body.
    	            FileOutputStream os = _context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
    	            byte[] buf = new byte[1024];
    	            int readLen;
    	            // Copies at most Content-Length bytes, which is why HttpConn asks for identity
    	            // encoding. Without Content-Length (-1, e.g. chunked) it copies to the end.
    	            int maxLen = conResp.getLength();
    	            int len = 0;
    	            while(maxLen < 0 || len < maxLen){
    	  	        	readLen = in.read(buf);
    	  	        	if(readLen < 1){
    	  	        		break;
    	  	        	}
    	            	os.write(buf, 0, readLen);
    	            	len += readLen;
    	            }
    	            os.close();
    	            in.close();
    	          } catch (Exception e) {
    	            e.printStackTrace();
        	        // Any exception during the copy, including a null stream, is reported as a
        	        // save error without parsing.
        	        _receiver.onSaveDataError();
    	            return;
    	          }

    	          // ファイルが保存されなかったらエラー
    	          if(!file.exists()) {
      	            _receiver.onSaveDataError();
    	            return;
    	          }

    	          // The new file is parsed from disk by the same path as the cached case, so both
    	          // give identical results.
    	          JsonData data = getJsonDataFromFile(_context);
    	          if(data == null) {
        	          _receiver.onParseDataError();
    	          } else {
        	          _receiver.onParseData(data);
    	          }

    	      }
    	    }
    	  }).start();
    	  
    }
    
    
    /**
     * Joins the file's lines without their line breaks and passes the text to parseJsonData. A
     * read error partway through still parses the text read so far. A missing file or any
     * exception yields null, which callers report as a parse error.
     */
    public JsonData getJsonDataFromFile(Context _context) {

    	JsonData jsonData = null;
		FileInputStream fis = null;
    	try {
    		// ファイル読み込み
    		fis = _context.openFileInput(getFileName());
    		InputStreamReader isr = new InputStreamReader(fis);
    		BufferedReader br = new BufferedReader(isr);
    		StringBuilder sb = new StringBuilder();
    		String line;
    		try {
    			while((line = br.readLine()) != null){
    				sb.append(line);
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		jsonData = parseJsonData(sb.toString());
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if(fis != null){
    		try {
    			fis.close();
    		} catch (IOException e) {
    		}
    	}


    	return jsonData;
    }    

    /**************************************************************************
     * 抽象メソッド
     **************************************************************************/

    protected abstract String getFileName();
    protected abstract String getHttpUrl();
    /**
     * A null result reaches the receiver as onParseDataError.
     */
    protected abstract JsonData parseJsonData(String _data);
}

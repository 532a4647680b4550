package com.cf.common.android;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches an XML file once, keeps it in app-private storage and parses it through the subclass.
 * The XML twin of JsonGetterFromWeb.
 */
public abstract class XmlGetterFromWeb {
	public interface XmlDataReceiver {
		public void onParseData(XmlData _data);
		public void onParseDataError();
		public void onSaveDataError();
		public void onGetDataError(int _responseCode);
	}

	/**
	 * The callbacks run on a new worker thread, not the UI thread. A saved file is reused unless
	 * _isRefresh is set.
	 */
	protected void getXmlDataAsync(final Context _context, final XmlDataReceiver _receiver, final boolean _isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = _context.getFileStreamPath(getFileName());

				if (!file.exists() || _isRefresh) {
					HttpConn.HttpConnResponse conResp = HttpConn.getInstance().requestSync("GET", getHttpUrl(), false);
					// The code is 0 when no response was received.
					if (conResp.getCode() != HttpURLConnection.HTTP_OK) {
						_receiver.onGetDataError(conResp.getCode());
						return;
					}

					// Copied up to the end of the stream, so a reply without Content-Length is kept too.
					InputStream in = conResp.getInputStream();
					try {
						FileOutputStream os = _context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
						try {
							byte[] buf = new byte[1024];
							int readLen;
							while ((readLen = in.read(buf)) > 0) {
								os.write(buf, 0, readLen);
							}
						} finally {
							os.close();
							in.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						_receiver.onSaveDataError();
						return;
					}

					if (!file.exists()) {
						_receiver.onSaveDataError();
						return;
					}
				}

				XmlData data = getXmlDataFromFile(_context);
				if (data == null) {
					_receiver.onParseDataError();
				} else {
					_receiver.onParseData(data);
				}
			}
		}).start();
	}

	/**
	 * Returns null on any read or parse failure.
	 */
	public XmlData getXmlDataFromFile(Context _context) {
		XmlData xmlData = null;
		FileInputStream fis = null;
		try {
			fis = _context.openFileInput(getFileName());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fis, "UTF-8");
			xmlData = parseXmlData(parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		return xmlData;
	}

	protected abstract String getFileName();
	protected abstract String getHttpUrl();
	protected abstract XmlData parseXmlData(XmlPullParser _parser);
}

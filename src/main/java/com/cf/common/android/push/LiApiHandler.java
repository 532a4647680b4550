/*
 * Base for API calls: a subclass fills the protected request fields and the operation tag, then
 * calls executeWithNonBlock, which sends them through Linno on a background thread. A non-binary
 * response is first checked for a JSON status, then the graph path prefix decides whether to unzip
 * a deco archive, save a font file or pass the response text on. Each handled outcome ends in one
 * LiApiHandlerListener.onComplete call with a success flag and the tag, followed by a reset of the
 * fields, so one instance serves one request at a time.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiApiHandler {

	protected String operationTag;
	protected String filePath, graphPath, httpMethod, targetDir;
	protected Bundle params = new Bundle();
	protected boolean isGetBinary = false;
	/**
	 * Prefixes matched with startsWith against graphPath to choose how a binary response is
	 * stored.
	 */
	protected static String decoPath = "/v1/deco/get/";
	protected static String nonblockFontPath = "/v1nonblock/font/get/";
	protected static String nonblockDecoPath = "/v1nonblock/deco/get/";
	protected Linno linno;
	protected LiApiHandlerListener listener;
	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Runs after each finished call so values from one request don't carry into the next; a new
	 * Bundle replaces the one already handed to Linno instead of clearing it.
	 */
	protected void initGraphParam() {
		graphPath = null;
		params = new Bundle();
		filePath = null;
		httpMethod = null;
		isGetBinary = false;
		targetDir = null;
	}

	/**
	 * True only when LinnoUtil.unzip reports success; any exception gives false instead of
	 * propagating.
	 */
	protected boolean unzipAndSaveDeco(String zipPath, String targetDir) {
		boolean result = false;
		try {
			if (LinnoUtil.unzip(zipPath, targetDir))
				result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Copies the downloaded temp file to filePath; success also needs a content-length header, and
	 * any exception, such as a null headerMap, gives false.
	 */
	protected boolean saveFileByByteWithResume(String tempFilePath,
			String filePath, Map<String, List<String>> headerMap) {
		boolean result = false;
		try {
			if (LinnoUtil.copyFile(tempFilePath, filePath)) {
				if (headerMap.get("content-length") != null)
					result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public void executeWithNonBlock() {

		linno.requestWithNonBlockGraphPath(graphPath, params, filePath,
				httpMethod, isGetBinary, new Linno.GraphListener() {

					@Override
					public void onComplete(HashMap<String, Object> resp) {
						try {

							// A missing "response" entry throws NullPointerException here, which
							// the outer catch turns into onError.
							String successResp = resp.get("response")
									.toString();

							Map<String, List<String>> headerMap = (Map<String, List<String>>) resp
									.get("header");

							try {
								if (!isGetBinary) {
									JSONObject jo = LinnoUtil
											.parseJson(successResp);

									if (jo == null) {
										LinnoError merror = new LinnoError(
												"response json data is empty");
										onError(merror);
										return;
									}
									// The status arrives as a string; any value of 400 or more,
									// e.g. "404", is reported with the server's description
									// instead of success.
									int statusCode = Integer.parseInt(jo
											.getString("status"));
									if (statusCode >= 400) {
										LinnoError merror = new LinnoError(jo
												.getString("description"));
										onError(merror);
										return;
									}
								}

								// For downloads, response_byte holds a local temp file path, used
								// both as the zip path and as the file to measure.
								if (graphPath.startsWith(decoPath)) {
									if (!unzipAndSaveDeco(
											(String) resp.get("response_byte"),
											targetDir)) {
										LinnoError merror = new LinnoError(
												"could not unzip and save deco");
										onError(merror);
										return;
									}
									listener.onComplete(true, operationTag,
											"sucess dl deco");
								} else if (graphPath
										.startsWith(nonblockFontPath)) {

									// Header values are lists, so toString gives e.g. "[2048]";
									// stripping the brackets leaves "2048" for parsing.
									String contentsLength = headerMap.get(
											"content-length").toString(); // 파일사이즈

									contentsLength = contentsLength.replace(
											"[", "");
									contentsLength = contentsLength.replace(
											"]", "");

									// A length of 0 or 1 is treated as no file on the server.
									if (Integer.parseInt(contentsLength) <= 1) {

										LinnoError merror = new LinnoError(
												"File not found");
										onError(merror);
										return;
									}

									// A mismatch between the header length and the temp file size
									// means an incomplete download; free external storage decides
									// which error is reported.
									if (Integer.parseInt(contentsLength) != new File(
											(String) resp.get("response_byte"))
											.length()) {

										String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
										StatFs fs = new StatFs(extStorage); 
										
										// Free space in KB, cast to long first so the product
										// can't overflow int: e.g. 4096 × 200 / 1024 = 800, under
										// 1000, so the storage error is reported.
										long size = (long) fs.getBlockSize() * fs.getAvailableBlocks() / 1024;

										if(size < 1000){
											LinnoError merror = new LinnoError(
													"SDCard size over");
											onError(merror);
											return;
										}else{
										
											LinnoError merror = new LinnoError(
													"Download size error");
											onError(merror);
											return;
										
										}
									}

									if (!saveFileByByteWithResume(
											(String) resp.get("response_byte"),
											filePath, headerMap)) {
										LinnoError merror = new LinnoError(
												"could not save font");
										onError(merror);
										return;
									}
									listener.onComplete(true, operationTag,
											"sucess dl font");
								} else if (graphPath
										.startsWith(nonblockDecoPath)) {
									if (!unzipAndSaveDeco(
											(String) resp.get("response_byte"),
											targetDir)) {
										LinnoError merror = new LinnoError(
												"could not unzip and save nonblock deco");
										onError(merror);
										return;
									}
									listener.onComplete(true, operationTag,
											"sucess dl nonblock deco");
								} else {
									// Any other path is a plain API call, and the response text
									// goes to the listener as is.
									listener.onComplete(true, operationTag,
											successResp);
								}

								// Reached only on success; every error branch returns after
								// onError, which resets the fields itself.
								initGraphParam();
								return;

							} catch (JSONException je) {
								LinnoError merror = new LinnoError(
										je.getMessage());
								onError(merror);
							} catch (LinnoError e) {
								LinnoError merror = new LinnoError(
										e.getMessage());
								onError(merror);
							}

						} catch (NullPointerException ne) {
							// Catches the NullPointerException from a missing response or header
							// entry, including a null headerMap.
							LinnoError merror = new LinnoError(ne.getMessage());
							onError(merror);
						}
					}

					@Override
					public void onError(LinnoError error) {
						// Failure carries the error message as the response object, then the
						// request fields are cleared.
						listener.onComplete(false, operationTag,
								error.getMessage());
						initGraphParam();
					}
				});
	}

	/**
	 * Gets one result per request: false comes with an error message, true with a status text or
	 * the raw response.
	 */
	public interface LiApiHandlerListener {
		public void onComplete(boolean isSuccess, String operationTag,
				Object response);
	}
}

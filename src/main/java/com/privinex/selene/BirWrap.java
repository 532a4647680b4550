/*
 * Sends one page view for the given space ID through a new YSSensPvRequest. Each call makes its
 * own request, and the listener logs the HTTP status, error code and message only when the request
 * fails.
 */
package com.privinex.selene;

import android.app.Activity;

import com.cf.common.android.Debugger;

import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;

/**
 * Bir の PV 送信ラッパ
 */
public class BirWrap {
	
	public static void onEvent(Activity activity, String spaceId) {
		YSSensPvRequest pvRequest = new YSSensPvRequest(activity);
		pvRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {
		    @Override
		    public void requestStart() {
		    }

		    @Override
		    public void requestSuccess() {
		    }

			@Override
			public void requestFail(YSSensPvRequestErrorInfo ysssensErrorInfo) {
				Debugger.d("pv count fail. status=" + ysssensErrorInfo.getHttpStatusCode() 
						+ ",code=" + ysssensErrorInfo.getErrorCode() + ",msg=" + ysssensErrorInfo.getErrorMessage());
			}
		});
		// The extra parameter is null, so only the space ID is sent.
		pvRequest.pvRequest(spaceId, null);
	}

}

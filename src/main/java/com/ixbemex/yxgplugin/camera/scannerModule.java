/*
 * Runs a one-shot code scan for JS callers: startScan stores the callback and requests camera
 * permission. The permission result either reports denial with code -1 or launches the HMS scan
 * activity. The activity result then reports code 1 with the scanned text, or code 0 on cancel or
 * when there is no result. The stored callback is cleared after each report, so any later result
 * finds it null and is dropped.
 */
package com.ixbemex.yxgplugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;

public class scannerModule extends UniModule {
	private static final String TAG = "ScannerModule";

	public static final int CAMERA_REQ_CODE = 111;
	private static final int REQUEST_CODE_SCAN_ONE = 1;
	/**
	 * Holds the callback from the most recent startScan; a second call before the first completes
	 * replaces it, so the first caller never hears back.
	 */
	private UniJSCallback mCallback;

	@UniJSMethod(uiThread = true)
	public void startScan(UniJSCallback callback) {
		mCallback = callback;

		requestPermission();
	}

	private void requestPermission() {

		// Casting the context to Activity requires the module to run in an Activity context; the
		// answer arrives in onRequestPermissionsResult tagged with CAMERA_REQ_CODE.
		ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[] { Manifest.permission.CAMERA },
				CAMERA_REQ_CODE);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.d(TAG, "permissions:" + Arrays.toString(permissions));
		Log.d(TAG, "grantResults:" + Arrays.toString(grantResults));

		if (permissions == null || grantResults == null) {
			return;
		}

		// The denial check runs before the request-code check, so a denied or empty result for any
		// request code is reported to the pending callback.
		if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (mCallback != null) {
				JSONObject json = new JSONObject();
				json.put("code", -1);
				json.put("message", "相机权限被拒绝");

				mCallback.invoke(json);
				mCallback = null;
			}
			return;
		}

		// Only this module's own request code starts the scanner; REQUEST_CODE_SCAN_ONE tags the
		// activity so its outcome returns to onActivityResult.
		if (requestCode == CAMERA_REQ_CODE) {
			ScanUtil.startScan((Activity) mUniSDKInstance.getContext(), REQUEST_CODE_SCAN_ONE,
					new HmsScanAnalyzerOptions.Creator().create());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled activity or a missing intent is reported as code 0 without checking the
		// request code.
		if (resultCode != Activity.RESULT_OK || data == null) {
			if (mCallback != null) {
				JSONObject json = new JSONObject();
				json.put("code", 0);
				json.put("message", "扫码取消");

				mCallback.invoke(json);
				mCallback = null;
			}
		} else {
			if (requestCode == REQUEST_CODE_SCAN_ONE) {
				// The scanner's outcome is read from the SCAN_RESULT extra as an HmsScan, whose
				// originalValue holds the raw decoded text.
				HmsScan scan = data.getParcelableExtra("SCAN_RESULT");
				if (scan != null) {
					String scanResults = scan.originalValue;

					Log.d(TAG, "scan context:" + scanResults);

					if (mCallback != null) {
						JSONObject json = new JSONObject();
						json.put("code", 1);
						json.put("message", "扫码成功");
						json.put("result", scanResults);

						mCallback.invoke(json);
						mCallback = null;
					}
					return;
				}

				// A successful activity that carries no HmsScan still ends the request with code
				// 0, so the JS side is not left waiting.
				if (mCallback != null) {
					JSONObject json = new JSONObject();
					json.put("code", 0);
					json.put("message", "未获取到扫码结果");

					mCallback.invoke(json);
					mCallback = null;
				}
			}
		}

	}

}

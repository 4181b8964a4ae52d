/*
 * Receives the AQuery version-check response and turns it into the splash screen's updateInfo. A
 * response counts only if it is a JSON object with resultCode 1000 and a resultData array whose
 * first entry has every required field; then updateInfo is filled and an empty message goes to the
 * splash handler. A null response, another code or a missing field instead shows a toast and opens
 * MainActivity directly, finishing the splash.
 */
package com.welvitor.ot;

import android.content.Intent;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateCallback extends AjaxCallback
{
    final AppSplash splash;
    
    UpdateCallback(AppSplash appsplash){
        super();
        splash = appsplash;
    }

    public void handleResponse(String url, JSONObject jsonobject, AjaxStatus ajaxstatus){
        if(jsonobject != null)
        {
            try{
	            String rCode = jsonobject.getString("resultCode");
	            // Any other code becomes a JSONException so it shares the catch block's fallback.
	            if(rCode.equals("1000"))
	            {
	                JSONArray resultArray = jsonobject.getJSONArray("resultData");
	                // Only the first element is used; an empty array makes getJSONObject throw
	                // JSONException.
	                JSONObject obj = resultArray.getJSONObject(0);
	                String versionCode = obj.getString("versionCode");
	                String versionName = obj.getString("versionName");
	                String versionUrl = obj.getString("versionUrl");
	                String updateLog = obj.getString("updateLog");
	                // hashCode is optional; the empty default makes verifyApkHash skip its check.
	                String hashCode = "";
	                if(obj.has("hashCode"))
	                    hashCode = obj.getString("hashCode");
	                String downloadPage = obj.getString("downloadPage");
	                splash.updateInfo = splash.new UpdateInfo();
	                splash.updateInfo.setVersionCode(versionCode);
	                splash.updateInfo.setVersionUrl(versionUrl);
	                splash.updateInfo.setHashCode(hashCode);
	                splash.updateInfo.setDownloadPage(downloadPage);
	                splash.updateInfo.setUpdateLog(updateLog);
	                // Sent last, after every field is set, because UpdateHandler reads updateInfo
	                // as soon as it runs.
	                splash.handler.sendEmptyMessage(0);
	            } else
	                throw new JSONException("resultCode " + rCode);
            } catch(JSONException jsonerror)
            {
                jsonerror.printStackTrace();
                Toast.makeText(splash.getApplicationContext(), "\u66F4\u65B0\u7248\u672C\u5931\u8D25", Toast.LENGTH_LONG).show();
                // Unlike startMainActivity, this fallback forwards none of the launch extras.
                Intent intent = new Intent();
                intent.setClass(splash, MainActivity.class);
                splash.startActivity(intent);
                splash.finish();
            }
        } else
        {
            Toast.makeText(splash.getApplicationContext(), "\u8BF7\u6C42\u7248\u672C\u53F7\u5931\u8D25", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setClass(splash, MainActivity.class);
            splash.startActivity(intent);
            splash.finish();
        }
    }

	@Override
	public void callback(String url, Object object, AjaxStatus status) {
		handleResponse(url, (JSONObject)object, status);
	}
}

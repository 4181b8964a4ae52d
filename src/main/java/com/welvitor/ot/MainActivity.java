/*
 * Hosts the Cordova web app and shows warning toasts when the user may be leaving it. onCreate
 * registers receivers for system dialog closing and screen off, which onDestroy unregisters, then
 * loads launchUrl with the launch extras appended as query parameters. A Back press clears
 * isFocused and regaining window focus sets it again, so onPause warns only when another app's
 * activity is on top and the user did not press Back.
 */
package com.welvitor.ot;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity 
{
	boolean isFocused = true;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        //注册广播接收者，监听home键
        registerReceiver(homeReceiver, intentFilter);
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        //注册广播监听锁屏事件
        registerReceiver(screenOffReceiver, screenOffFilter);

    	Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			String userMsisdn = extras.getString("userMsisdn");
			String verifyCode = extras.getString("verifyCode");
			String randCode = extras.getString("randCode");
			String opType = extras.getString("opType");
			// Values are concatenated without URL encoding, and a missing extra becomes the text
			// null.
			launchUrl += "?userMsisdn=" + userMsisdn + "&verifyCode=" + verifyCode + "&randCode=" + randCode + "&opType=" + opType;
		}
		loadUrl(launchUrl);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each unregister is wrapped separately, so a failure for one receiver still lets the
		// other be unregistered.
		if ( homeReceiver != null ) {
			try{
				unregisterReceiver(homeReceiver);
			} catch (Exception e){
				e.printStackTrace();
			} 
		}
		if ( screenOffReceiver != null ) {
			try{
				unregisterReceiver(screenOffReceiver);
			} catch (Exception e){
				e.printStackTrace();
			} 
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event counts; repeats from holding the key are ignored.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
			isFocused = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();	
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the most recent task; if it is not MainActivity, the user has
		// switched away from this screen.
		RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
		ComponentName componentName = runningTaskInfo.topActivity;
		if ( componentName.getClassName().contains("com.welvitor.ot.MainActivity") == false && isFocused ) {
			Toast.makeText(getApplicationContext(), "您当前应用正在切换，请谨慎输入敏感内容", 1000).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ( hasFocus ) {
			isFocused = true;
		}
	}
	
	private BroadcastReceiver homeReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if (reason != null) {
				// The reason extra on ACTION_CLOSE_SYSTEM_DIALOGS identifies the recent-apps key;
				// other reasons and a missing extra show nothing.
				if (reason.equals("recentapps")) {
					Toast.makeText(getApplicationContext(), "您可能正在进行敏感操作，请防止泄漏个人信息！", 1000).show();
				}
			}
		}
	};
	
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getApplicationContext(), "屏幕正在锁定！", 1000).show();
		}
	};
}

/*
 * Serves as the launch screen that checks the server for a newer version before opening
 * MainActivity. onCreate sends an AQuery request. UpdateCallback fills updateInfo and messages
 * handler, whose UpdateHandler then shows the update dialog or checks the package hash and moves
 * on. Choosing to update runs DownloadThread, which reports through onDownloadComplete or
 * onDownloadFailed; both post to handler so dialog and installer work stays on the main thread.
 * Helper classes share the package-private fields updateInfo, progressDialog and handler.
 */
package com.welvitor.ot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class AppSplash extends Activity {
	/**
	 * The update.server system property replaces the default host when set. This field must stay
	 * above versionCheckUrl, since field initializers run in declaration order.
	 */
	private String baseUrl = System.getProperty("update.server", "http://203.0.113.10:18081/");
	private String versionCheckUrl = baseUrl + "nms/app/getVersion.do?osType=1";
	
	/**
	 * Non-static inner class, built as splash.new UpdateInfo() and filled with strings from the
	 * server's JSON.
	 */
	public class UpdateInfo{
		private String versionCode;
		private String versionName;
		private String versionUrl;
		private String hashCode;
		private String downloadPage;
		private String updateLog;
		public String getUpdateLog() {
			return updateLog;
		}
		public void setUpdateLog(String updateLog) {
			this.updateLog = updateLog;
		}
		public String getDownloadPage() {
			return downloadPage;
		}
		public void setDownloadPage(String downloadPage) {
			this.downloadPage = downloadPage;
		}
		public String getVersionCode() {
			return versionCode;
		}
		public void setVersionCode(String versionCode) {
			this.versionCode = versionCode;
		}
		public String getVersionName() {
			return versionName;
		}
		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
		public String getVersionUrl() {
			return versionUrl;
		}
		public void setVersionUrl(String versionUrl) {
			this.versionUrl = versionUrl;
		}
		public String getHashCode() {
			return hashCode;
		}
		public void setHashCode(String hashCode) {
			this.hashCode = hashCode;
		}
	}
	
	/**
	 * Returns true only when remote is strictly greater as an int, e.g. 10 vs 9 gives true and 9
	 * vs 9 gives false; a non-numeric part throws NumberFormatException.
	 */
	private boolean isNewerVersion(String remote, String current){
		int r = Integer.parseInt(remote);
		int c = Integer.parseInt(current);
		if ((r != c) && (r >= c)) {
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * The dialog cannot be dismissed, so the user must press either the update button, which
	 * starts the download, or the other button, which opens the download page and closes this
	 * screen.
	 */
	final void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.update_dialog_layout, null);
		builder.setView(dialogView);
		TextView updateContent = (TextView) dialogView.findViewById(R.id.update_content);
		EditText updateLogText = (EditText) dialogView.findViewById(R.id.updateLog);
		Button updateButton = (Button) dialogView.findViewById(R.id.update_btn);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_btn);
		updateContent.setText("请升级APP至版本" + updateInfo.getVersionCode());
		updateLogText.setText("更新内容：\n" + updateInfo.getUpdateLog());
		updateButton.setOnClickListener(new DownloadClickListener(this));
		cancelButton.setOnClickListener(new UpdateDetailClickListener(this));
		builder.setCancelable(false);
		builder.create().show();
	}
	
	// Compares the server version with the installed one, part by part (major, minor, patch)
	final boolean needsUpdate() {
		// Stays false when the installed name is empty or equals the server's. The comparison is
		// numeric, so 1.10.0 vs 1.9.3 needs an update: part 0 matches and 10 > 9.
		boolean needUpdate = false;
		String remoteVersion = updateInfo.getVersionCode();
		Log.i("update", remoteVersion);
		String currentVersion = getAppVersionName();
		if (!currentVersion.equals("") && !remoteVersion.equals(currentVersion)) {
			// Both versions need three dot-separated parts whenever the earlier parts are equal,
			// or indexing throws ArrayIndexOutOfBoundsException.
			String[] remoteParts = remoteVersion.split("\\.");
			String[] currentParts = currentVersion.split("\\.");
			if (isNewerVersion(remoteParts[0], currentParts[0])) {
				needUpdate = true;
			} else if (remoteParts[0].equals(currentParts[0]) && isNewerVersion(remoteParts[1], currentParts[1])) {
				needUpdate = true;
			} else if (remoteParts[0].equals(currentParts[0]) && remoteParts[1].equals(currentParts[1])
					&& isNewerVersion(remoteParts[2], currentParts[2])) {
				needUpdate = true;
			}
		}
		return needUpdate;
	}
	
	/**
	 * On lookup failure it shows a toast and returns an empty string, which makes needsUpdate
	 * report no update.
	 */
	private String getAppVersionName() {
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "获取版本号失败", Toast.LENGTH_LONG).show();
			versionName = "";
		}
		return versionName;
	}
	
	/**
	 * Forwards only the four known extras, and finishes so Back does not return to the splash.
	 */
	final void startMainActivity() {
		Bundle extras = getIntent().getExtras();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (extras != null) {
			String userMsisdn = extras.getString("userMsisdn");
			String verifyCode = extras.getString("verifyCode");
			String randCode = extras.getString("randCode");
			String opType = extras.getString("opType");
			bundle.putString("userMsisdn", userMsisdn);
			bundle.putString("verifyCode", verifyCode);
			bundle.putString("randCode", randCode);
			bundle.putString("opType", opType);
			intent.putExtras(bundle);
		}
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	ProgressDialog progressDialog;
	
	/**
	 * Called on DownloadThread, so the dialog and installer are handled on handler's thread
	 * instead.
	 */
	void onDownloadComplete() {
		handler.post(new InstallRunnable(this));
	}
	
	void onDownloadFailed() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	void startDownload(String url) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setProgress(0);
		progressDialog.show();
		DownloadThread downloadThread = new DownloadThread(this, url);
		downloadThread.start();
	}
	
	/**
	 * Uses the same external-storage file name that DownloadThread writes.
	 */
	void installApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				"app_update.apk"));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * Hashes this app's installed package file with SHA-1 and compares it with the server's
	 * hashCode. An empty hashCode, used when the response lacks one, skips the check.
	 */
	public boolean verifyApkHash(){
		if (updateInfo.getHashCode().equals("")) {
			return true;
		}
		String apkPath = this.getPackageCodePath();  //获取包的绝对路径
		MessageDigest sha1 = null;
		FileInputStream fis = null;
		try{
			sha1 = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[1024];
			fis = new FileInputStream(new File(apkPath));
			int size = 0;
			while((size = fis.read(buffer)) > 0){
				sha1.update(buffer, 0, size);
			}
			// toString(16) gives lowercase hex without leading zeros, so the server value must
			// match that form; any read or digest error returns false.
			BigInteger bi = new BigInteger(1, sha1.digest());
			String resultHash = bi.toString(16);
			String srcHash = updateInfo.getHashCode();
			return resultHash.equals(srcHash);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	UpdateInfo updateInfo;
	/**
	 * Built during activity construction on the main thread, so this Handler binds to the main
	 * looper.
	 */
	Handler handler = new UpdateHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		AQuery query = new AQuery(this);
		query.ajax(versionCheckUrl, JSONObject.class, new UpdateCallback(this));
	}
}

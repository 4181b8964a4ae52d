/*
 * Handles the update dialog's update button. When external storage is mounted, it starts
 * downloading updateInfo's versionUrl through the splash screen; otherwise it only shows a short
 * toast.
 */
package com.welvitor.ot;

import android.os.Environment;
import android.view.View;
import android.widget.Toast;

class DownloadClickListener implements View.OnClickListener
{
    final AppSplash splash;
    
    DownloadClickListener(AppSplash appsplash){
        splash = appsplash;
    }
    public void onClick(View view){
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            splash.startDownload(splash.updateInfo.getVersionUrl());
        } else
        {
            Toast.makeText(splash, "SD\u5361\u4E0D\u53EF\u7528\uFF0C\u8BF7\u63D2\u5165SD\u5361", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Runs on the main thread when UpdateCallback sends any message. It shows the update dialog if the
 * server version is newer; otherwise it verifies the package hash and either opens MainActivity or
 * shows a toast.
 */
package com.welvitor.ot;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class UpdateHandler extends Handler {
    final AppSplash splash;

    UpdateHandler(AppSplash appsplash) {
        super();
        splash = appsplash;
    }

    @Override
    public void handleMessage(Message message) {
        if(splash.needsUpdate())
            splash.showUpdateDialog();
        else
        if(!splash.verifyApkHash())
            Toast.makeText(splash.getApplicationContext(), "\u5E94\u7528\u6821\u9A8C\u4E0D\u901A\u8FC7\uFF0C\u8BF7\u91CD\u65B0\u5B89\u88C5\uFF01", Toast.LENGTH_LONG).show();
        else
            splash.startMainActivity();
    }
}

/*
 * Handles the update dialog's second button. It opens UpdateVersionActivity with updateInfo's
 * download page as the downloadPage extra, then finishes the splash screen.
 */
package com.welvitor.ot;

import android.content.Intent;
import android.view.View;

class UpdateDetailClickListener
    implements View.OnClickListener
{

    public void onClick(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("downloadPage", splash.updateInfo.getDownloadPage());
        intent.setClass(splash, UpdateVersionActivity.class);
        splash.startActivity(intent);
        splash.finish();
    }

    final AppSplash splash;

    UpdateDetailClickListener(AppSplash appsplash)
    {
        super();
        splash = appsplash;
    }
}

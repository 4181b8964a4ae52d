/*
 * Run on the splash handler's thread, it closes the progress dialog and starts the installer.
 */
package com.welvitor.ot;

class InstallRunnable
    implements Runnable
{
    final AppSplash splash;

    public void run()
    {
        splash.progressDialog.cancel();
        splash.installApk();
    }

    InstallRunnable(AppSplash appsplash)
    {
        super();
        splash = appsplash;
    }
}

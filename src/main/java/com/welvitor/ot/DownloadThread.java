/*
 * Downloads the update package on a background thread with an HttpClient GET, writing it to
 * app_update.apk in the external storage root and replacing any earlier copy. The splash's
 * progressDialog gets the reported content length as its max and the running byte total as its
 * progress. Success calls onDownloadComplete; a protocol or I/O error calls onDownloadFailed, and
 * both post back to the splash handler.
 */
package com.welvitor.ot;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadThread extends Thread{

    final AppSplash splash;

    private final String url;

    DownloadThread(AppSplash appsplash, String url) {
        super();
        splash = appsplash;
        this.url = url;
    }

	@Override
    public void run() {
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpResponse response = null;
    	HttpGet httpget = new HttpGet(url);
    	try{
    		response = httpclient.execute(httpget);
    		HttpEntity entity = response.getEntity();
    		// The long content length is cast to int because the dialog's max and progress are
    		// ints counted in bytes.
    		int filesize = (int)entity.getContentLength();
            splash.progressDialog.setMax(filesize);
            InputStream inputstream = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if(inputstream != null)
            {
            	int total = 0;
                File file = new File(Environment.getExternalStorageDirectory(), "app_update.apk");
                fileOutputStream = new FileOutputStream(file);
                byte buffer[] = new byte[2048];
                int count = -1;
                // read returns -1 only at end of stream; after reads of 2048 and 500 bytes, total
                // and the shown progress are 2548.
                while((count = inputstream.read(buffer)) != -1)
                {
                    fileOutputStream.write(buffer, 0, count);
                    total += count;
                    splash.progressDialog.setProgress(total);
                }
            }
            fileOutputStream.flush();
            if(fileOutputStream != null)
            {
                fileOutputStream.close();
            }
            splash.onDownloadComplete();
    	} catch(ClientProtocolException e)
        {
            e.printStackTrace();
            splash.onDownloadFailed();
        } catch(IOException e) {
            e.printStackTrace();
            splash.onDownloadFailed();
        }
    }

}

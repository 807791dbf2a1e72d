// The device's download manager: Robolectric's records a request and does nothing. As the platform's, this one fetches
// the request's address into its destination on a worker thread, answers its status, size and local Uri to a query by
// id (Robolectric's query reads them from the request), has the media scanner take the file when the request allows
// scanning, then broadcasts ACTION_DOWNLOAD_COMPLETE with the id to the program that asked. HTTPS goes with the
// device's trust (SocialNetworkHost.trust). A Robolectric shadow that ProgramTestRunner registers (so also for ./start).
package com.teltario.host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DeviceDownloads extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(final DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest shadow = Shadow.extract(request);
        final Application app = RuntimeEnvironment.getApplication();
        shadow.setStatus(DownloadManager.STATUS_PENDING);
        new Thread("download " + id) {
            @Override
            public void run() {
                File file = new File(shadow.getDestination().getPath());
                boolean opened = false;
                shadow.setStatus(DownloadManager.STATUS_RUNNING);
                try {
                    URLConnection connection = new URL(shadow.getUri().toString()).openConnection();
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        opened = true;
                        shadow.setTotalSize(connection.getContentLengthLong());
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            shadow.setBytesSoFar(shadow.getBytesSoFar() + n);
                        }
                    }
                    if (ReflectionHelpers.<Boolean>getField(request, "mScannable")) {
                        MediaScannerConnection.scanFile(app, new String[] {file.getPath()}, null, null);
                    }
                    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    if (opened) {
                        file.delete();
                    }
                    shadow.setStatus(DownloadManager.STATUS_FAILED);
                }
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }.start();
        return id;
    }
}

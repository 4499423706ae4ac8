package com.quickblox.content;

import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.server.QBServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the QuickBlox SDK: uploads files to and downloads them from the in-process
 * service (QBServer), which keeps their bytes by uid. Progress (up to 100) comes on the main
 * looper before the result. An upload fails when a test asks QBServer to fail the next "upload".
 */
public class QBContent {

    public static Performer<QBFile> uploadFileTask(final File file, final boolean publicAccess, final String tags, final QBProgressCallback progressCallback) {
        return new Performer<QBFile>() {
            @Override
            protected QBFile execute() throws QBResponseException {
                QBServer.failIfAsked("upload");
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        long length = Math.max(file.length(), 1);
                        byte[] buffer = new byte[8192];
                        int read;
                        int reported = -1;
                        while ((read = in.read(buffer)) != -1) {
                            content.write(buffer, 0, read);
                            int progress = (int) Math.min(100, content.size() * 100L / length);
                            if (progressCallback != null && progress != reported && progress < 100) {
                                reported = progress;
                                progressCallback.onProgressUpdate(progress);
                            }
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new QBResponseException("File can't be read: " + e.getMessage());
                }
                String uid = QBServer.putFile(content.toByteArray());
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(100);
                }
                return new QBFile(uid);
            }
        };
    }

    public static Performer<InputStream> downloadFile(final String uid, final QBProgressCallback progressCallback, final Bundle params) {
        return new Performer<InputStream>() {
            @Override
            protected InputStream execute() throws QBResponseException {
                byte[] content = QBServer.getFile(uid);
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(100);
                }
                return new ByteArrayInputStream(content);
            }
        };
    }
}

/*
 * Keeps one shared instance that copies picked or captured media into a hidden folder on external
 * storage, uploads it through ChatHelper, and then renames the local copy after the file uid the
 * server returns. init must supply an Activity before any method that uses its content resolver.
 * createFolder must set contentFolder before any path is built, since every stored path is the
 * external storage root, contentFolder and a file name. The inner Uploader carries one upload.
 * Chat uploads attach the uid to a message, send it, save it through DBController and clear the
 * pos entries in loadingViews and toLoad, while dialog-image uploads hand the uid to a
 * RequestListener.
 */
package com.Belvonex.main.qBlox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.Belvonex.main.Const;
import com.Belvonex.main.model.FNChatMessage;
import com.Belvonex.main.utils.DBController;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ChatContent {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same activity, attachment and maps.
     */
    private static ChatContent ourInstance = new ChatContent();
    /**
     * Spinner views keyed by the pos given to upload; an upload callback hides and removes the
     * entry for its pos on both success and error.
     */
    public HashMap<Integer, View> loadingViews = new HashMap<>();
    /**
     * Pending flags keyed by upload pos; within this class entries are only removed, by the upload
     * callbacks.
     */
    public HashMap<Integer, Boolean> toLoad = new HashMap<>();
    /**
     * Holds the uid of the file just uploaded while a success callback builds the attachment, and
     * is reset to null at the end of that callback.
     */
    private String attachment;
    /**
     * Hidden folder name under external storage, set by createFolder; it is static so
     * CreateGroupDialog can build the same temp photo path.
     */
    public static String contentFolder;
    private Activity activity;
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_LOCATION = "location";

    private ChatContent() {

    }

    public String getAttachment() {
        return attachment;
    }

    /**
     * File.delete signals failure by returning false rather than throwing, so a missing path just
     * leaves nothing to delete.
     */
    public void removeTempFile(String path) {
        File file = new File(path);
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public static ChatContent getInstance() {
        return ourInstance;
    }


    /**
     * pos names the chat row whose entries in loadingViews and toLoad are cleared when the upload
     * finishes.
     */
    public void upload(String filePath, String type, int pos, QBChatMessage message) {
        new Uploader(filePath, type, pos, message).upload();
    }

    public void uploadDialogImg(String filePath, QBChatDialog dialog, RequestListener listener) {
        new Uploader(filePath, dialog, listener).uploadDialogImage();
    }

    public void init(Activity activity) {
        this.activity = activity;
    }


    public Bitmap prepareImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        ContentResolver resolver = activity.getContentResolver();
        Bitmap myBitmap = null;
        try {
            myBitmap = BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse(path)), null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return myBitmap;
    }


    /**
     * Copies the source URI into contentFolder under name in 1024-byte chunks, replacing any
     * earlier file of that name because append is false. An IOException ends the copy quietly and
     * the caller is not told.
     */
    void saveFile(Uri sourceUri, final String name) {
        String destinationFilename = android.os.Environment.getExternalStorageDirectory().getPath() + File.separatorChar + contentFolder + File.separatorChar + name;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(activity.getContentResolver().openInputStream(sourceUri));
            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
            byte[] buf = new byte[1024];
            int len = bis.read(buf);
            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Used after a successful upload so the local copy carries the server uid as its name.
     */
    private void renameFile(String from, String to) {
        File oldName = new File(from);
        File newName = new File(to);
        oldName.renameTo(newName);
    }


    /**
     * The leading dot hides the folder, and the .nomedia file keeps the Android media scanner from
     * listing its images and audio in galleries. The marker is only made together with a new
     * folder, so an existing folder is left as it is.
     */
    public void createFolder() {
        contentFolder = "." + Const.appName;
        File f = new File(android.os.Environment.getExternalStorageDirectory(), contentFolder);
        if (!f.exists()) {
            f.mkdirs();
            File baseDirectory = new File(android.os.Environment.getExternalStorageDirectory(), contentFolder);
            File nomediaFile = new File(baseDirectory, ".nomedia");
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row for the URI, or returns null when the
     * query gives no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }
        return res;
    }

    /**
     * Scales by screen density: with a density of 2.0, 16 dp becomes 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }


    /**
     * One upload per instance. The message constructor feeds upload, while the dialog constructor
     * feeds uploadDialogImage, leaving message null and pos at 0.
     */
    class Uploader {

        private String filePath;
        String type = TYPE_IMAGE;
        private final QBChatMessage message;
        private String name;
        private int pos;
        private RequestListener requestListener;
        private QBChatDialog dialog;

        public Uploader(String filePath, QBChatDialog dialog, RequestListener requestListener) {
            this.filePath = filePath;
            this.message = null;
            this.requestListener = requestListener;
            this.dialog = dialog;
        }

        /**
         * Chat uploads get an empty onSuccess and the default empty onError, so their failures are
         * handled only by the map cleanup in upload.
         */
        public Uploader(String filePath, String type, int pos, QBChatMessage message) {
            this.filePath = filePath;
            this.message = message;
            this.type = type;
            this.requestListener = new RequestListener() {
                @Override
                public void onSuccess(Object object) {

                }
            };
            this.pos = pos;
        }


        /**
         * Every type except TYPE_AUDIO, including TYPE_LOCATION, is stored as .png. For message id
         * abc with TYPE_AUDIO the copy is abc.mp3, and after success it becomes the uid plus .mp3
         * in the same folder.
         */
        public void upload() {
            String ext = ".png";
            if (type.equals(TYPE_AUDIO)) ext = ".mp3";
            name = message.getId() + ext;
            saveFile(Uri.parse(filePath), name);
            final String finalExt = ext;
            ChatHelper.getInstance().sendAttachment(android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + name, pos, new QBEntityCallback<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle bundle) {
                    attachment = qbFile.getUid();
                    renameFile(android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + name,
                            android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + attachment + finalExt);
                    QBAttachment qbA = new QBAttachment(type);
                    qbA.setId(attachment);
                    qbA.setName(attachment);
                    // With a null uid the message keeps its earlier attachments and is still sent
                    // and saved.
                    if (attachment != null) {
                        message.getAttachments().clear();
                        message.addAttachment(qbA);
                    }
                    // The message goes out with the new attachment first; the row's spinner and
                    // pending flag are cleared and the message is written to DBController
                    // afterwards.
                    ChatHelper.getInstance().sendMessage(message);
                    // A row that was never shown has no view registered for pos.
                    if (loadingViews.get(pos) != null)
                        loadingViews.get(pos).setVisibility(View.GONE);
                    loadingViews.remove(pos);
                    toLoad.remove(pos);
                    DBController.getInstance().saveMessage(new FNChatMessage(message));
                    // Clearing the shared field stops getAttachment from returning this upload's
                    // uid later.
                    attachment = null;
                }

                @Override
                public void onError(QBResponseException e) {
                    // The row's upload ends here too: its spinner goes and pos is no longer pending.
                    if (loadingViews.get(pos) != null)
                        loadingViews.get(pos).setVisibility(View.GONE);
                    loadingViews.remove(pos);
                    toLoad.remove(pos);
                    requestListener.onError();
                }
            });
        }

        /**
         * Names the copy after the dialog id, for example 123.png, and after success renames it to
         * the uid with .png. The uid passed to the listener is the only result the caller gets.
         */
        public void uploadDialogImage() {
            name = dialog.getDialogId() + ".png";
            saveFile(Uri.parse(filePath), name);
            ChatHelper.getInstance().sendAttachment(android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + name, pos, new QBEntityCallback<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle bundle) {
                    attachment = qbFile.getUid();
                    renameFile(android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + name,
                            android.os.Environment.getExternalStorageDirectory() + File.separator + contentFolder + File.separator + attachment + ".png");
                    QBAttachment qbA = new QBAttachment(TYPE_IMAGE);
                    qbA.setId(attachment);
                    qbA.setName(attachment);
                    requestListener.onSuccess(attachment);
                    attachment = null;
                }

                @Override
                public void onError(QBResponseException e) {
                    // pos 0 would stay pending for the chat rows otherwise.
                    toLoad.remove(pos);
                    requestListener.onError();
                }
            });
        }
    }

    /**
     * Upload callback: onSuccess receives the file uid as an Object, and onError may be overridden
     * but does nothing by default.
     */
    public abstract static class RequestListener {
        public abstract void onSuccess(Object object);

        public void onError() {

        }
    }
}

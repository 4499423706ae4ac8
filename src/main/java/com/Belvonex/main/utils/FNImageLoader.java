/*
 * Downloads skin images and caches them as PNG files in the app-private "img" directory, then
 * reads them back as bitmaps. Each image's download URL is stored as a skin property in
 * DBController. An image name is a "cls property" string: it is split on its space to look up the
 * URL and used whole as the file name. The loadAll methods fill parallel lists of names and URLs,
 * then start a chain of GetAllImages tasks. That chain downloads one image at a time, from the
 * last index to the first, and calls the listener when it ends. loadImage downloads a single image
 * into an ImageView and caches it.
 */
package com.Belvonex.main.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Interaction;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNImageLoader {

    private static FNImageLoader fnImageLoader ;
    /**
     * images.get(i) holds the URL for names.get(i). pos is the index the running task reads and is
     * shared by the whole chain, so a new loadAll during a chain replaces what the chain reads.
     */
    private ArrayList<String> images;
    private ArrayList<String> names;
    private int pos = 0;
    private Interaction.RequestListener onFinish;

    private FNImageLoader() {
    }

    public static FNImageLoader getInstance() {
        if (fnImageLoader == null) {
            fnImageLoader = new FNImageLoader();
        }
        return fnImageLoader;
    }

    public void loadAll (Interaction.RequestListener onFinish) {
        this.onFinish = onFinish ;
         images = new ArrayList<>();
         names = new ArrayList<>(Arrays.asList(FNskin.images));
         for (String s: names) {
             // Each name must contain a space; a name without one makes name[1] throw.
             String [] name = s.split(" ");
             images.add(DBController.getInstance().getSkinProperty(name[0], name[1]));
         }
        // The chain starts at the last index. With an empty list pos is -1: the download fails
        // inside the try, and onPostExecute sees pos <= 0 and calls the listener at once.
        pos = images.size() - 1;
        new GetAllImages().execute();

    }

  public void loadAll (ArrayList<String> updates, Interaction.RequestListener onFinish) {
        this.onFinish = onFinish;
        // Keeps the caller's list itself, which the tasks read later.
        names = updates;
      images = new ArrayList<>();
      for (String s: names) {
        String [] name = s.split(" ");
        images.add(DBController.getInstance().getSkinProperty(name[0], name[1]));
      }
      pos = images.size() - 1;
      new GetAllImages().execute();
  }

    // Downloads the images one by one, from the last index down to the first
    private class GetAllImages extends AsyncTask<Object, Object, Object> {
        private Bitmap bitmap;

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Stored URLs are URL-decoded before use. Any failure, including a malformed URL,
                // leaves bitmap null, so that entry is not saved.
                URL url = new URL(URLDecoder.decode(images.get(pos), "UTF-8"));
                URLConnection conn = url.openConnection();
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            } catch (Exception ex) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            if (bitmap != null) saveToImageDir(bitmap, names.get(pos));
            // A task starts the next one only from onPostExecute, so downloads never overlap. With
            // three names they run at 2, 1, 0, and the listener fires after index 0.
            if (pos <= 0){
                FNImageLoader.this.onFinish.onReceived(null);
            }
            else {
                pos--;
                new GetAllImages().execute();
            }
        }
    }

    /**
     * Writes to the file "filename.png" in the private img directory, replacing any earlier file
     * of that name. Returns "success", or null when writing fails.
     */
    public static String saveToImageDir(Bitmap bitmap, String filename){
      String stored = null;
      File dir = new ContextWrapper(FNApplication.getAppContext()).getDir("img", Context.MODE_PRIVATE);
      dir.mkdir();
      File dest = new File(dir.getAbsoluteFile(), filename + ".png");

      try {
        FileOutputStream out = new FileOutputStream(dest);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
        stored = "success";
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      return stored;
    }

    /**
     * Returns null when the external storage root does not exist; otherwise a File in the private
     * img directory. The name is appended to the directory path directly, so callers pass one that
     * starts with "/".
     */
    public static File getImage(String imagename) {

        File mediaImage = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root);
            if (!myDir.exists())
                return null;
          File directory = new ContextWrapper(FNApplication.getAppContext()).getDir("img", Context.MODE_PRIVATE);
          mediaImage = new File(directory.getAbsolutePath() +  imagename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaImage;
    }

    /**
     * Returns null when the file is missing or cannot be decoded, or when getImage returned null.
     */
    public Bitmap getBitmap(String imageName){
        File f = getImage("/" + imageName + ".png");
        Bitmap b = null ;
        String path = null;
        try {
            path = f.getAbsolutePath();
            b = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b ;
    }
  /**
   * Tests for the image by decoding the whole file, so a file that exists but is not a readable
   * image counts as missing.
   */
  public static boolean checkIfImageExists(String imageName)
  {

    File f = getImage("/" + imageName + ".png");
    String path = null;
    Bitmap b = null;

    try {
      path = f.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (path != null){
    b = BitmapFactory.decodeFile(path);
    }
    return b != null && !b.equals("");
  }

    public void loadImage (String name, ImageView imageView){
        String [] imgName = name.split(" ");
        // Unlike loadAll, this passes the stored URL through without URL-decoding.
        new GetImages(DBController.getInstance().getSkinProperty(imgName[0], imgName[1]),imageView, name).execute();
    }

  private class GetImages extends AsyncTask<Object, Object, Object> {
    private Bitmap bitmap;
    private String requestUrl, imgName;
    private ImageView imgView;
    private GetImages(String requestUrl, ImageView imgView, String imgName) {
      this.requestUrl=requestUrl;
      this.imgName = imgName;
      this.imgView = imgView;
    }

    @Override
    protected Object doInBackground(Object... objects) {
      try {
        URL url = new URL(requestUrl);
        URLConnection conn = url.openConnection();
        bitmap = BitmapFactory.decodeStream(conn.getInputStream());
      } catch (Exception ex) {
      }
      return null;
    }
    @Override
    protected void onPostExecute(Object o) {
     // The view is set even when the download failed, which leaves it with no image.
     if (imgView != null) imgView.setImageBitmap(bitmap);
      if (bitmap != null) saveToImageDir(bitmap, imgName);
    }
  }
}

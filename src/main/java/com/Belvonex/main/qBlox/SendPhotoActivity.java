/*
 * Previews one picture before it is sent and hands it back to the caller with a caption. On
 * creation it immediately opens either the image chooser or the camera, depending on the
 * isImageSelect extra, and onActivityResult shows the returned picture through
 * ChatContent.prepareImage. The camera writes to a fixed temp_photo.png under
 * ChatContent.contentFolder on external storage, and the same path is rebuilt when the photo
 * arrives. The send button ends with RESULT_OK, the cancel handler with RESULT_CANCELED, and the
 * repeat handler opens the same source again.
 */
package com.Belvonex.main.qBlox;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.Belvonex.main.R;
import com.Belvonex.main.qBlox.frag.ChatBase;
import com.Belvonex.main.utils.FNskin;

import java.io.File;

public class SendPhotoActivity extends AppCompatActivity
{
    private ChatContent chatContent;
    private Uri imageUri;
    /**
     * Request codes local to this activity; onActivityResult tells the two sources apart by them.
     */
    private static final int MAKE_PHOTO_REQUEST = 201;
    private static final int PICK_IMAGE_REQUEST = 202;
    /**
     * Must match the extra that ChatBase.sendImage sets; when it is missing the camera is used.
     */
    private static final String IS_IMG_PARAM = "isImageSelect";
    private boolean isImage = false;
    private int type;
    private ImageView photoSample;
    private EditText editText;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        photoSample = (ImageView) findViewById(R.id.photoSample);
        chatContent = ChatContent.getInstance();
        // init runs here, before any prepareImage call in onActivityResult.
        chatContent.init(this);
        isImage = getIntent().getBooleanExtra(IS_IMG_PARAM, false);

        editText = (EditText) findViewById(R.id.editText);
        ImageView send = (ImageView) findViewById(R.id.send);
        // Tints the send icon with the skin's color and the text field's background light gray.
        send.getDrawable().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        editText.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

        // The status bar is recolored only from API 23 up; older versions keep the theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blackBack));
        }

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // For a picked image the URI goes back as the intent data; for a camera photo only
                // the caption is returned.
                if (isImage)
                {

                    Intent intent = new Intent();
                    intent.setData(imageUri);
                    intent.putExtra("caption", editText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("caption", editText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();

                }
            }
        });
        // Runs last, after the views and the send listener exist, so a result can be shown when it
        // arrives.
        goNext();

    }

    private void takePhoto()
    {


        // Every capture overwrites this same file.
        final File file = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + ChatContent.contentFolder + File.separator + "temp_photo.png");

        // This URI is handed only to the camera; the field of the same name is set in
        // onActivityResult.
        Uri imageUri = Uri.fromFile(file);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, MAKE_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled pick or an empty result leaves the current preview and imageUri unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null)
        {
            // The type tells a picture picked from the gallery from one taken with the camera.
            type = ChatBase.TYPE_IMAGE;
            imageUri = data.getData();
            // filePath holds a URI string, not a plain filesystem path.
            filePath = imageUri.toString();
            photoSample.setImageBitmap(chatContent.prepareImage(filePath));

        }
        else if (requestCode == MAKE_PHOTO_REQUEST && resultCode == RESULT_OK)
        {
            type = ChatBase.TYPE_PHOTO;
            // Must stay the same path as in takePhoto; the photo is read from this file, not from
            // the result data.
            imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder +
                    File.separator + "temp_photo.png"));
            filePath = imageUri.toString();
            photoSample.setImageBitmap(chatContent.prepareImage(filePath));
        }

    }

    private void goNext()
    {
        if (isImage)
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        }
        else
        {
            takePhoto();
        }
    }

    public void onCancelClick(View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onRepeatClick(View view)
    {
        // Reopens the same source; the old preview stays until a new result arrives.
        goNext();
    }
}

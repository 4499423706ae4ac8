/*
 * Lets the user name a new group chat and optionally pick its picture from the camera or the
 * gallery, previewed in photoSample. The chosen image is kept as a URI string in filePath.
 * onNextClick builds a group QBChatDialog, stores it in ChatHelper and, when filePath is set,
 * uploads the picture through ChatContent before moving on. goNext then opens SelectUsers for a
 * result, and a RESULT_OK from it closes this screen too.
 */
package com.Belvonex.main.qBlox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.custom.RoundedImageView;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;

import java.io.File;

public class CreateGroupDialog extends AppCompatActivity {

    /**
     * Request codes told apart in onActivityResult; the camera permission request uses 100
     * instead.
     */
    private static final int MAKE_PHOTO_REQUEST = 301;
    private static final int PICK_IMAGE_REQUEST = 302;
    private static final int MEMBERS_SELECT = 303;
    private ChatContent chatContent;
    private ImageView photoSample;
    private Uri imageUri;
    private View imageLoading;
    private String photoId;
    private QBChatDialog dialog;
    private String filePath;
    private RoundedImageView groupImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_dialog);
        photoSample  = (ImageView) findViewById(R.id.photoSample);
        chatContent = ChatContent.getInstance();
        // Points the shared ChatContent at this activity, so prepareImage and saveFile read
        // through its content resolver; this must happen before any preview is decoded.
        chatContent.init(this);
        imageLoading = findViewById(R.id.imageLoading);
        photoSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAttachmentDialog();
            }
        });

    }

    public void onPhotoClick(View view) {
    }

    /**
     * Without camera permission on API 23 and above, the permission is asked for, again after a
     * first refusal. The request uses code 100, which onRequestPermissionsResult checks.
     */
    public void sendPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                takePhoto();
            }
        } else {
            takePhoto();
        }
    }
    /**
     * Only the first result of request 100 is checked; a refusal does nothing until the user picks
     * the photo option again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takePhoto();
                }
        }
    }

    /**
     * The camera writes its picture to temp_photo.png in ChatContent.contentFolder, the same path
     * onActivityResult rebuilds, so contentFolder must already be set.
     */
    private void  takePhoto(){
        Uri imageUri = Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder  + File.separator  +   "temp_photo.png"));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, MAKE_PHOTO_REQUEST);
    }

    /**
     * Reuses the chat attachment layout with the location option and its separator hidden, leaving
     * camera, gallery and cancel; each choice dismisses the dialog after starting its action.
     */
    private void sendAttachmentDialog() {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.chat_attachment_dialog, null);

        TextView tv = (TextView)dialogView. findViewById(R.id.cancelTxt);
        tv.setTextColor(Color.BLACK);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        dialogView.findViewById(R.id.attachmentPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               sendPhoto();
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.attachmentImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImage();
                alertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.attachmentLocation).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lowSeparator).setVisibility(View.GONE);
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The chooser result returns under PICK_IMAGE_REQUEST with the picked content URI in
     * data.getData().
     */
    private void sendImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    /**
     * Both image branches keep the URI as a string, because prepareImage and later saveFile parse
     * filePath back with Uri.parse. A camera result carries no URI, so its path is rebuilt from
     * the file handed to the camera. Cancelled results change nothing, so an earlier choice stays
     * in filePath.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            filePath = String.valueOf(imageUri);
            photoSample.setImageBitmap(chatContent.prepareImage(filePath));
        } else if (requestCode == MAKE_PHOTO_REQUEST && resultCode == RESULT_OK) {
            imageUri = Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder + File.separator +  "temp_photo.png"));
            filePath = String.valueOf(imageUri);
            photoSample.setImageBitmap(chatContent.prepareImage(filePath));
        } else if(requestCode == MEMBERS_SELECT && resultCode == RESULT_OK){
            finish();
        }
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    /**
     * An empty name shows an error and puts the keyboard on the name field, building nothing.
     * Otherwise RESULT_OK is set before any upload, and the dialog gets a temporary id from the
     * millisecond clock, which also names the uploaded copy, for example 1234.png.
     */
    public void onNextClick(View view) {

        final EditText chatNameET = (EditText) findViewById(R.id.dialogName);
        if (chatNameET.getText().toString().isEmpty()) {
            Const.showErrorDialog(this, getString(R.string.enterChatName));
            chatNameET.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(chatNameET, InputMethodManager.SHOW_IMPLICIT);
        } else {
            setResult(RESULT_OK);
            dialog = DialogUtils.buildDialog(chatNameET.getText()
                    .toString(),QBDialogType.GROUP, null);
            dialog.setDialogId(String.valueOf(System.currentTimeMillis()));
            // Stored before the upload so ChatHelper holds the dialog even if the picture fails;
            // on success it is stored again with its photo set.
            ChatHelper.getInstance().setDialog(dialog);
            if (filePath != null) {
                imageLoading.setVisibility(View.VISIBLE);
                chatContent.uploadDialogImg(filePath, dialog, new ChatContent.RequestListener() {
                    @Override
                    public void onSuccess(Object object) {
                        photoId = (String) object;
                        dialog.setPhoto(photoId);
                        imageLoading.setVisibility(View.GONE);
                        ChatHelper.getInstance().setDialog(dialog);
                        // Clearing filePath keeps a later tap on Next from uploading the same
                        // picture again.
                        filePath = null;
                        goNext();
                    }

                    @Override
                    public void onError() {
                        // On failure the preview and filePath are cleared and goNext is not
                        // called, so the next tap on Next goes on without a picture.
                        imageLoading.setVisibility(View.GONE);
                        filePath = null;
                        photoSample.setImageDrawable(null);
                        Toast.makeText(CreateGroupDialog.this, "Loading Error", Toast.LENGTH_SHORT).show();
                        super.onError();
                    }
                });
            } else {
                goNext();
            }
        }
    }

    /**
     * SelectUsers reports back as MEMBERS_SELECT in onActivityResult.
     */
    private void goNext() {
        startActivityForResult(new Intent(this, SelectUsers.class), MEMBERS_SELECT);
    }
}

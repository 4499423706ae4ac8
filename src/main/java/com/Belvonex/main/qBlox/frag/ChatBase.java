/*
 * Base chat fragment that adds attachments, hold-to-record voice messages and paid SMS sending to
 * a chat screen. The attachment dialog starts the camera or gallery flow through
 * SendPhotoActivity, or reads the last known location and wraps it in a chat message. Finished
 * voice notes and location messages go to the sendAudioMessage and onLocationSend hooks, and a
 * newly created dialog to updateChat; all three have empty bodies here. For SMS,
 * getDestinationPhoneAsync fills smsDestinationNumber, confirmSmsDialog shows the sender, receiver
 * and price, and sendSMS posts the text, creating a dialog first when the current one has a single
 * occupant.
 */
package com.Belvonex.main.qBlox.frag;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.qBlox.ChatContent;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.qBlox.SendPhotoActivity;
import com.Belvonex.main.utils.FNskin;
import com.android.volley.VolleyError;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatBase extends BaseFrag
{

    protected ImageView attachmentBtn;
    /**
     * Stays -1 until sendPhoto sets it; TYPE_IMAGE and TYPE_PHOTO are also used by
     * SendPhotoActivity.
     */
    protected int type = -1;
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_PHOTO = 1;
    protected QBChatDialog qbDialog;
    /**
     * Same file name that SendPhotoActivity has the camera write to.
     */
    public static final String TEMP_PHOTO = "temp_photo.png";
    /**
     * Request code for the camera flow; the gallery flow in sendImage uses 101. 101 is also the
     * location permission code, but that code goes to onRequestPermissionsResult, not to activity
     * results, so the two never meet.
     */
    public static final int MAKE_PHOTO_REQUEST = 102;
    /**
     * Non-null between startRec and stopRec, and after a failed prepare until the next stopRec.
     */
    private MediaRecorder mRecorder;
    /**
     * Each recording overwrites this file; its content is MPEG-4 with AAC, whatever the extension
     * says.
     */
    private static final String TEMP_AUDIO = "tempRec.mp3";
    private View myLocation;
    public ImageView recAudio;
    protected boolean isGroup = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recAudio = (ImageView) view.findViewById(R.id.recAudio);


        // Recording indicator, shown while the button is held.
        recording = view.findViewById(R.id.recording);
        attachmentBtn = (ImageView) view.findViewById(R.id.attachment);
        attachmentBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a network the tap does nothing.
                if (Const.isConnectedNetwork())
                {
                    sendAttachmentDialog();
                }
            }

        });


        recAudio.setOnTouchListener(new View.OnTouchListener()
        {
            int recWidth, recHeight;


            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // ACTION_DOWN shows the indicator and starts recording once its slide-in ends;
                // ACTION_UP hides it, then stops and sends.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        if (Const.isConnectedNetwork())
                        {
                            recording.setVisibility(View.GONE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
                            animation.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    recording.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {

                                }
                            });
                            recording.startAnimation(animation);
                            // Stop runs at once; the slide-out animation only hides the view.
                            stopRec();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (Const.isConnectedNetwork())
                        {
                            recHeight = recAudio.getLayoutParams().height;
                            recWidth = recAudio.getLayoutParams().width;
                            recording.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
                            animation.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    // Recording begins only when the slide-in finishes.
                                    startRec();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {

                                }
                            });
                            recording.startAnimation(animation);

                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, keeps the later ACTION_UP coming to
                // this listener.
                return true;
            }
        });
    }


    private View recording;

    /**
     * The file URI is passed on only after stop and release, so the file is complete when it is
     * sent. A stop that fails (nothing recorded yet) still releases the recorder.
     */
    private void stopRec()
    {
        try
        {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            sendAudioMessage(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder +
                    File.separator + TEMP_AUDIO)).toString());
        } catch (Exception e)
        {
            e.printStackTrace();
            if (mRecorder != null)
            {
                mRecorder.release();
                mRecorder = null;
            }
        }

    }

    protected void sendAudioMessage(String filePath)
    {

    }

    private void startRec()
    {
        // A new recorder for every press. The setters run in the order MediaRecorder requires:
        // source, then format, then output file and encoder, then prepare and start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder +
                File.separator + TEMP_AUDIO);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try
        {

            mRecorder.prepare();
            mRecorder.start();

        } catch (Exception e)
        {
            // A failure is only printed; the recorder stays assigned, and stopRec releases it.
            e.printStackTrace();
        }

    }

    /**
     * Returns the location used, or null when permission had to be requested or no cached fix
     * exists.
     */
    public Location sendLocation()
    {
        Location loc = null;
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
        {
            // The request is made only when both fine and coarse are denied; either one alone is
            // enough to read a location.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Asked again after a first refusal too.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
            }
            else
            {
                // Uses cached fixes only, the passive provider first and then GPS; no new fix is
                // requested.
                loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (loc == null)
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A null location is passed on too and ignored there.
                prepareLocation(loc);
            }
        }
        return loc;
    }


    public void sendPhoto()
    {

        // Set before the permission check, so it holds while the permission dialog is up as well.
        type = TYPE_PHOTO;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 the camera permission is checked at run time; earlier versions go
            // straight to takePhoto.
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
            else
                takePhoto();
        }
        else
            takePhoto();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:
                // Only the first entry is checked: the camera for 100, fine location for 101.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    takePhoto();
                }
                break;
            case 101:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // sendLocation runs again and now reads the location; its return value is
                    // dropped here.
                    sendLocation();
                }
                break;
            default:
                break;
        }
    }

    private void takePhoto()
    {
        // No isImageSelect extra is set, so SendPhotoActivity opens the camera.
        Intent previewPhoto = new Intent(getActivity(), SendPhotoActivity.class);
        startActivityForResult(previewPhoto, MAKE_PHOTO_REQUEST);
    }

    private void prepareLocation(@Nullable Location location)
    {
        if (location != null)
        {
            // Coordinates go as string properties through string concatenation; for example a
            // latitude of 48.85 becomes "48.85".
            QBChatMessage chatMessage = ChatHelper.getInstance().prepareMessage("Location");
            chatMessage.setProperty("type", "location");
            chatMessage.setProperty("latitude", location.getLatitude() + "");
            chatMessage.setProperty("longitude", location.getLongitude() + "");
            // The message is only prepared here; sending is left to onLocationSend.
            onLocationSend(chatMessage);
        }
    }

    protected void onLocationSend(QBChatMessage chatMessage)
    {

    }


    private void sendAttachmentDialog()
    {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.chat_attachment_dialog, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.cancelTxt);
        tv.setTextColor(Color.BLACK);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        // Each option closes the dialog after starting its action; cancel only closes it.
        alertDialog.show();
        dialogView.findViewById(R.id.attachmentPhoto).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendPhoto();
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.attachmentImage).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendImage();
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.attachmentLocation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendLocation();
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
    }

    private void sendImage()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The isImageSelect extra makes SendPhotoActivity open the gallery chooser itself; the
        // result returns under request code 101.
        Intent previewPhoto = new Intent(getActivity(), SendPhotoActivity.class);
        previewPhoto.putExtra("isImageSelect", true);
        startActivityForResult(previewPhoto, 101);
    }

    protected void sendSMS(final String msg)
    {
        QBChatDialog qbDialog = ChatHelper.getInstance().getDialog();
        // A single-occupant dialog goes through createDialogAndSend, which gets a two-occupant
        // dialog back. Otherwise the text is posted to smsDestinationNumber and the reply is only
        // logged.
        if (qbDialog.getOccupants().size() == 1)
            createDialogAndSend(msg);
        else
        {
            // Null while getDestinationPhoneAsync has not yet answered, in which case nothing is
            // sent.
            if (smsDestinationNumber != null)
            {
                String dest = smsDestinationNumber;
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("number", Const.getLogin());
                post.put("message", msg);
                post.put("destination", dest);
                // The endpoint is SEND_SMS with the app id formatted in; createDialogAndSend
                // builds the same request body.
                final String url = String.format(Const.SEND_SMS, Const.APP_ID);
                Interaction.getInstance().sendRequestA(false, url, post, new Interaction.RequestListener()
                {
                    @Override
                    public void onReceived(JSONObject jsonObject)
                    {
                        Logger.d(jsonObject + "");

                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        super.onError(error);
                        Logger.e(error + "");

                    }
                });
            }
        }
    }

    private void createDialogAndSend(String msg)
    {
        // Stays true until the request returns, and is cleared alike on success, on failure and on
        // bad JSON.
        blockBack = true;
        // The destination comes from the contact chosen in ChatHelper, not from
        // smsDestinationNumber.
        String dest = ChatHelper.getInstance().getSelectedUser().getRawPhone();
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("number", Const.getLogin());
        post.put("message", msg);
        post.put("destination", dest);
        final String url = String.format(Const.SEND_SMS, Const.APP_ID);
        Interaction.getInstance().sendRequestA(false, url, post, new Interaction.RequestListener()
        {
            @Override
            public void onReceived(JSONObject jsonObject)
            {
                Logger.d(jsonObject + "");
                QBChatDialog qbChatDialog = new QBChatDialog();

                try
                {
                    // Expects data.dialog with name, _id, user_id, xmpp_room_jid and an
                    // occupants_ids array of at least two. Any missing key throws, and the current
                    // dialog stays as it was.
                    JSONObject dialogJSON = jsonObject.getJSONObject("data").getJSONObject("dialog");
                    String name = dialogJSON.getString("name");
                    String dId = dialogJSON.getString("_id");
                    qbChatDialog.setName(name);


                    qbChatDialog.setDialogId(dId);

                    qbChatDialog.setUserId(dialogJSON.getInt("user_id"));
                    qbChatDialog.setRoomJid(dialogJSON.getString("xmpp_room_jid"));
                    qbChatDialog.setType(QBDialogType.GROUP);
                    // Custom data is carried over from the dialog being replaced.
                    qbChatDialog.setCustomData(ChatHelper.getInstance().getDialog().getCustomData());
                    ArrayList<Integer> occupants = new ArrayList<Integer>();
                    occupants.add(dialogJSON.getJSONArray("occupants_ids").getInt(0));
                    occupants.add(dialogJSON.getJSONArray("occupants_ids").getInt(1));
                    qbChatDialog.setOccupantsIds(occupants);

                    // The dialog is stored in this fragment and in ChatHelper and initialised with
                    // the chat service before sendJoin; only then does updateChat run.
                    qbDialog = qbChatDialog;
                    ChatHelper.getInstance().setDialog(qbChatDialog);
                    qbDialog.initForChat(ChatHelper.getInstance().getChatService());
                    ChatHelper.getInstance().sendJoin();
                    updateChat();


                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                blockBack = false;
            }

            @Override
            public void onError(VolleyError error)
            {
                super.onError(error);
                Logger.e(error + "");
                blockBack = false;
            }
        });
    }

    /**
     * True only while createDialogAndSend's request is pending.
     */
    public boolean blockBack = false;

    /**
     * Hook called after a new dialog has been joined; empty here.
     */
    public void updateChat()
    {

    }


    protected void confirmSmsDialog(final View.OnClickListener listener)
    {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.send_sms_dialog, null);
        // Falls back to the selected contact when getDestinationPhoneAsync found no number or has
        // just reset it. The value is kept for sendSMS.
        if (smsDestinationNumber == null)
            smsDestinationNumber = ChatHelper.getInstance().getSelectedUser().getRawPhone();

        // The sender shown is the SMS number, or the login when that number is empty.
        String number = (Const.getSmsNumber().equals("")) ? Const.getLogin() : Const.getSmsNumber();
        String receive = smsDestinationNumber;
        // Price and currency symbol are joined with a space; for example "0.05" and "€" give "0.05
        // €".
        String amount = new ServicesSettings("5").getSmsPrice();
        String ticker = Const.generalSettings.getCurrencySymbol();
        amount += " " + ticker;

        ((TextView) dialogView.findViewById(R.id.number)).setText("+" + number);
        ((TextView) dialogView.findViewById(R.id.receive)).setText("+" + receive);
        ((TextView) dialogView.findViewById(R.id.amount)).setText(amount);
        dialogView.findViewById(R.id.send).getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        ((Button) dialogView.findViewById(R.id.send)).setTextColor(FNskin.defaultTextColor);


        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        // Change only closes the dialog; the listener runs only from the send button, after
        // dismiss.
        dialogView.findViewById(R.id.change).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();

            }
        });
        dialogView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        });
        // Shown only after both listeners are set.
        alertDialog.show();
    }

    protected void getDestinationPhoneAsync()
    {
        QBChatDialog qbDialog = ChatHelper.getInstance().getDialog();

        // Reset first, so a number from an earlier dialog is not used while the lookup runs.
        smsDestinationNumber = null;
        // With one occupant nothing is fetched and the value stays null, which confirmSmsDialog
        // turns into the selected contact's phone.
        if (qbDialog.getOccupants().size() > 1)
        {
            // Picks the occupant that is not the current user. For occupants [7, 12] and own id 7
            // this gives 12; for own id 12 it gives 7.
            Integer destId = qbDialog.getOccupants().get(0).intValue() == ChatHelper.getInstance().getUserId() ? qbDialog.getOccupants().get(1) : qbDialog.getOccupants().get(0);
            ArrayList<Integer> userIds = new ArrayList<Integer>();
            userIds.add(destId);
            ChatHelper.getInstance().getUsersById(userIds, new QBEntityCallback<ArrayList<QBUser>>()
            {
                @Override
                public void onSuccess(ArrayList<QBUser> bloxUsers, Bundle bundle)
                {
                    // the login carries a "3_" prefix before the phone number
                    smsDestinationNumber = bloxUsers.get(0).getLogin().substring("3_".length());
                }

                @Override
                public void onError(QBResponseException e)
                {
                    // On failure the number stays null.
                    Logger.e(e + "");
                }
            });
        }
    }

    /**
     * Starts non-null, so until getDestinationPhoneAsync first runs, confirmSmsDialog keeps this
     * value instead of the contact's phone.
     */
    private String smsDestinationNumber = "";
}

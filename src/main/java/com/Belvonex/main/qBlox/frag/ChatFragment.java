/*
 * Shows one chat dialog and sends messages into it. onViewCreated builds the header from the
 * dialog and recipient, then calls loadLocal to fill the list from the local database. After that
 * it calls loadHistory, which fetches the dialog and its server history, merges the result with
 * the cached copies and sorts it by send time. Listeners for incoming messages, delivery and read
 * receipts, and typing are attached in initListeners; onBack detaches the message and status
 * listeners and writes the last message back to the parent's dialog. Text, audio, location and
 * image sends all pass through addMessage, which shows the message and saves it before it is sent
 * or uploaded. adapterList is the one list backing ChatAdapter; it is cleared and refilled in
 * place, never replaced.
 */
package com.Belvonex.main.qBlox.frag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.FNApplication;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.SmsActivity;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNChatMessage;
import com.Belvonex.main.model.FNDialog;
import com.Belvonex.main.model.FNOnline;
import com.Belvonex.main.model.IMUser;
import com.Belvonex.main.qBlox.ChatActivity;
import com.Belvonex.main.qBlox.ChatAdapter;
import com.Belvonex.main.qBlox.ChatContent;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBMessageStatusesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class ChatFragment extends ChatBase
{

	/**
	 * Request code that onActivityResult matches for a picked gallery image.
	 */
	protected static final int PICK_IMAGE_REQUEST = 101;

	private EditText messageText;
	private ListView messagesList;

	public DialogsFragment parent;

	private ChatAdapter chatAdapter;

	private ImageView sendMsgBtn;
	/**
	 * Set when a message is sent or received here; onBack then asks the parent list to re-sort.
	 */
	private boolean needUpdate = false;

	private ChatContent chatContent;

	private QBMessageStatusesManager messageStatusesManager;
	private ImageView preview;
	private View previewHolder;
	private View progressBar;

	private Uri imageUri;
	private String filePath;
	private View contentLoad;
	private View typing;
	private TextView lastSeen;
	private ImageView callIco;

	/**
	 * True when the dialog's custom data flags it as an SMS chat; the record button then stays
	 * hidden and each send goes through a confirm dialog and sendSMS.
	 */
	private boolean isSms;
	/**
	 * Guard so at most one typing notification goes out per five-second window.
	 */
	private boolean isTyping;

	private QBMessageStatusListener messageStatusListener;
	public FNDialog recipient;

	/**
	 * Occupant id to display name, with "Unknown" when no contact matches; the adapter gets it for
	 * sender names in group chats.
	 */
	private HashMap<Integer, String> userNames;
	/**
	 * History start date for loadChatHistory, or -1 until loadLocal sets it. Example: cached
	 * messages dated 100 (read), 200 (delivered) and 300 give 199, one before the first message
	 * that is not read; if every cached message is read, it is the last cached message's date.
	 */
	private long fromDate = -1;
	/**
	 * Cached messages kept for merging with server history; loadHistory removes then re-adds each
	 * server message, so a server copy replaces an equal cached one, and afterwards the field is
	 * set to null.
	 */
	private HashSet<QBChatMessage> messagesSet = new HashSet<QBChatMessage>();
	private QBChatDialogMessageListener msgListener;

	/**
	 * Null means no contact could be resolved, and lastSeen is hidden; false leads to a last-seen
	 * lookup.
	 */
	private Boolean isOnline = null;
	private ArrayList<QBChatMessage> adapterList = new ArrayList<QBChatMessage>();
	/**
	 * firstSms holds the message typed while the dialog has no id yet; updateChat sends it once
	 * the dialog exists.
	 */
	private boolean isFirstSms = true;
	private QBChatMessage firstSms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Static handle so ChatActivity can reach this fragment; onViewCreated sets it again.
		ChatActivity.chatFragment = this;
		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ChatActivity.chatFragment = this;

		chatContent = ChatContent.getInstance();
		chatContent.init(getActivity());
		needUpdate = false;

		typing = view.findViewById(R.id.typing);
		typing.setVisibility(View.INVISIBLE);
		messageText = (EditText) view.findViewById(R.id.messageText);

		callIco = (ImageView) view.findViewById(R.id.callIco);
		callIco.getDrawable().setColorFilter(FNskin.defaultTextColor, PorterDuff.Mode.SRC_IN);

		ImageView smsType = (ImageView) view.findViewById(R.id.smsType);
		smsType.getDrawable().setColorFilter(FNskin.defaultTextColor, PorterDuff.Mode.SRC_IN);

		// Swaps the record button for the send button while the field holds text; in SMS chats the
		// record button stays hidden when the field is empty.
		messageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !s.toString().isEmpty()) {
					recAudio.setVisibility(View.INVISIBLE);
					sendMsgBtn.setVisibility(View.VISIBLE);
				} else {
					if (!isSms) {
						recAudio.setVisibility(View.VISIBLE);
					}
					sendMsgBtn.setVisibility(View.INVISIBLE);
				}

			}
		});
		ImageView chatStroke = (ImageView) view.findViewById(R.id.chatStroke);
		chatStroke.getDrawable().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
		// The dialog comes from ChatHelper, whose current dialog id is then set to it.
		qbDialog = ChatHelper.getInstance().getDialog();
		ChatHelper.getInstance().setCurrentDialogId(qbDialog.getDialogId());

		// If the tab activity is missing, the SMS activity is started; without the dialogs list
		// the chat screen closes.
		try {
			parent = FNTabActivity.getInstance().dialogFragment;
		} catch (Exception e) {
			startActivity(new Intent(FNApplication.getAppContext(), SmsActivity.class));
		}
		if (parent == null) {
			getActivity().finish();
			return;
		}
		// Marks this dialog as open in the dialogs list; onBack clears it.
		parent.currentDialog = qbDialog;
		View header = view.findViewById(R.id.header);
		header.setBackgroundColor(FNskin.defaultBGColor);

		try {
			// If chat setup fails, the error is only printed and the screen still loads.
			qbDialog.initForChat(QBChatService.getInstance());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		contentLoad = view.findViewById(R.id.contentLoad);
		messagesList = (ListView) view.findViewById(R.id.messagesList);
		progressBar = view.findViewById(R.id.progressBar);
		preview = (ImageView) view.findViewById(R.id.preview);
		previewHolder = view.findViewById(R.id.previewHolder);
		lastSeen = (TextView) view.findViewById(R.id.lastSeen);

		final TextView name = (TextView) view.findViewById(R.id.name);

		final ImageView localCallImg = (ImageView) view.findViewById(R.id.localCallImg);
		final ImageView contactCountryFlag = (ImageView) view.findViewById(R.id.contactCountryFlag);
		contactCountryFlag.setVisibility(View.GONE);
		isGroup = (qbDialog.getType() == QBDialogType.GROUP);
		isSms = false;
		// The dialog is an SMS chat if either the "isSmsChat" key or the "data[isSmsChat]" key is
		// present with a Boolean true value.
		if ((qbDialog.getCustomData() != null) && ((qbDialog.getCustomData().getFields().containsKey("isSmsChat") && (Boolean) qbDialog.getCustomData().getFields().get("isSmsChat")) || (qbDialog.getCustomData().getFields().containsKey("data[isSmsChat]") && (Boolean) qbDialog.getCustomData().getFields().get("data[isSmsChat]")))) {
			isSms = true;
			getDestinationPhoneAsync();
		} else {
			isSms = false;
		}
		if (isSms) {
			smsType.setVisibility(View.VISIBLE);
			recAudio.setVisibility(View.INVISIBLE);
		}

		// Group chats hide both call icons and join the dialog; one-to-one chats show the
		// recipient's image and country flag.
		if (isGroup) {
			localCallImg.setVisibility(View.GONE);
			callIco.setVisibility(View.GONE);
			ChatHelper.getInstance().join();

		} else {
			callIco.setVisibility(View.VISIBLE);
			localCallImg.setImageResource(R.drawable.user_contact);

			recipient = ChatHelper.getInstance().getRecipient();
			try {
				if ((recipient != null) && (recipient.getImgUri() != null) && (!recipient.getImgUri().isEmpty())) {

					try {
						localCallImg.setImageURI(Uri.parse(recipient.getImgUri()));

					} catch (Exception e) {
					}

				}
				if ((recipient != null) && (recipient.getImgUri() != null)
						&& (!recipient.getImgUri().isEmpty())) {

					try {
						localCallImg.setImageURI(Uri.parse(recipient.getImgUri()));
					} catch (Exception e2) {
					}
				}
				// The flag shows only when the recipient has a country ISO code.
				if ((recipient != null) && recipient.getCountryIso() != null) {
					contactCountryFlag.setVisibility(View.VISIBLE);

					contactCountryFlag.setImageResource(PhoneUtil.getFlag(recipient.getCountryIso()));
				} else {
					contactCountryFlag.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {

			// The title is the recipient's name, or the dialog name when there is no recipient; if
			// that throws, getDlgName is used, but only when a recipient exists.
			recipient = ChatHelper.getInstance().getRecipient();
			Logger.e("push recipient 2 " + recipient);
			if (recipient != null) {
				name.setText(recipient.getName());
			} else {
				name.setText(ChatHelper.getInstance().getDialog().getName());
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				if (recipient != null) {
					name.setText(ChatHelper.getInstance().getDlgName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Second watcher, for typing status. Example: a key typed at 0 s sends "typing", and "stop
		// typing" goes out at 5 s however long typing lasts; the next key after that sends
		// "typing" again.
		messageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((isTyping == false) && (s.length() > 0)) {
					isTyping = true;
					sendTyping();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							isTyping = false;
							sendStopTyping();
						}
					}, 5000);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		sendMsgBtn = (ImageView) view.findViewById(R.id.sendMsgBtn);

		// SMS sends wait for the confirm dialog and pass a null view; other chats send at once.
		sendMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isSms == true) {
					confirmSmsDialog(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onSendClick(null);
							isFirstSms = false;
						}
					});
				} else {
					onSendClick(view);
				}
			}
		});
		// Hidden until the first watcher sees text in the field.
		sendMsgBtn.setVisibility(View.INVISIBLE);
		// Cached messages load first, so the list fills at once and fromDate and messagesSet are
		// ready before loadHistory runs.
		loadLocal();

		// Groups refresh occupant names before history, since loadUsers calls loadHistory on both
		// success and error; offline, only the cache is shown.
		if (isGroup) {
			prepareUsers(false);
			messagesList.setAdapter(chatAdapter);

			if (Const.isConnectedNetwork()) {
				loadUsers();
			}
		} else {
			messagesList.setAdapter(chatAdapter);
			if (Const.isConnectedNetwork()) {
				loadHistory();
			}

		}
		// Clearing filePath also keeps the layout listener from showing the preview again.
		View cancelImage = view.findViewById(R.id.cancelImage);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				filePath = null;
				previewHolder.setVisibility(View.GONE);
			}
		});

		try {
			IMUser contact = null;
			// The online check takes the occupant who is not the current user as the contact;
			// isOnline stays null, hiding lastSeen, when there is no such occupant or user.
			if ((qbDialog.getOccupants() != null) && (qbDialog.getOccupants().size() > 1)) {
				contact = DBController.getInstance().getIMUserById(qbDialog.getOccupants().get(qbDialog.getOccupants().get(0).intValue() == ChatHelper.getInstance().getUserId() ? 1 : 0));
				if (contact != null) {
					isOnline = false;
					if ((contact.getLogin() != null) && (!contact.getLogin().isEmpty())) {

						String login = contact.getLogin();
						if ((Const.onlineMap.get(login) != null) && (Const.onlineMap.get(login) == true)) {
							isOnline = true;
						}
					}
				}
			}
			// Null hides lastSeen, true shows the online label, and false in a two-person
			// non-group dialog fetches the other user's last request time.
			if (isOnline == null) {
				lastSeen.setVisibility(View.GONE);
			} else if (isOnline == true) {
				lastSeen.setText(R.string.online);
			} else if ((isOnline == false) && (qbDialog.getOccupants().size() == 2) && !isGroup) {

				final int otherUserId;
				if (qbDialog.getOccupants().get(0).intValue() == ChatHelper.getInstance().getUserId()) {
					otherUserId = qbDialog.getOccupants().get(1);
				} else {
					otherUserId = qbDialog.getOccupants().get(0);
				}

				ArrayList<Integer> ii = new ArrayList<Integer>();

				// A one-element list holding the other occupant's id.
				ChatHelper.getInstance().getUsersById(new ArrayList<Integer>() {
					{
						add(otherUserId);
					}
				}, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
						try {
							// An empty result throws here and is only printed, so lastSeen keeps
							// its old text.
							lastSeen.setText(formatDate(qbUsers.get(0).getLastRequestAt()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(QBResponseException e) {
					}
				});
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Offline, no history load runs that would hide the progress bar.
		if (!Const.isConnectedNetwork()) {
			progressBar.setVisibility(View.GONE);
		}

		final View activityRootView = view.findViewById(R.id.root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// a large height difference means the soft keyboard is shown
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				try {

					// The 300 dp threshold is converted to pixels for this device before
					// comparing.
					if (heightDiff > ChatContent.dpToPx(getActivity(), 300)) {
						previewHolder.setVisibility(View.GONE);
					} else {
						if (filePath != null) {
							previewHolder.setVisibility(View.VISIBLE);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// The image preview starts hidden and appears only when a pending filePath exists and the
		// keyboard is closed.
		previewHolder.setVisibility(View.GONE);
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
			}
		});
		// Groups show the occupant count instead, e.g. four occupants give "4 participants".
		if (isGroup && (qbDialog.getOccupants() != null)) {
			lastSeen.setText((qbDialog.getOccupants().size()) + " participants");
		}
	}

	/**
	 * Reads the MediaStore DATA column for the URI and returns the value from the first row, or
	 * null when the query has no rows.
	 */
	public String getPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	/**
	 * Builds the last-seen label: an empty string for null, else the lastSeen resource followed by
	 * "Today at HH:mm", "Yesterday at HH:mm" or "dd MMMM HH:mm". Days are compared by year and day
	 * of year; yesterday is found by subtracting a day, so on 1 January a time on 31 December of
	 * the year before counts as yesterday.
	 */
	private String formatDate(Date time) {
		Calendar cal = Calendar.getInstance();
		if (time == null) {
			return "";
		}
		cal.setTime(time);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String dateString = new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault()).format(time);
		String result = getString(R.string.lastSeen) + " ";
		if ((cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
			result += "Today at " + timeFormatter.format(time);
		} else if ((cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) && (cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
			result += "Yesterday at " + timeFormatter.format(time);
		} else {
			result += dateString;
		}
		return result;
	}

	/**
	 * Turns cached FNChatMessage rows into QBChatMessage objects, fills messagesSet and
	 * adapterList, and sets fromDate. With no cached rows it returns at once, leaving fromDate at
	 * -1 and the adapter possibly unset.
	 */
	private void loadLocal() {
		ArrayList<FNChatMessage> local = DBController.getInstance().loadChat(qbDialog.getDialogId());
		ArrayList<QBChatMessage> messages = new ArrayList<QBChatMessage>();
		if ((local == null) || (local.size() == 0)) {
			return;
		}
		int i = 0;
		for (FNChatMessage m : local) {
			QBChatMessage message = new QBChatMessage();
			message.setDialogId(m.getDialogId());
			message.setId(m.getId());
			message.setBody(m.getBody());
			message.setDateSent(m.getDate());
			message.setSenderId((int) m.getSenderId());
			message.setProperty("sender_name", m.getSenderName());
			// set Message Status
			if (m.getStatus() == 1) {
				message.setProperty("read", "1");
				message.setDeliveredIds(new ArrayList<Integer>(0));
			} else if (m.getStatus() == 2) {
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(0);
				ids.add(0);
				message.setDeliveredIds(ids);
				message.setProperty("read", "0");
			} else {
				message.setDeliveredIds(new ArrayList<Integer>(0));
			}

			// Attachment
			if (m.getType() == 1) {
				QBAttachment qbAttachment = new QBAttachment("");
				qbAttachment.setType("image");
				qbAttachment.setId(m.getAttachment());
				message.addAttachment(qbAttachment);
			}
			if (m.getType() == 2) {
				QBAttachment qbAttachment = new QBAttachment("");
				qbAttachment.setType("audio");
				qbAttachment.setId(m.getAttachment());
				message.addAttachment(qbAttachment);
			}
			if (m.getType() == 3) {
				message.setProperty("latitude", m.getLat());
				message.setProperty("longitude", m.getLon());
				message.setProperty("type", "location");
			}
			if ((m.getStatus() != 1) && (fromDate == -1)) {
				fromDate = m.getDate() - 1;
			}
			messagesSet.add(message);
			messages.add(message);
			i++;
		}

		// Reached only when every cached message had status 1; the date comes from the last
		// message in database order.
		if (fromDate == -1) {
			fromDate = messages.get(messages.size() - 1).getDateSent();
		}

		// Refilled in place, because the adapter holds this same list object.
		adapterList.clear();
		adapterList.addAll(messages);
		if (chatAdapter == null) {
			chatAdapter = new ChatAdapter(getActivity(), adapterList);
		}
		chatAdapter.notifyDataSetChanged();

	}

	/**
	 * Fetches every occupant, stores each as an IMUser with a login stripped of its first two
	 * characters (the length of "3_"), then rebuilds the names and loads history. A full name that
	 * is empty or the literal text "null" falls back to that stripped login.
	 */
	private void loadUsers() {
		ChatHelper.getInstance().getUsersById((ArrayList<Integer>) qbDialog.getOccupants(), new QBEntityCallback<ArrayList<QBUser>>() {
			@Override
			public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
				ArrayList<IMUser> toUpdate = new ArrayList<IMUser>();
				for (QBUser u : qbUsers) {
					IMUser imUser = new IMUser();
					imUser.setId(u.getId());
					imUser.setLogin(u.getLogin().substring("3_".length()));
					String name;
					if ((u.getFullName() != null) && (!u.getFullName().equals("")) && (!u.getFullName().equals("null"))) {
						name = u.getFullName();
					} else {
						name = u.getLogin().substring("3_".length());
					}
					imUser.setName(name);
					toUpdate.add(imUser);
				}
				DBController.getInstance().updateIMUsers(toUpdate);
				prepareUsers(false);
				loadHistory();
			}

			@Override
			public void onError(QBResponseException e) {
				// History still loads, with the names already stored.
				loadHistory();
			}
		});
	}

	/**
	 * Rebuilds userNames from the contacts lookup and hands it to the adapter, making the adapter
	 * first if needed and the fragment is attached. With update false the list is not redrawn.
	 * With null occupants the map stays empty and the adapter is not touched.
	 */
	private void prepareUsers(boolean update) {
		userNames = new HashMap<Integer, String>();
		if (qbDialog.getOccupants() != null) {
			for (Integer occ : qbDialog.getOccupants()) {
				ContactItem item = ChatHelper.getInstance().getContactByBloxUserId(occ);
				String name = "Unknown";
				if (item != null) {
					name = item.getName();
				}
				userNames.put(occ, name);
			}
			if ((chatAdapter == null) && (getActivity() != null)) {
				chatAdapter = new ChatAdapter(getActivity(), adapterList);
			}
			chatAdapter.setUsers(userNames);
			if (update) {
				chatAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adds a name for a sender missing from userNames, such as one who is not a listed occupant,
	 * so sender_name is never looked up for an unknown key.
	 */
	private void checkUser(int uId) {
		if (userNames == null) {
			userNames = new HashMap<>();
		}
		if (userNames.containsKey(uId) == false) {
			ContactItem item = ChatHelper.getInstance().getContactByBloxUserId(uId);
			String name = "Unknown";
			if (item != null) {
				name = item.getName();
			}
			userNames.put(uId, name);
		}
	}

	private void sendTyping() {
		if (Const.isConnectedNetwork()) {
			try {
				if (qbDialog != null) {
					qbDialog.sendIsTypingNotification();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	private void sendStopTyping() {
		if (Const.isConnectedNetwork()) {
			try {
				if (qbDialog != null) {
					qbDialog.sendStopTypingNotification();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Attaches three listeners to the current dialog. Incoming messages from others are marked
	 * read, shown, scrolled to and saved. A delivery receipt stores status 2 and a read receipt
	 * from another user stores status 1, the codes loadLocal maps back. Typing events from others
	 * show the typing indicator in place of lastSeen.
	 */
	public void initListeners() {
		msgListener = new QBChatDialogMessageListener() {
			@Override
			public void processMessage(String dialog, QBChatMessage message, Integer senderId) {
				if (senderId.intValue() != ChatHelper.getInstance().getUserId()) {
					if (isGroup) {
						// Group messages get the sender's name from userNames so the adapter can
						// label them.
						String senderName = userNames.get(message.getSenderId());
						message.setProperty("sender_name", senderName);
					}
					Log.d("", "" + message);
					needUpdate = true;
					try {
						ChatHelper.getInstance().getDialog().readMessage(message);
					} catch (XMPPException | SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
					adapter().add(message);
					scrollMyListViewToBottom();
					DBController.getInstance().saveMessage(new FNChatMessage(message));
				}
			}

			@Override
			public void processError(String dialog, QBChatException error, QBChatMessage message, Integer senderId) {
				Log.d("", "error " + message);
			}
		};
		qbDialog.addMessageListener(msgListener);
		messageStatusesManager = QBChatService.getInstance().getMessageStatusesManager();
		messageStatusListener = new QBMessageStatusListener() {
			@Override
			public void processMessageDelivered(String messageId, String dialogId, Integer deliveredUserId) {
				chatAdapter.markDelivered();
				DBController.getInstance().updateMessageStatus(messageId, 2);
			}

			@Override
			public void processMessageRead(String messageId, String dialogId, Integer userId) {
				if (userId.intValue() != ChatHelper.getInstance().getUserId()) {
					if (chatAdapter != null) {
						chatAdapter.markSeen();
					}
					DBController.getInstance().updateMessageStatus(messageId, 1);
				}
			}
		};
		try {
			messageStatusesManager.addMessageStatusListener(messageStatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		QBChatDialogTypingListener typingListener = new QBChatDialogTypingListener() {
			@Override
			public void processUserIsTyping(String dialog, Integer senderId) {
				if (senderId.intValue() != ChatHelper.getInstance().getUserId()) {
					typing.setVisibility(View.VISIBLE);
					lastSeen.setVisibility(View.INVISIBLE);
				}
				// Any typing event also marks a one-to-one contact online.
				if (!isGroup) {
					lastSeen.setText(R.string.online);
				}
				isOnline = true;
			}

			@Override
			public void processUserStopTyping(String dialog, Integer senderId) {
				typing.setVisibility(View.INVISIBLE);
				lastSeen.setVisibility(View.VISIBLE);
			}
		};
		if (qbDialog != null) {
			qbDialog.addIsTypingListener(typingListener);
		}
	}

	/**
	 * Reloads the dialog, re-attaches listeners and fetches history from fromDate. If no adapter
	 * exists yet, the server messages replace the list outright. Otherwise they are merged with
	 * messagesSet and sorted by send time. Either way each message gets a sender name and is
	 * saved, and the last one is sent as read.
	 */
	public void loadHistory() {

		ChatHelper.getInstance().loadDialog(qbDialog.getDialogId(), new QBEntityCallback<QBChatDialog>() {
			@Override
			public void onSuccess(QBChatDialog qbChatDialog, Bundle b) {
				ChatHelper.getInstance().setDialog(qbChatDialog);
				qbDialog = qbChatDialog;
				// Listeners are added on every reload, done or failed; the message listener is
				// removed in onBack only through the one stored in msgListener.
				initListeners();
				ChatHelper.getInstance().loadChatHistory(fromDate, qbDialog, new QBEntityCallback<ArrayList<QBChatMessage>>() {
					@Override
					public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
						// No adapter means no cached messages, so the server list is shown as it
						// is; sender names are then set on those same objects before they are
						// saved.
						if (chatAdapter == null) {
							if (getActivity() != null) {
								if (chatAdapter == null) {
									chatAdapter = new ChatAdapter(getActivity(), adapterList);
								}
								adapterList.clear();
								adapterList.addAll(messages);
								chatAdapter.notifyDataSetChanged();
							}
							messagesList.setAdapter(chatAdapter);
							for (QBChatMessage m : messages) {
								checkUser(m.getSenderId());
								m.setProperty("sender_name", userNames.get(m.getSenderId()));
								DBController.getInstance().saveMessage(new FNChatMessage(m));

							}
						} else {
							for (QBChatMessage message : messages) {

								// More than one reader id marks the message as read for the
								// adapter.
								if (message.getReadIds().size() > 1) {
									message.setProperty("read", "1");
								}
								messagesSet.remove(message);
								messagesSet.add(message);
								checkUser(message.getSenderId());
								message.setProperty("sender_name", userNames.get(message.getSenderId()));
								DBController.getInstance().saveMessage(new FNChatMessage(message));
							}
							ArrayList<QBChatMessage> messagesNew = new ArrayList<QBChatMessage>(messagesSet);
							messagesSet = null;
							// Ascending by send time, so the newest message is last, where
							// scrollMyListViewToBottom and onBack look for it.
							Collections.sort(messagesNew, new Comparator<QBChatMessage>() {
								@Override
								public int compare(QBChatMessage lhs, QBChatMessage rhs) {
									return new Long(lhs.getDateSent()).compareTo(new Long(rhs.getDateSent()));
								}
							});
							if (getActivity() != null) {
								adapterList.clear();
								adapterList.addAll(messagesNew);
								chatAdapter.notifyDataSetChanged();
							}
							if (isGroup) {
								chatAdapter.setUsers(userNames);
							}
							messagesList.setAdapter(chatAdapter);
						}
						progressBar.setVisibility(View.GONE);
						try {
							// An empty history throws here; it is caught, so the progress bar is
							// already hidden.
							qbDialog.readMessage(messages.get(messages.size() - 1));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(QBResponseException e) {
						Logger.e(e.toString());
						progressBar.setVisibility(View.GONE);
					}
				});

			}

			@Override
			public void onError(QBResponseException e) {
				// The dialog already held takes the listeners and loads its history.
				onSuccess(qbDialog, null);
			}
		});
	}

	/**
	 * Offline, nothing happens and the typed text stays in the field. The message is built from
	 * the field before sendSMS runs, because addMessage later clears the field.
	 */
	public void onSendClick(View view) {
		if (Const.isConnectedNetwork()) {
			try {
				isTyping = false;
				sendStopTyping();
				QBChatMessage chatMessage = ChatHelper.getInstance().prepareMessage(messageText.getText().toString());
				if (isSms) {
					sendSMS(messageText.getText().toString());
				}
				previewHolder.setVisibility(View.GONE);
				String body = messageText.getText().toString();
				// Text is sent only when no image is pending; an SMS text is still sent by sendSMS
				// first. The first SMS of a new SMS chat goes to the chat in updateChat, once
				// createDialogAndSend has made it.
				if (filePath == null) {
					addMessage(chatMessage);
					// A dialog without an id has not been created yet, so the message is held in
					// firstSms for updateChat.
					if (qbDialog.getDialogId() == null)
						firstSms = chatMessage;
					else
						ChatHelper.getInstance().sendMessage(chatMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onLocationSend(QBChatMessage message) {
		addMessage(message);
		ChatHelper.getInstance().sendMessage(message);
	}

	@Override
	protected void sendAudioMessage(String filePath) {
		try {
			isTyping = false;
			sendStopTyping();
			QBChatMessage chatMessage = ChatHelper.getInstance().prepareMessage("Audio message");
			QBAttachment qbAttachment = new QBAttachment("audio");
			qbAttachment.setId(chatMessage.getId());
			chatMessage.addAttachment(qbAttachment);
			addMessage(chatMessage);
			previewHolder.setVisibility(View.GONE);
			if (filePath != null) {
				chatContent.upload(filePath, "audio", chatAdapter.getCount() - 1, chatMessage);
				chatContent.removeTempFile(filePath);

			} else {
				ChatHelper.getInstance().sendMessage(chatMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: the message shows and scrolls first, then clearing the field makes the
	 * watchers swap the buttons back, then the message is saved.
	 */
	private void addMessage(QBChatMessage chatMessage) {

		needUpdate = true;
		adapter().addMsg(chatMessage);
		scrollMyListViewToBottom();
		messageText.setText("");
		DBController.getInstance().saveMessage(new FNChatMessage(chatMessage));

	}

	/**
	 * The list's adapter; before the first history load or cache there may be none yet, and then
	 * it is made here.
	 */
	private ChatAdapter adapter() {
		if (chatAdapter == null) {
			chatAdapter = new ChatAdapter(getActivity(), adapterList);
			messagesList.setAdapter(chatAdapter);
		}
		return chatAdapter;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Posted so the selection runs after the list has laid out the new row.
	 */
	private void scrollMyListViewToBottom() {
		messagesList.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				messagesList.setSelection(chatAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Detaches the message and status listeners and clears the open dialog; a failure there is
	 * only printed, so the rest still runs. The last shown message's body and date then go to the
	 * shared dialog, with a null body as "", unread is reset to zero and the parent list updates.
	 * An empty adapter resets only the unread count.
	 */
	public void onBack() {
		try {
			messageStatusesManager.removeMessageStatusListener(messageStatusListener);
			qbDialog.removeMessageListrener(msgListener);
			parent.currentDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (chatAdapter != null) {
			if (chatAdapter.getCount() > 0) {
				if (needUpdate) {
					parent.needSort = true;
				}
				// The last row is the newest message, because history is sorted oldest first.
				QBChatMessage msg = chatAdapter.getItem(chatAdapter.getCount() - 1);
				String s = msg.getBody();
				ChatHelper.getInstance().getDialog().setLastMessage(s == null ? "" : s);
				ChatHelper.getInstance().getDialog().setLastMessageDateSent(msg.getDateSent());
			}
			ChatHelper.getInstance().getDialog().setUnreadMessageCount(0);
			parent.update();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PICK_IMAGE_REQUEST returns a picked image URI, and MAKE_PHOTO_REQUEST reads the temp photo
		// file under the content folder; TYPE_PHOTO marks that temp file for removal after upload.
		if ((requestCode == PICK_IMAGE_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
			// A gallery pick is TYPE_IMAGE, so the picked file is never removed; both branches
			// clear filePath after the upload starts so no preview reappears.
			type = TYPE_IMAGE;
			imageUri = data.getData();
			filePath = imageUri.toString();
			String text = data.getStringExtra("caption");
			QBChatMessage chatMessage = ChatHelper.getInstance().prepareMessage(text);
			if (filePath != null) {
				QBAttachment qbAttachment = new QBAttachment("image");
				qbAttachment.setId(chatMessage.getId());
				chatMessage.addAttachment(qbAttachment);
				addMessage(chatMessage);
				chatContent.upload(filePath, "image", chatAdapter.getCount() - 1, chatMessage);
				if (type == TYPE_PHOTO) {
					chatContent.removeTempFile(filePath);
				}
				filePath = null;
			}
		} else {
			if ((requestCode == MAKE_PHOTO_REQUEST) && (resultCode == Activity.RESULT_OK)) {
				type = TYPE_PHOTO;
				// The camera writes to a fixed temp file, and only that file is removed after its
				// upload starts.
				imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + ChatContent.contentFolder + File.separator + "temp_photo.png"));
				filePath = imageUri.toString();
				String text = data.getStringExtra("caption");
				QBChatMessage chatMessage = ChatHelper.getInstance().prepareMessage(text);
				if (filePath != null) {
					QBAttachment qbAttachment = new QBAttachment("image");
					qbAttachment.setId(chatMessage.getId());
					chatMessage.addAttachment(qbAttachment);
					addMessage(chatMessage);
					chatContent.upload(filePath, "image", chatAdapter.getCount() - 1, chatMessage);
					if (type == TYPE_PHOTO) {
						chatContent.removeTempFile(filePath);
					}
					filePath = null;
				}
			}
		}
	}

	@Override
	public void updateChat() {
		parent.loadDialogs();
		firstSms.setDialogId(qbDialog.getDialogId());
		ChatHelper.getInstance().sendMessage(firstSms);
		ChatHelper.getInstance().join();
		loadHistory();
	}

	/**
	 * Same two-occupant lookup as onViewCreated, but online state comes from Const.currOnline,
	 * matching each item's phone against the contact's login; with no match, the last request time
	 * is fetched instead.
	 */
	public void updateOnline() {
		if (!isGroup) {
			final int otherUserId;
			if (qbDialog.getOccupants().get(0).intValue() == ChatHelper.getInstance().getUserId()) {
				otherUserId = qbDialog.getOccupants().get(1);
			} else {
				otherUserId = qbDialog.getOccupants().get(0);
			}
			IMUser contact = DBController.getInstance().getIMUserById(otherUserId);
			boolean isOnline = false;
			if (contact != null) {
				for (FNOnline.OnlineItem item : Const.currOnline.getOnline()) {
					if (item.getPhone().equals(contact.getLogin())) {
						isOnline = true;
						lastSeen.setText(R.string.online);
						break;
					}
				}
			}
			if (isOnline == false) {
				ChatHelper.getInstance().getUsersById(new ArrayList<Integer>() {
					{
						add(otherUserId);
					}
				}, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
						try {
							lastSeen.setText(formatDate(qbUsers.get(0).getLastRequestAt()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(QBResponseException e) {

					}
				});
			}
		}
	}

}

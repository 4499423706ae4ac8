/*
 * Shows the user's chat dialogs in a searchable list and keeps that list in step with the
 * QuickBlox chat service. The list is filled first from the local database (loadLocal) and then
 * replaced by a server fetch (loadDialogs), whose names are resolved on a worker thread. Chat and
 * system message listeners add or refresh dialogs as messages arrive, and child activities started
 * with request codes 1, 2 and 3 create new private, group or SMS chats. The dialogs list and
 * dialogAdapter are shared by every path. Before ChatActivity is started, the chosen dialog and
 * its local record are handed to the ChatHelper singleton.
 */
package com.Belvonex.main.qBlox.frag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.BaseFrag;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.model.FNChatMessage;
import com.Belvonex.main.model.FNDialog;
import com.Belvonex.main.model.ServicesSettings;
import com.Belvonex.main.qBlox.ChatActivity;
import com.Belvonex.main.qBlox.ChatContent;
import com.Belvonex.main.qBlox.ChatHelper;
import com.Belvonex.main.qBlox.CreateGroupDialog;
import com.Belvonex.main.qBlox.DialogAdapter;
import com.Belvonex.main.qBlox.FloatingLayout;
import com.Belvonex.main.qBlox.SelectUser;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.PhoneUtil;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DialogsFragment extends BaseFrag{

	/**
	 * The one instance that newInstance hands out. The inflated view is cached with it, so a later
	 * onViewCreated finds state that is already set up.
	 */
	private static DialogsFragment fragment;
	private ListView dialogsList;
	private View newDialogBtn;
	private DialogAdapter dialogAdapter;
	/**
	 * Backing list shared by reference with dialogAdapter. loadLocal replaces it with stored
	 * dialogs and loadDialogs replaces it with the server result. indexOfDialog needs it to be
	 * non-null.
	 */
	private ArrayList<QBChatDialog> dialogs;
	private View chatContainer, progressBar;
	private View view, loading, searchContainer;
	private EditText searchField;
	/**
	 * Position of the dialog being opened, or -1 for none. Clicks and created chats set it, and
	 * update resets it to -1 when done.
	 */
	private int selectedDialogPos = -1;
	public boolean needSort = false;
	public QBChatDialog currentDialog = null;
	private FloatingLayout floatingMsg;
	/**
	 * Passed to createGroupChat for request code 2. The SMS button sets it to true and the group
	 * button sets it to false before each child activity is started.
	 */
	private boolean isSms = false;
	public boolean dialogsLoaded = false;
	/**
	 * Local record of the dialog being opened. It is handed to ChatHelper.setRecipient just before
	 * ChatActivity starts.
	 */
	public FNDialog recipient;
	/**
	 * isloading is true only while a server fetch started by loadDialogs is pending.
	 */
	private boolean showSms = false, isloading = false;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call,
	 * registering it with the tab activity each time.
	 */
	public static DialogsFragment newInstance() {
		if (fragment == null) {
			fragment = new DialogsFragment();
		}
		FNTabActivity.getInstance().dialogFragment = fragment;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FNTabActivity.getInstance().dialogFragment = this;	
		// Inflates only once, so reattaching the fragment reuses the same widgets and the fields
		// that point into them.
		if (view == null) view = inflater.inflate(R.layout.fragment_dialogs, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		FNTabActivity.getInstance().dialogFragment = this;
		// The new-SMS button is shown unless the outgoing SMS setting equals "0".
		showSms = !(new ServicesSettings("5").getOutgoingSMS().equals("0"));
		
		
		// loading is assigned only in the first-time branch below. isloading can only be true
		// after loadDialogs has run, so loading is never null when this line dereferences it.
		if (isloading) loading.setVisibility(View.GONE);
		
		if (showSms) view.findViewById(R.id.newSmsDialog).setVisibility(View.VISIBLE);
		else view.findViewById(R.id.newSmsDialog).setVisibility(View.GONE);
		
		// A non-null list means setup already ran for this cached view. Only the adapter is
		// rebuilt here, and a dialog a push asks for is opened; listeners and chat callbacks are
		// not registered a second time.
		if (dialogs != null){
			// Rebuilds the adapter with the current activity over the existing list, then opens
			// any dialog that a push asked for.
			dialogAdapter = new DialogAdapter(getActivity(), dialogs);
			dialogsList.setAdapter(dialogAdapter);
			startDialog(ChatHelper.getInstance().getDialogToStartId());
		}else {
			// First-time setup: find the widgets, attach the listeners, load the data and register
			// the chat callbacks.
			floatingMsg = (FloatingLayout) view.findViewById(R.id.floatingMsg);
			dialogsList = (ListView) view.findViewById(R.id.dialogsList);
			// The field refers to the newGroup view, which starts the one-to-one flow through
			// newDialog. The local variable below with the same name refers to newDialogBtn, which
			// starts CreateGroupDialog.
			newDialogBtn = view.findViewById(R.id.newGroup);
			newDialogBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Const.isConnectedNetwork())
						newDialog();
					else
						Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
				}
			});
			
			view.findViewById(R.id.newSmsDialog).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Const.isConnectedNetwork())
					{
					isSms = true;
					Const.showProgress(getActivity());
					Intent intent = new Intent(getActivity(), SelectUser.class);
					intent.putExtra("isSms", true);
					// Request code 3 opens the user picker in SMS mode. The result is handled in
					// the third branch of onActivityResult.
					startActivityForResult(intent, 3);
					}else Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
				}
			});
			
			loading = view.findViewById(R.id.dialogsLoading);

			ChatContent.getInstance().createFolder();

			View newDialogBtn = view.findViewById(R.id.newDialogBtn);

			newDialogBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Const.isConnectedNetwork()){
						isSms = false;
						Const.showProgress(getActivity());
						// Request code 2. On RESULT_OK, onActivityResult creates a group chat
						// using the isSms value set just above.
						startActivityForResult(new Intent(getActivity(), CreateGroupDialog.class), 2);
					}else Const.showErrorDialog(getActivity(), getString(R.string.connectionError));
				}
			});

			FNTabActivity.getInstance().dialogFragment = this;
			
			chatContainer = view.findViewById(R.id.chatContainer);
			progressBar = view.findViewById(R.id.progressBar);
			// When offline, loadDialogs is not called below, so nothing else would hide the
			// loading indicator.
			if (!Const.isConnectedNetwork()) loading.setVisibility(View.GONE);
			if (!ChatHelper.getInstance().isLoggedIn()) {}
				
			searchContainer = view.findViewById(R.id.searchContainer);
			searchField = (EditText) view.findViewById(R.id.searchField);
			
			View searchBtnContainer = view.findViewById(R.id.searchBtn);
			searchBtnContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// INVISIBLE is the closed state. Opening slides the bar in and focuses the
					// field, then shows the keyboard 500 ms later. Closing keeps the bar visible
					// until the slide-out ends, so the animation can be seen.
					if (searchContainer.getVisibility() == View.INVISIBLE){
						searchContainer.setVisibility(View.VISIBLE);
						Animation slideIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
						searchField.requestFocus();
						searchContainer.startAnimation(slideIn);
						
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
										  Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 500);
						
					}else{
						Animation slideOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
						
						slideOut.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								searchContainer.setVisibility(View.INVISIBLE);
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
							}
						});
						searchContainer.startAnimation(slideOut);
					}
				}
			});
			
			searchField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit re-filters the adapter. loadLocal has already set dialogAdapter by
					// the time the user can type.
					dialogAdapter.getFilter().filter(s);
				}
			});
			
			dialogsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
					// The id is read when the long press happens. On confirmation, a group dialog
					// first gets a leave message through ChatHelper. The dialog is then removed on
					// the server, and only on success are its stored dialog and chat rows deleted
					// and the item removed from the adapter.
					final String dialogId = dialogAdapter.getItem(position).getDialogId();
					
					Const.showDialog(getActivity(), getActivity().getString(R.string.warning), getActivity().getString(R.string.removeDialog), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Makes this item ChatHelper's current dialog before the leave message
							// is prepared and sent.
							ChatHelper.getInstance().setDialog(dialogAdapter.getItem(position));
							QBChatMessage message;
							if (dialogAdapter.getItem(position).getType() == QBDialogType.GROUP){
								message = ChatHelper.getInstance().prepareMessage("user has left dialog");
								ChatHelper.getInstance().sendMessage(message);
							}
							ChatHelper.getInstance().removeDialog(dialogId, new QBEntityCallback<Void>() {
								
								@Override
								public void onSuccess(Void result, Bundle params) {
									ChatHelper.getInstance().setDialog(dialogAdapter.getItem(position));
									DBController.getInstance().removeDialog(dialogId);
									DBController.getInstance().removeChat(dialogId);
									dialogAdapter.remove(dialogAdapter.getItem(position));
								}
								
								@Override
								public void onError(QBResponseException e) {
									Logger.e(e.toString());
								}
							});			} }, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
					


					return true;
				}
			});
			
			dialogsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(android.widget.AdapterView<?> adapter, android.view.View view, int position, long l) {

					// ChatActivity is started only after ChatHelper holds both the clicked dialog
					// and its local record.
					selectedDialogPos = position;
					ChatHelper.getInstance().setDialog(dialogAdapter.getItem(position));
					recipient = dialogAdapter.getLocalDialog(dialogAdapter.getItem(position).getDialogId());
					ChatHelper.getInstance().setRecipient(recipient);
					startActivity(new Intent(getActivity(), ChatActivity.class));

				};
			});
			
			// Stored dialogs appear at once, and the server fetch replaces them later. This must
			// come after dialogsList is assigned above, because loadLocal sets the adapter on it.
			loadLocal();
			if (Const.isConnectedNetwork())
				loadDialogs();
			
			ChatHelper.getInstance().chatListener(new QBChatDialogMessageListener() {
				
				@Override
				public void processMessage(final String dialogId, final QBChatMessage message, Integer senderId) {
					// Messages sent by the logged-in user are skipped. Any other message refreshes
					// or adds its dialog, is stored locally and is shown as a floating notice.
					if (senderId != ChatHelper.getInstance().getUserId()){
						addDialog(dialogId, message, senderId);
						DBController.getInstance().saveMessage(new FNChatMessage(message));
						ChatHelper.getInstance().showFloatingMsg(getActivity(), senderId, message.getBody());
						if (ChatHelper.getInstance().getUserId() != senderId);
					}
				}
				
				@Override
				public void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
						Logger.e(dialogId + " " + e);
				}
			});
			
			// Handles server system messages that carry the dialog id in "_id". Only
			// notification_type "1" leads to any work.
			QBSystemMessageListener systemMessageListener = new QBSystemMessageListener() {
				
				@Override
				public void processMessage(final QBChatMessage message) {
					Logger.e(message.toString());
					
					final String dialogId = (String) message.getProperties().get("_id");
					int msgType = -1;
					// Any exception while reading the property is caught and leaves msgType at -1,
					// so the message is ignored.
					try {
						if (message.getProperty("notification_type").equals("1"))
							msgType = 1;
						if (message.getProperty("notification_type").equals("2"))
							msgType = 2;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (msgType == 1){
						ChatHelper.getInstance().loadDialog(dialogId, new QBEntityCallback<QBChatDialog>() {
							
							@Override
							public void onSuccess(final QBChatDialog dialog, Bundle params) {
								// A dialog marked isSmsChat is handled like an incoming message.
								// Any other dialog is put at the top of the list and stored, but
								// only if it is not already listed.
								if (dialog.getCustomData() != null && dialog.getCustomData().getFields().containsKey("isSmsChat") && (Boolean) dialog.getCustomData().getFields().get("isSmsChat")){
									addDialog(dialogId, message, message.getSenderId());
									DBController.getInstance().saveMessage(new FNChatMessage(message));
								}else if (indexOfDialog(dialog.getDialogId()) == -1) {
									dialogs.add(0, dialog);
									String image = null;
									if (dialog.getType() == QBDialogType.GROUP)
										image = dialog.getPhoto();
									DBController.getInstance().saveDialog(new FNDialog(dialog, dialog.getName(), image, null));
									dialogAdapter.notifyDataSetChanged();
								}
							}
							
							@Override
							public void onError(QBResponseException e) {
								
							}
						});
					}
				}
				
				@Override
				public void processError(QBChatException e, QBChatMessage message) {
					Logger.e((" " + e));
				}
			};
				
			addSystemListener(systemMessageListener);
		}
			
	}


	/**
	 * Registers the system message listener with the chat service. If getting the service or
	 * registering throws, it tries again after 600 ms, with no limit on the number of attempts.
	 */
	private void addSystemListener(final QBSystemMessageListener systemMessageListener) {
		try{
			QBChatService chatService = ChatHelper.getInstance().getChatService();
			QBSystemMessagesManager systemMessagesManager = chatService.getSystemMessagesManager();
			systemMessagesManager.addSystemMessageListener(systemMessageListener);
			Logger.e("System listener added");
		}catch (Exception e){
			Logger.e("System NOT listener added");
			e.printStackTrace();
			// chat service not ready yet, retry shortly
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					addSystemListener(systemMessageListener);
				}
			}, 600);
		}
		
	}

	/**
	 * First hands the message to ChatHelper's current dialog, if there is one. A dialog already
	 * listed is reloaded from the server, replaced and re-sorted. A new dialog is named from a
	 * matching contact, or otherwise from the sender's user record fetched by id, and is then
	 * stored and added to the adapter.
	 */
	private void addDialog(final String dialogId,
			final QBChatMessage message, final Integer senderId) {
		
		try{
			if (ChatHelper.getInstance().getDialog() != null)
				ChatHelper.getInstance().getDialog().deliverMessage(message);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		if (!(indexOfDialog(dialogId) == -1)){
			ChatHelper.getInstance().loadDialog(dialogId, new QBEntityCallback<QBChatDialog>() {
				
				@Override
				public void onSuccess(QBChatDialog newDialog, Bundle params) {
					int dialogpos = indexOfDialog(dialogId);
					dialogs.set(dialogpos, newDialog);
					Collections.sort(dialogs, new Comparator<QBChatDialog>() {
					    @Override
					    public int compare(QBChatDialog lhs, QBChatDialog rhs) {
					        // Negating compareTo sorts newest first. For times 200 and 100,
					        // compareTo gives 1, and 1 × -1 = -1, so the dialog sent at 200 comes
					        // first.
					        return new Long(lhs.getLastMessageDateSent()).compareTo(new Long(rhs.getLastMessageDateSent())) * -1;
					    }
					});

					String name;
					
						// A stored record keeps its saved name, image and country over the
						// server's values. Without one, the server name and photo are used with an
						// empty country.
						FNDialog dialog = DBController.getInstance().getDialogById(dialogId);
						if (dialog != null){
							name = dialog.getName();
							DBController.getInstance().saveDialog(new FNDialog(newDialog, name, dialog.getImgUri(), dialog.getCountryIso()));
						}else{
							name = newDialog.getName();
							DBController.getInstance().saveDialog(new FNDialog(newDialog, name, newDialog.getPhoto(), ""));
						}

					dialogAdapter.notifyDataSetChanged();

					showNotification(dialogId, message.getBody(), name);	
				}
				
				@Override
				public void onError(QBResponseException e) {
				}
			});
		}else {
		
			ContactItem contactItem = ChatHelper.getInstance().getContactByBloxUserId(senderId);
			if (contactItem != null){
				
				ChatHelper.getInstance().loadDialog(dialogId, new QBEntityCallback<QBChatDialog>() {
					
					@Override
					public void onSuccess(QBChatDialog chatDialog, Bundle params) {
					
						chatDialog.setName(contactItem.getName());
						String img = null;
						if (contactItem.getImage() != null)
							img = contactItem.getImage().toString();
						FNDialog dialog = new FNDialog(chatDialog, contactItem.getName(), img, contactItem.getCountryIso());
						DBController.getInstance().saveDialog(dialog);
						dialogAdapter.add(chatDialog, dialog);
						showNotification(dialogId, message.getBody(), contactItem.getName());
					}
					
					@Override
					public void onError(QBResponseException e) {
						
					}
				});
				

			}else{
				
				// Double-brace initialisation builds a one-element list that holds senderId.
				ChatHelper.getInstance().getUsersById(new ArrayList<Integer>(){{ add(senderId);}}, new QBEntityCallback<ArrayList<QBUser>>() {
					
					@Override
					public void onSuccess(final ArrayList<QBUser> users, Bundle params) {
						ChatHelper.getInstance().loadDialog(dialogId, new QBEntityCallback<QBChatDialog>() {
							
							@Override
							public void onSuccess(QBChatDialog chatDialog, Bundle params) {
								
								String name;
								// The full name is used unless it is null, empty or the literal
								// text "null". Otherwise the login is used minus its first two
								// characters, so "3_abc" becomes "abc".
								if (users.get(0).getFullName() != null && !users.get(0).getFullName().equals("") && !users.get(0).getFullName().equals("null"))
									name = users.get(0).getFullName();
								else 
									name = users.get(0).getLogin().substring("3_".length());
								
								FNDialog dialog = new FNDialog(chatDialog, name ,null,null);
								DBController.getInstance().saveDialog(dialog);
								dialogAdapter.add(chatDialog, dialog);
								showNotification(dialogId, message.getBody(), name);	
							}
							
							@Override
							public void onError(QBResponseException e) {
								
							}
						});
						
					}
					
					@Override
					public void onError(QBResponseException e) {
						
					}
				});
				
			}
			
		}
	}
	
	private void showNotification(String dialogId, String message, String contactName) {
		try{
			if (currentDialog != null)
				currentDialog.getDialogId().equals(dialogId);
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	private void newDialog() {
		Const.showProgress(getActivity());
		startActivityForResult(new Intent(getActivity(), SelectUser.class), 1);
	}

	/**
	 * Request code 1 creates a private chat with the picked user. Request code 2 creates a group
	 * chat. Request code 3 builds an SMS dialog inside ChatHelper. Any other code only reaches the
	 * superclass call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				ChatHelper.getInstance().createChat(new QBEntityCallback<QBChatDialog>() {

					@Override
					public void onSuccess(QBChatDialog dialog, Bundle params) {
						selectedDialogPos = 0;
						ContactItem selectedContact = ChatHelper.getInstance().getSelectedUser();
						FNDialog dial = new FNDialog(dialog, selectedContact.getName(), selectedContact.getImage() == null ? null : selectedContact.getImage().toString(), selectedContact.getCountryIso());
						recipient = dial;
						ChatHelper.getInstance().setRecipient(recipient);
						startActivity(new Intent(getActivity(), ChatActivity.class));
						// The double negation means the dialog is not yet listed. The chat opens
						// either way, but the dialog is added and stored only once.
						if (!(indexOfDialog(dialog.getDialogId()) != -1)){
							dialogAdapter.add(dialog, dial);
							DBController.getInstance().saveDialog(dial);
						}
					}

					@Override
					public void onError(QBResponseException e) {
						e.printStackTrace();
					}
				});
			}
		}else if (requestCode == 2){
			if (resultCode == Activity.RESULT_OK) {
				ChatHelper.getInstance().createGroupChat(isSms, new QBEntityCallback<QBChatDialog>() {

					@Override
					public void onSuccess(QBChatDialog dialog, Bundle params) {
						selectedDialogPos = 0;
						// For groups, the dialog is stored and the chat opened only when the
						// dialog is not already listed, so an existing group returned here opens
						// nothing.
						if (!(indexOfDialog(dialog.getDialogId()) != -1)){
							FNDialog dial = new FNDialog(dialog, dialog.getName(), dialog.getPhoto(), "");
							DBController.getInstance().saveDialog(dial);
							dialogAdapter.add(dialog, dial);
							recipient = dial;
							ChatHelper.getInstance().setRecipient(recipient);
							startActivity(new Intent(getActivity(), ChatActivity.class));
						}	
					}

					@Override
					public void onError(QBResponseException e) {
					}
				});
			}
		}else if (requestCode == 3){
			if (resultCode == Activity.RESULT_OK) {
				selectedDialogPos = 0;
				
				ChatHelper.getInstance().setDialog(ChatHelper.getInstance().prepareSMSDialog());
				QBChatDialog dialog = ChatHelper.getInstance().getDialog();
				// Stored messages for this dialog id are deleted before the chat opens. The SMS
				// dialog is neither added to the adapter nor saved as a dialog here.
				DBController.getInstance().removeChat(dialog.getDialogId());
				if (!(indexOfDialog(dialog.getDialogId()) != -1)){
					FNDialog dial = new FNDialog(dialog, dialog.getName(), dialog.getPhoto(), "");
					recipient = dial;
					ChatHelper.getInstance().setRecipient(recipient);
					startActivity(new Intent(getActivity(), ChatActivity.class));
				}	

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the user's dialogs from the REST service. On success, names are resolved on a worker
	 * thread and the results are applied on the UI thread. On failure, it logs in again and
	 * retries.
	 */
	protected void loadDialogs() {
		
		if (!Const.isConnectedNetwork())
			progressBar.setVisibility(View.GONE);
		else{

		QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
		// At most 100 dialogs are requested, and any beyond that are not fetched.
		customObjectRequestBuilder.setLimit(100);
		
		loading.setVisibility(View.VISIBLE);
		isloading = true;
		QBRestChatService.getChatDialogs(null, customObjectRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBChatDialog>>() {

			@Override
			public void onSuccess(ArrayList<QBChatDialog> result, Bundle params) {

				progressBar.setVisibility(View.GONE);
				// The server list replaces dialogs at once on the callback, before any names are
				// resolved. An adapter is created only if there was none.
				dialogs = result;
				
				if (dialogAdapter == null)
					dialogAdapter = new DialogAdapter(getActivity(), dialogs);
				isloading = false;
				// The IM user map is read here, before the worker starts, and only the map is used
				// on that thread.
				final HashMap<Integer, String> IMusers = DBController.getInstance().getIMUsers();
				new Thread(new Runnable() {
					public void run() {

				try{		
				final ArrayList<FNDialog> toSave = new ArrayList<FNDialog>(dialogs.size());

				for (QBChatDialog dial : dialogs){

					// Keeps the text after the first underscore, so "a_b" becomes "b". With no
					// underscore, indexOf gives -1, and -1 + 1 = 0 keeps the whole name.
					String name = (dial.getName().substring(dial.getName().indexOf("_")+1));
					int id = -1;
					
					// SMS group chats are named after the other occupant
					if (dial.getType() == QBDialogType.GROUP)
						if (dial.getCustomData() != null && dial.getCustomData().getFields().containsKey("isSmsChat") && (Boolean) dial.getCustomData().getFields().get("isSmsChat")){
							// Takes the first occupant unless that is the current user. In that
							// case it takes the second occupant, or -1 when there is only one
							// occupant.
							id = dial.getOccupants().get(0);
							if (id == ChatHelper.getInstance().getUserId())
								if (dial.getOccupants().size() > 1)
									id = dial.getOccupants().get(1);
								else id = -1;
							if (IMusers.get(id) != null)
								name = IMusers.get(id);
						}
					
					
					// A phone contact matching the name supplies the display name, image and
					// country. Otherwise a group keeps its photo.
					ContactItem contact = PhoneUtil.findContactByPhone(name);
					FNDialog dialog;
					if (contact == null){
						String image = null;
						if (dial.getType() == QBDialogType.GROUP)
							image = dial.getPhoto();
						// id stays -1 for anything other than an SMS group. A name already held
						// for this dialog in the adapter then wins over the server name.
						if (id == -1 && dialogAdapter.getLocalDialog(dial.getDialogId()) != null)
							name = dialogAdapter.getLocalName(dial.getDialogId());
						 dialog = new FNDialog(dial, name, image, null);
	
					}else{
						dial.setName(contact.getName());
						dialog = new FNDialog(dial, contact.getName(), contact.getImage().toString(), contact.getCountryIso());
					}
					toSave.add(dialog);
					
				}				
				// If the fragment is detached, the resolved records are dropped and the database
				// is left unchanged.
				if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					
													
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						// Clearing before saving makes the stored dialogs match the server list,
						// so dialogs the server no longer returns are removed locally.
						DBController.getInstance().clearDialogs();
						for (FNDialog dial : toSave){
							DBController.getInstance().saveDialog(dial);
						}
						dialogAdapter = new DialogAdapter(getActivity(), dialogs);
						dialogsList.setAdapter(dialogAdapter);
						dialogsLoaded = true;
						// A dialog asked for and not opened from the stored list opens now.
						startDialog(ChatHelper.getInstance().getDialogToStartId());
					}
				});
				}catch (Exception e){
					// Any exception in the loop abandons all the records built so far. Only the
					// loading indicator is hidden.
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loading.setVisibility(View.GONE);
						}
					});
				}
					}
				}).start();
			}

			@Override
			public void onError(QBResponseException responseException) {

				// On failure the session and chat login are started again, and the fetch is
				// retried 5 s later, not at once, so a server that keeps failing is not flooded.
				ChatHelper.getInstance().login(getActivity(), new QBEntityCallback() {
					
					@Override
					public void onSuccess(Object result, Bundle params) {

						ChatHelper.getInstance().init();
						ChatHelper.getInstance().chatLogin(getActivity(), new QBEntityCallback() {
							
							@Override
							public void onSuccess(Object result, Bundle params) {
							}
							
							@Override
							public void onError(QBResponseException e) {
								
							}
						});
					}
					
					@Override
					public void onError(QBResponseException e) {
						
					}
				});
				
				loading.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						loadDialogs();
					}
				}, 5000);
			}
		});
	}
		}
	
	/**
	 * A null id does nothing. If the dialog is found, its id is cleared so the dialog opens only
	 * once. If it is not found, the id stays pending for the call made after the server list
	 * loads.
	 */
	public void startDialog(String dialogToStart) {
		Logger.e("starting dialog");
		if (dialogToStart != null){
			// indexOfDialog below needs a non-null list.
			if (dialogs == null) loadLocal();

			int pos = indexOfDialog(dialogToStart);
			if(pos != -1){
				QBChatDialog dialog = dialogs.get(pos);
				ChatHelper.getInstance().setDialog(dialog);
				recipient = dialogAdapter.getLocalDialog(dialogToStart);
				Logger.e("push recipient " + recipient);
				ChatHelper.getInstance().setRecipient(recipient);
				ChatHelper.getInstance().setDialogToStartId(null);
				startActivity(new Intent(getActivity(), ChatActivity.class));
			}
		}
	}

	/**
	 * Linear search by dialog id. It returns -1 when the list is empty or has no match. The list
	 * must not be null.
	 */
	private int indexOfDialog(String dialogId) {
		if (dialogs.size() != 0){
			for (int i = 0 ; i < dialogs.size(); i++){
				if (dialogs.get(i).getDialogId().equals(dialogId))
					return i;
			}
		}else return -1;
		return -1;
	}
	
    /**
     * Refreshes the list entry for ChatHelper's current dialog. That dialog must be non-null. If
     * it is listed, the entry is replaced, the list is re-sorted newest first and the dialog is
     * saved with its local name and image. In every case the current dialog id is cleared.
     */
    public void update() {
    	super.onResume();
		
    	selectedDialogPos = indexOfDialog(ChatHelper.getInstance().getDialog().getDialogId());
		
		ChatHelper.getInstance().setCurrentDialogId(null);
		
		if (selectedDialogPos != -1){

			dialogs.set(selectedDialogPos, ChatHelper.getInstance().getDialog());
			Collections.sort(dialogs, new Comparator<QBChatDialog>() {
			    @Override
			    public int compare(QBChatDialog lhs, QBChatDialog rhs) {
			        return new Long(lhs.getLastMessageDateSent()).compareTo(new Long(rhs.getLastMessageDateSent())) * -1;
			    }
			});

				needSort = false;
				FNDialog localDialog = dialogAdapter.getLocalDialog(ChatHelper.getInstance().getDialog().getDialogId());
				if (localDialog != null)
					DBController.getInstance().saveDialog(new FNDialog(ChatHelper.getInstance().getDialog(), localDialog.getName(), localDialog.getImgUri(), localDialog.getCountryIso()));
				else DBController.getInstance().saveDialog(new FNDialog(ChatHelper.getInstance().getDialog(), ChatHelper.getInstance().getDialog().getName(), ChatHelper.getInstance().getDialog().getPhoto(), ""));
				dialogAdapter.notifyDataSetChanged();
			
			selectedDialogPos = -1;
		}
	}
    
    /**
     * Rebuilds chat dialog objects from the stored rows in the order the map returns them. Message
     * type 1 becomes the isSmsChat custom field, so the SMS checks in the listeners and in
     * loadDialogs recognise these dialogs. dialogsList must already be found. Afterwards, any
     * dialog the tab activity was asked to open is started.
     */
    public void loadLocal(){
			LinkedHashMap<String, FNDialog> localDialogs = DBController.getInstance().loadDialogs();
			dialogs = new ArrayList<QBChatDialog>();
			for (String key : localDialogs.keySet()){
				FNDialog dial = localDialogs.get(key);
				// The dialog is built with the map key, and then its id is set explicitly from the
				// stored record.
				QBChatDialog dialog = new QBChatDialog(key);
				dialog.setDialogId(dial.getId());
				dialog.setName(dial.getName());
				dialog.setLastMessage(dial.getLastMsg());
				dialog.setUnreadMessageCount(dial.getMsgCount());
				dialog.setLastMessageDateSent(dial.getDate());
				dialog.setOccupantsIds(dial.getOccupants());
				if (dial.getMsgType() == 1){
					QBDialogCustomData customFields = new QBDialogCustomData("DialogParam");
				    customFields.putBoolean("isSmsChat", true);
				    dialog.setCustomData(customFields);
				}
				if (dial.isGroup())
					dialog.setType(QBDialogType.GROUP);
				else
					dialog.setType(QBDialogType.PRIVATE);
				dialogs.add(dialog);
			}
			dialogAdapter = new DialogAdapter(getActivity(), dialogs);
			dialogsList.setAdapter(dialogAdapter);
			
			if(FNTabActivity.getInstance().getDialogToStart() != null){
				startDialog(FNTabActivity.getInstance().getDialogToStart());
			}
    }
    
    
	/**
	 * Hides the progress shown before the child activities were launched. The loading indicator is
	 * hidden after 4 s whether or not the fetch has finished.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Const.hideProgress();
		new Handler().postDelayed(new Runnable() {
		
			@Override
			public void run() {
				loading.setVisibility(View.GONE);				
			}
		}, 4000);

		if (!Const.isConnectedNetwork()) 
			loading.setVisibility(View.GONE);
		
		FNTabActivity.getInstance().floatingMsg.setVisibility(View.GONE);
	}

	/**
	 * Exceptions are swallowed, so a call made before the adapter or list exists does nothing.
	 */
	public void updateList() {
		try {
			dialogAdapter.notifyDataSetChanged();
			dialogsList.invalidateViews();
		} catch (Exception e) {
		}
	}
}

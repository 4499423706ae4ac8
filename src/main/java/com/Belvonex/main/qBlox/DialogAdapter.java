/*
 * Fills a chat list with QuickBlox dialogs, one row per dialog, showing the last message, unread
 * count, relative time, name, photo, country flag, an SMS marker and an online dot. Local FNDialog
 * records loaded from DBController supply names, pictures and country codes keyed by dialog id,
 * and dialogs without such a record fall back to the server's name. The search filter swaps the
 * shown list while original stays whole, and getCount and getItem read shown, so positions refer
 * to the filtered list. Group pictures are read from a content folder on external storage or, when
 * absent, downloaded through QBContent, written there and shown if the row still holds the same
 * dialog.
 */
package com.Belvonex.main.qBlox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.FNDialog;
import com.Belvonex.main.model.IMUser;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Lo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class DialogAdapter extends ArrayAdapter<QBChatDialog> {
	/**
	 * The dialogs given at construction, the very list DialogsFragment keeps; the filter searches
	 * it and puts its results in shown, leaving this list whole.
	 */
	private final ArrayList<QBChatDialog> original;
	/**
	 * The list getCount and getItem read; it starts as the same object as original and is replaced
	 * by each filter result, so it may alias original or be a separate list.
	 */
	private ArrayList<QBChatDialog> shown;

	// Time
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	/**
	 * Local dialog records keyed by dialog id; replaced by invalidateLocal and extended by add.
	 */
	private LinkedHashMap<String, FNDialog> localDialogs = new LinkedHashMap<String, FNDialog>();
	/**
	 * Names copied once at construction; neither add nor invalidateLocal updates this map, so
	 * getLocalName returns null for dialogs known only after construction.
	 */
	private LinkedHashMap<String, String> localNames = new LinkedHashMap<String, String>();
	private ImageLoader imageLoader;
	private final DisplayImageOptions options;
	private String contentFolder;

	public DialogAdapter(Context context, ArrayList<QBChatDialog> dialogs) {
		super(context, 0, dialogs);
		// ArrayAdapter's own list, original and shown are one object until a filter publishes a
		// separate list.
		original = shown = dialogs;
		localDialogs = DBController.getInstance().loadDialogs();
		
		for (String s : localDialogs.keySet()) {
			localNames.put(s, localDialogs.get(s).getName());
		}
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Pictures are cached in memory only, show the group drawable while loading, are stretched
		// to the view and decoded as ARGB_4444.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
				.showImageOnLoading(R.drawable.group).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.ARGB_4444).build();
		// The trailing slash lets downloadAttachment append id + ".png" directly.
		contentFolder = Environment.getExternalStorageDirectory() + "/" + ChatContent.contentFolder + "/";
	}
	
	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public QBChatDialog getItem(int position) {
		return shown.get(position);
	}

	@Override
	public void remove(QBChatDialog object) {
		// super.remove edits ArrayAdapter's list, which is original; when a filter made shown a
		// separate list the object must leave it too or the row stays visible, and the guard
		// avoids removing twice from one list.
		super.remove(object);
		if (shown != original)
			shown.remove(object);
	}

	public String getLocalName(String id){
		return localNames.get(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QBChatDialog dialog = getItem(position);
		// Null when there is no local record, which selects the fallback branch below.
		FNDialog fnDialog = localDialogs.get(dialog.getDialogId());
		ViewHolder viewHolder;
		// Rows are recycled: a new row is inflated and given a ViewHolder only when there is none
		// to reuse.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.dialog_row, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String msg = dialog.getLastMessage();
		viewHolder.lastMsg.setText(msg == null ? "" : msg);
		if (dialog.getUnreadMessageCount() != null && dialog.getUnreadMessageCount() != 0) {
			viewHolder.count.setVisibility(View.VISIBLE);
			// The count's own digits become the text, e.g. an unread count of 5 shows "5".
			viewHolder.count.setText(String.format(String.valueOf(dialog.getUnreadMessageCount()), Locale.getDefault()));
			viewHolder.count.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
			viewHolder.count.setTextColor(FNskin.defaultTextColor);
		} else
			viewHolder.count.setVisibility(View.INVISIBLE);
		// getTimeAgo returns null for a future or non-positive time, which leaves the date empty.
		viewHolder.date.setText(getTimeAgo(dialog.getLastMessageDateSent()));
		if (fnDialog != null) {
			viewHolder.name.setText(fnDialog.getName());
			if (fnDialog.getImgUri() != null && !fnDialog.getImgUri().isEmpty()) {
				try {
					// Group pictures are set by downloadAttachment at the end of getView, so only
					// non-group dialogs take the stored URI here.
					if (dialog.getType() != QBDialogType.GROUP)
						viewHolder.photo.setImageURI(Uri.parse(fnDialog.getImgUri()));
				} catch (Exception e) {
					Logger.e(this, "img error Contacts adapter");
					if (dialog.getType() != QBDialogType.GROUP)
						viewHolder.photo.setImageResource(R.drawable.user_contact);
				}
			} else {
				if (dialog.getType() != QBDialogType.GROUP)
					viewHolder.photo.setImageResource(R.drawable.user_contact);
			}
			if (dialog.getType() == QBDialogType.GROUP)
				viewHolder.flag.setVisibility(View.GONE);
			else {
				try {
					// Visibility is set both ways because a reused row may carry the previous
					// dialog's flag.
					if (fnDialog.getCountryIso() != null) {
						viewHolder.flag.setVisibility(View.VISIBLE);
						viewHolder.flag.setImageResource(PhoneUtil.getFlag(fnDialog.getCountryIso()));
					} else
						viewHolder.flag.setVisibility(View.GONE);
				} catch (Exception e) {
					Logger.e(this, e);
				}
			}
		} else {
			// A reused row may still show another contact's photo and flag.
			viewHolder.name.setText(dialog.getName());
			viewHolder.flag.setVisibility(View.GONE);
			if (dialog.getType() != QBDialogType.GROUP)
				viewHolder.photo.setImageResource(R.drawable.user_contact);
		}
		// The SMS marker shows when either key "isSmsChat" or "data[isSmsChat]" holds true in the
		// dialog's custom data; otherwise it is hidden.
		if (dialog.getCustomData() != null) {
			if ((dialog.getCustomData().getFields().containsKey("isSmsChat") && (Boolean) dialog.getCustomData()
					.getFields().get("isSmsChat"))
					|| (dialog.getCustomData().getFields().containsKey("data[isSmsChat]") && (Boolean) dialog
							.getCustomData().getFields().get("data[isSmsChat]")))
				viewHolder.smsTypeIco.setVisibility(View.VISIBLE);
			else
				viewHolder.smsTypeIco.setVisibility(View.GONE);
		} else
			viewHolder.smsTypeIco.setVisibility(View.GONE);
		// Hidden first, then shown below only when the chat partner is online.
		viewHolder.isOnline.setVisibility(View.INVISIBLE);
		// A group picture that finishes downloading is shown only if the row still shows its dialog.
		viewHolder.photo.setTag(dialog.getDialogId());
		if(dialog.getType() == QBDialogType.GROUP)
			downloadAttachment(position, viewHolder.photo);
		else{
			if(dialog.getOccupants()!=null && dialog.getOccupants().size() > 1){
				// The occupant who is not the current user is the chat partner, so a dialog with
				// one occupant never shows the online dot.
				int other = dialog.getOccupants().get(0) == ChatHelper.getInstance().getUserId() ? 1 : 0;
				// The partner's login comes from the local user table; a missing user or empty
				// login leaves login null and the dot hidden.
				IMUser user = DBController.getInstance().getIMUserById(dialog.getOccupants().get(other));
				String login = null;
				if(user!=null && user.getLogin()!= null && !user.getLogin().isEmpty())
					login = user.getLogin();
				// Const.onlineMap is keyed by login; a missing entry counts as offline.
				if (login!= null && Const.onlineMap.get(login)!=null && Const.onlineMap.get(login)){
					viewHolder.isOnline.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Inserts at position 0 of ArrayAdapter's list, so the new dialog appears first, and records
	 * its local data for getView.
	 */
	public void add(QBChatDialog dialog, FNDialog localDialog) {
		insert(dialog, 0);
		localDialogs.put(localDialog.getId(), localDialog);
	}

	public FNDialog getLocalDialog(String id) {
		return localDialogs.get(id);
	}

	/**
	 * Values below 10^12 are taken as seconds, e.g. 1,500,000,000 becomes 1,500,000,000,000 ms.
	 * Future or non-positive times give null. A 130-minute gap lands in the hours bucket as 130/60
	 * = "2 hours ago", and a 49-hour gap gives "2 days ago".
	 */
	public static String getTimeAgo(long time) {
		if (time < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time *= 1000;
		}

		long now = new Date().getTime();
		if (time > now || time <= 0) {
			return null;
		}

		final long diff = now - time;
		if (diff < MINUTE_MILLIS) {
			return "just now";
		} else if (diff < 2 * MINUTE_MILLIS) {
			return "a minute ago";
		} else if (diff < 50 * MINUTE_MILLIS) {
			return diff / MINUTE_MILLIS + " mins ago";
		} else if (diff < 90 * MINUTE_MILLIS) {
			return "an hour ago";
		} else if (diff < 24 * HOUR_MILLIS) {
			return diff / HOUR_MILLIS + " hours ago";
		} else if (diff < 48 * HOUR_MILLIS) {
			return "yesterday";
		} else {
			return diff / DAY_MILLIS + " days ago";
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// Runs on the UI thread after performFiltering; the new list replaces shown before
				// the refresh so getCount and getItem agree.
				shown = (ArrayList<QBChatDialog>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Lowercasing both the query and each name makes the match case-insensitive.
				String filterString = constraint.toString().toLowerCase();

				FilterResults results = new FilterResults();

				// An empty query hands back original itself, so shown aliases it again.
				if (filterString.length() == 0) {
					results.values = original;
					results.count = original.size();
				} else {
					final ArrayList<QBChatDialog> filteredList = new ArrayList<QBChatDialog>();
					// Keeps original's order and matches the query anywhere in the name, e.g.
					// "ann" matches "Joanna".
					for (QBChatDialog item : original) {
						if (item.getName().toLowerCase().contains(filterString)) {
							filteredList.add(item);
						}
					}

					results.values = filteredList;
					results.count = filteredList.size();
				}

				return results;
			}

		};
	}

	/**
	 * Only the record map is reloaded; localNames keeps its construction-time names.
	 */
	public void invalidateLocal() {
		localDialogs = DBController.getInstance().loadDialogs();
	}

	private static class ViewHolder {
		public ViewHolder(View convertView) {
			name = (TextView) convertView.findViewById(R.id.contactName);
			lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
			smsTypeIco = convertView.findViewById(R.id.smsTypeIco);
			date = (TextView) convertView.findViewById(R.id.contactDate);
			count = (TextView) convertView.findViewById(R.id.count);
			photo = (ImageView) convertView.findViewById(R.id.localCallImg);
			flag = (ImageView) convertView.findViewById(R.id.contactCountryFlag);
			isOnline= convertView.findViewById(R.id.isOnline);
		}

		TextView name;
		TextView lastMsg;
		TextView date;
		TextView count;
		ImageView photo;
		View smsTypeIco;
		ImageView flag;
		View isOnline;
	}
	
	/**
	 * Canonical paths resolve ".." and links, and the added separator stops a sibling such as
	 * "content2" from matching the base "content"; any IOException counts as outside.
	 */
	private boolean isInContentFolder(String path) {
		try {
			String base = new File(contentFolder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The id is the local record's picture unless that is null, empty or "null", in which case the
	 * server photo is used. A cached file is shown directly; otherwise the file is downloaded and
	 * saved. The adapter's context must be an Activity, since the saved file is shown through
	 * runOnUiThread.
	 */
	private void downloadAttachment(int position, final ImageView imageView) {
		final QBChatDialog item = getItem(position);
		imageView.setImageResource(R.drawable.group);
		String id = null;
		if (localDialogs.get(item.getDialogId()) != null
				&& localDialogs.get(item.getDialogId()).getImgUri() != null)
			id = localDialogs.get(item.getDialogId()).getImgUri();
		if ((item.getPhoto() != null && item.getPhoto().length() != 0) || id != null) {
			if (id == null || id.equals("") || id.equals("null"))
				id = item.getPhoto();
			if (id != null && !id.equals("null") && !id.equals("")) {
				final String path = contentFolder + id + ".png";
				// An id that would place the file outside the content folder stops here, leaving
				// the group placeholder.
				if (!isInContentFolder(path))
					return;
				if (new File(path).exists()) {
					imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), imageView, options);
				} else if (new File(contentFolder + id + ".png").exists()) {
					imageLoader.displayImage(
							Uri.fromFile(new File(contentFolder + id + ".png")).toString(), imageView, options);
				} else {
					// Progress is ignored and onError does nothing, so a failed download leaves
					// the placeholder in place.
					QBContent.downloadFile(id, new QBProgressCallback() {
						@Override
						public void onProgressUpdate(int i) {
						}
					}, null).performAsync(new QBEntityCallback<InputStream>() {
						@Override
						public void onSuccess(final InputStream inputStream, Bundle bundle) {
							// write the downloaded file off the UI thread, then show it
							Thread thread = new Thread() {
								@Override
								public void run() {
									File file = new File(path);
									// Both streams are closed when the copy ends or fails; the
									// input is read in 1024-byte chunks until read returns -1.
									try (InputStream input = inputStream;
											OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file))) {
										byte buffer[] = new byte[1024];
										int dataSize;
										while ((dataSize = input.read(buffer)) != -1) {
											outStream.write(buffer, 0, dataSize);
										}
										Lo.g("download done");
									} catch (IOException e) {
										e.printStackTrace();
										// a part written would be taken for the cached picture from then on
										file.delete();
									}
									((Activity) getContext()).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The row may have been recycled for another dialog
											// during the download, so the picture is shown only if
											// the photo's tag still names this dialog.
											if (item.getDialogId().equals(imageView.getTag()))
												imageLoader.displayImage(
														Uri.fromFile(new File(path)).toString(),
														imageView, options);
										}
									});
								}
							};

							thread.start();
						}

						@Override
						public void onError(QBResponseException e) {
						}
					});
				}
			}
		}
	}
}

/*
 * Binds chat messages to list rows, putting each in an incoming or outgoing bubble with a status
 * icon, a day header, the time, an optional sender name and any image, audio or location
 * attachment. getView stores the row's holder in the shared viewHolder field and then calls
 * downloadAttachment, which reads that field, so attachments are handled only during a bind.
 * Attachment files are looked up in a content folder on external storage. A missing file is
 * fetched by a Downloader through QBContent, copied to disk on a worker thread and shown on the UI
 * thread. The downloading, loadingViews and playFiles maps, all keyed by list position, are shared
 * between binds and running downloads. Statuses of messages added through addMsg are kept in
 * statuses, raised by markDelivered and markSeen, and drawn again on each rebind.
 */
package com.Belvonex.main.qBlox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.FNChatMessage;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChatAdapter extends ArrayAdapter<QBChatMessage>{

	private View playerView;
	/**
	 * Delivery state by message id, only for messages added through addMsg: 0 sent, 1 delivered, 2
	 * seen; getView falls back to message properties for ids missing here.
	 */
	private HashMap<String, Integer> statuses;
	private final LayoutInflater inflater;
	/**
	 * Holder of the row being bound; downloadAttachment reads it too, so it is only valid between
	 * the start of a getView call and its return.
	 */
	private ViewHolder viewHolder;
	private boolean isIncoming;
	/**
	 * Positions whose attachment download is running; an entry exists from just before a
	 * Downloader starts until its end() runs on the UI thread.
	 */
	private HashMap<Integer,Boolean> downloading;
	/**
	 * Newest progress bar bound for a position that is still downloading, so progress and the
	 * final hide reach the view on screen rather than a recycled one.
	 */
	private HashMap<Integer,ProgressBar> loadingViews;
	/**
	 * Audio player helpers by position, created on the first bind that finds the file and updated
	 * with the new view on later binds.
	 */
	private HashMap<Integer,PlayHelper> playFiles;
	/**
	 * The day format has no time part, so two timestamps on the same day give equal strings;
	 * getView compares these to decide whether a day header is shown.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMMM", Locale.getDefault());
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Local files are cached in memory only, while mapOptions also caches the map thumbnails on
	 * disk, since those come from the network.
	 */
	private final DisplayImageOptions options;
	private final DisplayImageOptions mapOptions;
	private ImageLoader imageLoader;
	/**
	 * Attachment files live here as id plus extension, e.g. an image with id abc is stored as
	 * abc.png in this folder.
	 */
	private final String contentFolder;
	private HashMap<Integer,String> users;
	private int imgSize;
	
	/**
	 * Initialises the shared ImageLoader with the default configuration for this context, builds
	 * the two display option sets and fixes the content folder path under external storage.
	 */
	public ChatAdapter(Context context, ArrayList<QBChatMessage> list) {
		super(context, 0, list);
		// init image loader
	    imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		 
        //init vars
		statuses = new HashMap<String,Integer>();
		downloading = new HashMap<Integer,Boolean>();
		loadingViews = new HashMap<Integer,ProgressBar>();
		playFiles = new HashMap<Integer,PlayHelper>();
		
		options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(false)
						.showImageOnLoading(R.drawable.default_img)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.bitmapConfig(Bitmap.Config.ARGB_4444).build();
		
		mapOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.default_img)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.ARGB_4444).build();
		
		contentFolder = Environment.getExternalStorageDirectory() + "/" + ChatContent.contentFolder + "/";
		imgSize = (int) ChatContent.dpToPx(context, 200);
		
		this.inflater = LayoutInflater.from(getContext());
	}
	
	/**
	 * Only whether this map is null matters here: when set, rows show the message's sender_name
	 * property if it has one.
	 */
	public void setUsers(HashMap<Integer,String> users){this.users = users;}
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Every visibility and layout setting below is set again on each bind, because a recycled
		// row keeps whatever its previous message left behind.
		QBChatMessage chatMessage = getItem(position);
        if (convertView == null) {
        	
            convertView = inflater.inflate(R.layout.list_item_chat_message, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The image views carry the row they show, for a download that ends after they move on.
        viewHolder.inImage.setTag(position);
        viewHolder.outImage.setTag(position);
        
        //text
        String msg = chatMessage.getBody();
        // A body that is null or the literal text "null" shows as an empty bubble.
        if(msg == null || msg.equals("null"))msg = "";
        viewHolder.inMsg.setVisibility(View.VISIBLE);
        viewHolder.outMsg.setVisibility(View.VISIBLE);
        viewHolder.inMsg.setText(msg);
        viewHolder.outMsg.setText(msg);
        
        // Margins are reset to zero here because an audio attachment adds a top margin to both
        // image containers, and a recycled row would otherwise keep it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    lp.setMargins(0, 0, 0, 0);
	    lp.gravity = Gravity.RIGHT;
	    
        viewHolder.inImgContainer.setLayoutParams(lp);
        viewHolder.outImgContainer.setLayoutParams(lp);
        
        viewHolder.outAudio.setVisibility(View.GONE);
        viewHolder.inAudio.setVisibility(View.GONE);
        
        //Who is the sender?
        if (chatMessage.getSenderId().intValue() == ChatHelper.getInstance().getUserId()) {
            // Messages from the current user go in the outgoing bubble.
            viewHolder.outMsgContainer.setVisibility(View.VISIBLE);
            viewHolder.inMsgContainer.setVisibility(View.GONE);
            isIncoming = false;
            
        } else {
        	viewHolder.outMsgContainer.setVisibility(View.GONE);
            viewHolder.inMsgContainer.setVisibility(View.VISIBLE);
            isIncoming = true;
        }
        
        // Each side passes its own image view, player view, spinner and text view, so one
        // downloadAttachment serves both bubbles.
        if(isIncoming){
        	 //For receiver
	        ImageView image = (ImageView) convertView.findViewById(R.id.inImage);
	        ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.loading_in);
	        downloadAttachment(position, image, viewHolder.inAudio, loading, viewHolder.inMsg);
	        // Location messages show only the map thumbnail, so the text bubble is hidden after
	        // downloadAttachment has shown it.
	        if(chatMessage.getProperty("type") != null && chatMessage.getProperty("type").equals("location")){
	        	viewHolder.inMsg.setVisibility(View.GONE);
	        }
        }else{
        	//for sender
	        ImageView image = (ImageView) convertView.findViewById(R.id.outImage);
	        ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.loading_out);
	        downloadAttachment(position, image, viewHolder.outAudio, loading, viewHolder.outMsg);
	        
	        if(chatMessage.getProperty("type") != null && chatMessage.getProperty("type").equals("location")){
	        	viewHolder.outMsg.setVisibility(View.GONE);
	        }
	        
        }
        // Without a tracked status, a read property of "1" means seen; "0" with more than one
        // delivered id means delivered; anything else, including a missing property, means sent.
        if(statuses.get(chatMessage.getId()) == null){
	      	if (chatMessage.getProperty("read") != null && chatMessage.getProperty("read").toString().equals("1")){
	      		viewHolder.status.setImageResource(R.drawable.status_seen);
	      	}else if(chatMessage.getProperty("read") != null && chatMessage.getProperty("read").toString().equals("0") && chatMessage.getDeliveredIds() != null && chatMessage.getDeliveredIds().size() > 1){
	      		viewHolder.status.setImageResource(R.drawable.status_delivered);
	      	}else{
	      		viewHolder.status.setImageResource(R.drawable.status_sent);
	      	}
        }else{
        	// Tracked statuses are checked one by one; a value outside 0 to 2 leaves the icon as
        	// the recycled row had it.
        	if (statuses.get(chatMessage.getId()).intValue() == 0){
	      		viewHolder.status.setImageResource(R.drawable.status_sent);
	      	}
	      	if(statuses.get(chatMessage.getId()).intValue() == 1){
		    	 viewHolder.status.setImageResource(R.drawable.status_delivered);
		    }
	      	if(statuses.get(chatMessage.getId()).intValue() == 2){
	      		viewHolder.status.setImageResource(R.drawable.status_seen);
	      		FNskin.setColorFilter(viewHolder.status);
	      	}
        }
        viewHolder.date.setVisibility(View.GONE);
        // Sent dates are in seconds and multiplied by 1000 for the formatter's milliseconds; e.g.
        // 86400 becomes 86400000, one day after the epoch.
        String date = dateFormat.format(chatMessage.getDateSent() * 1000L);
        if(position == 0){
        	viewHolder.date.setVisibility(View.VISIBLE);
            viewHolder.date.setText(date);
        }else{
	        // The header shows only where the day changes: rows 4 and 5 sent on the same day give
	        // equal strings, so row 5 hides it, while row 0 always shows one.
	        if(dateFormat.format(getItem(position-1).getDateSent() * 1000L).equals(date)){
	        	viewHolder.date.setVisibility(View.GONE);
	        }else{
	        	viewHolder.date.setVisibility(View.VISIBLE);
	            viewHolder.date.setText(date);
	        }
        }
        
        // Both time views get the same value; only the visible bubble's view is seen.
        viewHolder.time_out.setText(timeFormat.format(chatMessage.getDateSent() * 1000L));
        viewHolder.time_in.setText(timeFormat.format(chatMessage.getDateSent() * 1000L));
        
        // When ChatContent has a pending entry for this position, the outgoing bar is reset to
        // zero and handed to ChatContent under the position so it can report progress there.
        if(ChatContent.getInstance().toLoad.get(position) != null){
        	viewHolder.loading_out.setProgress(0);
        	ChatContent.getInstance().loadingViews.put(position, viewHolder.loading_out);
        }else{viewHolder.loading_out.setVisibility(View.GONE);}
        // downloadAttachment may have shown the incoming spinner; it is hidden again unless a
        // download for this position is recorded as running.
        if(downloading.get(position) == null){
        	viewHolder.loading_in.setVisibility(View.GONE);

		}
        if(users != null){
        	if(chatMessage.getProperty("sender_name") != null){
        		viewHolder.senderName.setVisibility(View.VISIBLE);
        		viewHolder.senderName.setText((String) chatMessage.getProperty("sender_name"));
        	}else{
        		viewHolder.senderName.setVisibility(View.GONE);
        	}
        }else{
        	viewHolder.senderName.setVisibility(View.GONE);
        }

        return convertView;
	}

	
	/**
	 * Chooses what the row's media area shows: a map for location messages, nothing for messages
	 * without attachments or a pending upload, or the attachment from disk or by download. Each
	 * branch in the loop either returns or marks the row as downloading, and the next pass then
	 * returns at the downloading check, so at most one attachment per row is shown from disk or
	 * downloaded.
	 */
	private void downloadAttachment(final int pos, ImageView imageView, View audioView, View loading, View messageView){
		final QBChatMessage message = getItem(pos);
		
		// Location messages must carry latitude and longitude properties; their values go into the
		// map request as text.
		if(message.getProperty("type") != null && message.getProperty("type").equals("location")){
			showLocation(message.getProperty("latitude").toString(), message.getProperty("longitude").toString(), imageView);
			audioView.setVisibility(View.GONE);
		}else if((message.getAttachments() == null || message.getAttachments().size() == 0) && ChatContent.getInstance().toLoad.get(pos) == null){
			imageView.setVisibility(View.GONE);
		}else if(message.getAttachments() != null){
			// Audio attachments get an mp3 file name and image-style ones a png name; the type
			// decides how the file is shown once present.
			for(final QBAttachment attachment : message.getAttachments()){
				String fileId = attachment.getId();
				
				boolean isImage = true;
				
				String extension = ".png";
				if(attachment.getType().equals("audio")){
					imageView.setVisibility(View.GONE);
					audioView.setVisibility(View.VISIBLE);
					messageView.setVisibility(View.GONE);
					// Audio rows show no progress bar; loading stays for any attachment after this
					// one, and the Downloader's updates go to the hidden bar.
					loading.setVisibility(View.GONE);
					isImage = false;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    // The top margin comes from the subShift dimension and goes on both containers
				    // of the holder being bound, which is why getView resets them first.
				    lp.setMargins(0, (int) this.getContext().getResources().getDimension(R.dimen.subShift), 0, 0);
				    lp.gravity = Gravity.RIGHT;
				    viewHolder.inImgContainer.setLayoutParams(lp);
				    viewHolder.outImgContainer.setLayoutParams(lp);
					extension = ".mp3";
				}
				
				// Only image attachments show the spinner.
				if(attachment.getType().equals("image"))loading.setVisibility(View.VISIBLE);
				
				final String finalExtension = extension;
				
				if(attachment.getType().equals("image")){
					imageView.setImageResource(R.drawable.default_img);
					imageView.setVisibility(View.VISIBLE);
					audioView.setVisibility(View.GONE);
				}
				final boolean finalIsImage = isImage;
				// A download for this row is already running, so only the newest progress bar is
				// recorded, for the Downloader, and no second download starts.
				if(downloading.containsKey(pos)) {
					loadingViews.put(pos, (ProgressBar) loading);
					return;
				}
				// The path is built from the attachment id, so it is resolved and checked against
				// the content folder before any file is read or written there.
				String path = contentFolder + attachment.getId() + extension;
				if(!isInContentFolder(path)){
					if(loading != null) loading.setVisibility(View.GONE);
					return;
				}
				// A file already on disk is shown at once: images through the image loader with a
				// click that opens them, audio through the position's PlayHelper.
				if(new File(path).exists()){
					if(isImage){
						imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), imageView, options);
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								Logger.e(""+pos);
								// The click rebuilds the path from the message's first attachment
								// at click time, not from the loop variable.
								ArrayList<QBAttachment> attachments = new ArrayList<QBAttachment>(getItem(pos).getAttachments());
								String path = contentFolder + attachments.get(0).getId() + finalExtension;
								showFile(Uri.fromFile(new File(path)), finalIsImage);
								
							}

						});
					}else{
						if(playFiles.get(pos) == null)playFiles.put(pos, new PlayHelper(Uri.fromFile(new File(path)), audioView, pos));
						else playFiles.get(pos).update(Uri.fromFile(new File(path)), audioView, pos);
					}
					return;
					
				}
				else{
					if(fileId == null) fileId = attachment.getId();
					// fileId equals attachment.getId() here, so this checks the same file as above
					// and, as it is missing, the flow reaches the download branch.
					if(new File(contentFolder + fileId + extension).exists()){
						final String finalFileId = fileId;
						
						if(isImage){
							imageLoader.displayImage(Uri.fromFile(new File(contentFolder + fileId+ extension)).toString(), imageView, options);
							imageView.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View view) {
									Logger.e(""+pos);
									String path = contentFolder + finalFileId + finalExtension;
									showFile(Uri.fromFile(new File(path)), finalIsImage);
									
								}
	
							});
						}else{
							if(playFiles.get(pos) == null)playFiles.put(pos, new PlayHelper(Uri.fromFile(new File(contentFolder + finalFileId + finalExtension)), audioView, pos));
							else playFiles.get(pos).update(Uri.fromFile(new File(contentFolder + finalFileId+ finalExtension)), audioView, pos);
						}
						return;
					    
					}else if(fileId != null){
						// Marked before the async call so that rebinding this row while the
						// download runs does not start it again; the entry is removed on the UI
						// thread once the download ends.
						downloading.put(pos, true);
						// The Downloader keeps the views bound now; if the row is recycled before
						// it ends, loadingViews and the tag check in onSuccess redirect the
						// result.
						new Downloader(pos, imageView, (ProgressBar) loading, attachment, isImage, path, message, fileId, audioView).start();
					}else{
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so an id such as "../x"
	 * yields a path outside the folder and false; an IOException also yields false.
	 */
	private boolean isInContentFolder(String path){
		try {
			// The trailing separator keeps a sibling folder whose name starts with the same text
			// from passing the prefix test.
			String base = new File(contentFolder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void prepareAudio(ImageView image, View audioView){
		image.setVisibility(View.GONE);
		audioView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds a static map request centred on the given coordinates, with one marker at the same
	 * point, and displays it through the image loader with the disk-caching options.
	 */
	public void getGoogleMapThumbnail(String lati, String longi, final ImageView imageView){
		 final String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + lati + "," + longi 
			        + "&zoom=15&size=600x300&maptype=roadmap&markers=%7C" + lati+ "," + longi + "&key=YOUR_GOOGLE_MAPS_API_KEY";
		  new Thread(new Runnable(){ 
		public void run(){
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet request = new HttpGet(url);
		    InputStream in;
		    try {
		        in = httpclient.execute(request).getEntity().getContent();
		        final Bitmap bmp = BitmapFactory.decodeStream(in);
		        ((Activity) getContext()).runOnUiThread(new Runnable(){
		        	public void run(){
				        imageView.setImageBitmap(bmp);
				        imageView.setVisibility(View.VISIBLE);
		        	}
		        });
		        in.close();
		    } catch (IllegalStateException e) {
		        e.printStackTrace();
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		  
		  });
		 
		 // The image loader loads the URL asynchronously, so the view is made visible at once and
		 // shows the loading drawable until the map arrives.
		 imageLoader.displayImage(url, imageView, mapOptions);
		 imageView.setVisibility(View.VISIBLE);
		 imageView.setOnClickListener(new View.OnClickListener() {

				@Override
			public void onClick(View view) {
				// Tapping the thumbnail hands a maps URI for the same coordinates to whatever app
				// handles ACTION_VIEW.
				String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=loc:"+lati+","+longi);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
				getContext().startActivity(intent);
				
			}

			});
	}
	
	private void showLocation(String latitude, String longitude, ImageView imageView){
		getGoogleMapThumbnail(latitude, longitude, imageView);
	}
	
	public void set(int i, QBChatMessage m){
		
	}
	
	/**
	 * New messages start as sent (0) so that markDelivered and markSeen can raise them later; add
	 * also updates the list.
	 */
	public void addMsg(QBChatMessage m){
		statuses.put(m.getId(), 0);
		add(m);
	}
	/**
	 * Raises every tracked status below 1 to delivered; seen entries stay seen, and the list is
	 * redrawn.
	 */
	public void markDelivered(){
		for(String key : statuses.keySet()){
			if(statuses.get(key).intValue() < 1){
				statuses.put(key, 1);
			}
		}
		
		notifyDataSetChanged();
	}
	/**
	 * Raises every tracked status to seen (2) and redraws, so getView also tints the seen icon
	 * through FNskin.
	 */
	public void markSeen(){
		for(String key : statuses.keySet()){
			if(statuses.get(key).intValue() < 2){
				statuses.put(key, 2);
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Returns -1 for ids never added through addMsg, otherwise 0, 1 or 2.
	 */
	public int getStatus(String key){
		if(!statuses.containsKey(key)){
			return -1;
		}
		return statuses.get(key).intValue();
	}
	/**
	 * Finds the row's child views once per inflated row; getView stores it as the row's tag and
	 * reuses it on recycled rows.
	 */
	private static class ViewHolder {
        TextView inMsg;
        TextView outMsg;
		ImageView status;
		ProgressBar loading_out;
		View loading_in;
        TextView senderName;
        View inMsgContainer;
        View outMsgContainer;

		TextView time_out;
		TextView time_in;
		TextView date;
		ImageView outImage;
		ImageView inImage;
		View inAudio;
		View outAudio;
		
		View outImgContainer;
		View inImgContainer;

        public ViewHolder(View view) {
        	inMsg = (TextView) view.findViewById(R.id.inMsgView);
        	outMsg = (TextView) view.findViewById(R.id.outMsgView);
        	status = (ImageView) view.findViewById(R.id.status);
        	loading_out = (ProgressBar) view.findViewById(R.id.loading_out);
        	loading_in = (View) view.findViewById(R.id.loading_in);
        	senderName = (TextView) view.findViewById(R.id.senderName);
        	inMsgContainer = view.findViewById(R.id.inMsgContainer);
        	outMsgContainer = view.findViewById(R.id.outMsgContainer);
        	time_out = (TextView) view.findViewById(R.id.time_out);
        	time_in = (TextView) view.findViewById(R.id.time_in);
        	date = (TextView) view.findViewById(R.id.date);
        	outImage = (ImageView) view.findViewById(R.id.outImage);
        	inImage = (ImageView) view.findViewById(R.id.inImage);
        	inAudio = view.findViewById(R.id.inPlayer);
        	outAudio = view.findViewById(R.id.outPlayer);
        	outImgContainer = view.findViewById(R.id.outImgContainer);
        	inImgContainer = view.findViewById(R.id.inImgContainer);
        }
    }

	
	private void showFile(Uri uri, boolean isimage){
		if (isimage) {
			Intent intent = new Intent();
		    intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(uri, "image/*");
		    getContext().startActivity(intent);
		}
		
	}
	
	private void handleAudio(View audio, int pos){
	}
	
	/**
	 * Fetches one attachment for one list position and writes it to the given path. The UI thread
	 * marks the position in downloading before start(), and end() clears it whether the download
	 * succeeds or fails.
	 */
	private class Downloader{
		/**
		 * Last progress value reported; the image's click only opens the file once this reached
		 * 99.
		 */
		int progress;
		int pos; 
		ImageView image; 
		ProgressBar loader; 
		QBAttachment attachment; 
		boolean isImage; 
		String path; 
		QBChatMessage message; 
		String fileId;
		View audioView;
		public Downloader(int pos, ImageView image, ProgressBar loader, QBAttachment attachment, boolean isImage, String path, QBChatMessage message, String fileId, View audioView){
			this.pos = pos;
			this.image = image;
			this.loader = loader;
			this.attachment = attachment;
			this.isImage = isImage;
			this.path = path;
			this.message = message;
			this.fileId = fileId;
			this.audioView = audioView;
		}
		
		public void start(){
			// Progress and completion callbacks run asynchronously; the copy to disk runs on its
			// own thread, and every view change goes back to the activity's UI thread.
			QBContent.downloadFile(fileId, new QBProgressCallback() {
				@Override
				public void onProgressUpdate(int progress) {
					// The row may have been bound to a new view since the download began.
					if(loadingViews.get(pos) != null) loader = loadingViews.get(pos);
					if(loader != null){
						loader.setProgress(progress);
						Downloader.this.progress = progress;
					}
				}
			}, null).performAsync(new QBEntityCallback<InputStream>() {
				@Override
				public void onSuccess(final InputStream inputStream, final Bundle params) {
					Thread copier = new Thread(){
						
						@Override
						public void run() {
							OutputStream output = null;
							try {
						    	// The stream is copied in 1024-byte chunks until read returns -1,
						    	// so the file holds the whole download only after the loop ends.
						    	java.io.File  file = new java.io.File(path);
						    	output = new BufferedOutputStream(new FileOutputStream(file));
						        byte[] buffer = new byte[1024];
						        int bytesRead = 0;
						        while ((bytesRead = inputStream.read(buffer)) != -1) {
						            output.write(buffer, 0, bytesRead);
						        }
						        if (output != null) {
					                Lo.g("download done");
					                output.close();
					            }
						        

						    } catch (IOException e) {
								e.printStackTrace();
								// A part of the file would pass for all of it, so it goes.
								new File(path).delete();
								((Activity) getContext()).runOnUiThread(new Runnable(){
									@Override
									public void run() {
										end();
									}
								});
								return;
							}
						    ((Activity) getContext()).runOnUiThread(new Runnable(){

								@Override
								public void run() {
									// The message is saved to the database with its attachment
									// type only once the file is fully on disk.
									FNChatMessage msg = new FNChatMessage(message);
									int type = 0;
									// Saved type is 1 for images, 2 for audio and 0 for any other attachment.
									if(attachment.getType().equals("image")) type = 1;
									if(attachment.getType().equals("audio")) type = 2;
									msg.setType(type);
									DBController.getInstance().saveMessage(msg);
									if(isImage){
											imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), image, options);
									        image.setOnClickListener(new View.OnClickListener() {
									            @Override
									            public void onClick(View view) {
									            	// Taps before progress reached 99 do nothing.
									            	if(progress >= 99){
									            		showFile(Uri.fromFile(new File(path)), isImage);
									            	}
									            }
									        });
									    }
									else{
										if(playFiles.get(pos) == null)playFiles.put(pos, new PlayHelper(Uri.fromFile(new File(path)), audioView, pos));
										else playFiles.get(pos).update(Uri.fromFile(new File(path)), audioView, pos);
									}
									end();
									// The views above may show another row by now; then the rows
									// are bound again, so the file shows in the row's own views.
									if(!Integer.valueOf(pos).equals(image.getTag())) notifyDataSetChanged();
								}
						    	
						    });
						}
					};
					copier.start();
				}
	
				// On a failed download no file is written; end() clears the flag so the next bind
				// of this row tries again.
				@Override
				public void onError(final QBResponseException errors) {
					end();
				}
			});
		}

		/**
		 * Ends the download, done or not: the row's newest spinner goes, and the row may download
		 * again.
		 */
		private void end(){
			downloading.remove(pos);
			// The bar last recorded for this position wins over the one the download began with,
			// and its entry is removed so no later download updates it.
			if(loadingViews.get(pos) != null) loader = loadingViews.remove(pos);
			if(loader != null)loader.setVisibility(View.GONE);
		}
	}

}

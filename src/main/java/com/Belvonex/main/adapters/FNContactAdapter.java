/*
 * Binds contact rows into a list, with a tap-to-open panel that shows the contact's local time,
 * fast-scroll section lookup, and filtering by text and country. The constructor keeps a snapshot
 * of the items in original and builds two padding animators that share one listener. getView fills
 * a cached holder for each row and restores its open or closed padding from the shown map. A photo
 * tap points animView at that row before starting an animator, and posts a delayed close.
 * getFilter rebuilds the list from PhoneUtil.gContactList, while toFilter, which is set from
 * outside, drives match highlighting in getView.
 */
package com.Belvonex.main.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.custom.StringMatcher;
import com.Belvonex.main.frag.ContactDetail;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class FNContactAdapter extends ArrayAdapter<ContactItem> implements SectionIndexer, Filterable {
	private static final int DELAY_TIME_MS = 4000;
	public String toFilter;
	public int visibleStart;
	public int visibleEnd;
	/**
	 * The 250 default is replaced in the constructor by the R.dimen.shift pixel size. It is the
	 * padding an open row ends at, and both getView and the click handler test for it.
	 */
	private int length = 250;
	/**
	 * Index 0, '#', stands for entries whose section is a digit, and indices 1 to 26 are the
	 * letters. getSections and getPositionForSection both index into this string.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private int lastSwipedContact = -1;
	private boolean isSms = false;
	private Context mContext;
	private LayoutInflater vi;
	private List<ContactItem> items;
	/**
	 * Set to true by the shared listener when either ValueAnimator starts and back to false when
	 * it ends. Photo taps are ignored while it is true, so animView cannot be swapped in the
	 * middle of an animation.
	 */
	boolean inprogress = false;

	public FNContactAdapter(Context context, List<ContactItem> items, boolean isRecent) {
		super(context, 0, items);
		mContext = context;
		this.items = items;
		length = context.getResources().getDimensionPixelSize(R.dimen.shift);
		vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		timeFormat = new SimpleDateFormat("HH:mm");
		dateFormat = new SimpleDateFormat("yyyy MM dd");
		this.isRecent = isRecent;

		// Snapshot of the starting items, used when the filter runs with an empty query. Any
		// exception from the copy is ignored, which leaves original empty or partly filled.
		original = new ArrayList<ContactItem>();
		try{
			original.addAll(items);
		}catch(Exception e){

		}

		animation = new TranslateAnimation(0, 200, 0, 0);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setDuration(300);


		backAnimation = new TranslateAnimation(200, 0, 0, 0);
		backAnimation.setFillEnabled(true);
		backAnimation.setFillAfter(true);
		backAnimation.setDuration(300);






		// Animates the left padding of animView from 0 to length over 200 ms. Each frame writes to
		// whatever animView holds at that moment, so callers must set animView before start().
		animator = ValueAnimator.ofInt(0, length);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				animView.setPadding((Integer) valueAnimator.getAnimatedValue(),0, 0, 0);
			}
		});
		animator.setDuration(200);


		// Reverse of animator, taking the padding from length back to 0. It needs the same
		// animView setup before it starts.
		backAanimator = ValueAnimator.ofInt(length, 0);
		backAanimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {

				animView.setPadding((Integer) valueAnimator.getAnimatedValue(),0,  0, 0);
			}
		});


		// Attached to both ValueAnimators, so inprogress covers an open or a close in progress.
		Animator.AnimatorListener aniListener = new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {
				inprogress = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				inprogress = false;	
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}};





		backAanimator.setDuration(200);
		backAanimator.addListener(aniListener);

		animator.addListener(aniListener);



	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ContactItem item = getItem(position);
		final CompleteListViewHolder viewHolder;

		// A new row is inflated and its holder is stored in the tag. A recycled row reuses that
		// holder, so findViewById runs only once per row view.
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.contacts_row, null);
			viewHolder = new CompleteListViewHolder(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (CompleteListViewHolder) v.getTag();
		}


		// shown is keyed by adapter position, so a recycled view takes on the open state of the
		// position it now shows. A null entry counts as closed. An open row has its local time
		// refreshed on every bind.
		if (shown.get(position) != null && shown.get(position)== true) {
			viewHolder.itemContainer.setPadding(length, 0, 0, 0);
			viewHolder.localTime.setText(PhoneUtil.getLocalTimeOfCountry(item.getCountryIso()));
		} else viewHolder.itemContainer.setPadding(0, 0, 0, 0);


		viewHolder.name.setText(highligtedText(item.getName()));
		viewHolder.phone.setText(highligtedText(item.getPhone()));
		if(item.isMobile()){

			viewHolder.phoneType.setImageResource(R.drawable.number_type_mobi);
			
		}else viewHolder.phoneType.setImageResource(R.drawable.number_type_local);
		
		
		// Shows the contact's image URI when one exists. If loading it throws, or the URI string
		// is empty, the default user drawable is used instead.
		if (item.getImage() != null && !item.getImage().toString().isEmpty()) {
			try {
				viewHolder.photo.setImageURI(getItem(position).getImage());
			} catch (Exception e) {
				Logger.e(this, "img error Contacts adapter");
				viewHolder.photo.setImageResource(R.drawable.user_contact);
			}
		} else {
			viewHolder.photo.setImageResource(R.drawable.user_contact);
		}

		if (isSms)
			viewHolder.info.setVisibility(View.GONE);

		// Finds the ContactDetail fragment in the host and opens the info pane. This needs the
		// adapter's context to be an FNTabActivity, or the cast throws.
		viewHolder.info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ContactDetail contactDetail = (ContactDetail) ((FNTabActivity) getContext())
						.getSupportFragmentManager().findFragmentById(R.id.contactInfo);
				contactDetail.setSelectedContact(item);

				((FNTabActivity) getContext()).showContactInfo(true);

			}
		});

		// Time and date appear only in the recent-calls mode and only when a call time was
		// recorded. Today and yesterday come from getFormattedDate.
		if (item.getCallTime() != 0 && isRecent) {
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.date.setVisibility(View.VISIBLE);

			viewHolder.time.setText(timeFormat.format(item.getCallTime()));
			viewHolder.date.setText(getFormattedDate(item.getCallTime()));
		}
		try {
			if (item.getCountryIso() != null) {
				viewHolder.flag.setVisibility(View.VISIBLE);
				viewHolder.flag.setImageResource(PhoneUtil.getFlag(item.getCountryIso()));
			} else
				viewHolder.flag.setVisibility(View.GONE);
		} catch (Exception e) {

			Logger.e(this, e);
		}
		// Stores the row view on the photo so the click handler can reach the row's holder through
		// the row's own tag. It is reset on each bind, so it follows recycling.
		viewHolder.photo.setTag(v);

		viewHolder.photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View clickedPhoto) {
				if (inprogress) return;

				// The target row must be assigned here because both animators write their frames
				// to animView.
				animView = ((CompleteListViewHolder) (((View) clickedPhoto.getTag())).getTag()).itemContainer;

				// Padding 0 means closed and padding equal to length means open. Values in between
				// appear only mid-animation, and the inprogress check has already ruled that out.
				if (animView.getPaddingLeft() == 0) {


					((View)clickedPhoto.getTag()).findViewById(R.id.back).setBackgroundColor(FNskin.defaultBGColor);

					animator.start();
					shown.put(position, true);
					((CompleteListViewHolder) (((View) clickedPhoto.getTag())).getTag()).localTime.setText(PhoneUtil
							.getLocalTimeOfCountry(items.get(position).getCountryIso()));

					// Slide the row back after a delay if it is still open and visible
					new Handler().postDelayed(new Runnable() {

						// Captured when the close is posted, and copied into animView only if the
						// position is still within visibleStart..visibleEnd when the task runs.
						View itemView = ((CompleteListViewHolder) (((View) clickedPhoto.getTag())).getTag()).itemContainer;

						public void run() {
							if(position >= visibleStart && position <= visibleEnd){
								
								
								// If the row was already closed by hand (shown is false), it is
								// left alone.
								if (shown.get(position) != true) {
									return;
								}
								animView = itemView;

								backAanimator.start();
							}
							// Marks the position closed even when it is off-screen, so the next
							// bind draws it with zero padding.
							shown.put(position, false);

						}
					}, 3000);
				} else if (animView.getPaddingLeft() == length) {
					// A tap on an open row closes it at once. Any delayed task still pending then
					// sees shown false and skips its animation.
					backAanimator.start();
					shown.put(position, false);
				}
			}
		});

		return v;
	}

	/**
	 * Open state for each list position, shared by getView, the click handler and the delayed
	 * close task.
	 */
	public HashMap<Integer, Boolean> shown = new HashMap<Integer, Boolean>();

	private String formatNumber(ContactItem i) {

		return i.getPhone();
	}


	class CompleteListViewHolder {
		public View parent;
		public TextView name;
		public TextView phone;
		public ImageView photo;
		private final ImageView flag;
		private final TextView separator;
		public View itemContainer;
		public View back;
		public TextView localTime;
		public ImageView phoneType;
		private final View isOnline;
		boolean isShown = false;
		View info;
		public TextView time;
		public TextView date;

		@SuppressLint("NewApi")
		public CompleteListViewHolder(View base) {
			this.separator = (TextView) base.findViewById(R.id.separator);
			back = base.findViewById(R.id.back);
			this.name = (TextView) base.findViewById(R.id.contactName);
			this.phone = (TextView) base.findViewById(R.id.contactPhone);
			this.photo = (ImageView) base.findViewById(R.id.localCallImg);
			this.flag = (ImageView) base.findViewById(R.id.contactCountryFlag);
			this.itemContainer = base.findViewById(R.id.itemContainer);
			this.localTime = (TextView) base.findViewById(R.id.localTime);
			this.phoneType = (ImageView) base.findViewById(R.id.phoneType);
			this.name.setTextSize(FNskin.listMainTxtSize);
			this.phone.setTextSize(FNskin.listSubTxtSize);
			this.name.setTextColor(FNskin.listMainTxtColor);
			this.phone.setTextColor(FNskin.listSubTxtColor);
			isOnline = base.findViewById(R.id.isOnline);
			info = base.findViewById(R.id.contactInfo);
			time = (TextView) base.findViewById(R.id.contactTime);
			date = (TextView) base.findViewById(R.id.contactDate);

			back.setBackgroundColor(FNskin.defaultBGColor);
			FNskin.setTextDecoration(this.name, FNskin.listTxtDecoration);
			
			FNskin.setTextDecoration(this.phone, FNskin.listSubDecoration);
			

		}
	}

	/**
	 * Adds a light gray background to each case-insensitive match of toFilter. The search resumes
	 * after the end of each match, so matches never overlap. For example, text "Anna" with filter
	 * "an" finds a match at 0, then searches again from 2 and finds none, giving one span over
	 * [0,2).
	 */
	private SpannableStringBuilder highligtedText(final String text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);

		if (toFilter != null && !toFilter.isEmpty()) {

			int index = text.toLowerCase().indexOf(toFilter.toLowerCase());
			while (index >= 0) {
					BackgroundColorSpan fcs = new BackgroundColorSpan(Color.rgb(230, 230, 230));
					sb.setSpan(fcs, index, index + toFilter.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				index = text.toLowerCase().indexOf(toFilter.toLowerCase(), index + toFilter.length());
			}

		}

		return sb;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public int getPositionForSection(int section) {

		// Walks backwards from the requested section to 0 and returns the first item in the
		// section being checked. For example, a request for section 3 ('C') with no C entries then
		// tries 'B' and then 'A'. Section 0 matches items whose section is a digit from 0 to 9. If
		// nothing matches, it returns 0.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				ContactItem item = items.get(j);
				if (i == 0) {

					for (int k = 0; k <= 9; k++) {
						if (StringMatcher.match(String.valueOf(item.getSection()), String.valueOf(k)))
							return j;
					}
				} else {
					if (StringMatcher.match(String.valueOf(item.getSection()),
							String.valueOf(mSections.charAt(i))))
						return j;
				}

			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Always returns 0, whatever the position.
		return 0;
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}

	private final LayoutInflater mLayoutInflater;
	private final SimpleDateFormat timeFormat;
	private final SimpleDateFormat dateFormat;
	private final boolean isRecent;



	/**
	 * Returns the localized "today" or "yesterday" string, and otherwise the month and day. For
	 * example, day 100 shown on day 101 of the same year gives "yesterday". The yesterday test
	 * needs both dates in the same year, so Dec 31 seen on Jan 1 falls through to the month-day
	 * form. Both pattern strings are "MMM dd", so the last two branches give the same output.
	 */
	public String getFormattedDate(long smsTimeInMilis) {
		Calendar smsTime = Calendar.getInstance();
		smsTime.setTimeInMillis(smsTimeInMilis);

		Calendar now = Calendar.getInstance();

		final String timeFormatString = "MMM dd";
		final String dateTimeFormatString = "MMM dd";
		boolean sameYear = now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR);
		if (sameYear && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
			return getContext().getString(R.string.today);
		} else if (sameYear && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1) {
			return getContext().getString(R.string.yesterday);
		} else if (sameYear) {
			return DateFormat.format(dateTimeFormatString, smsTime).toString();
		} else {
			return DateFormat.format(timeFormatString, smsTime).toString();
		}
	}
	private final ValueAnimator animator;
	private final ValueAnimator backAanimator;

	private View animView;

	private final TranslateAnimation backAnimation;
	final private TranslateAnimation animation;
	private ArrayList<ContactItem> original;
	public boolean notClearFilter = false;

	@Override
	public Filter getFilter() {
		// Following the Filter contract, performFiltering runs on a worker thread and
		// publishResults runs on the UI thread.
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The adapter list is cleared first, so a result with no matches leaves the list
				// empty.
				clear();
				if (results.count > 0) {
					addAll((ArrayList<ContactItem>) results.values);
				}
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<ContactItem> filteredItems = new ArrayList<ContactItem>();

				if (constraint.length() != 0) {
					constraint = constraint.toString().toLowerCase();

					// A leading "00" is removed so that an international prefix typed as digits
					// can match the "+"-prefixed raw phone. For example, "0044" becomes "44" and
					// matches "+44…".
					if (((String) constraint).startsWith("00")) {
						constraint = ((String) constraint).substring(2);
					}

					// For any non-empty query, original is reloaded from PhoneUtil.gContactList.
					// This also replaces the snapshot that a later empty query will fall back to.
					original.clear();

					original.addAll(PhoneUtil.gContactList);
					for (int i = 0; i < original.size(); i++) {
						String dataNames = original.get(i).getName();
						String dataPhone = "+" + original.get(i).getRawPhone();

						if (dataNames.toLowerCase().contains(constraint.toString())
								|| dataPhone.toLowerCase().contains(constraint.toString())) {

							// When a country filter is set, only items whose ISO code equals it
							// exactly are kept. Items with no ISO code are dropped.
							if (countryFilter != null) {
								if (original.get(i).getCountryIso() != null
										&& original.get(i).getCountryIso().equals(countryFilter))
									filteredItems.add(original.get(i));
							} else

								filteredItems.add(original.get(i));

						}

					}
				} else {
					// An empty query gives an empty list unless notClearFilter is set. In that
					// case the last snapshot is returned, narrowed to the country filter when one
					// is set.
					if (notClearFilter) {
						if (countryFilter != null) {
							for (int i = 0; i < original.size(); i++) {
								if (original.get(i).getCountryIso() != null
										&& original.get(i).getCountryIso().equals(countryFilter))
									filteredItems.add(original.get(i));
							}
							Logger.d("ok");
						} else {
							filteredItems.addAll(original);
						}
					}
				}

				results.count = filteredItems.size();
				results.values = filteredItems;

				return results;
			}

		};
	}

	/**
	 * Only saves the value, which the next filter run then uses. It does not start filtering or
	 * change the current list.
	 */
	public void setCountryFilter(String countryFilter) {
		this.countryFilter = countryFilter;

	}

	private String countryFilter = null;

	/**
	 * Resets lastSwipedContact to -1 only when it is above 0, and then asks every row to rebind.
	 */
	private Runnable autoCloseTask = new Runnable() {
		@Override
		public void run() {
			if (lastSwipedContact > 0) {
				lastSwipedContact = -1;
			}
			notifyDataSetChanged();
		}
	};
	private Handler handler = new Handler();

}

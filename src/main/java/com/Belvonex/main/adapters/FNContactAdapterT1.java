/*
 * Shows contacts as section-grouped rows, highlights the current search text, and lets a tap on a
 * contact's photo slide the row sideways to reveal that contact's local time. getView binds each
 * row through a cached CompleteListViewHolder, while getFilter rebuilds the displayed list from
 * PhoneUtil.gContactList by name, number and optional country. Open or closed state per position
 * lives in the inherited shown map, so recycled rows redraw at the right offset. Both
 * ValueAnimators write to one target field, animView, and share one inprogress flag, so animView
 * must be set before an animator starts. getPositionForSection and getSections give fast-scroll
 * indexing over the "#A-Z" section letters.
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
import android.widget.Filter;
import android.widget.ImageView;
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
import java.util.List;

/**
 * Adapter for a list of contacts grouped in sections and with highlighted
 * search results
 */
@SuppressLint("InflateParams")
public class FNContactAdapterT1 extends FNContactAdapter {

    private Context mContext;
    /**
     * The list passed in; getPositionForSection and the delayed slide-back read rows from it by
     * position.
     */
    private List<ContactItem> items;
    private LayoutInflater vi;
    private final LayoutInflater mLayoutInflater;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateFormat;
    private final boolean isRecent;
    /**
     * Base list for filtering with an empty query; performFiltering replaces it with
     * PhoneUtil.gContactList whenever a non-empty search runs.
     */
    private ArrayList<ContactItem> original;
    private final TranslateAnimation animation;
    private final TranslateAnimation backAnimation;
    private final ValueAnimator animator;
    private final ValueAnimator backAanimator;
    private View animView;
    /**
     * Slide distance in pixels, replaced in the constructor by R.dimen.shift; a row counts as open
     * exactly when its container's left padding equals this value.
     */
    private int length = 250;
    /**
     * Index 0 '#' stands for every section starting with a digit, and indexes 1 to 26 are single
     * letters.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private int lastSwipedContact = -1;
    /**
     * When true, getView hides each row's info button.
     */
    private boolean isSms = false;
    private static final int DELAY_TIME_MS = 4000;
    /**
     * Set by the shared animator listener while either slide animation runs; photo taps are
     * ignored while it is true.
     */
    boolean inprogress = false;
    private View prevView;
    /**
     * ISO code that search results must match; null means any country.
     */
    private String countryFilter = null;

    public FNContactAdapterT1(final Context context, List<ContactItem> items, boolean isRecent) {
        super(context, items, isRecent);
        this.mContext = context;
        this.items = items;
        // Must run before the ValueAnimators below are built, since their ranges are fixed from
        // length at creation; e.g. a shift dimension of 120 px makes them animate 0 to 120 and 120
        // to 0.
        length = context.getResources().getDimensionPixelSize(R.dimen.shift);
        vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 24-hour clock, so a call at 3:05 pm reads "15:05".
        timeFormat = new SimpleDateFormat("HH:mm");
        dateFormat = new SimpleDateFormat("yyyy MM dd");

        this.isRecent = isRecent;
        original = new ArrayList<ContactItem>();
        // A null items list makes addAll throw; the empty catch then leaves original empty instead
        // of failing construction.
        try {
            original.addAll(items);
        } catch (Exception e) { }


        animation = new TranslateAnimation(0, 200, 0, 0);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(300);

        backAnimation = new TranslateAnimation(200, 0, 0, 0);
        backAnimation.setFillEnabled(true);
        backAnimation.setFillAfter(true);
        backAnimation.setDuration(300);

        // Animates left padding rather than translating, so the row's layout really shifts and the
        // back view behind it shows; animView must point at the target container before start().
        animator = ValueAnimator.ofInt(0, length);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animView.setPadding((Integer) valueAnimator.getAnimatedValue(), 0, 0, 0);
            }
        });
        animator.setDuration(200);

        backAanimator = ValueAnimator.ofInt(length, 0);
        backAanimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animView.setPadding((Integer) valueAnimator.getAnimatedValue(), 0, 0, 0);
            }
        });

        // Shared by both animators, so inprogress covers opening and closing alike.
        Animator.AnimatorListener aniListener = new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animation) {
                inprogress = true;
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                inprogress = false;
            }

            public void onAnimationCancel(Animator animation) {
            }
        };
        backAanimator.setDuration(200);
        backAanimator.addListener(aniListener);
        animator.addListener(aniListener);
    }

    @SuppressLint("DefaultLocale")
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final ContactItem item = getItem(position);
        CompleteListViewHolder viewHolder;

        if (convertView == null) {
            v = mLayoutInflater.inflate(R.layout.contacts_row_t1, null);

            viewHolder = new CompleteListViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (CompleteListViewHolder) v.getTag();
        }
        // shown may hold no entry for a position, so the null check comes first; an open row is
        // redrawn at full offset with a fresh local time, and any other row is reset to 0 because
        // a recycled view may have been left open.
        if (shown.get(position) != null && shown.get(position)) {
            viewHolder.itemContainer.setPadding(length, 0, 0, 0);
            viewHolder.localTime.setText(PhoneUtil.getLocalTimeOfCountry(item.getCountryIso()));
        } else {
            viewHolder.itemContainer.setPadding(0, 0, 0, 0);
        }
        // A header appears on the first row and wherever the section differs from the row above;
        // e.g. sections A, A, B give headers on rows 0 and 2 only.
        if (position != 0 && getItem(position).getSection().equals(getItem(position - 1).getSection())) {
            viewHolder.separator.setVisibility(View.GONE);
        } else {
            viewHolder.separator.setVisibility(View.VISIBLE);
            viewHolder.separator.setText(item.getSection());
        }

        viewHolder.name.setText(highligtedText(item.getName()));
        viewHolder.phone.setText(highligtedText(item.getPhone()));

        if (item.isMobile()) {
            viewHolder.phoneType.setImageResource(R.drawable.number_type_mobi);
        } else {
            viewHolder.phoneType.setImageResource(R.drawable.number_type_local);
        }

        // A null or empty image URI shows the default contact picture; a URI that fails to load is
        // logged and falls back to the same picture.
        if ((item.getImage() == null) || item.getImage().toString().isEmpty())
            viewHolder.photo.setImageResource(R.drawable.user_contact);
        else
            try {
                viewHolder.photo.setImageURI(getItem(position).getImage());
            } catch (Exception e) {
                Logger.e(this, "img error Contacts adapter");
                viewHolder.photo.setImageResource(R.drawable.user_contact);
            }


        if (isSms) {
            viewHolder.info.setVisibility(View.GONE);
        }

        // The hosting context must be an FNTabActivity with a ContactDetail fragment at
        // R.id.contactInfo, otherwise the casts fail on click.
        viewHolder.info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ContactDetail) ((FNTabActivity) getContext()).getSupportFragmentManager()
                        .findFragmentById(R.id.contactInfo)).setSelectedContact(item);
                ((FNTabActivity) getContext()).showContactInfo(true);
            }
        });

        // Time and date are filled only in the recent list and only for a nonzero call time;
        // getFormattedDate gives today or yesterday text where it applies.
        if (item.getCallTime() != 0 && isRecent) {

            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.date.setVisibility(View.VISIBLE);

            viewHolder.time.setText(timeFormat.format(item.getCallTime()));
            viewHolder.date.setText(getFormattedDate(item.getCallTime()));
        }

        try {
            // Rows without a country ISO hide the flag; errors from the flag lookup are logged and
            // the row is still returned.
            if (item.getCountryIso() != null ) {
                viewHolder.flag.setVisibility(View.VISIBLE);
                viewHolder.flag.setImageResource(PhoneUtil.getFlag(item.getCountryIso()));
            }else {
                viewHolder.flag.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            Logger.e(this , e);
        }

        // The photo carries its row view as a tag so the click handler can reach that row's holder
        // and container.
        viewHolder.photo.setTag(v);
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Left padding tells the row's state: 0 means closed, so it opens and schedules an
                // automatic close; exactly length means open, so it closes now; any in-between
                // value does nothing.
                if (!inprogress) {
                    animView = ((CompleteListViewHolder) ((View) view.getTag()).getTag()).itemContainer;

                    if (animView.getPaddingLeft() == 0) {
                        ((View) view.getTag()).findViewById(R.id.back).setBackgroundColor(FNskin.defaultBGColor);
                        animator.start();
                        shown.put(position, true);
                        ((CompleteListViewHolder) ((View) view.getTag()).getTag()).localTime.setText(
                                PhoneUtil.getLocalTimeOfCountry(items.get(position).getCountryIso()));
                        // slide the row back after a short delay
                        new Handler().postDelayed(new Runnable() {
                            // Captured at tap time, because the shared animView may point at
                            // another row by the time the runnable fires.
                            View itemView = ((CompleteListViewHolder) ((View) view.getTag()).getTag()).itemContainer;
                            @Override
                            public void run() {
                                // After 3000 ms the row slides back only if its position is still
                                // in the visible range and still marked open; positions outside
                                // the range are just marked closed so they draw closed when
                                // rebound.
                                if (position >= visibleStart && position <= visibleEnd) {
                                    if (!shown.get(position)) {
                                        return;
                                    }
                                    // Point the shared animator back at this row before starting
                                    // the close.
                                    animView = itemView;
                                    backAanimator.start();
                                }
                                shown.put(position, false);
                            }
                        }, 3000);
                    } else if (animView.getPaddingLeft() == length) {
                        // Tapping an open row closes it at once; a pending delayed close then
                        // finds shown false and does nothing while the row is visible.
                        backAanimator.start();
                        shown.put(position, false);
                    }
                }
            }
        });
        return v;
    }

    private String formatNumber(ContactItem i) {
        return i.getPhone();
    }

    /**
     * Gives every non-overlapping, case-insensitive match of toFilter a light grey background;
     * e.g. "Anna Banana" with filter "an" marks matches starting at 0, 6 and 8. A null or empty
     * filter leaves the text plain.
     */
    private SpannableStringBuilder highligtedText(String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        if (toFilter != null && !toFilter.isEmpty()) {
            int colorStart = text.toLowerCase().indexOf(toFilter.toLowerCase());

            while (colorStart >= 0) {
                BackgroundColorSpan fcs = new BackgroundColorSpan(Color.rgb(230, 230, 230));
                sb.setSpan(fcs, colorStart, colorStart + toFilter.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The next search resumes after the end of the previous match, so matches never
                // overlap and the loop ends when indexOf returns -1.
                colorStart = text.toLowerCase().indexOf(toFilter.toLowerCase(), colorStart + toFilter.length());
            }

        }
        return sb;
    }

    /**
     * Returns the first row matching the requested section, falling back to earlier sections when
     * it has no rows, and 0 when none match; e.g. asking for 'C' (index 3) with no C contacts but
     * some B contacts returns the first B row.
     */
    public int getPositionForSection(int section) {

        for (int i = section; i >= 0; i--) {

            for (int i1 = 0; i1 < getCount(); i1++) {
                ContactItem item = items.get(i1);
                // Section 0 ('#') covers digit sections, so each digit 0 to 9 is tried against
                // every row.
                if (i == 0) {

                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(item.getSection()), (String.valueOf(k)))) {
                            return i1;
                        }
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(item.getSection()), (String.valueOf(mSections.charAt(i))))) {
                        return i1;
                    }
                }
            }
        }
        return 0;
    }

    public int getSectionForPosition(int position) {
        // Every position maps to the first section.
        return 0;
    }

    /**
     * One single-character string per entry of mSections, 27 in all, in the same order
     * getPositionForSection indexes.
     */
    public Object[] getSections() {
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }

    /**
     * Returns the today string for the same day of the same year, the yesterday string for one
     * day-of-year earlier in the same year, and otherwise month and day as "MMM dd"; e.g. a call
     * on day 100 viewed on day 101 shows yesterday, while 31 December viewed on 1 January shows
     * "Dec 31" since the years differ.
     */
    public String getFormattedDate(long smsTimeInMilis) {
        Calendar smsTime = Calendar.getInstance();
        smsTime.setTimeInMillis(smsTimeInMilis);

        Calendar now = Calendar.getInstance();

        final String timeFormatString = "MMM dd";
        final String yesterdayDateString = getContext().getString(R.string.yesterday);
        final String todayDateString = getContext().getString(R.string.today);

        boolean sameYear = now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR);

        return sameYear && now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR) ?
                todayDateString : sameYear && now.get(Calendar.DAY_OF_YEAR) - smsTime.get(Calendar.DAY_OF_YEAR) == 1 ? yesterdayDateString :
                now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR) ? DateFormat
                        .format(timeFormatString, smsTime).toString() :
                        DateFormat.format(timeFormatString, smsTime).toString();
    }

    public Filter getFilter() {
        // A new Filter is created per call; performFiltering runs on a worker thread and
        // publishResults replaces the adapter's contents on the UI thread.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                // An empty result leaves the list empty after clear().
                if (results.count > 0)
                    addAll((ArrayList<ContactItem>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<ContactItem> filteredItems = new ArrayList<ContactItem>();

                // Lowercases the query and drops a leading "00" so an international prefix matches
                // the "+"-prefixed raw number; e.g. "0044" becomes "44" and matches "+44...". A
                // match in the name or the number is enough.
                if (constraint.length() != 0) {
                    constraint = constraint.toString().toLowerCase();
                    if (constraint.toString().startsWith("00")){
                        constraint = constraint.toString().substring(2);
                    }

                    // Non-empty searches always scan the full PhoneUtil.gContactList, which also
                    // becomes the base for later empty-query runs.
                    original = PhoneUtil.gContactList;
                    for (int i = 0; i < original.size(); i++) {
                        String dataName = original.get(i).getName();
                        String dataPhone = "+" + original.get(i).getRawPhone();

                        if (dataName.toLowerCase().contains(constraint.toString())
                                || dataPhone.toLowerCase().contains(constraint.toString())) {
                            if (countryFilter != null) {
                                if (original.get(i).getCountryIso() != null && original.get(i).getCountryIso().equals(countryFilter)) {
                                    filteredItems.add(original.get(i));
                                }
                            } else {
                                filteredItems.add(original.get(i));
                            }
                        }
                    }
                } else if (notClearFilter){
                    if (countryFilter != null) {
                        for (int i = 0; i < original.size(); i++) {
                            if (original.get(i).getCountryIso() != null && original.get(i).getCountryIso().equals(countryFilter)) {
                                filteredItems.add(original.get(i));
                            }
                        }
                        Logger.d("ok");
                    } else {
                        filteredItems.addAll(original);
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;

                return results;
            }
        };
    }

    /**
     * Search by country
     */
    public void setCountryFilter(String iso) {
        // Takes effect on the next filter run; null removes the country restriction.
        this.countryFilter = iso;
    }

    /**
     * Holds a row's views, looked up once per inflated row and styled from FNskin at that time, so
     * getView only rebinds data.
     */
    class CompleteListViewHolder {
        public TextView name;
        public TextView phone;
        public ImageView photo;
        public View itemContainer;
        public TextView localTime;
        public ImageView phoneType;
        public View back;
        private final TextView separator;
        private final View isOnline;
        public TextView time;
        public TextView date;
        private final ImageView flag;
        public View parent;
        boolean isShown = false;
        View info;

        public CompleteListViewHolder(View base) {
            this.separator = (TextView) base.findViewById(R.id.separator);
            this.back = base.findViewById(R.id.back);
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
            this.isOnline = base.findViewById(R.id.isOnline);
            this.info = base.findViewById(R.id.contactInfo);
            this.time = (TextView) base.findViewById(R.id.contactTime);
            this.date = (TextView) base.findViewById(R.id.contactDate);
            // The back view, uncovered when the row slides open, gets the skin's background color.
            this.back.setBackgroundColor(FNskin.defaultBGColor);
            // Set Fonts
            FNskin.setTextDecoration(this.name, FNskin.listTxtDecoration);
            FNskin.setTextDecoration(this.phone, FNskin.listSubDecoration);
        }
    }

    /**
     * Clears lastSwipedContact only when it is above 0, then redraws all rows.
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

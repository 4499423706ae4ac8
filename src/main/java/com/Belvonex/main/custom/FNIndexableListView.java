/*
 * Draws the index bar in draw, after the list, and handles touches on it itself. A down event on
 * the bar is intercepted from the rows; each later move maps the finger's y to a section and
 * selects that section's first position through the adapter's SectionIndexer. Touch handling and
 * drawing share isIndexing and currentSection, so the touched letter stays highlighted until the
 * finger lifts.
 */
package com.Belvonex.main.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView that draws the sections of its SectionIndexer adapter as an index bar along its right
 * edge; touching or dragging along the bar jumps to the section under the finger. The bar takes
 * the place of the platform fast scroller, so setFastScrollEnabled switches it.
 */
public class FNIndexableListView extends ListView {

    // Set from setFastScrollEnabled, which the ListView constructor may already call.
    private boolean indexEnabled;
    /**
     * True from a down event on the bar until up or cancel; while it holds, moves keep jumping
     * even outside the bar.
     */
    private boolean isIndexing = false;
    /**
     * -1 when no section is highlighted; jumpTo compares against it so the selection changes only
     * on a new section.
     */
    private int currentSection = -1;
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Sizes are in pixels from dp: at density 2 the bar is 48 px wide with 8 px margins.
     */
    private final float barWidth = 24 * density;
    private final float barMargin = 4 * density;
    private final RectF barRect = new RectF();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FNIndexableListView(Context context) {
        super(context);
    }

    public FNIndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does not call the platform version, so the flag only shows or hides this bar; invalidate
     * redraws it at once.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexEnabled = enabled;
        invalidate();
    }

    private SectionIndexer getIndexer() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        SectionIndexer indexer = getIndexer();
        if (!indexEnabled || indexer == null || indexer.getSections() == null
                || indexer.getSections().length == 0) {
            return;
        }
        Object[] sections = indexer.getSections();
        barRect.set(getWidth() - barMargin - barWidth, barMargin, getWidth() - barMargin, getHeight() - barMargin);
        // The bar darkens while it is being touched.
        barPaint.setColor(isIndexing ? Color.argb(96, 0, 0, 0) : Color.argb(32, 0, 0, 0));
        canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);

        // Each section gets an equal slice of the bar. Text is 12sp unless that is taller than 90%
        // of a slice, so many sections on a short list shrink the letters.
        float sectionHeight = barRect.height() / sections.length;
        textPaint.setTextSize(Math.min(12 * getResources().getDisplayMetrics().scaledDensity, sectionHeight * 0.9f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < sections.length; i++) {
            textPaint.setColor(isIndexing && i == currentSection ? Color.WHITE : Color.DKGRAY);
            textPaint.setFakeBoldText(isIndexing && i == currentSection);
            // Centres the glyph box in its slice: ascent is negative, so half of (slice - ascent -
            // descent) leaves equal space above and below the text.
            float baseline = barRect.top + sectionHeight * i + (sectionHeight - textPaint.ascent() - textPaint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), baseline, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // isInBar is true only for a down event, so taking that event here keeps the rows under
        // the bar from getting the touch.
        if (isInBar(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isInBar(ev)) {
                    isIndexing = true;
                    jumpTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isIndexing) {
                    jumpTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isIndexing) {
                    isIndexing = false;
                    currentSection = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Any x from the bar's left edge to the view's right edge counts, margin included; y is not
     * checked.
     */
    private boolean isInBar(MotionEvent ev) {
        return indexEnabled && getIndexer() != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getX() >= getWidth() - barMargin - barWidth;
    }

    // The section under y, clamped to the bar's ends, becomes the list's selection.
    private void jumpTo(float y) {
        SectionIndexer indexer = getIndexer();
        Object[] sections = indexer.getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        // Uses the same slices as draw. Example: a 1000 px view with 8 px margins and 26 sections
        // has slices of about 37.8 px, so y = 100 gives (100 - 8) / 37.8 ≈ 2.4, which is section
        // 2. A y above or below the bar is clamped to the first or last section.
        float sectionHeight = (getHeight() - 2 * barMargin) / sections.length;
        int section = (int) ((y - barMargin) / sectionHeight);
        section = Math.max(0, Math.min(sections.length - 1, section));
        if (section != currentSection) {
            currentSection = section;
            setSelection(indexer.getPositionForSection(section));
        }
        // Redraws even when the section is unchanged, so the darker bar appears from the first
        // touch.
        invalidate();
    }
}

/*
 * Lets this pager share horizontal swipes with the enclosing tab activity's own scrolling. A touch
 * down turns the tab activity's scrolling off and a touch up turns it back on. During a move, the
 * pager either keeps the gesture itself or passes it on, depending on the swipe direction and
 * whether it is on its first or last page.
 */
package com.Belvonex.main.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.Belvonex.main.Logger;
import com.Belvonex.main.activities.FNTabActivity;
import com.pixplicity.multiviewpager.MultiViewPager;

public class CustomMultyPager extends MultiViewPager {

    public CustomMultyPager(Context context) {
        super(context);
    }

    public CustomMultyPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * With a threshold of zero, any horizontal movement at all counts as a swipe.
     */
    static final int MIN_DISTANCE = 0;
    private float x1, x2;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                     FNTabActivity.getInstance().enableScroll(false);
                break;
            case MotionEvent.ACTION_UP:
                 FNTabActivity.getInstance().enableScroll(true);
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                float deltaX = x2 - x1;

                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // The finger moved right on the first page, where there is no earlier page.
                    // The event is consumed here without calling super, and the outer scroll stays
                    // off.
                    if (x2>= x1) {

                        if(getCurrentItem()==0){
                            Logger.e("","onswipe");
                            FNTabActivity.getInstance().enableScroll(false);
                            return true;
                        }else{
                            break;
                        }
                    } else if(x2<=x1){
                        // The finger moved left on the last page. Returning false without calling
                        // super reports the move as not handled by this view.
                        if(getCurrentItem()==getAdapter().getCount()-1){
                            return false;
                        }else{
                            break;
                        }
                    }
                } else {
                    break;
                }
                break;
        }
        // Every other path reaches super, so paging works normally and the event is reported as
        // handled.
        super.onTouchEvent(event);
        return true;
    }

}

/*
 * Applies each animated integer value from a ValueAnimator as the top padding of RecentFragment's
 * list container, leaving the other sides at zero.
 */
package com.Belvonex.main.frag;

import android.animation.ValueAnimator;

class ListContainerPaddingListenerAlt implements ValueAnimator.AnimatorUpdateListener {

	final RecentFragment recentFragment;
	
	ListContainerPaddingListenerAlt(RecentFragment recentFragment){
		this.recentFragment = recentFragment;
	}
	
	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		recentFragment.listContainer.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
	}

}

/*
 * A banner view that inflates floating_layout, starts hidden, and shows a contact's picture, flag,
 * name and a message. An init overload fills it from a ContactItem or from a plain name. show
 * makes it visible with the slide_out_up animation and posts hide after 2000 ms; hide plays
 * slide_in_up, whose end listener sets the view GONE and clears isShown. show builds a Handler on
 * the calling thread, which therefore needs a Looper.
 */
package com.Belvonex.main.qBlox;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Belvonex.main.Logger;
import com.Belvonex.main.R;
import com.Belvonex.main.model.ContactItem;
import com.Belvonex.main.utils.PhoneUtil;

public class FloatingLayout extends RelativeLayout{

	private ImageView localCallImg;
	private TextView contactName;
	private TextView message;
	private ImageView contactCountryFlag;
	private Animation slideIn;
	private Animation slideOut;
	/**
	 * Guards show so repeated calls while visible neither restart the animation nor queue another
	 * hide; cleared only when the hiding animation ends.
	 */
	private boolean isShown = false;

	public FloatingLayout(Context context) {
		super(context);
		initView();
	}

	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Inflated without a parent and then added, so the child gets this layout's default layout
		// params.
		View v = inflate(getContext(), R.layout.floating_layout, null);
		addView(v);
		setVisibility(View.GONE);
		
		localCallImg = (ImageView) v.findViewById(R.id.localCallImg);
		contactName = (TextView) v.findViewById(R.id.contactName);
		message = (TextView) v.findViewById(R.id.message);
		contactCountryFlag = (ImageView) v.findViewById(R.id.contactCountryFlag);
		slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
		slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view stays on screen until slideIn, the hiding animation, finishes.
				isShown = false;
				setVisibility(View.GONE);
			}
		});
	}

	public void init(ContactItem contact, String msg) {
		// A null or empty image URI, or one that fails to load, gives the default contact picture.
		if (contact.getImage() != null && !contact.getImage().toString().isEmpty()) {
			try {
				localCallImg.setImageURI(contact.getImage());
			} catch (Exception e) {
				Logger.e(this, "img error Contacts adapter");
				localCallImg.setImageResource(R.drawable.user_contact);
			}
		} else {
			localCallImg.setImageResource(R.drawable.user_contact);
		}
		try {
			if (contact.getCountryIso() != null) {
				contactCountryFlag.setVisibility(View.VISIBLE);
				contactCountryFlag.setImageResource(PhoneUtil.getFlag(contact.getCountryIso()));
			} else
				contactCountryFlag.setVisibility(View.GONE);
		} catch (Exception e) {
			Logger.e(this, e);
		}
		contactName.setText(contact.getName());
		message.setText(msg);
	}
	
	/**
	 * Without a contact there is no picture or country, so the default image shows and the flag is
	 * hidden.
	 */
	public void init(String name, String msg) {
		localCallImg.setImageResource(R.drawable.user_contact);
		contactCountryFlag.setVisibility(View.GONE);
		contactName.setText(name);
		message.setText(msg);
	}

	public void show() {
		if(!isShown){
		setVisibility(View.VISIBLE);
		startAnimation(slideOut);
		isShown = true;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hide();
			}
		}, 2000);
		}
	}

	public void hide() {
		startAnimation(slideIn);
	}
}

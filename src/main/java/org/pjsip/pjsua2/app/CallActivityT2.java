/*
 * Variant of the call screen that keeps the parent's call handling but rebinds the dialpad,
 * speaker and mute buttons to its own icons and to the system AudioManager. Each click handler
 * flips a state flag or reads the audio state, swaps the button's drawable to match, then changes
 * audio routing. The fields isIncome, isDialpadShown and speakerChecked are shared with the parent
 * class and decide what a click does.
 */
package org.pjsip.pjsua2.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.Belvonex.main.R;

public class CallActivityT2 extends CallActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init(int xml) {
		// The given layout is not passed on; this variant's own layout reaches the parent init.
		super.init(R.layout.activity_call_t1);
	}

	@Override
	protected void buttonsInit() {

		Drawable d = getResources().getDrawable(R.drawable.speaker);
		speakerBtn.setImageDrawable(d);
		dialpadBtn = (ImageView)findViewById(R.id.showDialpad);
		dialpadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialpad toggle does nothing while isIncome is true; otherwise it flips
				// isDialpadShown and passes the new value to showDialpad.
				if(!isIncome){
					isDialpadShown = !isDialpadShown;

					if(isDialpadShown){
						Drawable d = getResources().getDrawable(R.drawable.tap_dial);
						dialpadBtn.setImageDrawable(d);
					}else{
						Drawable d = getResources().getDrawable(R.drawable.tap_dial);
						dialpadBtn.setImageDrawable(d);
					}
					showDialpad(isDialpadShown);
				}
			}
		});

		speakerBtn = ((ImageView)findViewById(R.id.speakerOn));
		speakerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakerChecked = !speakerChecked;
				AudioManager audioManager =  (AudioManager) getSystemService(AUDIO_SERVICE);
				// Setting the mode twice leaves NORMAL in effect when the speaker turns on and
				// IN_CALL when it turns off; speakerChecked then drives setSpeakerphoneOn.
				if(speakerChecked){
					Drawable d = getResources().getDrawable(R.drawable.speaker_act);
					speakerBtn.setImageDrawable(d);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}else{
					Drawable d = getResources().getDrawable(R.drawable.speaker);
					speakerBtn.setImageDrawable(d);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
				audioManager.setSpeakerphoneOn(speakerChecked);
			}
		});
		muteBtn = (ImageView)findViewById(R.id.mute);
		muteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mute state is read from AudioManager on every click rather than kept in a
				// field, so the toggle follows the real microphone state; the mute icon shows
				// while muted and mute_act while the microphone is live, and the mode is forced to
				// IN_CALL first.
				AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				if (!audioManager.isMicrophoneMute()) {
					audioManager.setMicrophoneMute(true);
					Drawable d = getResources().getDrawable(R.drawable.mute);
					muteBtn.setImageDrawable(d);
				} else {
					audioManager.setMicrophoneMute(false);
					Drawable d = getResources().getDrawable(R.drawable.mute_act);
					muteBtn.setImageDrawable(d);
				}
			}
		});
	}

}

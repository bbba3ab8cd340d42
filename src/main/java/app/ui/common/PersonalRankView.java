/*
 * Shows a rank panel: it inflates the personal_rank layout, fills in a title, the locally saved
 * best level and an optional message, and offers either a pair of buttons or a single button. A
 * caller builds the panel and then calls show, which adds it to a container with a fade-in. A
 * click reports retry, next or close through Callback, and then the panel removes itself from its
 * parent. The static current field points at the panel between show and that click.
 */
package app.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.evneren.game.gcpuzzle.GCPuzzle;
import jp.co.evneren.game.gcpuzzle.R;

public class PersonalRankView extends LinearLayout {

	public final Context context;
	public final Callback callback;
	/**
	 * Static, so it is shared by every instance: the constructor resets it to null, show sets it,
	 * and a click clears it again.
	 */
	public static PersonalRankView current = null;
	/**
	 * Holds the showBird flag from the last show call; each new panel resets it to true.
	 */
	public static boolean showing = true;
	public PersonalRankView(Context context, int titleId, int msgId, boolean enableButtons, Callback callback) {
		super(context);
		this.context = context;
		current = null;

		showing = true;

		this.callback = callback;
		final View layout;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.personal_rank, this);

		final Button _btn2_0 = (Button) layout.findViewById(R.id._btn2_0);
		final Button _btn2_1 = (Button) layout.findViewById(R.id._btn2_1);
		final Button _btn1_0 = (Button) layout.findViewById(R.id._btn1_0);

		final TextView title = (TextView) layout.findViewById(R.id._title);
		title.setText(titleId);

		// set local highscore
		int level = GCPuzzle.loadBestLevel(context);
		((TextView) layout.findViewById(R.id.h_level)).setText(level+"");

		final TextView msg = (TextView) layout.findViewById(R.id.reg_msg);
		// A msgId of 0 means there is no message, and GONE removes the text view from the layout
		// instead of leaving a blank gap.
		if (msgId != 0) {
			msg.setText(msgId);
		} else {
			msg.setVisibility(View.GONE);
		}

		// enableButtons picks the two-button row or the single button, and only the visible
		// buttons get the listener.
		if (enableButtons) {
			_btn2_0.setVisibility(View.VISIBLE);
			_btn2_1.setVisibility(View.VISIBLE);
			_btn1_0.setVisibility(View.GONE);
			_btn2_0.setOnClickListener(clickListener);
			_btn2_1.setOnClickListener(clickListener);
		} else {
			_btn2_0.setVisibility(View.GONE);
			_btn2_1.setVisibility(View.GONE);
			_btn1_0.setVisibility(View.VISIBLE);
			_btn1_0.setOnClickListener(clickListener);
		}
	}
	public void show (ViewGroup container, boolean showBird) {
		current = this;

		showing = showBird;

		container.addView(this);

		// Looked up after addView, and hidden on every show.
		LinearLayout adv_block = (LinearLayout) findViewById(R.id.adicon_block);
		adv_block.setVisibility(View.GONE);

		startAnimation(AnimationUtils.loadAnimation (context, R.anim.dialog_fade_in));
	}

	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's tag is turned into an int, so a tag that is not a number throws
			// NumberFormatException here; a tag other than 0, 1 or 2 calls no callback, but the
			// panel is still removed.
			int tag = Integer.parseInt(String.valueOf(v.getTag()));
			switch (tag) {
			case 1:
				callback.onRetry();
				break;
			case 2:
				callback.onNext();
				break;
			case 0:
				callback.onClose();
				break;
			}
      // The callback runs before the panel leaves its parent, so it still sees the panel attached.
      if (PersonalRankView.this.getParent() != null) {
				((ViewGroup) PersonalRankView.this.getParent()).removeView(PersonalRankView.this);
			}
			PersonalRankView.current = null;
		}
	};

	public interface Callback {
		public void onNext();
		public void onRetry();
		public void onClose();
	}
}

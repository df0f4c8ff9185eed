/*
 * A header bar inflated from header_view, holding a logo, a title, an account balance text, a
 * button and a progress image. Both constructors inflate and bind the views right away, so every
 * method may be called as soon as the view exists. The title, balance, button and progress methods
 * set content and make their view visible, and they return this so that calls can be chained.
 */
package com.syderia.viewmodel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syderia.R;
import com.syderia.viewcontrollers.ActivityHelper;

// Used as a convenience class for basics headerview needs . . . When in doubt use this class over doing it yourself . . .
public class HeaderView extends RelativeLayout {

	private final int LayoutId = R.layout.header_view;
	
	private ImageView _logoImageView;
	private ImageView _progressImageView;
	private TextView _titleTextView;
	private TextView _accountBalanceTextView;
	private Button _button;

	public HeaderView(Context context) {
		this(context, null);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bindUI();
	}

	private void bindUI() {
		LayoutInflater inflater = (LayoutInflater) 
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated straight into this RelativeLayout, so its views become direct
		// children that findViewById can reach.
		inflater.inflate(LayoutId, this);
		
		_logoImageView = (ImageView) findViewById(R.id.logoImageView);
		
		_titleTextView = (TextView) findViewById(R.id.titleTextView);

		_accountBalanceTextView = (TextView) findViewById(R.id.accountBalanceValueTextView);

		_button = (Button) findViewById(R.id.button);

		_progressImageView = (ImageView) findViewById(R.id.progressImageView);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * This overload only reveals the button and keeps whatever text and listener it already has.
	 */
	public void showButton() {
		_button.setVisibility(View.VISIBLE);
	}

	public void hideButton() {
		_button.setVisibility(View.GONE);
	}

	public HeaderView showTitle(String title) {
		_titleTextView.setText(title);
		_titleTextView.setVisibility(VISIBLE);

		ActivityHelper.styleTitle(getContext(), _titleTextView);

		// INVISIBLE hides the logo but keeps its space in the layout, so the title takes the
		// logo's place without the header reflowing.
		_logoImageView.setVisibility(View.INVISIBLE);

    return this;
  }

	public HeaderView showAccountBalanceText(String accountBalanceString) {
		_accountBalanceTextView.setText(accountBalanceString);
		_accountBalanceTextView.setVisibility(View.VISIBLE);

    return this;
	}

	public HeaderView showButton(String title, View.OnClickListener onClickListener) {
		_button.setText(title);
		_button.setOnClickListener(onClickListener);
		_button.setVisibility(View.VISIBLE);

    return this;
	}

	public HeaderView showProgressImageView(int drawableId) {
		_progressImageView.setImageResource(drawableId);
		_progressImageView.setVisibility(View.VISIBLE);

    return this;
	}
}

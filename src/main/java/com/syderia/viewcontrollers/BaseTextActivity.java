/*
 * Builds a read-only text screen: when the inherited _canContinue flag allows, it loads the
 * quick_help layout, renders HTML text supplied by a subclass and either fills or hides a
 * version-details line. The header shows only a title, and the other header hooks return null or
 * 0.
 */
package com.syderia.viewcontrollers;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syderia.SyderiaApplicationTextHelper;
import com.syderia.R;
import com.syderia.viewmodel.IHeaderViewControl;

/**
The BaseTextActivity class inherits BaseActivity class. It handles and displays the content for a text.
*/
public abstract class BaseTextActivity extends BaseActivity implements IHeaderViewControl {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When _canContinue is false no layout is set and none of the views below are touched.
		if (_canContinue) 
		{
			//paramater Set View and get content from the text
			setContentView(R.layout.quick_help);
			if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			initializeHeaderView();
			
			((TextView)findViewById(R.id.quickHelpTextView)).setText(Html.fromHtml(getText()));
			TextView versionTextView = (TextView)findViewById(R.id.versionDetailsTextView);
			
			// GONE rather than INVISIBLE, so the hidden version line takes no space in the layout.
			if (showVersionDetailsTextView())
				versionTextView.setText(Html.fromHtml(SyderiaApplicationTextHelper.getApplicationVersionDetails(this)));
			else
				versionTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initializeHeaderView() {
		getHeaderView().showTitle(getHeaderTitle());
	}
	
	@Override
	public String getAccountBalanceText() {
		return null;
	}

	@Override
	public String getButtonTitle() {
		return null;
	}

	@Override
	public View.OnClickListener onButtonClicked() {
		return null;
	}	
	
	@Override
	public int getProgressImageViewDrawableId() {
		return 0;
	}
	
	/**
	 * Subclasses return getText as HTML markup, since it is passed through Html.fromHtml.
	 */
	abstract boolean showVersionDetailsTextView();
	abstract String getText();
}

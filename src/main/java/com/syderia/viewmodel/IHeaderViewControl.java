package com.syderia.viewmodel;

import android.view.View;

// Implemented by views that supply the contents of a header view.
public interface IHeaderViewControl {

	/**
	 * Each getter supplies one part of a header, and initializeHeaderView sets it up.
	 */
	public String getHeaderTitle();
	
	public String getButtonTitle();
	
	public View.OnClickListener onButtonClicked();
	
	public String getAccountBalanceText();
	
	public int getProgressImageViewDrawableId();

	public void initializeHeaderView();
}

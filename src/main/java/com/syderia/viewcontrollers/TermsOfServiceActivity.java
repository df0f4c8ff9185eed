/*
 * Terms-of-service screen on the shared text layout: it shows text from
 * SyderiaApplicationTextHelper with the version details view hidden.
 */
package com.syderia.viewcontrollers;

import com.syderia.SyderiaApplicationTextHelper;

public class TermsOfServiceActivity extends BaseTextActivity {

	@Override
	public String getHeaderTitle() {
		return "Terms of Service";
	}

	@Override
	String getText() {
		return SyderiaApplicationTextHelper.getTermsOfServiceText();
	}

	@Override
	boolean showVersionDetailsTextView() {
		return false;
	}
}

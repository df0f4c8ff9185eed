/*
 * Help screen on the shared text layout: it shows the quick-help text under the title Help, with
 * the version details view turned on.
 */
package com.syderia.viewcontrollers;

import com.syderia.SyderiaApplicationTextHelper;

public class QuickHelpActivity extends BaseTextActivity {

	@Override
	String getText() {
		return SyderiaApplicationTextHelper.getQuickHelpText();
	}

	@Override
	public String getHeaderTitle() {
		return "Help";
	}

	@Override
	boolean showVersionDetailsTextView() {
		return true;
	}

}

package com.syderia.viewmodel;

// Implemented by views that set up a footer.
public interface IFooterControl {
	
	/**
	 * Implementing views build their footer here.
	 */
	public void initializeFooter();

}

/*
 * Wraps one item for a single-choice list, adding a checked flag, a position and abstract
 * description texts for display.
 */
package com.syderia.viewmodel;

public abstract class CheckedAdapterItem<TItem>
{
	private TItem _item;
	private boolean _isChecked;
	/**
	 * -1 until setPosition is called; CheckedItemsAdapter tags each row with this value.
	 */
	private int _position = -1;
	
	public CheckedAdapterItem(TItem item)
	{
		_item = item;
	}
	
	public TItem getItem() { return _item; }
	
	public boolean getIsChecked() { return _isChecked; }
	public void setIsChecked(boolean isChecked) { _isChecked = isChecked; }
	
	public int getPosition() { return _position; }
	public void setPosition(int position) { _position = position; }
	
	abstract public String getDescription();
	abstract public String getSubDescription();
}

/*
 * An ArrayAdapter that shows CheckedAdapterItems as rows with a radio button and keeps at most one
 * of them checked. getView binds each row and remembers every distinct RadioButton it has seen.
 * selectItemAtIndex then updates both the items' checked flags and those buttons. Row clicks go to
 * the listener given at construction, and the row tag it receives is the item's stored position.
 */
package com.syderia.viewmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syderia.R;

import java.util.ArrayList;
import java.util.List;

public class CheckedItemsAdapter<TCheckedItem extends CheckedAdapterItem<T>, T> extends ArrayAdapter<TCheckedItem>
{
	private static final int LayoutId = R.layout.checkeditems_list_item;
	
	public static final int DefaultSelectionIndex = -1;
	
	private List<RadioButton> _radioButtons;
	private List<TCheckedItem> _items;
	private Filter _filter;
	private View.OnClickListener _clickListener;
	
	public CheckedItemsAdapter(Context context, List<TCheckedItem> items, View.OnClickListener clickListener)
	{
		// The base adapter and _items hold separate lists of the same elements. List changes made
		// through ArrayAdapter methods therefore never reach _items, which selection reads.
		super(context, LayoutId, new ArrayList<TCheckedItem>(items));
		
		_radioButtons = new ArrayList<RadioButton>();
		_filter = null;
		
		_items = new ArrayList<>(items);
		
		_clickListener = clickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final TCheckedItem item = getItem(position);
		
		if(convertView == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(LayoutId, null);
			convertView.setClickable(true);
			convertView.setBackgroundResource(android.R.drawable.menuitem_background);
		}
		
		TextView headerTextView = (TextView)convertView.findViewById(R.id.HeaderTextView);
		TextView subTextView = (TextView)convertView.findViewById(R.id.SubTextView);
		RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.SelectedItemRadioButton);
		// Recycled rows reuse their RadioButton, so each button is added once and its tag is
		// pointed at the current item.
		if(!_radioButtons.contains(radioButton))
		{
			_radioButtons.add(radioButton);
		}
		
		radioButton.setTag(item);
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked)
			{
				TCheckedItem tag = (TCheckedItem)v.getTag();
				if(isChecked)
				{
					// indexOf returns -1 for an item not in _items, which clears the selection.
					selectItemAtIndex(_items.indexOf(tag));
				}
			}
		});
		
		headerTextView.setText(item.getDescription());
		// getSubDescription must not return null; an empty one hides the subtitle line.
		if(item.getSubDescription().isEmpty())
		{
			subTextView.setVisibility(View.GONE);
		}
		else
		{
			subTextView.setText(item.getSubDescription());
			subTextView.setVisibility(View.VISIBLE);
		}
		
		// The listener is already attached, so checking a row here can call selectItemAtIndex.
		// This ends because setChecked notifies only when the state changes.
		radioButton.setChecked(item.getIsChecked());
		radioButton.setClickable(false);
		
		convertView.setTag(item.getPosition());
		convertView.setOnClickListener(_clickListener);
		
		return convertView;
	}
	
	/**
	 * A negative index such as DefaultSelectionIndex unchecks every item and button and returns
	 * null; an index past the end throws.
	 */
	public TCheckedItem selectItemAtIndex(final int index)
	{
		TCheckedItem selectedItem = null;
		if(index >= 0)
		{
			selectedItem = _items.get(index);
		}
		
		for(TCheckedItem item : _items)
		{
			item.setIsChecked(selectedItem == item);
		}
		
		for(RadioButton button : _radioButtons)
		{
			TCheckedItem item = (TCheckedItem)button.getTag();
			button.setChecked(item == selectedItem);
		}
		
		return selectedItem;
	}
	
	public List<TCheckedItem> getItems()
	{
		return _items;
	}
	
	public void setFilter(Filter filter)
	{
		_filter = filter;
	}
	
	@Override
	public Filter getFilter()
	{
		return _filter;
	}
}

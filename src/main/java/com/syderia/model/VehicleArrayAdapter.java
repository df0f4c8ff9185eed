/*
 * Shows a list of vehicles as dropdown rows, each with the plate and a delete icon. Every delete
 * icon shares the click listener given to the constructor and carries its row position as its tag,
 * so that listener can tell which vehicle was tapped. getVehicles returns the list passed in.
 */
package com.syderia.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderia.R;

import java.util.ArrayList;

public class VehicleArrayAdapter extends ArrayAdapter<Vehicle> {
	
	/**
	 * Cached on each row's tag so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView _vehicleRegistrationNumberTextView;
		ImageView _deleteImageView;
	}
	
	private Context _context;
	private ArrayList<Vehicle> _vehicles;
	private View.OnClickListener _onClickListener;
	
	public VehicleArrayAdapter(Context context, int textViewResourceId, ArrayList<Vehicle> objects,
			View.OnClickListener onClickListener) {
		super(context, textViewResourceId, objects);
		_vehicles = objects;
		_context = context;
		_onClickListener = onClickListener;
	}
	/**
	 * Reuses convertView when one is given and inflates a new row only otherwise. Only dropdown
	 * rows use this; the closed spinner view comes from ArrayAdapter's default layout.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		
		Vehicle vehicle = getItem(position);
		
		ViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.vehicle_spinner_dropdown_item, parent, false);

			viewHolder._vehicleRegistrationNumberTextView = (TextView)convertView
					.findViewById(R.id.vehicleRegistrationNumberTextView);
			viewHolder._deleteImageView = (ImageView)convertView
					.findViewById(R.id.deleteImageView);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder._vehicleRegistrationNumberTextView.setText(vehicle.getLicensePlate());
		viewHolder._deleteImageView.setOnClickListener(_onClickListener);
		// Set on every bind because a recycled row may have shown another position; the click
		// listener receives it as an Integer.
		viewHolder._deleteImageView.setTag(position);
		
		return convertView;
	}
	
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
    }
	
	public ArrayList<Vehicle> getVehicles() {
		return _vehicles;
	}
}

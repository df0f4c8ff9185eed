/*
 * Callbacks for the info window's buttons; close is reported after the window has hidden itself.
 */
package com.syderia.viewmodel;

public interface BlockFaceParkingLocationInfoWindowListener
{
	public void onCloseButtonClicked(BlockFaceParkingLocationInfoWindow source);
	public void onDirectionsButtonClicked(BlockFaceParkingLocationInfoWindow source);
}

/*
 * Events a ParkingAlertManager raises: a tick when polling ends, an update to refresh, and an
 * alarm to warn of expiry.
 */
package com.syderia.model;

public interface ParkingAlertManagerListener 
{
	void onTick(ParkingAlertManager source);
	void onUpdate(ParkingAlertManager source);
	void onAlarm(ParkingAlertManager source);
}

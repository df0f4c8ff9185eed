/*
 * Callbacks a User raises when its location or server-side details change.
 */
package com.syderia.model;

public interface UserNotificationListener {
	void onLocationUpdated(User sender);
	void onExtendedDetailsUpdated(User sender);
}

/*
 * Static helpers shared by the activities: soft keyboard control, dialog sizing, internet and GPS
 * checks that raise a shared warning dialog, the parking expiry notification, skin-dependent
 * branding, button and title styling, logout cleanup of the model singletons, and a great-circle
 * distance. Because _dialog is static, each displayCustomDialog call replaces the dialog shown by
 * the call before it. _notificationMessage keeps the text of the latest notification until
 * displayNotification runs again. The notifyIf methods and displayCustomDialog need an Activity
 * context, since displayCustomDialog casts its context to Activity.
 */
package com.syderia.viewcontrollers;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.AuthorizationManager;
import com.syderia.model.ClosePaymentManager;
import com.syderia.model.ParkingAlertManager;
import com.syderia.model.PaymentManager;
import com.syderia.model.PublicParkingCityManager;
import com.syderia.model.PublicParkingLocationsManager;
import com.syderia.model.QuoteManager;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomDialog;
import com.google.android.gms.maps.model.LatLng;

public class ActivityHelper {

	/**
	 * This static reference stays set after the dialog is dismissed, and the old dialog is only
	 * dismissed again when the next one replaces it.
	 */
	public static CustomDialog _dialog;
	/**
	 * Text of the most recent notification; it is empty when the current user had neither a
	 * payment nor a permit.
	 */
	private static String _notificationMessage;
	/**
	 * Fetched on the first displayNotification call from that call's context, then reused.
	 */
	private static NotificationManager notifManager;

	/**
	 * The field's window token tells the input method which window's keyboard to hide.
	 */
	public static void dismissSoftKeyboard(Activity activity, EditText view) {
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The listener is installed before requestFocus, so the focus gained here already forces the
	 * keyboard visible. It stays installed and fires again on every later focus gain.
	 */
	public static void focusAndShowSoftKeyboard(final Window window, EditText view) {
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		view.requestFocus();
	}

	public static void showAndScaleDialog(Dialog dialog, boolean scaleWidth, boolean scaleHeight) {
		// Copies the current window attributes so only width and height change. Each flag picks
		// MATCH_PARENT to fill that direction, or WRAP_CONTENT to fit the content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = scaleWidth ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = scaleHeight ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, and also when one exists but is not
		// connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}

	public static void notifyIfHaveNoInternet(Context context) {
		if (!hasInternet(context)) {
			displayCustomDialog(context, "Oops", "Please check that your mobile data or WiFi is enabled and that you are connected to a network.", "Ok", R.drawable.warn_icon);
		}
	}

	public static boolean hasGPS(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider counts; a null LocationManager reads as no GPS.
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void notifyIfHaveNoGPS(Context context) {
		if (!hasGPS(context)) {
			displayCustomDialog(context, "Oops", "Please check that your GPS is turned on.", "Ok", R.drawable.warn_icon);
		}
	}

	public static void notifyIfHaveNoGPSAndInternet(Context context) {
		// The combined dialog appears only when both are missing; either one missing alone shows
		// nothing here.
		if (!hasGPS(context) && !hasInternet(context)) {
			displayCustomDialog(context, "Oops", "Please check that your GPS is enabled, that your mobile data or WiFi is enabled and that you are connected to a network.", "Ok", R.drawable.warn_icon);
		}
	}

	public static void displayCustomDialog(Context context, String title, String message, String primaryButtonTitle, int iconResource) {
		// Dismissing the previous dialog keeps at most one helper dialog open.
		if (_dialog != null) {
			_dialog.dismiss();
		}
		_dialog = new CustomDialog(context, title);
		_dialog.showTextView(message);
		// An icon resource of zero or less shows the dialog without an icon.
		if (iconResource > 0) {
			_dialog.showIcon(iconResource);
		}
		_dialog.setPrimaryButton(primaryButtonTitle, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_dialog.dismiss();
			}
		});
		// The context must be an Activity, or the cast throws. A finishing activity gets no
		// dialog, although _dialog still points to the new, unshown one.
		if (!((Activity)context).isFinishing()) {
			_dialog.show();
		}
	}

	public static void displayNotification(Context context) {
		// A last payment takes precedence over a permit. For whichever is used, more than 0
		// minutes left gives the about-to-expire text, and 0 or fewer gives the expired text; for
		// example, 5 minutes warns and -2 says expired. With neither, the message stays empty.
		// User.getCurrentUser() must not be null.
		String message = "";
		if (User.getCurrentUser().getLastSuccessfulPayment() != null) {
			if (User.getCurrentUser().getLastSuccessfulPayment().getMinutesUntilExpiry() > 0) {
				message = "Your parking is about to expire. Please top up your parking or move your car soon.";
			} else {
				message = "Your parking has expired. Please top up your parking or move your vehicle.";
			}
		} else if (User.getCurrentUser().getLastSuccessfulPermit() != null) {
			if (User.getCurrentUser().getLastSuccessfulPermit().getMinutesUntilExpiry() > 0) {
				message = "Your parking is about to expire. Please move your car soon.";
			} else {
				message = "Your parking has expired. Please move your vehicle.";
			}
		}
		_notificationMessage = message;
		if (notifManager == null) {
			notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(context, NotificationActivity.class);
		// On Android 8.0 and later a notification needs a channel. It is created once, with high
		// importance and vibration, and later calls find it by id and skip creation. Earlier
		// versions have no channels and use the builder's defaults and vibrate pattern.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifManager.getNotificationChannel("default_notification_channel_id") == null) {
			NotificationChannel newNotificationChannel = new NotificationChannel("default_notification_channel_id", "default_notification_channel_title)", NotificationManager.IMPORTANCE_HIGH);
			newNotificationChannel.enableVibration(true);
			newNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notifManager.createNotificationChannel(newNotificationChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_notification_channel_id");
		// Flag indicating that if the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent that
		// opens NotificationActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// DEFAULT_ALL turns on all default sound, vibration and light behaviour.
		builder.setContentTitle("Syderia").setSmallIcon(R.drawable.icon).setContentText(message).setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(message);
		builder.setVibrate(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
		Notification notification = builder.build();
		// The fixed id makes each new notification replace the previous one instead of stacking.
		notifManager.notify(Constants.ParkingExpiredNotification, notification);
	}

	public static String getNotificationMessage() {
		return _notificationMessage;
	}

	public static String getOrganizationName() {
		// Picks a display name from Config.SKIN, falling back to a default name for any skin not
		// listed.
		if (Config.SKIN == Constants.Skin.WilsonParking) {
			return "Wilson Parking";
		} else if (Config.SKIN == Constants.Skin.TournamentParking) {
			return "Tournament Parking";
		} else {
			return "Syderia";
		}
	}

	public static void setOrganizationBanner(View headerView) {
		// The header is forced to opaque white. The view must contain logoHeaderRowImageView,
		// whose image follows the same skin choice as getOrganizationName.
		headerView.setBackgroundColor(0xffffffff);
		ImageView logoImageView = (ImageView)headerView.findViewById(R.id.logoHeaderRowImageView);
		if (Config.SKIN == Constants.Skin.WilsonParking) {
			logoImageView.setImageResource(R.drawable.wilson_parking_logo);
		} else if (Config.SKIN == Constants.Skin.TournamentParking) {
			logoImageView.setImageResource(R.drawable.tournament_parking_logo);
		} else {
			logoImageView.setImageResource(R.drawable.logo);
		}
	}

	public static void styleButton(Button button) {
		// Only sets white text; the background is left as the layout defines it.
		button.setTextColor(0xffffffff);
	}

	public static void styleButton(Button button, int color) {
		// LightingColorFilter multiplies each background pixel's channels by those of color and
		// adds nothing, so white areas become exactly color and darker areas stay proportionally
		// darker.
		button.getBackground().setColorFilter(new LightingColorFilter(color, 0x00000000));
		button.setTextColor(0xffffffff);
	}

	public static void styleTitle(Context context, TextView titleTextView) {
		// The font is loaded from assets on every call, and createFromAsset throws if the file is
		// absent.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Aller_Rg.ttf");
		titleTextView.setTypeface(font);
		titleTextView.setTextSize(26f);
		titleTextView.setTextColor(0xFFFFFFFF);
		String titleText = titleTextView.getText().toString();
    	// Lower-cases with the default locale, so titles always appear in lower case.
    	titleText = titleText.toLowerCase();
    	titleTextView.setText(titleText);
	}

	/**
	 * Stops and clears the model singletons when a session ends. ClosePaymentManager and
	 * ParkingAlertManager are stopped but keep their instances. PaymentManager and QuoteManager
	 * are stopped and then set to null.
	 */
	public static void onLogout() {
		// Clear our static variables
		AuthorizationManager.setCurrentInstance(null);
		if (ClosePaymentManager.getCurrentInstance() != null) {
			ClosePaymentManager.getCurrentInstance().stop();
		}
		if (ParkingAlertManager.getCurrentInstance() != null) {
			ParkingAlertManager.getCurrentInstance().stop();
		}
		if (PaymentManager.getCurrentInstance() != null) {
			PaymentManager.getCurrentInstance().stop();
		}
		PaymentManager.setCurrentInstance(null);
		// These two are stopped without a null check, so both instances must already exist when
		// logout runs.
		PublicParkingCityManager.getCurrentInstance().stop();
		PublicParkingLocationsManager.getCurrentInstance().stop();
		if (QuoteManager.getCurrentInstance() != null) {
			QuoteManager.getCurrentInstance().stop();
		}
		QuoteManager.setCurrentInstance(null);
		// The user is only asked to clear itself; the current user is not set to null here.
		if (User.getCurrentUser() != null) {
			User.getCurrentUser().clear();
		}
	}

	// Haversine distance between two coordinates, in metres
	public static int distanceBetweenLatLngs(LatLng latLng1, LatLng latLng2) {

		// Radius in miles times metres per mile gives the result in metres; 3958.75 × 1609 is
		// about 6,369,629 m.
		double earthRadiusMiles = 3958.75;
		double metersInMile = 1609;

		double distanceLat = Math.toRadians(latLng2.latitude - latLng1.latitude);
		double distanceLon = Math.toRadians(latLng2.longitude - latLng1.longitude);

		// a is the squared half-chord between the points, and c below is their angular distance in
		// radians.
		double a =
				Math.sin(distanceLat / 2.0) * Math.sin(distanceLat / 2.0) +
				Math.cos(Math.toRadians(latLng1.latitude)) * Math.cos(Math.toRadians(latLng2.latitude)) *
				Math.sin(distanceLon / 2.0) * Math.sin(distanceLon / 2.0);

		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    	// Two points one degree of latitude apart on the same meridian give distanceLat ≈ 0.017453
    	// and c ≈ 0.017453, so 3958.75 × c ≈ 69.09 miles, and × 1609 ≈ 111,170 metres. The cast
    	// truncates toward zero, so distances under a metre return 0.
    	return (int)(earthRadiusMiles * c * metersInMile);
	}
}

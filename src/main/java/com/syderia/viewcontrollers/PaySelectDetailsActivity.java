/*
 * Lets the user choose a parking space/zone name and one of their vehicles, then checks that space
 * with the server before moving to the next payment step. onCreate wires the recent-names list,
 * the vehicle spinner (restoring the last chosen plate from settings) and an optional dialog of
 * suggested spaces, while onResume and onPause register and remove this activity as a listener on
 * the current user and the delete-vehicle and check-bay managers. The header's "Next" button goes
 * through onNextButtonClicked to clearPaymentAndProceed, which stores the vehicle in a new
 * temporary payment on the current user, and then onCheckBay. The check-bay callback fills in the
 * bay details and starts PayCheckDetailsActivity. Adding and deleting vehicles go through dialogs
 * and the shared DeleteVehicleManager, and both update the spinner's adapter and the user's own
 * vehicle list.
 */
package com.syderia.viewcontrollers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.LocationManager;
import com.syderia.R;
import com.syderia.model.CheckBayManager;
import com.syderia.model.CheckBayManagerListener;
import com.syderia.model.DeleteVehicleManager;
import com.syderia.model.DeleteVehicleManagerListener;
import com.syderia.model.GetBaysManager;
import com.syderia.model.Payment;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.Vehicle;
import com.syderia.model.VehicleArrayAdapter;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.CheckBayQueryServerAsyncTask;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.CustomListViewDialog;
import com.syderia.viewmodel.IHeaderViewControl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the header's content provider and as the callback target for bay checks, user
 * notifications and vehicle deletions, so every manager result arrives through the override
 * methods below.
 */
public class PaySelectDetailsActivity extends BaseActivity implements CheckBayManagerListener, UserNotificationListener,
		IHeaderViewControl, DeleteVehicleManagerListener {
	private EditText _bayNameEditText;
	private Spinner _vehiclesSpinner;
	private RelativeLayout _addVehicleRelativeLayout;
	private CustomDialog _addVehicleDialog;
	/**
	 * Starts empty and is replaced once in onCreate from the application settings; it is not
	 * reloaded while the activity lives.
	 */
	private List<String> _recentlyUsedBayNames = new ArrayList<String>();
	private VehicleArrayAdapter _vehicleArrayAdapter;
	private CheckBayQueryServerAsyncTask _worker;

	/**
	 * The one vehicle a delete is pending for; set by the adapter's click listener and read by
	 * onSuccessfulDeleteVehicleResult to remove it from both the adapter and the user.
	 */
	private Vehicle _vehicleToBeDeleted;
	LocationManager locationManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the _canContinue check because onResume and onPause start and stop
		// location updates on it regardless of that flag.
		this.locationManager = new LocationManager(this);
		// When _canContinue is false, no layout is set and the view fields stay null, so later
		// code touching them is also guarded by this flag or by null checks.
		if (_canContinue) {
			setContentView(R.layout.pay_select);
			initializeHeaderView();

			_bayNameEditText = (EditText) findViewById(R.id.bayNameEditText);
			_bayNameEditText.setHintTextColor(Color.LTGRAY);

			if (Config.isDev()) {
				_bayNameEditText.setText("3L");
			}

			// The list, the history button and the drop-down arrow below all open the same
			// recent-names dialog.
			_recentlyUsedBayNames = getApplicationSettings().getRecentlyUsedBayNames();
			LinearLayout historyLinearLayout = (LinearLayout) findViewById(R.id.historyLinearLayout);
			historyLinearLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showRecentlyUsedSpaces();
				}
			});

			Button historyButton = (Button) findViewById(R.id.historyButton);
			historyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showRecentlyUsedSpaces();
				}
			});

			ImageView dropDownImageView = (ImageView) findViewById(R.id.dropDownImageView);
			dropDownImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showRecentlyUsedSpaces();
				}
			});

			_vehiclesSpinner = (Spinner) findViewById(R.id.vehiclesSpinner);
			// The adapter gets its own ArrayList filled with the user's vehicles, so adding or
			// removing in the adapter does not change the user's list; onAddVehicle and
			// onSuccessfulDeleteVehicleResult therefore update both.
			_vehicleArrayAdapter = new VehicleArrayAdapter(this, android.R.layout.simple_spinner_item,
					new ArrayList<Vehicle>() {
						// Needed because the anonymous subclass of the serializable ArrayList
						// would otherwise lack a declared serialVersionUID.
						private static final long serialVersionUID = 1L;

						{
							addAll(User.getCurrentUser().getVehicles());
						}
					}, _vehicleArrayAdapterOnClickListener);
			_vehiclesSpinner.setAdapter(_vehicleArrayAdapter);

			_addVehicleRelativeLayout = (RelativeLayout) findViewById(R.id.addVehicleRelativeLayout);
			_addVehicleRelativeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onAddVehicle();
				}
			});

			Button noVehiclesButton = (Button) findViewById(R.id.noVehiclesButton);
			noVehiclesButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onAddVehicle();
				}
			});

			Button addVehicleButton = (Button) findViewById(R.id.addVehicleButton);
			ActivityHelper.styleButton(addVehicleButton);
			addVehicleButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onAddVehicle();
				}
			});

			// Restores the last chosen vehicle by plate, ignoring case: with a saved "ab12cd" and
			// items "XY99ZZ", "AB12CD", position 1 is selected; with no match, position 0. The
			// add-vehicle panel is hidden only when at least one vehicle exists.
			if (getApplicationSettings().getLastSelectedVehicle() == null
					|| getApplicationSettings().getLastSelectedVehicle().isEmpty()) {
				if (User.getCurrentUser().getVehicles().size() > 0) {
					_vehiclesSpinner.setSelection(0);
					_addVehicleRelativeLayout.setVisibility(View.GONE);
				}
			} else {
				if (_vehiclesSpinner.getCount() > 0) {
					boolean found = false;
					for (int i = 0; i < _vehiclesSpinner.getCount(); i++) {
						if (((Vehicle) _vehiclesSpinner.getItemAtPosition(i)).getLicensePlate().equalsIgnoreCase(
								getApplicationSettings().getLastSelectedVehicle())) {
							_vehiclesSpinner.setSelection(i);
							found = true;
							break;
						}
					}

					if (!found) {
						_vehiclesSpinner.setSelection(0);
					}

					_addVehicleRelativeLayout.setVisibility(View.GONE);
				}
			}

			// Drops any payment left from a previous visit; clearPaymentAndProceed builds a fresh
			// one.
			User.getCurrentUser().setCurrentTempPayment(null);

			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the parking-expired notification since the user is starting a new payment.
			notificationManager.cancel(Constants.ParkingExpiredNotification);
			// Suggested spaces are offered only when GetBaysManager holds a non-empty bay list;
			// choosing one fills the field, and the extra button just closes the dialog so the
			// user types a name.
			if (GetBaysManager.getCurrentInstance() != null &&
					GetBaysManager.getCurrentInstance().getBays() != null &&
					!GetBaysManager.getCurrentInstance().getBays().isEmpty()) {
				final CustomListViewDialog customDialog = new CustomListViewDialog(this, "Suggested Spaces/Zones", GetBaysManager.getCurrentInstance().getBays());
				customDialog.getListView().setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						customDialog.dismiss();
						_bayNameEditText.setText(parent.getItemAtPosition(position).toString());
						// Puts the cursor after the inserted text so the user can keep typing.
						_bayNameEditText.setSelection(_bayNameEditText.length());
					}
				});
				customDialog.showButton("Enter a different space/zone", new OnClickListener() {
					@Override
					public void onClick(View view) {
						customDialog.dismiss();
					}
				});
				customDialog.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.locationManager.startLocationUpdates();

		if (_canContinue) {
			User.getCurrentUser().addUserNotificationListener(this);
			// With no vehicles, the add-vehicle dialog opens on every resume until one is added.
			if (User.getCurrentUser().getVehicles().isEmpty()) {
				onAddVehicle();
			}
		}
		// The delete listener is added outside the _canContinue check, while the check-bay
		// listener is added only in onCheckBay; onPause removes all of them.
		DeleteVehicleManager.getCurrentInstance().addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.locationManager.stopLocationUpdates();
		cancelWaitingDialog();

		// Closes the add-vehicle dialog so it is not left attached to a paused window.
		if (_addVehicleDialog != null) {
			_addVehicleDialog.dismiss();
		}

		if (User.getCurrentUser() != null) {
			User.getCurrentUser().removeUserNotificationListener(this);
		}
		DeleteVehicleManager.getCurrentInstance().removeListener(this);
		CheckBayManager.getCurrentInstance().removeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes completion or sign-up results on to the caller and closes this screen, so the
		// whole flow unwinds back.
		if (resultCode == Constants.CompletedTaskRequestCode) {
			setResult(Constants.CompletedTaskRequestCode);
			finish();
		} else if (resultCode == Constants.SignUpRequestCode) {
			setResult(Constants.SignUpRequestCode);
			finish();
		}
	}

	private void onNextButtonClicked() {
		ActivityHelper.dismissSoftKeyboard(this, _bayNameEditText);
		// Any earlier permit is cleared before validation, even if validation then fails.
		User.getCurrentUser().clearLastSuccessfulPermit();
		// Checks run in order: an empty name is rejected first, then a vehicle is required (the
		// user has at least one, or the spinner is past position 0), otherwise "Please select a
		// vehicle" is shown.
		if (_bayNameEditText.getText().toString().isEmpty()) {
			ActivityHelper.displayCustomDialog(PaySelectDetailsActivity.this, "Oops", "Please enter a space/zone name.", "Ok", R.drawable.fail_icon);
		} else if ((User.getCurrentUser().getVehicles() != null && !User.getCurrentUser().getVehicles().isEmpty())
				|| _vehiclesSpinner.getSelectedItemPosition() >= 1) {
			// Paying again for the same bay as the last successful payment, compared ignoring
			// case, needs a Yes in the warning dialog before proceeding; No just closes it.
			if (User.getCurrentUser().getLastSuccessfulPayment() != null &&
					_bayNameEditText.getText().toString().equalsIgnoreCase(User.getCurrentUser().getLastSuccessfulPayment().getBayName())) {
				final CustomDialog sameBayNameDialog = new CustomDialog(this, "Warning");
				sameBayNameDialog.showIcon(R.drawable.warn_icon);
				sameBayNameDialog.showTextView("As you are paying for the same space again, please ensure you do not exceed the maximum time zone for this parking space.\n\n Do you wish to proceed?");
				sameBayNameDialog.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				sameBayNameDialog.setPrimaryButton("Yes", new OnClickListener() {
					@Override
					public void onClick(View view) {
						sameBayNameDialog.dismiss();
						clearPaymentAndProceed();
					}
				});
				sameBayNameDialog.showSecondaryButton("No", new OnClickListener() {
					@Override
					public void onClick(View view) {
						sameBayNameDialog.dismiss();
					}
				});
				ActivityHelper.focusAndShowSoftKeyboard(sameBayNameDialog.getWindow(), sameBayNameDialog.getEditText());
				sameBayNameDialog.show();
			} else {
				clearPaymentAndProceed();
			}
		} else {
			ActivityHelper.displayCustomDialog(PaySelectDetailsActivity.this, "Oops", "Please select a vehicle.", "Ok", R.drawable.fail_icon);
		}
	}

	private void clearPaymentAndProceed() {
		// The selected plate is saved and persisted so onCreate can preselect it next time.
		getApplicationSettings().setLastSelectedVehicle(
				((Vehicle) _vehiclesSpinner.getSelectedItem()).getLicensePlate());
		getApplicationSettings().save(this);

		// The payment holds only the vehicle at this point; bay name, check result and minutes are
		// added in onSuccessfulBayCheck.
		Payment payment = new Payment();
		payment.setVehicle((Vehicle) _vehiclesSpinner.getSelectedItem());
		User.getCurrentUser().clearLastSuccessfulPayment(false);
		User.getCurrentUser().setCurrentTempPayment(payment);
		onCheckBay();
	}

	private void onCheckBay() {
		// Cancelling the waiting dialog stops the shared CheckBayManager. The listener is added
		// before checkBay so the callback reaches this activity; a false return from checkBay
		// means no result will come, so the dialog is dismissed at once.
		showWaitingDialog(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CheckBayManager.getCurrentInstance().stop();
			}
		});
		CheckBayManager.getCurrentInstance().addListener(this);
		if (!CheckBayManager.getCurrentInstance().checkBay(_bayNameEditText.getText().toString(), this)) {
			dismissWaitingDialog();
		}
	}

	private void onAddVehicle() {
		// Prevents stacking a second dialog when one is already showing, for example when onResume
		// runs again with no vehicles.
		if (_addVehicleDialog == null || !_addVehicleDialog.isShowing()) {
			_addVehicleDialog = new CustomDialog(this, "Vehicle Details");
			_addVehicleDialog.showEditText("License Plate", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			// Limits plate input to Constants.MaximumLicensePlateCharacters.
			_addVehicleDialog.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constants.MaximumLicensePlateCharacters) });

			_addVehicleDialog.setPrimaryButton("Add", new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_addVehicleDialog.getEditText().getText().toString().length() > 0) {
						boolean duplicateLicensePlate = false;
						// Duplicate check ignores case, so "ab12cd" matches a stored "AB12CD"; the
						// loop scans all vehicles without stopping early.
						for (Vehicle vehicle : User.getCurrentUser().getVehicles()) {
							if (_addVehicleDialog.getEditText().getText().toString()
									.equalsIgnoreCase(vehicle.getLicensePlate())) {
								duplicateLicensePlate = true;
							}
						}
						if (!duplicateLicensePlate) {
							// The entry added to the adapter is the last element of the user's
							// list after addVehicle, and the spinner then selects the adapter's
							// last position so the new plate is chosen.
							User.getCurrentUser().addVehicle(_addVehicleDialog.getEditText().getText().toString());
							_vehicleArrayAdapter.add(User.getCurrentUser().getVehicles()
									.get(User.getCurrentUser().getVehicles().size() - 1));
							_vehicleArrayAdapter.notifyDataSetChanged();
							_vehiclesSpinner.setSelection(_vehicleArrayAdapter.getCount() - 1);
							_addVehicleDialog.dismiss();
							_addVehicleRelativeLayout.setVisibility(View.GONE);
						} else {
							duplicateLicensePlate();
						}
					} else {
						emptyLicensePlate();
					}
				}
			});

			_addVehicleDialog.showSecondaryButton("Cancel", new OnClickListener() {

				@Override
				public void onClick(View v) {
					_addVehicleDialog.dismiss();
				}
			});
			_addVehicleDialog.show();
		}
	}

	private void duplicateLicensePlate() {
		ActivityHelper.displayCustomDialog(this, "Oops", "You already have this license plate number registered.",
				"Ok", R.drawable.warn_icon);
	}

	private void emptyLicensePlate() {
		ActivityHelper.displayCustomDialog(this, "Oops", "Please enter a license plate number.", "Ok",
				R.drawable.fail_icon);
	}

	private void showRecentlyUsedSpaces() {
		// With no recent names, a one-item placeholder list is shown whose click only closes the
		// dialog and leaves the field unchanged.
		if (_recentlyUsedBayNames != null && !_recentlyUsedBayNames.isEmpty()) {
			final CustomListViewDialog customDialog = new CustomListViewDialog(this, "Recent Space/Zone Names", _recentlyUsedBayNames);
			customDialog.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					customDialog.dismiss();
					_bayNameEditText.setText(parent.getItemAtPosition(position).toString());
					_bayNameEditText.setSelection(_bayNameEditText.length());
				}
			});
			customDialog.show();
		} else {
			final CustomListViewDialog customDialog = new CustomListViewDialog(this, "Recent Space/Zone Names", new ArrayList<String>() {
				{
					add("No recent spaces/zones used.");
				}
			});
			customDialog.getListView().setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					customDialog.dismiss();
				}
			});
			customDialog.show();
		}
	}

	/**
	 * Location and extended-detail updates have no effect on this screen.
	 */
	@Override
	public void onLocationUpdated(User user) {
	}

	@Override
	public void onExtendedDetailsUpdated(User user) {
	}

	/**
	 * Given to the adapter for row clicks; the view tag holds the row position in the adapter's
	 * list. Only clicks on deleteImageView delete: a vehicle without an id is removed locally at
	 * once, while others wait for the server through DeleteVehicleManager's callbacks.
	 */
	private OnClickListener _vehicleArrayAdapterOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();
			_vehicleToBeDeleted = _vehicleArrayAdapter.getVehicles().get(position);
			if (view.getId() == R.id.deleteImageView) {
				if (_vehicleToBeDeleted.getId() == null) {
					onSuccessfulDeleteVehicleResult(null);
				} else {
					showWaitingDialog(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DeleteVehicleManager.getCurrentInstance().stop();
						}
					});
					DeleteVehicleManager.getCurrentInstance().deleteVehicle(_vehicleToBeDeleted.getId());
				}
			}
		}
	};

	/**
	 * Stores the typed bay name in upper case (for example "3l" becomes "3L") and sets the minutes
	 * to buy to the zone's maximum occupation time. The request code is CompletedTaskRequestCode,
	 * which onActivityResult then checks as a result code.
	 */
	private void onSuccessfulBayCheck(CheckBayJsonResult result) {
		User.getCurrentUser().clearLastSuccessfulPayment(false);
		User.getCurrentUser().getCurrentTempPayment().setBayDetails(_bayNameEditText.getText().toString().toUpperCase(),
				result);
		User.getCurrentUser().getCurrentTempPayment()
				.setMinutesToPurchase(result.getBayParkingTimeZone().getMaximumOccupationTimeInMinutes());
		startActivityForResult(new Intent(this, PayCheckDetailsActivity.class), Constants.CompletedTaskRequestCode);
	}

	@Override
	public void onSuccessfulDeleteVehicleResult(DeleteVehicleManager manager) {
		dismissWaitingDialog();
		// Removed from both lists because the adapter holds its own copy.
		_vehicleArrayAdapter.remove(_vehicleToBeDeleted);
		User.getCurrentUser().removeVehicle(_vehicleToBeDeleted);
		// When the last vehicle is gone, the reflective call fails quietly if the method cannot be
		// found or invoked, and the user is then shown the add-vehicle panel and dialog.
		if (User.getCurrentUser().getVehicles().isEmpty()) {
			// Force the spinner to close its drop-down now that it has no items left
			try {
				Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
				method.setAccessible(true);
				method.invoke(_vehiclesSpinner);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			_addVehicleRelativeLayout.setVisibility(View.VISIBLE);
			onAddVehicle();
		}
	}

	@Override
	public void onFailedDeleteVehicleResult(DeleteVehicleManager manager) {
		dismissWaitingDialog();
		showErrorDialog("Fail to remove vehicle.", null);
	}

	@Override
	public void onSuccessfulResult(CheckBayManager manager) {
		// Both check-bay outcomes close the waiting dialog first; failures show the manager's
		// error message.
		dismissWaitingDialog();
		onSuccessfulBayCheck(manager.getResult());
	}

	@Override
	public void onFailedResult(CheckBayManager manager) {
		dismissWaitingDialog();
		showErrorDialog(manager.getErrorMessage(), null);
	}

	@Override
	public String getHeaderTitle() {
		return "Your Details";
	}

	@Override
	public int getProgressImageViewDrawableId() {
		return R.drawable.progress_1;
	}

	@Override
	public String getAccountBalanceText() {
		return null;
	}

	@Override
	public String getButtonTitle() {
		return "Next";
	}

	@Override
	public OnClickListener onButtonClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View view) {
				onNextButtonClicked();
			}
		};
	}

	@Override
	public void initializeHeaderView() {
		getHeaderView()
				.showTitle(getHeaderTitle())
				.showProgressImageView(getProgressImageViewDrawableId())
				.showButton(getButtonTitle(), onButtonClicked());
	}
}

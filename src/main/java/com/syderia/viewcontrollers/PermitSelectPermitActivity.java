/*
 * Screen where the user enters a space name, picks one of their permits and one of their vehicles,
 * and asks the server to check the space before moving on. onCreate fills both spinners from the
 * current User and restores the last selections. The add-permit and add-vehicle dialogs and the
 * delete icon in the vehicle list change the User and the spinner adapters together. The header's
 * Next button validates the form and starts CheckBayManager.checkBay. Its listener callback builds
 * a temporary Permit and opens PermitCheckDetailsActivity. Listeners for the user, location and
 * delete managers are attached in onResume and detached in onPause, so callbacks only reach this
 * screen while it is in the foreground.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.syderia.model.Permit;
import com.syderia.model.User;
import com.syderia.model.UserNotificationListener;
import com.syderia.model.Vehicle;
import com.syderia.model.VehicleArrayAdapter;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.viewmodel.CustomAddPermitsDialog;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.CustomListViewDialog;
import com.syderia.viewmodel.IHeaderViewControl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermitSelectPermitActivity extends BaseActivity implements CheckBayManagerListener, DeleteVehicleManagerListener, UserNotificationListener, IHeaderViewControl {

    /**
     * Kept so onAddPermit can tell whether a dialog is already showing, and so onPause can dismiss
     * it.
     */
    private CustomAddPermitsDialog _addPermitDialog;

    private Spinner _permitsSpinner;
    private Spinner _vehiclesSpinner;

    /**
     * Holds its own list built from a copy of the user's permits, so new permits have to be added
     * both to the User and to this adapter.
     */
    private ArrayAdapter<Permit> _permitsSpinnerAdapter;

    private RelativeLayout _addVehicleRelativeLayout;
    private RelativeLayout _addPermitRelativeLayout;

    /**
     * Prefix and number from the last press of the dialog's add button, read back only inside that
     * same handler.
     */
    private String _permitPrefix;
    private String _permitNumber;
    private EditText _bayNameEditText;
    /**
     * Loaded once in onCreate from the application settings, so the history dialog shows the list
     * as it was when the screen was created.
     */
    private List<String> _recentlyUsedBayNames = new ArrayList<>();

    private VehicleArrayAdapter _vehicleArrayAdapter;

    private CustomDialog _addVehicleDialog;

    /**
     * Set by the vehicle list's click listener and read later by onSuccessfulDeleteVehicleResult.
     * It therefore carries the chosen vehicle across the asynchronous delete request.
     */
    private Vehicle _vehicleToBeDeleted;
    /**
     * Location updates are started in onResume and stopped in onPause.
     */
    LocationManager locationManager;

    @Override
    public String getAccountBalanceText() {
        return null;
    }

    @Override
    public String getHeaderTitle() {
        return "Your Permit";
    }

    @Override
    public String getButtonTitle() {
        return "Next";
    }

    @Override
    public int getProgressImageViewDrawableId() {
        return R.drawable.progress4_1;
    }

    @Override
    public void initializeHeaderView() {
        // Sets up the header from the three getters above, wiring its button to onButtonClicked so
        // the header's Next button drives onNextButtonClicked.
        getHeaderView()
                .showTitle(getHeaderTitle())
                .showButton(getButtonTitle(), onButtonClicked())
                .showProgressImageView(getProgressImageViewDrawableId());
    }

    @Override
    public View.OnClickListener onButtonClicked() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNextButtonClicked();
            }
        };
    }

    @Override
    public void onLocationUpdated(User user) {

    }

    @Override
    public void onExtendedDetailsUpdated(User user) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.locationManager = new LocationManager(this);

        // The layout and every view field are set only when _canContinue is true, and onResume
        // uses the same flag before touching the user and the permit list.
        if (_canContinue) {
            setContentView(R.layout.permit_select);

            initializeHeaderView();

			/* Space Name field */
            _bayNameEditText = (EditText) findViewById(R.id.bayNameEditText);
            // setFilters replaces any existing filters, leaving only AllCaps, so every typed space
            // name becomes uppercase before it is checked or saved.
            _bayNameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            _bayNameEditText.setHintTextColor(Color.LTGRAY);

            // Developer builds start with a preset space name to speed up testing.
            if (Config.isDev()) {
                _bayNameEditText.setText("4E");
            }

            _recentlyUsedBayNames = getApplicationSettings().getRecentlyUsedBayNames();

            LinearLayout historyLinearLayout = (LinearLayout) findViewById(R.id.historyLinearLayout);
            // The history row, its button and the drop-down arrow all open the same recent-spaces
            // dialog, so any of the three can be tapped.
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

			/* Permits field */

            _addPermitRelativeLayout = (RelativeLayout) findViewById(R.id.addPermitRelativeLayout);

            _permitsSpinner = (Spinner) findViewById(R.id.permitsSpinner);
            // The anonymous ArrayList subclass copies the user's permits into a new list in its
            // instance initializer. The spinner list and the User's list are therefore separate
            // objects holding the same Permit references.
            _permitsSpinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<Permit>() {
                private static final long serialVersionUID = 1L;

                {
                    addAll(User.getCurrentUser().getPermits());
                }
            });

            _permitsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _permitsSpinner.setAdapter(_permitsSpinnerAdapter);

            _addPermitRelativeLayout = (RelativeLayout) findViewById(R.id.addPermitRelativeLayout);
            _addPermitRelativeLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAddPermit();
                }
            });

            Button noPermitsButton = (Button) findViewById(R.id.noPermitsButton);
            noPermitsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAddPermit();
                }
            });

            Button addPermitButton = (Button) findViewById(R.id.addPermitButton);
            ActivityHelper.styleButton(addPermitButton);
            addPermitButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAddPermit();
                }
            });

			/*/ Auto-select last used permit /*/
            if (getApplicationSettings().getLastSelectedPermit() == null || getApplicationSettings().getLastSelectedPermit().isEmpty()) {
                if (User.getCurrentUser().getPermits().size() > 0) {
                    _permitsSpinner.setSelection(0);
                    _addPermitRelativeLayout.setVisibility(View.GONE);
                }
            } else {
                if (_permitsSpinner.getCount() > 0) {
                    boolean found = false;

                    for (int index = 0; index < _permitsSpinner.getCount(); index++) {
                        if (_permitsSpinner.getItemAtPosition(index).toString().equalsIgnoreCase(getApplicationSettings().getLastSelectedPermit())) {
                            _permitsSpinner.setSelection(index);
                            found = true;
                            break;
                        }
                    }

                    if (found == false) {
                        _permitsSpinner.setSelection(0);
                    }
                    _addPermitRelativeLayout.setVisibility(View.GONE);
                }
            }

			/*/ Auto-select last used permit /*/
            if (getApplicationSettings().getLastSelectedPermit() == null || getApplicationSettings().getLastSelectedPermit().isEmpty()) {
                if (User.getCurrentUser().getPermits().size() > 0) {
                    _permitsSpinner.setSelection(0);
                    _addPermitRelativeLayout.setVisibility(View.GONE);
                }
            } else {
                if (_permitsSpinner.getCount() > 0) {
                    boolean found = false;

                    for (int index = 0; index < _permitsSpinner.getCount(); index++) {
                        if (_permitsSpinner.getItemAtPosition(index).toString().equalsIgnoreCase(getApplicationSettings().getLastSelectedPermit())) {
                            _permitsSpinner.setSelection(index);
                            found = true;
                            break;
                        }
                    }

                    if (found == false) {
                        _permitsSpinner.setSelection(0);
                    }
                    _addPermitRelativeLayout.setVisibility(View.GONE);
                }
            }

			/* Vehicles field */

            _addVehicleRelativeLayout = (RelativeLayout) findViewById(R.id.addVehicleRelativeLayout);

            _vehiclesSpinner = (Spinner) findViewById(R.id.vehiclesSpinner);

            // Like the permits adapter, this one gets a copy of the user's vehicles. It also takes
            // the click listener that handles the delete icon on each row.
            _vehicleArrayAdapter = new VehicleArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<Vehicle>() {
                private static final long serialVersionUID = 2L;

                {
                    addAll(User.getCurrentUser().getVehicles());
                }
            }, _vehicleArrayAdapterOnClickListener);
            _vehicleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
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

			/*/ Auto-select last used vehicle /*/
            if (getApplicationSettings().getLastSelectedVehicle() == null || getApplicationSettings().getLastSelectedVehicle().isEmpty()) {
                if (User.getCurrentUser().getVehicles().size() > 0) {
                    _vehiclesSpinner.setSelection(0);
                    _addVehicleRelativeLayout.setVisibility(View.GONE);
                }
            } else {
                if (_vehiclesSpinner.getCount() > 0) {
                    boolean found = false;

                    for (int index = 0; index < _vehiclesSpinner.getCount(); index++) {
                        Vehicle item = (Vehicle) _vehiclesSpinner.getItemAtPosition(index);
                        if (item.getLicensePlate().equalsIgnoreCase(getApplicationSettings().getLastSelectedVehicle())) {
                            _vehiclesSpinner.setSelection(index);
                            found = true;
                            break;
                        }
                    }

                    if (found == false) {
                        _vehiclesSpinner.setSelection(0);
                    }
                    _addVehicleRelativeLayout.setVisibility(View.GONE);
                }
            }

            // Clears any temporary permit from an earlier pass, so only a fresh successful bay
            // check in this screen can set it.
            User.getCurrentUser().setCurrentTempPermit(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.locationManager.startLocationUpdates();

        if (_canContinue) {
            // The user listener is added only when the screen could continue, and onPause removes
            // it only when a current user exists.
            User.getCurrentUser().addUserNotificationListener(this);

            // A user with no permits gets the add-permit dialog right away, since Next cannot
            // proceed without one.
            if (User.getCurrentUser().getPermits().isEmpty()) {
                onAddPermit();
            }
        }

        // The delete listener is added here and removed in onPause. The bay-check listener is
        // added only when Next is pressed but is also removed in onPause.
        DeleteVehicleManager.getCurrentInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.locationManager.stopLocationUpdates();

        // Removes the waiting dialog so it cannot outlive the paused screen while a request is
        // still running.
        cancelWaitingDialog();

        if (_addPermitDialog != null) {
            _addPermitDialog.dismiss();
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
        // The details screen is started with CompletedTaskRequestCode. When it returns that same
        // value as its result code, this screen passes it back to its own caller and finishes,
        // closing the whole flow step by step.
        if (resultCode == Constants.CompletedTaskRequestCode) {
            this.setResult(Constants.CompletedTaskRequestCode);
            this.finish();
        }
    }

    /**
     * Validates the form, remembers the chosen vehicle, then starts the asynchronous bay check.
     * The result arrives in onSuccessfulResult or onFailedResult.
     */
    private void onNextButtonClicked() {
        User.getCurrentUser().clearLastSuccessfulPayment(false);

        // Checks run in order (space name, permit, vehicle), and only the first failing one shows
        // a dialog.
        if (_bayNameEditText.getText().toString().isEmpty()) {
            ActivityHelper.displayCustomDialog(this, "Oops", "Please enter a space name.", "Ok", R.drawable.fail_icon);
        } else if ((User.getCurrentUser().getPermits() == null || User.getCurrentUser().getPermits().isEmpty()) && _permitsSpinner.getSelectedItemPosition() < 1) {
            ActivityHelper.displayCustomDialog(this, "Oops", "Please select a permit.", "Ok", R.drawable.fail_icon);
        } else if (((User.getCurrentUser().getVehicles() == null || User.getCurrentUser().getVehicles().isEmpty()) && _vehiclesSpinner.getSelectedItemPosition() < 1)) {
            ActivityHelper.displayCustomDialog(this, "Oops", "Please select a vehicle.", "Ok", R.drawable.fail_icon);
        } else {
            // Casts the selected spinner item straight to Vehicle and reads its plate, so a
            // vehicle has to be selected when this line runs.
            getApplicationSettings().setLastSelectedVehicle(((Vehicle) _vehiclesSpinner.getSelectedItem()).getLicensePlate());
            getApplicationSettings().save(this);

            ActivityHelper.dismissSoftKeyboard(this, _bayNameEditText);

            // Cancelling the waiting dialog stops the bay check, so a late result does not arrive
            // after the user backed out.
            showWaitingDialog(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    CheckBayManager.getCurrentInstance().stop();
                }
            });

            // The listener is registered before checkBay is called, so the manager already has it
            // when it reports a result.
            CheckBayManager.getCurrentInstance().addListener(this);
            CheckBayManager.getCurrentInstance().checkBay(_bayNameEditText.getText().toString(), this);
        }
    }

    private void onAddPermit() {
        // Only one add-permit dialog is created at a time. Taps while it is showing are ignored.
        if (_addPermitDialog == null || !_addPermitDialog.isShowing()) {
            _addPermitDialog = new CustomAddPermitsDialog(this, "Add Permit");
            // Developer builds start the dialog with a preset prefix and code.
            if (Config.isDev()) {
                _addPermitDialog.getPrefixEditText().setText("3");
                _addPermitDialog.getPermitCodeEditText().setText("AB-125");
            }

            _addPermitDialog.setAddPermitButtonOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _permitPrefix = _addPermitDialog.getPrefixEditText().getText().toString();
                    _permitNumber = _addPermitDialog.getPermitCodeEditText().getText().toString();

                    // The new code is prefix, a hyphen, then number. For example, prefix "12" and
                    // number "XY9" give "12-XY9". That text is compared with each existing
                    // permit's toString, ignoring case, to detect duplicates.
                    if (_permitPrefix.length() > 0 && _permitNumber.length() > 0) {
                        String newPermitCode = _permitPrefix + "-" + _permitNumber;
                        boolean duplicatePermitCode = false;
                        for (Permit permit : User.getCurrentUser().getPermits()) {
                            if (permit.toString().equalsIgnoreCase(newPermitCode)) {
                                duplicatePermitCode = true;
                                break;
                            }
                        }

                        if (!duplicatePermitCode) {
							/* Check if the permit prefix given is valid. */
                            if (Constants.isInteger(_permitPrefix)) {
                                User.getCurrentUser().addPermit(_permitPrefix, _permitNumber);

                                // Takes the last element of the user's permit list as the new
                                // permit, relying on addPermit appending it. The copy in the
                                // adapter is then updated and that last row is selected.
                                _permitsSpinnerAdapter.add(User.getCurrentUser().getPermits().get(User.getCurrentUser().getPermits().size() - 1));
                                _permitsSpinnerAdapter.notifyDataSetChanged();

                                _permitsSpinner.setSelection(_permitsSpinnerAdapter.getCount() - 1);

                                _addPermitDialog.dismiss();

                                _addPermitRelativeLayout.setVisibility(View.GONE);
                            } else {
                                invalidPermitNumber();
                            }
                        } else {
                            duplicatePermitCode();
                        }
                    } else {
                        invalidPermitNumber();
                    }
                }
            });

            // The keyboard and focus are set up on the dialog's window before it is shown, so the
            // prefix field is ready for typing.
            ActivityHelper.focusAndShowSoftKeyboard(_addPermitDialog.getWindow(), _addPermitDialog.getPrefixEditText());
            _addPermitDialog.show();
        }
    }

    private void duplicatePermitCode() {
        ActivityHelper.displayCustomDialog(this, "Oops", "You already have this permit registered.", "Ok", R.drawable.warn_icon);
    }

    private void invalidPermitNumber() {
        ActivityHelper.displayCustomDialog(this, "Oops", "Please enter a valid permit.", "Ok", R.drawable.fail_icon);
    }

    private void onAddVehicle() {
        // Same single-dialog guard as onAddPermit, here for the vehicle dialog.
        if (_addVehicleDialog == null || !_addVehicleDialog.isShowing()) {
            _addVehicleDialog = new CustomDialog(this, "Vehicle Details");
            _addVehicleDialog.showEditText("License Plate", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // The length filter caps input at Constants.MaximumLicensePlateCharacters, and the
            // caps-characters input type asks the keyboard for capitals.
            _addVehicleDialog.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.MaximumLicensePlateCharacters)});
            _addVehicleDialog.setPrimaryButton("Add", new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only an empty field is rejected, so a plate made only of spaces passes this
                    // check.
                    if (_addVehicleDialog.getEditText().getText().toString().length() > 0) {
						/* Check if the license plate already exists in the application's list of vehicles. */
                        boolean duplicateLicensePlate = false;
                        // Any existing plate that matches ignoring case marks the entry as a
                        // duplicate. For example, "ab12" is treated as the same plate as "AB12".
                        for (Vehicle vehicle : User.getCurrentUser().getVehicles()) {
                            if (_addVehicleDialog.getEditText().getText().toString().equalsIgnoreCase(vehicle.getLicensePlate())) {
                                duplicateLicensePlate = true;
                            }
                        }

                        if (duplicateLicensePlate == false) {
                            User.getCurrentUser().addVehicle(_addVehicleDialog.getEditText().getText().toString());

                            // Like the permit case, this assumes addVehicle appends, takes the
                            // user's last vehicle, adds it to the adapter and selects it.
                            _vehicleArrayAdapter.add(User.getCurrentUser().getVehicles().get(User.getCurrentUser().getVehicles().size() - 1));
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
            _addVehicleDialog.showSecondaryButton("Cancel", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _addVehicleDialog.dismiss();
                }
            });

            _addVehicleDialog.show();
        }
    }

    private void duplicateLicensePlate() {
        ActivityHelper.displayCustomDialog(this, "Oops", "You already have this license plate number registered.", "Ok", R.drawable.warn_icon);
    }

    private void emptyLicensePlate() {
        ActivityHelper.displayCustomDialog(this, "Oops", "Please enter a license plate number.", "Ok", R.drawable.fail_icon);
    }

    private OnClickListener _vehicleArrayAdapterOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Each row's delete view carries its position as an Integer tag. That index is looked
            // up in the adapter's vehicle list to find which vehicle was tapped.
            int vehicleToBeDeletedAtIndex = (Integer) view.getTag();
            _vehicleToBeDeleted = _vehicleArrayAdapter.getVehicles().get(vehicleToBeDeletedAtIndex);

            if (view.getId() == R.id.deleteImageView) {
                if (_vehicleToBeDeleted.getId() == null) {
                    // Vehicle was never saved on the server, so remove it locally only.
                    onSuccessfulDeleteVehicleResult(null);
                } else {
                    // A vehicle with a server id is deleted through DeleteVehicleManager. Its
                    // listener callbacks, registered in onResume, finish the removal or report the
                    // failure.
                    showWaitingDialog(new DialogInterface.OnCancelListener() {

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

    private void showRecentlyUsedSpaces() {
        // With no history, a single placeholder row is shown, and tapping it only closes the
        // dialog without touching the space name field.
        if (_recentlyUsedBayNames == null || _recentlyUsedBayNames.isEmpty()) {
            final CustomListViewDialog customDialog = new CustomListViewDialog(this, "Recent Space Names", new ArrayList<String>() {

                {
                    add("No recent spaces used.");
                }
            });
            customDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        } else {
            final CustomListViewDialog customDialog = new CustomListViewDialog(this, "Recent Space Names", _recentlyUsedBayNames);
            customDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    customDialog.dismiss();
                    // Tapping a recent name copies it into the space name field. The field's
                    // AllCaps filter also applies to text set this way.
                    _bayNameEditText.setText(adapterView.getItemAtPosition(position).toString());
                }
            });
            customDialog.show();
        }
    }

    private void onSuccessfulBayCheck(CheckBayJsonResult result) {
        User.getCurrentUser().clearLastSuccessfulPayment(false);

        // Builds a new Permit from the selected one's prefix and uppercased number instead of
        // reusing it. The space name, vehicle and server bay details are then attached only to
        // this copy.
        Permit permit = new Permit(((Permit) _permitsSpinner.getSelectedItem()).getPrefix(), ((Permit) _permitsSpinner.getSelectedItem()).getPermitNumber().toUpperCase());
        permit.setBayName(_bayNameEditText.getText().toString());
        permit.setVehicle((Vehicle) _vehiclesSpinner.getSelectedItem());
        permit.setBayDetails(result);

        // The next screen reads this temporary permit from the current User, so it has to be set
        // before startActivityForResult.
        User.getCurrentUser().setCurrentTempPermit(permit);
        // Uses CompletedTaskRequestCode as the request code, which onActivityResult later matches
        // against the result code.
        startActivityForResult(new Intent(this, PermitCheckDetailsActivity.class), Constants.CompletedTaskRequestCode);
    }

    private void onFailedBayCheck() {
        ActivityHelper.displayCustomDialog(this, "Oops", "Unknown space name/zone entered. Please try again.", "Ok", R.drawable.fail_icon);
    }

    private void onFailedBayCheckDueToDisplayRestrictedBay() {
        ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, you cannot apply your permit to this space.\n\nPlease pay using another option.", "Ok", R.drawable.fail_icon);
    }

    private void onFailedBayCheckDueToConflictingCurrencies() {
        ActivityHelper.displayCustomDialog(this, "Oops", "Sorry, your current currency does not match the required currency for this space/zone.", "Ok", R.drawable.fail_icon);
    }

    @Override
    public void onSuccessfulDeleteVehicleResult(DeleteVehicleManager manager) {
        dismissWaitingDialog();

        // The vehicle is removed from both the adapter and the User, because each keeps its own
        // list.
        _vehicleArrayAdapter.remove(_vehicleToBeDeleted);
        User.getCurrentUser().removeVehicle(_vehicleToBeDeleted);

        if (User.getCurrentUser().getVehicles().isEmpty()) {
            // Force the spinner's open drop-down to close once the last vehicle is gone.
            try {
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(_vehiclesSpinner);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no vehicles left, the add-vehicle prompt is shown again and the dialog opens
            // straight away.
            _addVehicleRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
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
        dismissWaitingDialog();
        onSuccessfulBayCheck(manager.getResult());
    }

    @Override
    public void onFailedResult(CheckBayManager manager) {
        dismissWaitingDialog();
        showErrorDialog(manager.getErrorMessage(), null);
    }
}

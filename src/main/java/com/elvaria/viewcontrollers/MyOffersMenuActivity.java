/*
 * Shows a two-row menu whose rows open the wallet or the settings page of the user's ad account
 * profile in a web view. On each resume it registers with the shared profile manager and reuses a
 * cached profile if one is still fresh; otherwise it shows a waiting dialog and asks the manager
 * to fetch one. The manager's callbacks either fill _userProfile or show an error dialog that
 * closes the screen. Selecting a row needs _userProfile with the matching URL, otherwise the same
 * error dialog appears.
 */
package com.elvaria.viewcontrollers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaria.model.AdAccountUserProfile;
import com.elvaria.model.GetAdAccountUserProfileManager;
import com.elvaria.model.GetAdAccountUserProfileManagerListener;
import com.syderia.R;
import com.syderia.model.User;
import com.syderia.viewcontrollers.BaseActivity;
import com.syderia.viewmodel.CustomArrayAdapter;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.IHeaderViewControl;
import com.syderia.viewmodel.RowItem;

import java.util.ArrayList;
import java.util.List;

public class MyOffersMenuActivity extends BaseActivity implements GetAdAccountUserProfileManagerListener, IHeaderViewControl {
	private ListView _listView;

	private CustomArrayAdapter _adapter;

	private List<RowItem> _actionOptions = new ArrayList<RowItem>();

	private AdAccountUserProfile _userProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (_canContinue == true) {
			setContentView(R.layout.my_offers_menu);

			initializeHeaderView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (_canContinue == true) {
			GetAdAccountUserProfileManager.getCurrentInstance().addGetAdAccountUserProfileManagerListener(this);

			// The stored result is reused only when getUserProfile still returns a profile,
			// meaning it parsed and is at most five minutes old; no result, a failed result or a
			// stale profile leads to a new request.
			if (GetAdAccountUserProfileManager.getCurrentInstance().getResult() != null
					&& (GetAdAccountUserProfileManager.getCurrentInstance().getResult() == null
					|| GetAdAccountUserProfileManager.getCurrentInstance()
					.getResult().getUserProfile() != null)) {
				_userProfile = GetAdAccountUserProfileManager.getCurrentInstance().getResult().getUserProfile();
			} else {
				// Cancelling only clears the manager's worker; the running request still completes
				// and is then reported as a failure to any listener still registered.
				showWaitingDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						GetAdAccountUserProfileManager.getCurrentInstance().stop();
					}
				});

				// If a request is already in flight this call is ignored, and this screen still
				// gets that request's outcome because it registered above.
				GetAdAccountUserProfileManager.getCurrentInstance().getAdAccountUserProfile(
						User.getCurrentUser().getCurrentLatLng());
			}

			// The rows do not depend on the profile, so the list is built before it arrives; only
			// selecting a row needs it.
			bindUI();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		dismissWaitingDialog();

		// Without unregistering, a paused screen would get callbacks; a result that arrives
		// meanwhile stays on the manager for the next onResume.
		GetAdAccountUserProfileManager.getCurrentInstance().removeGetAdAccountUserProfileManagerListener(this);
	}

	@Override
	public void onSuccessfulResult(GetAdAccountUserProfileManager manager) {
		dismissWaitingDialog();

		// Can be null when the response had no parsable UserProfile, which later makes both rows
		// show the error dialog.
		_userProfile = manager.getResult().getUserProfile();
	}

	@Override
	public void onFailedResult(GetAdAccountUserProfileManager manager) {
		dismissWaitingDialog();

		onFailedPageLoad();
	}

	private void bindUI() {
		// Rows are rebuilt on each resume; clearing first keeps the list at two entries instead of
		// growing.
		_actionOptions.clear();
		_actionOptions.add(new RowItem("My Offers"));
		_actionOptions.add(new RowItem("Settings"));

		// The list view and adapter are set up once; later calls only refresh the adapter, which
		// shares _actionOptions.
		if (_listView == null) {
			_listView = (ListView) findViewById(R.id.listView1);

			_adapter = new CustomArrayAdapter(this, R.layout.custom_list_item_subtitle, _actionOptions);

			ColorDrawable dividerColor = new ColorDrawable(getResources().getColor(R.color.grey));
			_listView.setDivider(dividerColor);
			_listView.setDividerHeight(1);
			_listView.setAdapter(_adapter);
			_listView.setCacheColorHint(Color.TRANSPARENT);

			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					view.setBackgroundColor(Color.TRANSPARENT);

					onMenuItemSelected(position);
				}
			});
		}

		// Allows changes to be applied if adapter was created already
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getHeaderTitle() {
		return "My Offers";
	}

	@Override
	public String getAccountBalanceText() {
		return null;
	}

	@Override
	public void initializeHeaderView() {
		getHeaderView().showTitle(getHeaderTitle());
	}

	@Override
	public String getButtonTitle() {
		return null;
	}

	@Override
	public int getProgressImageViewDrawableId() {
		return 0;
	}

	@Override
	public View.OnClickListener onButtonClicked() {
		return null;
	}

	private void onMenuItemSelected(int position) {
		// Rows are matched by label text, ignoring case, so renaming a row in bindUI needs the
		// same change here; any other label shows the unsupported alert.
		String selectedAction = _actionOptions.get(position).getLabel();
		AlertDialog.Builder builder;

		if (selectedAction.equalsIgnoreCase("My Offers") == true) { // My Offers
            if (_userProfile != null && _userProfile.getUserProfileWalletUrl() != null) {
                Intent webViewIntent = new Intent(this, NoHeaderWebViewActivity.class);
                webViewIntent.putExtra(NoHeaderWebViewActivity.IntentExtra_Url, _userProfile.getUserProfileWalletUrl());

                startActivity(webViewIntent);
            }
            else {
                onFailedPageLoad();
            }
		}
		else if (selectedAction.equalsIgnoreCase("Settings") == true) {
            if (_userProfile != null && _userProfile.getUserProfileSettingsUrl() != null) {
		        Intent webViewIntent = new Intent(this, NoHeaderWebViewActivity.class);
                webViewIntent.putExtra(NoHeaderWebViewActivity.IntentExtra_Url, _userProfile.getUserProfileSettingsUrl());
					startActivity(webViewIntent);
	        }
            else {
                onFailedPageLoad();
            }
		}
		else {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops")
				.setMessage("Option not yet supported")
				.setCancelable(false)
				.setNegativeButton("Ok", null);

			builder.create().show();
		}
	}

    /**
     * The dialog's button also finishes the activity, so a failed load or a missing URL returns
     * the user to the previous screen.
     */
    private void onFailedPageLoad() {
        final CustomDialog dialog = new CustomDialog(this, "Oops");
        dialog.showIcon(R.drawable.fail_icon);
        dialog.showTextView("An error occurred. Please try again.");
        dialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }
}

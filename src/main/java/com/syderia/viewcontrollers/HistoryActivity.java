/*
 * Shows the user's payment receipts one page at a time from the server, or the nested receipts of
 * a single receipt when started with a position extra. onCreate either shows the nested list from
 * data already cached on User, or calls loadHistory. loadHistory posts a JSON request through an
 * async task, and onPostExecute caches the result on User and calls displayHistory. displayHistory
 * refills the shared list, rebuilds the adapter and refreshes the footer. The Previous and Next
 * buttons change _currentPage and reload; _worker blocks a second request while one is running.
 */
package com.syderia.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.PaymentReceipt;
import com.syderia.model.User;
import com.syderia.model.web.GetPaymentHistoryJsonResult;
import com.syderia.model.web.GetPaymentHistoryQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.CustomPaymentArrayAdapter;
import com.syderia.viewmodel.IFooterControl;
import com.syderia.viewmodel.IHeaderViewControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the user's payment history.
 */
public class HistoryActivity extends BaseActivity implements
		QueryServerAsyncTaskNotificationListener<GetPaymentHistoryJsonResult>, IFooterControl, IHeaderViewControl
{
	// instance variables.
	private int _paymentReceiptPosition;
	/**
	 * Backing list for the adapter; it is cleared and refilled on every display.
	 */
	private List<PaymentReceipt> _paymentReceipts = new ArrayList<PaymentReceipt>();
	/**
	 * Non-null while a request is running; loadHistory ignores calls until it is cleared.
	 */
	private GetPaymentHistoryQueryServerAsyncTask _worker;
	private ListView _listView;
	private TextView _textView;
	/**
	 * Zero-based page index, sent as the "Page" value.
	 */
	private int _currentPage;
	
	// intent extra keys.
	public static String IntentExtra_PaymentReceiptsPosition = "com.syderia.viewcontrollers.HistoryActivity.PaymentReceiptsPosition";
	
	/**
	 * Initializes the page header.
	 */
	@Override
	public void initializeHeaderView()
	{
		getHeaderView().showTitle(getHeaderTitle());
	}
	
	/**
	 * Initializes the footer.
	 */
	@Override
	public void initializeFooter()
	{
		// Each paging button changes the page first and then reloads it.
		showFooterButton1("Previous", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_currentPage--;
				
				loadHistory();
			}
		});
		
		showFooterButton3("Next", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_currentPage++;
				
				loadHistory();
			}
		});
		
		// Previous is enabled only after page 0. Next is enabled only when the current list is at
		// least DefaultPaymentReceiptsPageSize long; a shorter page means no further page is
		// offered.
		setFooterButton1Enabled(_currentPage > 0);
		setFooterButton3Enabled(_paymentReceipts.size() >= Constants.DefaultPaymentReceiptsPageSize);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// show payment menu items.
		if(_canContinue)
		{
			setContentView(R.layout.history);
			initializeHeaderView();
			initializeFooter();
			
			_listView = (ListView)findViewById(R.id.listView1);
			
			// set divider color in the ListView
			ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.grey));
			_listView.setDivider(divider);
			_listView.setDividerHeight(1);
			
			_textView = (TextView)findViewById(R.id.textView1);
			
			_currentPage = 0;
			
			// -1 means the full history. Any other value indexes the payment history already
			// cached on User by the instance that started this one.
			_paymentReceiptPosition = getIntent().getIntExtra(IntentExtra_PaymentReceiptsPosition, -1);
			if(_paymentReceiptPosition != -1)
			{
				// The nested view reads cached data and makes no server request.
				setTitle("View Payment Receipt");
				displayHistory();
			}
			else
			{
				loadHistory();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		cancelWaitingDialog();
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetPaymentHistoryJsonResult> task)
	{
		// The waiting dialog is dismissed before the result is checked, so it goes away on both
		// the success and failure paths.
		dismissWaitingDialog();
		
		try
		{
			// clear worker.
			_worker = null;
			
			// evaluate result.
			GetPaymentHistoryJsonResult result = task.get();
			
			// Only a non-null result with its success flag set counts as success. A null result, a
			// false flag or an exception from task.get() all end in onFailedResult.
			if(result != null && result.getSuccess())
			{
				if(Config.DISPLAY_DEBUG_MESSAGES)
				{
					Log.d("result", result.getJsonString());
				}
				
				// Caching the result on User is what lets nested instances look up receipts by
				// position.
				User.getCurrentUser().setPaymentHistory(result);
				
				displayHistory();
				
				// Returning here skips the failure dialog below.
				return;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		onFailedResult();
	}
	
	private void onFailedResult()
	{
		final CustomDialog customDialog = new CustomDialog(this, "Oops");
		customDialog.showIcon(R.drawable.fail_icon);
		customDialog
				.showTextView("There was a problem retrieving your payment history. Please try again.");
		customDialog.setPrimaryButton("Ok", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				customDialog.dismiss();
				
				// Acknowledging the error closes the history screen.
				finish();
			}
		});
		customDialog.show();
	}
	
	private void onMenuItemSelected(int position)
	{
		// package payment receipts and invoke next page.
		if(_paymentReceipts.get(position).getNestedPaymentReceipts() != null
				&& !_paymentReceipts.get(position).getNestedPaymentReceipts().isEmpty())
		{
			Intent intent = new Intent(this, HistoryActivity.class);
			intent.putExtra(IntentExtra_PaymentReceiptsPosition, position);
			startActivity(intent);
		}
	}
	
	// load history.
	private void loadHistory()
	{
		// Repeated paging taps are ignored while a request is running.
		if(_worker == null)
		{
			showWaitingDialog(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					_worker = null;
				}
			});
			
			// Posts to the services base URL plus "/GetPaymentHistory" with a body such as
			// {"SID":"abc", "ApplicationDetails":"x", "Page":2, "PageSize":n}, where each value is
			// inserted directly by String.format.
			JsonRequest userPaymentHistoryRequest = new JsonRequest(String.format(
					"%s/GetPaymentHistory", Config.getSyderiaDataServicesUrl()), String.format(
					"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":%d, \"PageSize\":%d}", User
							.getCurrentUser().getAuthorizationResult().getSID(), User.getCurrentUser()
							.getAuthorizationResult().getApplicationDetails(), _currentPage, Constants.DefaultPaymentReceiptsPageSize));
			
			if(Config.DISPLAY_DEBUG_MESSAGES)
			{
				Log.d("userPaymentHistoryRequest", userPaymentHistoryRequest.getJsonBody());
			}
			
			// The listener is attached before execute so the task reports back to onPostExecute;
			// the cast restores the subclass type returned by the chained calls.
			_worker = (GetPaymentHistoryQueryServerAsyncTask) new GetPaymentHistoryQueryServerAsyncTask()
					.setQueryServerAsyncTaskListener(this).execute(userPaymentHistoryRequest);
		}
	}
	
	private void displayHistory()
	{
		// Clearing first makes each page replace the previous one rather than add to it.
		_paymentReceipts.clear();
		
		if(_listView != null)
		{
			_listView.invalidate();
		}
		
		// determine if we are displaying the user's entire payment history or just the nested receipts of one payment receipt.
		ArrayList<PaymentReceipt> paymentReceiptList = new ArrayList<PaymentReceipt>();
		
		// In nested mode, only the receipts inside the chosen entry are listed.
		List<PaymentReceipt> paymentReceipts = (_paymentReceiptPosition != -1) ? User
				.getCurrentUser().getPaymentHistory().get(_paymentReceiptPosition).getNestedPaymentReceipts()
				: User.getCurrentUser().getPaymentHistory();
		
		for(PaymentReceipt paymentReceipt : paymentReceipts)
		{
			_paymentReceipts.add(paymentReceipt);
		}
		
		// The empty-state text shows only while the list is empty.
		if(_paymentReceipts.isEmpty())
		{
			_textView.setVisibility(View.VISIBLE);
		}
		else
		{
			_textView.setVisibility(View.GONE);
		}
		
		// A new adapter is created over the shared list each time it is refilled.
		CustomPaymentArrayAdapter adapter = new CustomPaymentArrayAdapter(this, R.layout.custom_list_item,
				_paymentReceipts);
		
		_listView.setAdapter(adapter);
		
		// use a transparent cache color hint.
		_listView.setCacheColorHint(Color.TRANSPARENT);
		
		// set listener for when an item is clicked.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// remove onclick highlight.
				view.setBackgroundColor(Color.TRANSPARENT);
				
				// invoke the onMenuItemSelected method.
				onMenuItemSelected(position);
			}
		});
		
		// The footer is refreshed here because Next depends on the new list size.
		initializeFooter();
	}
	
	/**
	 * This header uses only the title; the other header hooks return null or 0.
	 */
	@Override
	public String getAccountBalanceText()
	{
		return null;
	}

	@Override
	public String getHeaderTitle()
	{
		return "History";
	}

	@Override
	public int getProgressImageViewDrawableId()
	{
		return 0;
	}

	@Override
	public String getButtonTitle()
	{
		return null;
	}

	@Override
	public View.OnClickListener onButtonClicked()
	{
		return null;
	}
}

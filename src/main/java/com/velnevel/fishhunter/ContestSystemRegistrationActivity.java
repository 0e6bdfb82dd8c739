package com.velnevel.fishhunter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user enters their details to register for contests. The register request is
 * sent through RegisterUserToContestSystemIntentService, and this activity learns the outcome from
 * the broadcasts handled in performBroadcastAction. On success it finishes with RESULT_OK and the
 * CONTEST_SYSTEM_USER_IDX extra.
 */
public class ContestSystemRegistrationActivity extends BroadcastFragmentActivity
{
	/**
	 * This value is passed as the calling entity of every alert, and ALERT_FRAGMENT_RESULT
	 * broadcasts are matched against it. Changing it breaks that match.
	 */
	public final String TAG = getClass().getSimpleName();
	
	private AlertFloatingFragment alertFloatingFragment;

	private TextView titleTextView;
	private ProgressBar contestRegistrationActivityProgressBar;
	
	private EditText firstNameEditText,
	lastNameEditText, userNameEditText,
	handleNameEditText, bioEditText,
	cityEditText;
	private TextView countryTextView,
	dobTextView;
	
	private ImageView doneImageView,
	registerImageView;
	
	private LinearLayout datePickerLinearLayout;
	private RelativeLayout doneRelativeLayout;
	private DatePicker dobPicker;
	
	int dobYear, dobMonth, dobDay;
	static final int DATE_PICKER_DIALOG_ID = 100;
	
	private String chosenCountry = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Detect if this is a phone or a tablet device.
		Boolean isTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());
		// Both layouts must contain every view id that createControlReferences looks up, or that
		// lookup yields null.
		if (isTablet)
		{
			// This is a tablet.
			setContentView(R.layout.activity_contest_registration_large);
		}
		else
		{
			// This is a phone.
			setContentView(R.layout.activity_contest_registration);
		}
		
		createControlReferences();
	}
	
	private void createControlReferences()
	{
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getResources().getString(R.string.contest_registration));
	
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		handleNameEditText = (EditText) findViewById(R.id.handleNameEditText);
		bioEditText = (EditText) findViewById(R.id.bioEditText);
		cityEditText = (EditText) findViewById(R.id.cityEditText);
		
		countryTextView = (TextView) findViewById(R.id.countryTextView);
		countryTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				didPressCountry();
			}
		});
		
		dobTextView = (TextView) findViewById(R.id.dobTextView);
		dobTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				didPressDob();
			}
		});
		
		doneImageView = (ImageView) findViewById(R.id.doneImageView);
		doneRelativeLayout = (RelativeLayout) findViewById(R.id.doneRelativeLayout);
		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				dismissDobPicker();
				dismissKeyboard();
				return false;
			}
		});
		
		registerImageView = (ImageView) findViewById(R.id.registerImageView);
		registerImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				// The picker and keyboard are closed before registering, so any alert or progress
				// bar shown by didPressRegister is not hidden behind them.
				dismissDobPicker();
				dismissKeyboard();
				didPressRegister();
				return false;
			}
		});
		
		// Listen for when the keyboard shows up so that we can display the done button over it.
		final View activityRootView = findViewById(R.id.contestSystemRegistrationActivityRootLinearLayout);
		// This runs on every layout pass. It is how the done button follows the soft keyboard
		// being shown or hidden.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// For example, a root of 1920 and an activity view of 1200 give 720 pixels, which is
				// above 100 dp, so the keyboard is treated as shown.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > CommonFunctions.convertDpsToPixel(ContestSystemRegistrationActivity.this, 100))
				{
					// live area is < full screen ht. 
					// Show the done button.
					showHideDoneButton(true);
				}
				else
				{
					// Hide the done button.
					showHideDoneButton(false);
				}
			}
		});
		
		datePickerLinearLayout = (LinearLayout) findViewById(R.id.datePickerLinearLayout);
		datePickerLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				dismissDobPicker();
			}
		});
		
		dobPicker = (DatePicker) findViewById(R.id.dobPicker);
		contestRegistrationActivityProgressBar = (ProgressBar) findViewById(R.id.contestRegistrationActivityProgressBar);
	}

	private void dismissDobPicker() {
		datePickerLinearLayout.setVisibility(View.INVISIBLE);
	}
	
	private void showDobPicker() {
		datePickerLinearLayout.setVisibility(View.VISIBLE);
	}
	
	private void showHideDoneButton(boolean show)
	{
		if (show)
		{
			doneRelativeLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			doneRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean checkIfComplete()
	{
		// The fields are checked in a fixed order, and only the first empty one is reported. Text
		// that is only whitespace counts as empty because of trim().
		if (firstNameEditText.getText().toString().trim().length() == 0)
		{
			// Only one alert is held in alertFloatingFragment. The old one is removed first so
			// that replacing it does not leave an unreachable fragment on screen.
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_first_name),
					this,
					TAG);
			return false;
		}
		else if (lastNameEditText.getText().toString().trim().length() == 0)
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_last_name),
					this,
					TAG);
			return false;
		}
		else if (handleNameEditText.getText().toString().trim().length() == 0)
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_handle_name),
					this,
					TAG);
			return false;
		}
		else if (cityEditText.getText().toString().trim().length() == 0)
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_city),
					this,
					TAG);
			return false;
		}
		else if (countryTextView.getText().toString().trim().length() == 0)
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_country),
					this,
					TAG);
			return false;
		}
		else if (dobTextView.getText().toString().trim().length() == 0)
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.sorry),
					getResources().getString(R.string.please_enter_date_of_birth),
					this,
					TAG);
			return false;
		}
		else
		{
			// Everything is complete.
			return true;
		}
	}
	
	private void didPressRegister()
	{
		// The && short-circuits, so the connection check and its alert only happen once every
		// required field is filled.
		if (checkIfComplete() && checkForValidConnection(true))
		{
			// The flag is static and shared across the app, so it also blocks a second register
			// from another instance of this screen. In this activity it is cleared only by the
			// ERROR_WITH_STRING and ERROR_NO_STRING broadcasts for the register service.
			if (!AppInstanceData.isBusyRegisteringForContestSystem)
			{
				// For safety, set lock so that we do not continue if the user taps the Register button
				// again before back from the first press.
				AppInstanceData.isBusyRegisteringForContestSystem = true;
				
				// Show the progress bar.
				contestRegistrationActivityProgressBar.setVisibility(View.VISIBLE);
				
				// Make sure any previous alert floating fragments are dismissed.
				dismissAlertFloatingFragment();
				
				String firstName, lastName,
				handleName, city, country,
				birthYear;
				
				firstName = firstNameEditText.getText().toString().trim();
				lastName = lastNameEditText.getText().toString().trim();
				handleName = handleNameEditText.getText().toString().trim();
				city = cityEditText.getText().toString().trim();
				country = countryTextView.getText().toString().trim();
				// The birth_year key receives the whole text of dobTextView. For 7 March 1990 that
				// is "03/07/1990", not just the year.
				birthYear = dobTextView.getText().toString().trim();
				
				// Make the json object of data.
				JSONObject contestUserJsonObj = new JSONObject();
				try
				{
					contestUserJsonObj.put("first_name",
							firstName);
					contestUserJsonObj.put("last_name",
							lastName);
					contestUserJsonObj.put("handlename",
							handleName);
					contestUserJsonObj.put("city",
							city);
					contestUserJsonObj.put("country",
							country);
					contestUserJsonObj.put("birth_year",
							birthYear);
					
					String contestUserDataJsonStr = contestUserJsonObj.toString();
					
					// Start the registration service.
					Intent registerFirstIntentService = new Intent(this, GetDataFromServerServices.RegisterUserToContestSystemIntentService.class);
					registerFirstIntentService.putExtra("UserData", contestUserDataJsonStr);
					startService(registerFirstIntentService);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// The app is already busy registering the user.
				NewCommonFunctions.showCenterToast(getApplicationContext(),
						getResources().getString(R.string.busy_registering_for_contests),
						Toast.LENGTH_LONG);
			}
		}
	}
	
	private void didPressDob()
	{
		showDobPicker();
		
		Calendar today = Calendar.getInstance();

		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DAY_OF_MONTH);

		// The picker opens on today's date. dobTextView stays empty until the user actually
		// changes the date, because init does not call the listener.
		dobPicker.init(year, month, day,
				new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth)
			{
				dobYear = year;
				// Make sure you offset the month by 1.
				dobMonth = monthOfYear + 1;
				dobDay = dayOfMonth;

				// Configure the month string.
				String strMonth = String.valueOf(dobMonth);
				// The month and day are zero-padded to two digits. For example, 2 March 1990 is
				// shown as "03/02/1990".
				if (dobMonth < 10)
				{
					strMonth = "0" + strMonth;
				}

				// Configure the day string.
				String strDay = String.valueOf(dobDay);
				if (dobDay < 10)
				{
					strDay = "0" + strDay;
				}
				dobTextView.setText(strMonth + "/" + strDay + "/" + dobYear);
			}
		});


		// Now that the date picker is initialized, set its max date.
		today.set(Calendar.HOUR_OF_DAY, today.getMaximum(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, today.getMaximum(Calendar.MINUTE));
		today.set(Calendar.SECOND, today.getMaximum(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, today.getMaximum(Calendar.MILLISECOND));
		dobPicker.setMaxDate(today.getTimeInMillis());
	}
	
	private void didPressCountry()
	{
		// Make a dialog with country options.
        final Dialog countryPickerDialog = new Dialog(this);
        
        // Remove the title bar from the dialog.
        countryPickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_country_picker, null);
        countryPickerDialog.setContentView(layout);
        
        // A new dialog and new listeners are built on each tap. The country shown is the localized
        // resource string, and that same text is what gets sent as "country".
        Button canadaButton = (Button) countryPickerDialog.findViewById(R.id.canadaButton);
        // Add listener to the Canada button once loaded.
        canadaButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// Record the chosen country and display it
                    	// to the user.
                    	chosenCountry = getResources().getString(R.string.canada);
                    	countryTextView.setText(chosenCountry);
                    	countryPickerDialog.dismiss();
                    }
                });
        
        Button unitedStatesButton = (Button) countryPickerDialog.findViewById(R.id.unitedStatesButton);
        // Add listener to the United States button once loaded.
        unitedStatesButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// Record the chosen country and display it
                    	// to the user.
                    	chosenCountry = getResources().getString(R.string.united_states);
                    	countryTextView.setText(chosenCountry);
                    	countryPickerDialog.dismiss();
                    }
                });
        
        Button unitedKingdomButton = (Button) countryPickerDialog.findViewById(R.id.unitedKingdomButton);
        // Add listener to the United Kingdom button once loaded.
        unitedKingdomButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// Record the chosen country and display it
                    	// to the user.
                    	chosenCountry = getResources().getString(R.string.united_kingdom);
                    	countryTextView.setText(chosenCountry);
                    	countryPickerDialog.dismiss();
                    }
                });
        
        Button australiaButton = (Button) countryPickerDialog.findViewById(R.id.australiaButton);
        // Add listener to the Australia button once loaded.
        australiaButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// Record the chosen country and display it
                    	// to the user.
                    	chosenCountry = getResources().getString(R.string.australia);
                    	countryTextView.setText(chosenCountry);
                    	countryPickerDialog.dismiss();
                    }
                });
        
        countryPickerDialog.show();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Send the user's activity to Google Analytics.
	    NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest System Registration Screen");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Check the saved app instance data and reset it if necessary.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		
		// Mark the app as being in the foreground.
		AppInstanceData.isAppInForeground = true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Save app instance data.
		NewCommonFunctions.saveAppInstanceData(this);
		
		// Mark the app as being OUT OF the foreground.
		AppInstanceData.isAppInForeground = false;
	}
	
	// Checks for a valid Internet connection.
	// Returns the value of the connection check.
	private boolean checkForValidConnection(boolean displayAlertIfNotValid)
	{
		boolean validConnectionIsAvailable = IOUtils.checkConnectivity(this);
		
		if (!validConnectionIsAvailable)
		{
			// No valid connection is available.
			if (displayAlertIfNotValid)
			{
				displayNoConnectionAlert();
			}
		}
		
		return validConnectionIsAvailable;
	}
	
	private void displayNoConnectionAlert()
	{
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
				50,
				getResources().getString(R.string.sorry),
				getResources().getString(R.string.you_need_a_valid_internet_connection),
				this,
				TAG);
	}
	
	// Dismisses the alert floating fragment.
	private void dismissAlertFloatingFragment()
	{
		// This is safe to call when no alert is showing. Afterwards the field is always null.
		if (alertFloatingFragment != null)
		{
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}
	
	// Dismisses the keyboard.
    public void dismissKeyboard()
    {
    	Log.d(TAG, "dismissKeyboard");
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The keyboard is hidden through each edit field's window token, so it closes no matter
    	// which field has focus.
    	imm.hideSoftInputFromWindow(firstNameEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(lastNameEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(handleNameEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(bioEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);
    }
    
	@Override
	public void performBroadcastAction(Context context, Intent intent,
			String action) {
		// Test for an undefined sessionID.
		if (action.equals("Undefined SessionID")
				|| action.equals("Invalid SessionID"))
		{
			// Find out what to do based on the calling entity.
			String callingEntity = intent.getStringExtra("ERROR_ENTITY");
			// Only the session errors from the register service get an alert here. Any other
			// calling entity is ignored.
			if (callingEntity.equals("RegisterUserToContestSystemIntentService"))
			{
				// Dismiss any current floating alert fragments.
				dismissAlertFloatingFragment();
				
				// Display the alert floating fragment.
				alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
						R.id.contestSystemRegistrationActivityMainRelativeLayout,
						TAG);
			}
			else if (callingEntity.equals("SOME INTENT SERVICE FOR THIS CONTEST #2"))
			{
				// Dismiss any current floating alert fragments.
				dismissAlertFloatingFragment();
				
				// Display the alert floating fragment.
				alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,
						R.id.contestSystemRegistrationActivityMainRelativeLayout,
						TAG);
			}
		}
		// Test for new notification.
		else if (action
				.equals("DID_RECEIVE_NEW_NOTIFICATION"))
		{
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
					50,
					getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					this,
					TAG);
		}
		// Test for AlertFloatingFragmentResult.
		else if (action.equals("ALERT_FRAGMENT_RESULT"))
		{
			// Make sure this fragment is for this activity.
			if (intent.getStringExtra("CALLING_ENTITY").equals(
					TAG))
			{
				// This result is for this activity.
				// Get the result.
				String result = intent.getStringExtra("RESULT");
				if (result.equals("OK"))
				{
					dismissAlertFloatingFragment();
				}
				// Test for DISMISS_ALERT_FLOATING_FRAGMENT
				else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}
			}
		}
		// Test for an error with a string
		// message.
		else if (action.equals("ERROR_WITH_STRING"))
		{
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");
			if (errorEntity.equals("RegisterUserToContestSystemIntentService"))
			{
				// Reset the AppInstanceData static variable so that the service can be called again.
				AppInstanceData.isBusyRegisteringForContestSystem = false;
				
				// Hide the progress bar.
				contestRegistrationActivityProgressBar.setVisibility(View.INVISIBLE);
				
				dismissAlertFloatingFragment();
				
				// Get the error string.
				String errorString = intent.getStringExtra("error");

				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
						50,
						getResources().getString(R.string.sorry),
						errorString.toUpperCase(Locale.getDefault()),
						this,
						TAG);
			}
		}
		// Test for an error with no string
		// message.
		else if (action.equals("ERROR_NO_STRING"))
		{
			String errorEntity = intent.getStringExtra("ERROR_ENTITY");
			// The no-string error shows a fixed message from resources instead of text from the
			// broadcast.
			if (errorEntity.equals("RegisterUserToContestSystemIntentService"))
			{
				// Reset the AppInstanceData static variable so that the service can be called again.
				AppInstanceData.isBusyRegisteringForContestSystem = false;
				
				// Hide the progress bar.
				contestRegistrationActivityProgressBar.setVisibility(View.INVISIBLE);
				
				dismissAlertFloatingFragment();
				
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestSystemRegistrationActivityMainRelativeLayout,
						50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.an_error_occurred_while_trying_to_get_this_users_pins),
						this,
						TAG);
			}
		}
		// Check if the user was registered for contests.
    	else if (action.equals("DID_REGISTER_USER_FOR_CONTEST"))
    	{
    		if (intent.hasExtra("CONTEST_SYSTEM_USER_IDX"))
    		{
    			// The activity finishes only when a non-empty IDX is received. Otherwise this
    			// broadcast leaves the screen unchanged.
    			if (CommonFunctions.checkForNonEmptyAndNonNullString(intent.getStringExtra("CONTEST_SYSTEM_USER_IDX")))
    			{
    				// Return the IDX for the calling fragment to save.
    				Intent callingIntent = new Intent();
        			callingIntent.putExtra("CONTEST_SYSTEM_USER_IDX",
        	    			(intent.hasExtra("CONTEST_SYSTEM_USER_IDX") ?
        	    					intent.getStringExtra("CONTEST_SYSTEM_USER_IDX") : ""));
        			// The caller receives the IDX through the result intent so that it can store
        			// it.
        			setResult(RESULT_OK, callingIntent);
        			
        			// Finish this activity
        			finish();
    			}
    		}
    	}
	}
}

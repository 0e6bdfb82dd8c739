/*
 * Shows a floating panel with a title and one text field, checks what the user typed, and reports
 * the outcome to its caller by an app-wide broadcast rather than a return value. onCreateView
 * reads the title, the starting text and a caller tag from the arguments, then wires the views.
 * Pressing the set button trims and validates the text, checks login and connectivity, and
 * broadcasts SUCCESS with the text. Tapping the dismiss area broadcasts a dismiss result instead.
 * One alert panel at a time is held in alertFloatingFragment, and alerts opened here report back
 * through performBroadcastAction, which closes them.
 */
package com.velnevel.fishhunter.floatingFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.BroadcastFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class GenericEditTextFragment extends BroadcastFragment{

	/**
	 * TAG is also passed as the caller tag to each alert opened here, so ALERT_FRAGMENT_RESULT
	 * broadcasts can be matched back to this class.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	public static final String BUNDLE_KEY_ROOT_LAYOUT_ID_INT = "LAYOUT_ID";
	
	private String editTextStartString;
	private String titleString;
	
	/**
	 * This value is put unchanged into the CALLING_ENTITY extra of every broadcast, so the
	 * receiver can tell which request a result belongs to; it is empty when the caller omits it.
	 */
	private String callingEntityReturnValue; // used as a return value to identify itself, caller must set
	
	
	private LinearLayout dismissGenericEditTextFragmentLinearLayout;
	private TextView genericEditTextFragmentTitleTextView;
	private EditText mEditText;
	private RelativeLayout mButtonRelativeLayout;
	private ImageView genericEditTextFragmentSetButtonImageView;
	
	/**
	 * Read and cleared in onAttach.
	 */
	private boolean delayRemoveFragment;		// set when removeFragment is called while no activity is attached
	
	/**
	 * Holds the alert panel currently shown, or null; each new alert replaces it, and
	 * dismissAlertFloatingFragment clears it.
	 */
	private AlertFloatingFragment alertFloatingFragment = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
		// Arguments must be read before createControlReferences, which copies titleString and
		// editTextStartString into the views.
		Bundle bundle = getArguments();		
		// Caller must pass in this context so we know who called us
		callingEntityReturnValue = bundle.getString("CALLING_ENTITY", ""); // use an empty string for a default value
		titleString = bundle.getString("GENERIC_EDIT_TEXT_FRAGMENT_TITLE", "");
		editTextStartString = bundle.getString("GENERIC_EDIT_TEXT_FRAGMENT_START_TEXT", "");
		
		// This check only logs; the view is still inflated whatever the container type.
		if (!(container instanceof RelativeLayout)) 
		{
			Log.e(TAG,"your root layout of the calling activity must have relativeLayout at the root");
			Log.e(TAG,"current root layout" + container.getClass().getSimpleName());
		}

		// create a floating fragment
		View rootView = inflater.inflate(R.layout.fragment_generic_edit_text, container, false);
		View mainFloatingFragmentContainer = rootView.findViewById(R.id.mainContentContainer);			
		ViewGroup.LayoutParams params = mainFloatingFragmentContainer.getLayoutParams();			
		// Stretches the content container to the stored screen width by editing its existing
		// layout params before the view is attached.
		params.width = AppInstanceData.SCREEN_SIZE_WIDTH;

   		createControlReferences(rootView);		
		return rootView;
	}
	
	private void createControlReferences(View rootView)		
	{
		dismissGenericEditTextFragmentLinearLayout = (LinearLayout) rootView.findViewById(R.id.dismissGenericEditTextFragmentLinearLayout);
		dismissGenericEditTextFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didPressDismissGenericEditTextFragment();
			}});
		
		genericEditTextFragmentTitleTextView = (TextView) rootView.findViewById(R.id.genericEditTextFragmentTitleTextView);
		genericEditTextFragmentTitleTextView.setText(titleString);
		mEditText = (EditText) rootView.findViewById(R.id.genericEditTextFragmentEditText);

		
		mButtonRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.genericEditTextFragmentSetButtonRelativeLayout);
		genericEditTextFragmentSetButtonImageView = (ImageView) rootView.findViewById(R.id.genericEditTextFragmentSetButtonImageView);
		
		mEditText.setText(editTextStartString);
		
		// hook into our widget that makes an imageView appear to get clicked when you press anywhere inside the relativeLayout
		mButtonRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(genericEditTextFragmentSetButtonImageView) {
            @Override
            public boolean onSuccessfulClick() {		            	 
            	// The trimmed text is what gets checked and sent: "  perch  " becomes "perch" (5
            	// characters) and passes, while a field holding only spaces becomes empty and hits
            	// the first warning.
            	String tString = mEditText.getText().toString();
            	// trim off whitespace
            	tString = tString.trim();        				   
           	
            	// The keyboard is hidden on every press, whether or not the text passes.
            	dismissKeyboard();
            	
				// Checks run in this order: empty, more than 50 characters, login, connectivity.
				// The first failure shows its alert and nothing is broadcast; exactly 50
				// characters is allowed.
				if (tString.isEmpty())
				{	
					// warn for empty string
					alertFloatingFragment = DialogUtils.okFloatingFragment(
					        R.id.genericEditTextFragmentRootLinearLayout, 50,
					        getResources().getString(R.string.sorry), getResources().getString(R.string.empty_generic_edit_text),
					        getActivity(), TAG);
				}					
				else if(tString.length() > 50)
				{
					// warn for too many characters
					alertFloatingFragment = DialogUtils.okFloatingFragment(
					        R.id.genericEditTextFragmentRootLinearLayout, 50,
					        getResources().getString(R.string.sorry), getResources().getString(R.string.too_many_characters),
					        getActivity(), TAG);
				}					
				else
				{
					// Once the text passes, any earlier warning is closed before a new alert may
					// be shown.
					dismissAlertFloatingFragment();
					
					if(!(AppInstanceData.myAppData.getIsUserLoggedIn())) {
						// warn if not logged in and then bail
						alertFloatingFragment = DialogUtils.okFloatingFragment(
						        R.id.genericEditTextFragmentRootLinearLayout, 50,
						        getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function),
						        getActivity(), TAG); 
						// Returning true here, as at the end, marks the press as handled on every
						// path.
						return true;
					}
					
   				   	// Passing true makes a failed check show the no-connection alert itself, so
   				   	// nothing more is done here when it fails.
   				   	if(checkForValidConnection(true))
   				   	{   				   		   			
   				   		// do success 
   				   		Intent intent = new Intent("com.velnevel.fishhunter.broadcast")
	           	 			.putExtra("broadcastAction", "GENERIC_EDIT_TEXT_FRAGMENT");  				            	 				            	 		            	            	            	 			           	 			           	 			           	 			
   				   		// The result carries the caller tag, RESULT SUCCESS and the trimmed text.
   				   		// This fragment does not remove itself here; closing it takes a
   				   		// removeFragment call.
   				   		intent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
	           	 		intent.putExtra("RESULT", "SUCCESS");
	           	 		Log.d(TAG,"EDIT_TEXT_VALUE "+tString);
	           	 		intent.putExtra("EDIT_TEXT_VALUE", tString);	 				
	           	 				           	 							
	           	 		// Skips the broadcast if the fragment is detached by the time of the
	           	 		// press.
	           	 		if(getActivity() != null)				           	 			
	           	 			getActivity().sendBroadcast(intent);
					}			   
				}
				return true;
            }            
        });
    	
		// allow tapping in other areas of the screen to dismiss the keyboard if our edittext loses focus
        rootView.setOnTouchListener(new View.OnTouchListener() {                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                        // Any touch on the root hides the keyboard for whichever view holds focus.
                        // Returning false leaves the touch unconsumed, so the view's own touch
                        // handling still runs.
                        if (v != mEditText) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                View focusedView = getActivity().getCurrentFocus();
                                if (focusedView != null)
                                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }
                        return false;
                }
        });
        
        // give our edittext focus right away
        mEditText.requestFocus();
	}
	
	
	/**
	 * When attached, this closes the keyboard and any alert first, while the activity is still
	 * reachable, and then removes the panel. When detached, it only sets delayRemoveFragment so
	 * that onAttach removes it later.
	 */
	public void removeFragment() 
	{
		FragmentActivity activity = getActivity();
		if(activity != null)
		{
			dismissKeyboard();
			dismissAlertFloatingFragment();
	
		    FragmentManager manager = activity.getSupportFragmentManager();
		    manager.beginTransaction().remove(this).commit();
		}			
		else
		{
			// remove once an activity is attached
			delayRemoveFragment = true;
		}
	}	
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    
	    // Completes a removal requested while detached; the flag is cleared first so each request
	    // removes the fragment at most once.
	    if(delayRemoveFragment)
	    {
	    	delayRemoveFragment = false; // reset it
			FragmentActivity activity = getActivity();
		    if(activity != null)
		    {
			    FragmentManager manager = activity.getSupportFragmentManager();
			    if (manager != null)
			    	manager.beginTransaction().remove(this).commit();
		    }
		}
	}
	
	
	/**
	 * Does nothing when detached; it uses the edit text's window token, so the views must already
	 * exist.
	 */
	public void dismissKeyboard() 
	{
		
		if(getActivity() != null)
		{
			InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

    
    //*********************************************************************
	private void didPressDismissGenericEditTextFragment()
	{
		// we must send a broadcast to inform the caller that we want canceled
		
    	// Broadcast my result so subscribing activity or fragment onReceive method will be called.
		Intent intent = new Intent("com.velnevel.fishhunter.broadcast").
    			putExtra("broadcastAction", "GENERIC_EDIT_TEXT_FRAGMENT");    	    
		// The DISMISS_GENERIC_EDIT_TEXT_FRAGMENT result tells the caller the user backed out;
		// unlike the set button, this path skips the validation, login and connectivity checks.
		intent.putExtra("RESULT", "DISMISS_GENERIC_EDIT_TEXT_FRAGMENT");
		
		intent.putExtra("CALLING_ENTITY", callingEntityReturnValue);
			
		
		if(getActivity() != null)
			getActivity().sendBroadcast(intent);
	}
	    
	/**
	 * Returns true only when an alert was held; that alert is removed and the reference cleared,
	 * so a repeat call does nothing.
	 */
	private boolean dismissAlertFloatingFragment() 
	{
		boolean returnValue = false;
		if(alertFloatingFragment != null)
		{
			returnValue = true;
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
		return returnValue;
	}	
	
	//*********************************************************************
	//********** Network calls ********************************************
	//*********************************************************************
	
    
    //*********************************************************************
	private boolean checkForValidConnection(boolean willAlert) {
		boolean returnValue = false;
		// The result is exactly what IOUtils.checkConnectivity returns for the activity; willAlert
		// only decides whether a false result also shows an alert.
		boolean isConnected = IOUtils.checkConnectivity(getActivity());
		if(isConnected == false)
		{
			returnValue = false;
			if(willAlert)
			displayNoConnectionAlert();
		}
		else
			returnValue = true;
		
		return returnValue;		
	}

	//*********************************************************************
	private void displayNoConnectionAlert() 
	{
		// Closes any held alert first, so the earlier one is not left open once its reference is
		// overwritten.
		dismissAlertFloatingFragment();
		
		alertFloatingFragment = DialogUtils.okFloatingFragment(
		        R.id.genericEditTextFragmentRootLinearLayout, 50,
		        getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection),
		        getActivity(), TAG);
		
	}

	//*********************************************************************
	//*************************BROADCAST LISTENER BEGIN********************
	//*********************************************************************
	
	@Override
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
	{
		// Overrides the BroadcastFragment hook. Session-ID errors replace any alert with a session
		// warning, the two error actions only log, and alert results close the held alert.
		Log.d(TAG, "broadcastAction="+broadcastAction);
		Log.d(TAG, "intent="+intent);
		if (broadcastAction.equals("Undefined SessionID") ||
				broadcastAction.equals("Invalid SessionID"))
		{
			// dismiss any alert then show a warning				
			dismissAlertFloatingFragment();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(getActivity(), R.id.genericEditTextFragmentRootLinearLayout,"");
		    intent.getStringExtra("ERROR_ENTITY");
		}
		
		else if (broadcastAction.equals("ERROR_WITH_STRING")) 
		{
			intent.getStringExtra("ERROR_ENTITY");
			Log.e(TAG,"found error with ERROR_WITH_STRING");
		}
		
		else if (broadcastAction.equals("ERROR_NO_STRING")) 
		{		    
		    intent.getStringExtra("ERROR_ENTITY");
		    Log.e(TAG,"found error with ERROR_NO_STRING");
		    
		}		
				
		else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) // alerts from a single okay button or yes no button fragment
		{				
			String callingEntity = intent.getStringExtra("CALLING_ENTITY"); 
			// Only results whose CALLING_ENTITY equals TAG are acted on, which matches the tag
			// given to every alert opened here; OK and DISMISS_ALERT_FLOATING_FRAGMENT both just
			// close the held alert.
			if (callingEntity.equals(TAG)) 
			{
				String result = intent.getStringExtra("RESULT");
				if(result.equals("OK"))
				{
					// single button alert floating fragment --- "Okay"
					dismissAlertFloatingFragment();
				}
				else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT"))
				{
					dismissAlertFloatingFragment();
				}
				
			}
		}
			
	}	
	//*********************************************************************
	//*************************BROADCAST LISTENER END**********************
	//*********************************************************************
    
	
}

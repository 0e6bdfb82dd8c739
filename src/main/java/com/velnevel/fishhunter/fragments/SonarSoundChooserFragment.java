/*
 * Lists the .wav files in the assets folder "sounds" by name without extension, highlights the
 * current choice and lets the user pick another. The starting choice comes from the
 * SOUND_FILE_NAME argument. The adapter reads and writes the same chosenSoundName field, so a tap
 * recolors the rows and, when sounds are allowed, plays a preview. Done hands the name to
 * setNewChosenSound on the host, but only when the host is a FindFishV2Activity or a
 * SonarV2Activity.
 */
package com.velnevel.fishhunter.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.FindFishActivity;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarActivity;
import com.velnevel.fishhunter.SonarV2Activity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.IOException;
import java.util.ArrayList;

public class SonarSoundChooserFragment extends Fragment {

	private ListView soundsListView;
	private TextView titleTextView;
	private ImageView doneImageView;
	
	private SoundsAdapter soundsAdapter;
	
	/**
	 * Read by the adapter to color rows and replaced by didPressSound; didPressDone sends whatever
	 * it holds at that moment.
	 */
	private String chosenSoundName = ""; // name of the sound chosen and returned by this fragment
	private ArrayList<String> soundNamesArray = new ArrayList<String>(); 	// names of all the sounds shown in the list
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sonar_sound_chooser, container, false);
		createControlReferences(rootView);
		
		// Runs before onResume builds the adapter, so the passed-in name is already set when the
		// rows are first colored.
		decodeExtras();

		return rootView;
	}
	
	private void decodeExtras() {
		
		Bundle extras = getArguments();
		if (extras!=null) {
			if(extras.containsKey("SOUND_FILE_NAME")) {
				chosenSoundName = extras.getString("SOUND_FILE_NAME");
			}
		}
	}


	private void createControlReferences(View rootView) {
		
		titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.sounds);
		
		doneImageView = (ImageView) rootView.findViewById(R.id.doneImageView);
		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			
			@Override
			public boolean onSuccessfulClick() {
				
				didPressDone();
				
				return false;
			}
		});
		
		soundsListView = (ListView) rootView.findViewById(R.id.soundsListView);
		
	}
	
	/**
	 * Other host types get nothing. This method never removes the fragment itself.
	 */
	private void didPressDone() {	
		
		FragmentActivity fragmentActivity = getActivity();
		if(fragmentActivity instanceof FindFishV2Activity) {
			FindFishV2Activity activity = (FindFishV2Activity)getActivity();
			if(activity!=null) {
				activity.setNewChosenSound(chosenSoundName);
			}
		} 		
		else if (fragmentActivity instanceof SonarV2Activity) {
			SonarV2Activity activity = (SonarV2Activity)getActivity();
			if(activity!=null) {
				activity.setNewChosenSound(chosenSoundName);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Sent on every start, so returning to the screen reports it again.
		NewCommonFunctions.sendGoogleAnalyticsData(getActivity(), "Sound Selection Screen");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getSoundNamesFromAssets();
	}
	
	private void getSoundNamesFromAssets() {
		
		if (getActivity() != null) {
			try {
				// Cleared first so that each onResume reload doesn't append the same names twice.
				soundNamesArray.clear();
				String[] assets = getActivity().getResources().getAssets().list("sounds");
				for ( int i = 0; i<assets.length; i++) {
					// contains matches ".wav" anywhere in the name, not only at the end:
					// "a.wav.bak" passes and is listed as "a".
					if (assets[i].contains(".wav")) {
						// split takes a regex, so the dot is escaped to match only a literal dot. The
						// part before the first match is kept, e.g. "ping.wav" gives "ping".
						String[] soundNameWithoutExtension = assets[i].split("\\.wav");
						soundNamesArray.add(soundNameWithoutExtension[0]);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				// If list throws, the array was already cleared, so no adapter is set. The adapter
				// keeps this same list object, not a copy.
				if (soundNamesArray.size() > 0) {
					soundsAdapter = new SoundsAdapter(getActivity(), soundNamesArray);
					soundsListView.setAdapter(soundsAdapter);

				}
			}
		}
	}
	
	public void removeFragment() {
		
		if (this.getActivity() != null) {
			this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	/*
	 * -----------------------------------------
	 * Sounds adapter
	 * -----------------------------------------
	 */
	
	private class SoundViewHolder {
		TextView soundTextView;
	}
	
	/**
	 * Binds each name to a row. getItemId uses the name's hashCode, so two equal names share an
	 * id.
	 */
	private class SoundsAdapter extends BaseAdapter {
		private Context mContext;

		private ArrayList<String> soundNamesArray;


		public SoundsAdapter(Context context, ArrayList<String> soundNamesArray) {
			mContext = context;
			this.soundNamesArray = soundNamesArray;
		}

		@Override
		public int getCount() {
			return soundNamesArray.size();
		}

		@Override
		public Object getItem(int position) {
			return soundNamesArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return soundNamesArray.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final String soundName = (String) getItem(position);
			
			SoundViewHolder viewHolder;
			
	        // When no view is given to reuse, a row is inflated and its TextView is cached in the
	        // tag. Otherwise the cached holder is read back.
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.list_item_sound, null);

	            viewHolder = new SoundViewHolder();
	            viewHolder.soundTextView = (TextView) convertView.findViewById(R.id.soundTextView);
	            
	            convertView.setTag(viewHolder);
	            
	        } else {
	        	viewHolder = (SoundViewHolder) convertView.getTag();
	        }
	        
	        viewHolder.soundTextView.setText(soundName);
	        // Both branches set a color because a recycled row may still carry the highlight of
	        // its previous name.
	        if(soundName.equals(chosenSoundName)) {
	        	viewHolder.soundTextView.setTextColor(getResources().getColor(R.color.fishhunter_yellow));
	      	  
			} else {
				viewHolder.soundTextView.setTextColor(getResources().getColor(R.color.white));
			}

	        // Replaced on each bind, so a recycled row plays the name it now shows.
	        viewHolder.soundTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					didPressSound(soundName);
				}
			});

			return convertView;
		}
		
		/**
		 * The shared choice is updated before the redraw, so the tapped row turns yellow and the
		 * previous one white.
		 */
		private void didPressSound(String soundName) {
			
			chosenSoundName = soundName;
			
			soundsAdapter.notifyDataSetChanged();
			
			// mContext is the activity given at construction, which the casts below rely on. The
			// volume keys switch to the music stream only for a FindFishActivity or SonarActivity
			// host.
			if (NewCommonFunctions.checkIfSoundsAreAllowed(mContext)) {
				FragmentActivity fragmentActivity = getActivity();
				if(fragmentActivity instanceof FindFishActivity) {
					FindFishActivity activity = (FindFishActivity)mContext;
					activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} 
				else if (fragmentActivity instanceof SonarActivity) {
					SonarActivity activity = (SonarActivity)mContext;
					activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}
				
				NewCommonFunctions.playSoundFromAssetsWithDelay(mContext, soundName);
			} else {
				NewCommonFunctions.showCenterToast(mContext, getResources().getString(R.string.you_phones_sound_is_off), Toast.LENGTH_SHORT);
			}

		}
		
	}
	
}

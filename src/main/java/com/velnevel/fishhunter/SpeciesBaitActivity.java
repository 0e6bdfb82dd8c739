/*
 * Shows a searchable list of fish species or baits and lets the user pick one or several entries,
 * or open the details of a species. The intent's MODE and CALLER extras set the behaviour. The
 * caller picks which list is loaded and which download service is started, and the mode sets how
 * many entries the adapter lets the user select. Selection state lives on the DetailData objects
 * through their highlight flag, so the full list, the search results and each new adapter all see
 * the same choices. When the screen closes, the highlighted primary keys go back as strings in a
 * result intent. Server results arrive through performBroadcastAction, which reloads the list from
 * the local database or shows an alert floating fragment, while a FishDetailsFragment slides over
 * the list for a tapped species.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.DetailData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.fragments.FishDetailsFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.DownloadImageHolder;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity is registered as the SearchView query listener in initSearchView, so every text
 * change and submit in the search field arrives at onQueryTextChange and onQueryTextSubmit below.
 */
public class SpeciesBaitActivity extends BroadcastFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
    /**
     * Extra keys for string array lists of primary keys. In map-filter mode they are read on entry
     * to pre-highlight entries, and doWhenDone writes the selected keys back under the same key
     * for the caller.
     */
    public static final String INTENT_EXCLUSIVE_KEY_MAP_FILTER_SPECIES_IDX_LIST = "SPECIES_LIST";
    public static final String INTENT_EXCLUSIVE_KEY_MAP_FILTER_BAIT_IDX_LIST = "BAIT_LIST";
    
    /**
     * Mode values. The adapter turns SINGLE_CHOICE into a limit of one highlight, MULTI_CHOICE and
     * MAP_FILTER_MULTI_CHOICE into ten, and DETAIL, KNOWLEDGE or any unknown value into zero.
     */
    public static final int INTENT_VALUE_MODE_SINGLE_CHOICE = 0;
    public static final int INTENT_VALUE_MODE_MULTI_CHOICE = 1;
    public static final int INTENT_VALUE_MODE_DETAIL = 2;
    public static final int INTENT_VALUE_MODE_KNOWLEDGE = 3;
    public static final int INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE = 4;
    
    /**
     * Keys read in decodeExtras. A missing MODE or CALLER extra falls back to ERROR and is only
     * logged, not rejected.
     */
    public static String INTENT_KEY_MODE = "MODE";
    public static String INTENT_KEY_CALLER = "CALLER";
    /**
     * Caller values. Species is 7 and bait is 6. onResume loads species for any caller other than
     * bait, but doWhenDone builds a result only for these two values.
     */
    public static final int INTENT_VALUE_CALLER_SPECIES = 7;
    public static final int INTENT_VALUE_CALLER_BAIT = 6;
    
    /**
     * Sentinel default for getIntExtra, so a missing mode or caller extra can be told apart from
     * the valid values 0 to 7.
     */
    private final int ERROR = -1;
    
    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    
    private ListView listView;
    private SearchView searchView;
    /**
     * Last bait query text. getSearchResult compares its length with the new query to decide
     * whether it can filter the list already shown instead of the full list.
     */
    private String previousQuery;
    /**
     * Rebuilt on every list load and search, so any reference to it can point at a newer adapter
     * after the next keystroke.
     */
    private SpeciesBaitAdapter speciesBaitAdapter;
    /**
     * Optional key/value pair from the intent. It is echoed back in the result intent only when
     * the name is non-empty and the value is above zero.
     */
    private String callingKeyName = "";
    private int callingKeyValue = 0;
    
    /**
     * Full list from the database. The search result lists hold the same DetailData objects, so a
     * highlight set through a filtered view is also seen when scanning this list.
     */
    private List<DetailData> originalListFromDB;
    /**
     * Currently displayed species subset. Row positions from the list view index into this list,
     * which is why the item click handler and didClickItem read from it.
     */
    private List<DetailData> searchSpeciesResultList;
    private List<DetailData> searchBaitResultList;
    private int mode;
    private int caller;
    private int mImageThumbSize;

    /**
     * Base URL prefix. The adapter appends each species' thumbnail name to it before handing the
     * address to the image fetcher.
     */
    private String directoryUrl ;
    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Row icon height in pixels: 40dp for baits and 60dp for species. It must be set before an
     * adapter is built, because the adapter constructor copies it into its layout params.
     */
    private int listItemImageViewHeight;
    private SonarImageFetcher mImageFetcher;
    private LinearLayout clearLinearLayout;

    private AlertFloatingFragment alertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    /**
     * Decoded once in onCreate and reused as the icon for every bait row, so scrolling does not
     * decode it again.
     */
    private Bitmap hookBitmap;

    /**
     * Created lazily on the first species tap and then kept, so later taps only hide or show the
     * same instance.
     */
    private FishDetailsFragment fishDetailsFragment;
    /**
     * When true, the adapter hides the checkmark on every row.
     */
    private boolean isFromKnowledgeMode = false;

    /**
     * Primary keys, as strings, waiting to be highlighted on the next list load. The loaders apply
     * them and then set this to null so they are applied once.
     */
    private List<String> targetIdxList ;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // decodeExtras must run before createControlReferences, because that method reads mode and
        // caller. The list itself is not loaded here but in onResume.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_species_bait );
        
        decodeExtras();
        directoryUrl = Constants.SP_IMAGES_URL;

        // Decoding the hook icon here, before any adapter exists, lets getView simply check it for
        // null.
        this.hookBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.add_catch_hook_128x127 );
        
        createControlReferences();
    }
    
    /**
     * Copies mode, caller, the optional calling key pair and the knowledge flag from the launching
     * intent into fields. Optional extras keep their field defaults when absent.
     */
    private void decodeExtras()
    {
        Intent callerIntent = getIntent();
        
        mode = callerIntent.getIntExtra(INTENT_KEY_MODE, ERROR ) ;
        if ( mode == ERROR )
        {
            Log.e( TAG, "Improper mode was passed from the caller activity" );
        }
        caller = callerIntent.getIntExtra(INTENT_KEY_CALLER, ERROR ) ;
        if ( caller == ERROR )
        {
            Log.e( TAG, "Improper caller was passed from the caller activity" );
        }
        // Uses hasExtra so that an absent key leaves callingKeyName as the empty string rather
        // than null.
        if ( getIntent().hasExtra( "CALLING_KEY_NAME" ))
        {
            callingKeyName = getIntent().getStringExtra( "CALLING_KEY_NAME" ) ;
        }
        if ( getIntent().hasExtra( "CALLING_KEY_VALUE" ))
        {
            callingKeyValue = getIntent().getIntExtra( "CALLING_KEY_VALUE", 0 ) ;
        }
        
        if ( callerIntent.hasExtra( "FROM_KNOWLEDGE_MODE" ))
        {
            isFromKnowledgeMode = callerIntent.getBooleanExtra( "FROM_KNOWLEDGE_MODE", false ) ;
        }
    }

    /**
     * Reports which list screen is shown, based on caller. Any other caller sends nothing.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if ( caller == INTENT_VALUE_CALLER_SPECIES )
        {
            NewCommonFunctions.sendGoogleAnalyticsData( this, "Species List Screen" );
        }
        else if ( caller == INTENT_VALUE_CALLER_BAIT )
        {
            NewCommonFunctions.sendGoogleAnalyticsData( this, "Baits List Screen" );
        }
    }
    
    @Override
    public void onResume()
    {
        // App instance data is checked and possibly reset before super.onResume, and the
        // foreground flag is set so other parts of the app see the screen as active.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary( this );
        AppInstanceData.isAppInForeground = true;
        super.onResume();
        // Undoes the exit-early flag set in onPause so image loads run again after returning.
        mImageFetcher.setExitTasksEarly(false);
        // On a return to the screen the list is already loaded. The current highlights are saved
        // as keys so the reload below, which builds new DetailData objects, can highlight them
        // again. For example, entries with pk 3 and 8 selected give targetIdxList ["3","8"]. On
        // the first resume the list is null, and targetIdxList keeps whatever
        // createControlReferences put there.
        if ( originalListFromDB != null )
        {
            targetIdxList = new ArrayList<String>();
            for ( DetailData detailData : originalListFromDB )
            {
                if ( detailData.isHighLighted() )
                {
                    targetIdxList.add( "" + detailData.getPk() );
                }
            }
        }
        // Bait loads baits. Every other caller value, including a missing one, loads species.
        if ( caller == INTENT_VALUE_CALLER_BAIT )
        {
            initBait();
        }
        else
        {
            initSpecies();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The disk cache is closed only after super.onDestroy, as the last use of the fetcher.
        mImageFetcher.closeCache();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();  
        
        // Saves app instance data and clears the foreground flag, mirroring onResume.
        NewCommonFunctions.saveAppInstanceData( this );
        AppInstanceData.isAppInForeground = false;
        dismissKeyboard();  
        
        // Pausing is switched off so waiting loads are not left blocked. Exit-early then stops
        // pending work, and flush writes the cache out while the screen is hidden.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /**
     * Back action for both the toolbar button and the system back key. A visible details fragment
     * is hidden first and the method returns, keeping the screen open. Only when no details are
     * shown does it build the result for the caller and finish.
     */
    private void doWhenDone() {
        if ( fishDetailsFragment != null )
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations( R.anim.slide_in_from_top, R.anim.slide_out_to_top );
            if (fishDetailsFragment.isHidden() == false )
            {
                ft.hide(fishDetailsFragment);
                // Restores the species title with its count. Map-filter mode uses two spaces
                // before the parenthesis, matching the title set in
                // getSpeciesListFromDBAndUpdateAdapter.
                titleTextView.setText( getResources().getString( R.string.species ) + ( mode == INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE ? "  (" : " (" ) + originalListFromDB.size() + ")" );
                ft.commit();
                return;
            }
        }
        if ( caller == INTENT_VALUE_CALLER_SPECIES )
        {
            targetIdxList = getIntent().getExtras().getStringArrayList( INTENT_EXCLUSIVE_KEY_MAP_FILTER_SPECIES_IDX_LIST );
            // Keys are collected from the full list, not the search result, so entries hidden by
            // the current filter are still returned if selected. If the list was never loaded, an
            // empty list is returned.
            List<String> selectedSpeciesIdxList = new ArrayList<String>();
            
            if ( originalListFromDB != null )
            {
                for ( DetailData detailData : originalListFromDB )
                {
                    if ( detailData.isHighLighted() )
                    {
                        selectedSpeciesIdxList.add( "" + detailData.getPk() );
                    }
                }
            }
            
            // setResult receives the Intent object before its extras are put. They are added to
            // that same object before finish().
            Intent returnIntent = new Intent();
            setResult( Activity.RESULT_OK, returnIntent );
            
            // The cast is valid because selectedSpeciesIdxList was created as an ArrayList two
            // statements earlier.
            returnIntent.putStringArrayListExtra( INTENT_EXCLUSIVE_KEY_MAP_FILTER_SPECIES_IDX_LIST , (ArrayList<String>)selectedSpeciesIdxList );
            if ( CommonFunctions.checkForNonEmptyAndNonNullString( callingKeyName ) && callingKeyValue > 0 )
            {
                returnIntent.putExtra( callingKeyName, callingKeyValue ) ; 
            }
            finish();
        }
        else if ( caller == INTENT_VALUE_CALLER_BAIT )
        {
            targetIdxList = getIntent().getExtras().getStringArrayList( INTENT_EXCLUSIVE_KEY_MAP_FILTER_BAIT_IDX_LIST );
            // Same collection as the species branch, but for baits and under the bait key, so the
            // caller reads the list matching what it opened.
            List<String> selectedBaitsIdxList = new ArrayList<String>();
            
            if ( originalListFromDB != null )
            {
                for ( DetailData detailData : originalListFromDB )
                {
                    if ( detailData.isHighLighted() )
                    {
                        selectedBaitsIdxList.add( "" + detailData.getPk() );
                    }
                }
            }
            
            Intent returnIntent = new Intent();
            setResult( Activity.RESULT_OK, returnIntent );
            
            returnIntent.putStringArrayListExtra( INTENT_EXCLUSIVE_KEY_MAP_FILTER_BAIT_IDX_LIST , (ArrayList<String>)selectedBaitsIdxList );
            if ( CommonFunctions.checkForNonEmptyAndNonNullString( callingKeyName ) && callingKeyValue > 0 )
            {
                returnIntent.putExtra( callingKeyName, callingKeyValue ) ; 
            }
            finish();
        }
    }

    /**
     * Looks up the toolbar, list and clear button, wires their listeners and builds the image
     * fetcher. Runs once from onCreate, before onResume, which relies on mImageFetcher being
     * non-null.
     */
    public void createControlReferences()
    {
        titleTextView = (TextView)findViewById( R.id.toolbarTitleTextView );
        // Placeholder title. It is replaced with the list name and a count as soon as initBait or
        // initSpecies runs.
        titleTextView.setText( getResources().getString( R.string.date_time ) );
        
        backButtonRelativeLayout = (RelativeLayout)findViewById( R.id.toolbarLeftButtonRelativeLayout );
        backButtonRelativeLayout.setVisibility( View.VISIBLE );
        backButtonImageView = (ImageView) findViewById( R.id.toolbarLeftButtonTintImageView );    

        // The toolbar back image goes through the same doWhenDone path as the system back key.
        backButtonImageView.setOnTouchListener( new TintImageViewOnTouchListener()
        {
            @Override
            public boolean onSuccessfulClick()
            {
                doWhenDone();
                return false;
            }
        } );

        // Only map-filter mode seeds targetIdxList from the intent, so only then are entries
        // highlighted on the first load. In the other modes the first load starts with nothing
        // selected.
        if ( mode == INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE )
        {
            if ( caller == INTENT_VALUE_CALLER_SPECIES )
            {
                targetIdxList = getIntent().getExtras().getStringArrayList( INTENT_EXCLUSIVE_KEY_MAP_FILTER_SPECIES_IDX_LIST );
            }
            else if ( caller == INTENT_VALUE_CALLER_BAIT )
            {
                targetIdxList = getIntent().getExtras().getStringArrayList( INTENT_EXCLUSIVE_KEY_MAP_FILTER_BAIT_IDX_LIST );
            }
        }
        
        listView = (ListView) findViewById( R.id.listView );
        
        // Row clicks open species details. Positions index searchSpeciesResultList because that is
        // the list backing the current species adapter. Bait rows never reach here because the
        // adapter's isEnabled returns false for them.
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> c, View v, int position, long id )
            {
                if ( caller == INTENT_VALUE_CALLER_SPECIES && searchSpeciesResultList != null )
                {
                    DetailData detailData = searchSpeciesResultList.get( position );
                    loadSpeciesDetails( detailData );
                }
            }
        } );
        
        // Focus is moved to the list and the soft input mode forced hidden, so the keyboard does
        // not pop up when the screen opens.
        initSearchView();
        listView.requestFocus();
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        searchView.clearFocus();
        
        clearLinearLayout = (LinearLayout) findViewById( R.id.clearLinearLayout );
        clearLinearLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                didPressClear();
            }
        } );
        
        // Thumbnails are requested at the small thumbnail dimension. The cache params put them in
        // the "thumbs" cache directory with a memory cache share of 0.25.
        mImageThumbSize = getResources().getDimensionPixelSize( R.dimen.image_smallthumbnail_size );
        SonarImageCache.SonarImageCacheParams cacheParams =  new SonarImageCache.SonarImageCacheParams( this, IMAGE_CACHE_DIR );
        cacheParams.setMemCacheSizePercent(0.25f);
        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously
        mImageFetcher = new SonarImageFetcher( this, mImageThumbSize );
        mImageFetcher.setLoadingImage( null );
        // The cache is attached through the fragment manager. This must happen here, before
        // onResume and getView start using the fetcher.
        mImageFetcher.addImageCache( getSupportFragmentManager(), cacheParams );
    }

    /**
     * Shows a zero count, sets the bait icon height, then either starts the download service or
     * reads the stored list. With no connection an alert is shown and the list stays empty. When
     * the service finishes, DID_FINISH_GETTING_BAITS_LIST fills it.
     */
    public void initBait()
    {
        // Local view lookup of the same toolbar title view held in the titleTextView field.
        TextView titleTextView = (TextView) findViewById( R.id.toolbarTitleTextView );
        titleTextView.setText( getResources().getString( R.string.baits ) + " (0)" );
        listItemImageViewHeight = CommonFunctions.convertDpsToPixel( this.getApplicationContext(), 40 );
        if ( checkIfDownloadRequired() )
        {
            Log.d( TAG, "downloading the list from server" );
            // The download result is not handled here. It comes back later as a broadcast to
            // performBroadcastAction.
            if ( checkForValidConnection( true ))
            {
                Intent intent = new Intent( SpeciesBaitActivity.this, GetDataFromServerServices.GetBaitsListIntentService.class );
                startService( intent );
            }
        }
        else
        {
            Log.d( TAG, "getting the list from database" );
            getBaitsListFromDBAndUpdateAdapter();
        }
    }
    
    /**
     * Clears selections only in the currently shown result list. The species list is checked
     * first, and the bait list only when the species result is null or empty. The adapter's count
     * is then set to zero and the rows redrawn to show unchecked marks.
     */
    private void didPressClear()
    {
        if ( searchSpeciesResultList != null && searchSpeciesResultList.size() > 0 )
        {
            for ( int i = 0; i < searchSpeciesResultList.size(); i++ )
            {
                searchSpeciesResultList.get( i ).setHighLight( false );
            }
        }
        else if ( searchBaitResultList != null && searchBaitResultList.size() > 0 )
        {
            for ( int i = 0; i < searchBaitResultList.size(); i++ )
            {
                searchBaitResultList.get( i ).setHighLight( false );
            }
        }
        if ( speciesBaitAdapter != null )
        {
            speciesBaitAdapter.currentNumOfHighlight = 0;
            speciesBaitAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The database returns one JSON object whose keys are "0", "1", "2" and so on. Entries are
     * read in order until the first missing key, so keys "0", "1" and "3" yield two baits. Any
     * exception is caught after the entries already added, so a failure gives a partial or empty
     * list rather than a crash.
     */
    private void getBaitsListFromDBAndUpdateAdapter()
    {
        String baitListString = "";
        // Synchronized wrapper. The same list becomes both the full list and the initial search
        // result.
        List<DetailData> baitList = Collections.synchronizedList( new ArrayList<DetailData>());
        try
        {  
            baitListString = AppInstanceData.myFhDbHelper.getBaitsListFromDatabase();
            JSONObject baitListJsonObject = new JSONObject( baitListString );
            
            int count = 0;
            while ( baitListJsonObject.has( "" + count ))
            {
                JSONObject baitJsonObject = baitListJsonObject.getJSONObject( "" + count );
                baitList.add( CommonFunctions.createBaitDataFromJsonObject( baitJsonObject ) );
                count++;
            }
        } 
        catch ( Exception e ) 
        {
            e.printStackTrace();
        }
       
        // Both fields point at the same list object, so before any search the displayed list is
        // the full list.
        originalListFromDB = baitList; 
        searchBaitResultList = baitList;
        titleTextView.setText( getResources().getString( R.string.baits ) + " (" + baitList.size() + ")" );
        // This method runs only for the bait caller, so the small-icon row layout is the one
        // normally used here.
        if ( caller == INTENT_VALUE_CALLER_BAIT )
        {
            this.speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_small_icon_name_detail, baitList, mode, caller );
        }
        else
        {
            this.speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_icon_name_detail, baitList, mode, caller );
        }
        
        // Highlights every entry whose pk matches a pending key and counts the matches for the
        // adapter's limit check. A key listed twice is counted twice. A key with no matching entry
        // adds nothing, so ["3","99"] with only pk 3 present gives a count of 1.
        if ( targetIdxList != null )
        {
            int count = 0;
            for ( String targetIdx : targetIdxList )
            {
                for ( DetailData detailData : originalListFromDB )
                {
                    if ( targetIdx.equals( "" + detailData.getPk() ))
                    {
                        count++;
                        detailData.setHighLight( true );
                    }
                }
            }
            speciesBaitAdapter.setSelectedCount( count );
            // Clearing the pending keys means a later reload, such as from a download broadcast,
            // does not highlight them again.
            targetIdxList = null;
        }
        
        listView.setAdapter( speciesBaitAdapter );
    }
    
    /**
     * Species counterpart of initBait. It uses a 60dp icon height and the species download
     * service.
     */
    private void initSpecies()
    {
        TextView titleTextView = (TextView) findViewById( R.id.toolbarTitleTextView );
        titleTextView.setText( getResources().getString( R.string.species ) + " (0)" );
        listItemImageViewHeight = CommonFunctions.convertDpsToPixel( this.getApplicationContext(), 60 );
        if ( checkIfDownloadRequired() )
        {
            Log.d( TAG, "downloading the list from server" );
            if ( checkForValidConnection( true ))
            {
                Intent intent = new Intent( SpeciesBaitActivity.this, GetDataFromServerServices.GetSpeciesListIntentService.class );
                startService( intent );
            }
        }
        else
        {
            Log.d( TAG, "getting the list from database" );
            getSpeciesListFromDBAndUpdateAdapter();
        }
    }

    /**
     * Same consecutive-key parsing as the bait loader. Here only JSONException is caught, and the
     * database read sits outside the try block.
     */
    private void getSpeciesListFromDBAndUpdateAdapter() 
    {
        List<DetailData> speciesDataList= Collections.synchronizedList( new ArrayList<DetailData>()) ;
        String speciesListString = AppInstanceData.myFhDbHelper.getSpeciesListFromDatabase();
        try 
        {
            JSONObject speciesJsonObject = new JSONObject( speciesListString );
            
            for ( int i = 0; speciesJsonObject.has( "" + i ); i++ )
            {
                JSONObject locationJsonObject = speciesJsonObject.getJSONObject( "" + i );
                speciesDataList.add( CommonFunctions.createSpeciesDataFromJsonObject( locationJsonObject ) );
            }
        } 
        catch ( JSONException e ) 
        {
            e.printStackTrace();
        }
        originalListFromDB = speciesDataList;
        searchSpeciesResultList = speciesDataList;
        // Map-filter mode puts two spaces before the count, as doWhenDone does when it restores
        // this title.
        if ( mode == INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE )
        {
            titleTextView.setText( getResources().getString( R.string.species ) + "  (" + speciesDataList.size() + ")" );
        }
        else
        {
            titleTextView.setText( getResources().getString( R.string.species ) + " (" + speciesDataList.size() + ")" );
        }
        speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_icon_name_detail, speciesDataList, mode, caller );
        
        // Applies pending keys exactly as the bait loader does, including counting duplicates,
        // then consumes them.
        if ( targetIdxList != null )
        {
            int count = 0;
            for ( String targetIdx : targetIdxList )
            {
                for ( DetailData detailData : originalListFromDB )
                {
                    if ( targetIdx.equals( "" + detailData.getPk() ))
                    {
                        count++;
                        detailData.setHighLight( true );
                    }
                }
            }
            speciesBaitAdapter.setSelectedCount( count );
            targetIdxList = null;
        }
        
        listView.setAdapter( speciesBaitAdapter );
    }

    /**
     * Keeps the search field always expanded and routes query events to this activity. Losing
     * focus or clicking the search icon forces the soft keyboard mode to hidden.
     */
    public void initSearchView()
    {
        searchView = (SearchView) findViewById( R.id.searchView );
        searchView.setIconifiedByDefault( false );
        searchView.setOnQueryTextListener( this );
        searchView.clearFocus();
        searchView.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                if ( hasFocus == false )
                {
                    getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
                }
            }
        } );
        searchView.setOnSearchClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
            }
        } );
        // Starting from an empty previous query means the first bait keystroke is always longer
        // and filters the list currently shown.
        previousQuery = "";
    }

    /**
     * Filters on every keystroke. Returning true tells SearchView the change was handled here.
     */
    @Override
    public boolean onQueryTextChange( String newText )
    {
        Log.d( TAG, "onQueryTextChange" );
        getSearchResult( newText, caller );
        return true;
    }

    /**
     * Filters the same way as a text change and also hides the keyboard, since the user has
     * finished typing.
     */
    @Override
    public boolean onQueryTextSubmit( String query )
    {
        Log.d( TAG, "onQueryTextSubmit" );
        getSearchResult( query, caller );
        dismissKeyboard(); 
        return true;
    }

    /**
     * Species always filter the full list. Baits filter the list already shown when the query
     * grew, and the full list otherwise. For example, going from "wo" to "wor" searches only the
     * "wo" matches, while going from "wor" back to "wo" searches the full list again. Each branch
     * installs a fresh adapter.
     */
    private void getSearchResult( String searchQuery, int caller ) 
    {
        if ( caller == INTENT_VALUE_CALLER_SPECIES )
        {
            searchSpeciesResultList = searchSpeciesList( searchQuery, originalListFromDB );
            // A new adapter is built for every query, so its highlight count is set again from the
            // full list.
            speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_icon_name_detail, searchSpeciesResultList, mode, caller );
            speciesBaitAdapter.setSelectedCount( countHighlighted() );
            listView.setAdapter( speciesBaitAdapter );
            Log.d( TAG, "" + searchSpeciesResultList.size() );
        }
        else if ( caller == INTENT_VALUE_CALLER_BAIT )
        {
            // The adapter check covers a search before any list was loaded, when there is no
            // current list to narrow.
            if ( searchQuery.length() > previousQuery.length() && speciesBaitAdapter != null )
            {
                searchBaitResultList = searchBaitList( searchQuery, speciesBaitAdapter.getList() );
            }
            else
            {
                searchBaitResultList = searchBaitList( searchQuery, originalListFromDB );
            }
            // Stored after filtering so the next keystroke compares against this query.
            previousQuery = searchQuery;
            speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_icon_name_detail, searchBaitResultList, mode, caller );
            // The count comes from the full list, so entries selected but hidden by the filter
            // still count toward the selection limit.
            speciesBaitAdapter.setSelectedCount( countHighlighted() );
            listView.setAdapter( speciesBaitAdapter );
            listView.invalidate();
        }
        else
        {
            Log.e( TAG, "error unknown mode detected" );
        }
    }

    /**
     * Counts highlighted entries across the full list, not the filtered one. Returns 0 before the
     * list is loaded.
     */
    private int countHighlighted()
    {
        int count = 0;
        if ( originalListFromDB != null )
        {
            for ( DetailData detailData : originalListFromDB )
            {
                if ( detailData.isHighLighted() )
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Case-insensitive substring match, lowercasing with the English locale so the result does not
     * change with the device language. An empty query matches every entry and a null list yields
     * an empty result. The returned list is new, but its elements are the same objects, so
     * highlights stay shared.
     */
    private List<DetailData> searchBaitList( String searchQuery, List<DetailData> list )
    {
        List<DetailData> resultList = Collections.synchronizedList( new ArrayList<DetailData>()) ;
        if ( list != null )
        {
            for ( DetailData baitData : list )
            {
                if ( baitData.getName().toLowerCase(Locale.ENGLISH).contains( searchQuery.toLowerCase(Locale.ENGLISH) ) )
                {
                    resultList.add( baitData );
                }
            }
        }
        return resultList;
    }

    /**
     * Same match rule as searchBaitList, but collected into a plain unsynchronized list.
     */
    private List<DetailData> searchSpeciesList( String searchQuery, List<DetailData> list ) 
    {
        List<DetailData> resultList = new ArrayList<DetailData>();
        if (list != null)
        {
            for ( DetailData speciesData : list )
            {
                if ( speciesData.getName().toLowerCase(Locale.ENGLISH).contains( searchQuery.toLowerCase(Locale.ENGLISH) ) )
                {
                    resultList.add( speciesData );
                }
            }
        }
        return resultList;
    }

    @Override
    public boolean onClose()
    {
        Log.d( TAG, "onClose" );
        if ( mode == INTENT_VALUE_CALLER_BAIT )
        {
            speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_bait, originalListFromDB, mode, caller );
            listView.setAdapter( speciesBaitAdapter );
            listView.invalidate();
        }
        else if ( mode == INTENT_VALUE_CALLER_SPECIES )
        {
            speciesBaitAdapter = new SpeciesBaitAdapter( this, R.layout.list_item_icon_name_detail, originalListFromDB, mode, caller );
            listView.setAdapter( speciesBaitAdapter );
            listView.invalidate();
        }
        else
        {
            Log.e( TAG, "error" );
            return false;
        }
        return true;
    }
    
// check list download
    private boolean checkIfDownloadRequired()
    {
        boolean shouldDownload = true;
        Timber.d( "%s", AppInstanceData.myAppData.getSpeciesVersion());
        if ( AppInstanceData.myAppData.getSpeciesVersion() == 0 )
        {
            if (caller == INTENT_VALUE_CALLER_BAIT)
            {
                if (AppInstanceData.myFhDbHelper.getBaitsVersionFromSettingTable() > 0)
                    return false;
            }
            else
            {
                if (AppInstanceData.myFhDbHelper.getSpeciesVersionFromSettingTable() > 0)
                    return false;
            }
            Log.v( TAG, " never logged in" );
            return true;
        }
        else 
        {
            if ( AppInstanceData.myAppData.getIsUserLoggedIn() )
            {
                // Starts from the species version and swaps in the bait version for the bait
                // caller, so ccNumber always matches the list being shown.
                int ccNumber = AppInstanceData.myFhDbHelper.getSpeciesVersionFromSettingTable();
                if ( caller == INTENT_VALUE_CALLER_BAIT )
                {
                    ccNumber = AppInstanceData.myFhDbHelper.getBaitsVersionFromSettingTable();
                }
                
                if (ccNumber < 0)
                {
                    Log.v(TAG, "never downloaded");
                    return  true;
                }

                // The ternary mixes this float with the bait version, so the comparison is done in
                // float. For example, a stored bait version of 3 against an app-data bait version
                // of 4 gives 3 < 4 and triggers a download.
                float versionOfList = AppInstanceData.myAppData.getSpeciesVersion();
                
                if (ccNumber < (caller == INTENT_VALUE_CALLER_BAIT ?
                        AppInstanceData.myAppData.getBaitsVersion() : versionOfList))
                {
                    Log.v(TAG, "version is low downloaded");
                    return true;
                }
                else
                    return false;

            }
            else
            {
                if (caller == INTENT_VALUE_CALLER_BAIT)
                    shouldDownload = AppInstanceData.myFhDbHelper.getBaitsVersionFromSettingTable() > 0 ? false : true;
                else
                    shouldDownload = AppInstanceData.myFhDbHelper.getSpeciesVersionFromSettingTable() > 0 ? false : true;
                if ( shouldDownload )
                {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Returns the connectivity result and, when asked and offline, also shows the no-connection
     * alert as a side effect.
     */
    private boolean checkForValidConnection( boolean shouldDisplayNoConnectionAlert )
    {
        if ( IOUtils.checkConnectivity( this ))
        {
            return true;
        }
        else
        {
            if ( shouldDisplayNoConnectionAlert )
            {
                displayNoConnectionAlert();
            }
            return false;
        }
    }
    
    private void displayNoConnectionAlert()
    {
        // Any previous alert is removed first, so the single alertFloatingFragment field never
        // loses track of a shown alert.
        dismissAlertFloatingFragment();
        
        alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), getResources().getString( R.string.you_need_a_valid_internet_connection ), this, TAG );
    }
    
    @Override
    public void onBackPressed() 
    {
        doWhenDone();
    }
    
    /**
     * Only the alert fragment is dismissed here. Returns whether one was actually shown.
     */
    private boolean dismissAllFragments()
    {
        return dismissAlertFloatingFragment();
    }
    
    /**
     * Removes the alert and nulls the field so later calls are no-ops. Returns true only when an
     * alert existed.
     */
    private boolean dismissAlertFloatingFragment()
    {
        if ( alertFloatingFragment != null )
        {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
            return true;
        }
        return false;
    }
    
    /**
     * Same remove-then-null pattern for the login fragment.
     */
    private void dismissLoginFloatingFragment()
    {
        if ( loginFloatingFragment != null )
        {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
        }
    }
    
    private void dismissNotLoggedInFloatingFragment()
    {
        if ( notLoggedInAlertFloatingFragment != null )
        {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }
    
    @Override
    public void performBroadcastAction( Context context, Intent intent, String action )
    {
        // Both session error actions show the same warning.
        if ( action.equals( "Undefined SessionID" ) || action.equals( "Invalid SessionID" ) )
        {
            dismissAllFragments();
            alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID( this, R.id.mapsScreenRelativeLayout, TAG  );
        }
        else if ( action.equals( "ERROR_WITH_STRING" ))
        {
            // The entity strings equal the simple names of the three service classes this activity
            // starts, spelled as they stand, so the message can name the list or details that
            // failed.
            String errorEntity = intent.getStringExtra( "ERROR_ENTITY" );
            if ( errorEntity.equals( "GetSpeciesListIntentService" ) )
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_species_list ), this, TAG );              
            }
            else if ( errorEntity.equals( "GetBaitsListIntentService" ) )
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_baits_list ), this, TAG );
            } else if ( errorEntity.equals( "GetSpeciesDetailsIntenceService" ) )
            {
                // The details fragment's busy indicator is hidden before the alert, since no
                // details will arrive for this request.
                if ( fishDetailsFragment != null )
                {
                    fishDetailsFragment.hideBusyIndicator();
                }
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString(R.string.an_error_occurred_while_trying_to_get_species_details ), this, TAG );
            }
        }
        else if ( action.equals( "ERROR_NO_STRING" ))
        {
            // Handled the same way as ERROR_WITH_STRING. The error string itself is not shown in
            // either case.
            String errorEntity = intent.getStringExtra( "ERROR_ENTITY" );
            if ( errorEntity.equals( "GetSpeciesListIntentService" ) )
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_species_list ), this, TAG );
            }
            else if ( errorEntity.equals( "GetBaitsListIntentService" ) )
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_baits_list ), this, TAG );
            } else if ( errorEntity.equals( "GetSpeciesDetailsIntenceService" ) )
            {
                if ( fishDetailsFragment != null )
                {
                    fishDetailsFragment.hideBusyIndicator();
                }
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_species_details ), this, TAG );
            }
        }
        else if ( action.equals( "ALERT_FRAGMENT_RESULT" ))
        {
            String callingEntity = intent.getStringExtra( "CALLING_ENTITY" );
            // Answer to the not-logged-in prompt. YES opens the login fragment only when online,
            // tagged with TAG plus a suffix that the LOGIN_FLOATING_FRAGMENT branch below matches.
            // NO just closes the prompt.
            if ( callingEntity.equals( "DISPLAY_LOGIN_FRAGMENT" ))
            {
                String result = intent.getStringExtra( "RESULT" );
                if ( result.equals( "YES" ))
                {
                    if ( checkForValidConnection( true ))
                    {
                        dismissNotLoggedInFloatingFragment();
                        loginFloatingFragment = DialogUtils.LoginFragment( R.id.nameDetailMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT" );
                    }
                }
                else if ( result.equals( "NO" ))
                {
                    dismissNotLoggedInFloatingFragment();
                }
                else if ( result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ))
                {
                    // A dismiss request closes whichever alert is open, checking the general alert
                    // before the not-logged-in prompt.
                    if ( alertFloatingFragment != null )
                    {
                        dismissAlertFloatingFragment();
                    }
                    else if ( notLoggedInAlertFloatingFragment != null )
                    {
                        dismissNotLoggedInFloatingFragment();
                    }
                }
            }
            else if ( callingEntity.equals( TAG ))
            {
                //handle in activity
                String result = intent.getStringExtra( "RESULT" );
                if ( result.equals( "OK" ))
                {
                    dismissAlertFloatingFragment();
                }
                else if ( result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ))
                {
                    dismissAlertFloatingFragment();
                }
            }
        }
        else if ( action.equals( "LOGIN_FLOATING_FRAGMENT" ))
        {
            String callingEntity = intent.getStringExtra( "CALLING_ENTITY" );
            if ( callingEntity.equals( TAG + "_LOGIN_FLOATING_FRAGMENT" ))
            {
                //handle in activity
                String result = intent.getStringExtra( "RESULT" );
                // Success and dismissal both only remove the login fragment.
                if ( result.equals( "SUCCESS" ))
                {
                    dismissLoginFloatingFragment();
                }
                else if ( result.equals( "DISMISS_LOGIN_FLOATING_FRAGMENT" ))
                {
                    dismissLoginFloatingFragment();
                }
            }
        }
        else if ( action.equals( "DID_FINISH_GETTING_SPECIES_LIST" ))
        {
            // A missing RESULT extra counts as failure because the default is false.
            boolean isSuccess = intent.getBooleanExtra( "RESULT", false );
            if ( isSuccess )
            {
                // Reloads from the database, which rebuilds the adapter and applies any pending
                // targetIdxList.
                getSpeciesListFromDBAndUpdateAdapter();
            }
            else
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_species_list ), this, TAG );
            }
        }
        else if ( action.equals( "DID_FINISH_GETTING_BAITS_LIST" ))
        {
            boolean isSuccess = intent.getBooleanExtra( "RESULT", false );
            if ( isSuccess )
            {
                getBaitsListFromDBAndUpdateAdapter();
            }
            else
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_the_baits_list ), this, TAG );
            }
        }
        else if ( action.equals( "DID_RECEIVE_NEW_NOTIFICATION" ))
        {
            dismissAlertFloatingFragment();
            // The notification text comes from the broadcast's "message" extra.
            alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, 50, getResources().getString( R.string.new_notification ), intent.getExtras().getString( "message" ), this, TAG );
        }
        else if ( action.equals( "DID_FINISH_GET_SPECIES_DETAILS" ))
        {
            // Details are passed through the shared AppInstanceData.speciesDetailData rather than
            // the intent. A null value there is treated as a failed download.
            if ( fishDetailsFragment != null )
            {
                fishDetailsFragment.hideBusyIndicator();
            }
            if ( AppInstanceData.speciesDetailData != null )
            {
                if ( fishDetailsFragment != null )
                {
                    fishDetailsFragment.setSpeciesDetailData( AppInstanceData.speciesDetailData );
                    fishDetailsFragment.updateUI();
                }
            }
            else
            {
                dismissAllFragments();
                alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.detailMainRelativeLayout, 50, getResources().getString( R.string.sorry ), context.getString( R.string.an_error_occurred_while_trying_to_get_species_details ), this, TAG );
            }
        }
    }
    
    /**
     * Uses the search view's window token, so it requires initSearchView to have run. That is the
     * case after onCreate, which matters because onPause calls this.
     */
    public void dismissKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( searchView.getWindowToken(), 0);
    }  

    /**
     * Called from a row's checkmark with that row's position. It picks the list backing the
     * current adapter, applies the mode's selection rule, then redraws the rows.
     */
    private void didClickItem( int position )
    {
        dismissKeyboard();

        List<DetailData> listUsed;
        if ( caller == INTENT_VALUE_CALLER_SPECIES )
        {
            listUsed = searchSpeciesResultList;
        }
        else
        {
            listUsed = searchBaitResultList;
        }
        
        // Single choice: selecting an unhighlighted entry while the count is 0 or 1 highlights it,
        // returns its pk and name as SINGLE_CHOICE_IDX and SINGLE_CHOICE_NAME, and closes the
        // screen at once.
        if ( mode == INTENT_VALUE_MODE_SINGLE_CHOICE )
        {
            // an already highlighted item only lowers the highlight count
            if ( listUsed.get( position ).isHighLighted() )
            {
                speciesBaitAdapter.currentNumOfHighlight--;
            }
            else 
            {
                // more than one item is already highlighted
                if ( speciesBaitAdapter.currentNumOfHighlight > 1 )
                {
                    // Both a toast and an alert fragment are shown for this refusal, and nothing
                    // is highlighted.
                    NewCommonFunctions.showCenterToast( this, getResources().getString( R.string.you_cannot_select_more_than_1_item ), Toast.LENGTH_SHORT );
                    alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, ERROR, getResources().getString( R.string.sorry ) , getResources().getString( R.string.you_cannot_select_more_than_one_item ), SpeciesBaitActivity.this, TAG );
                }
                else
                {
                    DetailData resultItem  = listUsed.get( position );
                    listUsed.get( position ).setHighLight( true );
                    Intent returnIntent = new Intent();
                    setResult( Activity.RESULT_OK, returnIntent );
                    returnIntent.putExtra( "SINGLE_CHOICE_IDX", resultItem.getPk() );
                    returnIntent.putExtra( "SINGLE_CHOICE_NAME", resultItem.getName() );
                    if ( CommonFunctions.checkForNonEmptyAndNonNullString( callingKeyName ) && callingKeyValue > 0 )
                    {
                        returnIntent.putExtra( callingKeyName, callingKeyValue ) ; 
                    }
                    finish(); 
                }
            } 
        }        
        else if ( mode == INTENT_VALUE_MODE_MULTI_CHOICE || mode == INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE )
        {
            // Multi choice toggles the entry and keeps the adapter's count in step. With 10
            // already highlighted under the limit of 10, an eleventh tap only shows the alert.
            // Unchecking one brings the count to 9 and allows the next selection.
            if ( listUsed.get( position ).isHighLighted() )
            {
                listUsed.get( position ).setHighLight( false );
                speciesBaitAdapter.currentNumOfHighlight--;
            }
            else
            {
                if ( speciesBaitAdapter.currentNumOfHighlight >= speciesBaitAdapter.maxNumOfHighlight )
                {
                    alertFloatingFragment = DialogUtils.okFloatingFragment( R.id.nameDetailMainRelativeLayout, ERROR, getResources().getString( R.string.sorry ) , getResources().getString( R.string.you_cannot_select_more_than_ten_items ), this, TAG );
                }
                else
                {
                    listUsed.get( position ).setHighLight( true );
                    speciesBaitAdapter.currentNumOfHighlight++;
                }
            }
        }
        
        // Redraws the rows so checkmarks reflect the changed highlight flags.
        if ( speciesBaitAdapter != null )
        {
            speciesBaitAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Inner class, so it reads the activity's fetcher, hook bitmap, icon height, URL prefix and
     * knowledge flag, and calls didClickItem. Each instance keeps its own selection count and
     * limit. Since a new adapter is built per load and per search, callers set the count through
     * setSelectedCount.
     */
    public class SpeciesBaitAdapter extends ArrayAdapter<DetailData> 
    {
        private FragmentActivity fragmentActivity;
        private int layoutResourceId;
        private List<DetailData> list;
        private List<DownloadImageHolder> holderList;
        private int mode;
        private int caller;
        /**
         * Built once in the constructor from listItemImageViewHeight, so a later height change
         * affects only adapters created afterwards.
         */
        private AbsListView.LayoutParams mImageViewLayoutParams;
        
        /**
         * Number of highlighted entries as tracked by this adapter. didClickItem and didPressClear
         * change it directly.
         */
        private int currentNumOfHighlight;
        /**
         * Selection limit from the mode: 1, 10, or 0 when selection is not offered.
         */
        private int maxNumOfHighlight;
        
        public SpeciesBaitAdapter( FragmentActivity fragmentActivity, int layoutResourceId, List<DetailData> list, int mode, int caller ) 
        {
            // Passing the list to the ArrayAdapter makes the row count follow this list.
            super( fragmentActivity, layoutResourceId, list );
            this.fragmentActivity = fragmentActivity;
            this.layoutResourceId = layoutResourceId;
            this.list = list;
            this.mode = mode;
            this.caller = caller;
            this.holderList = Collections.synchronizedList(new ArrayList<DownloadImageHolder>() );
            this.currentNumOfHighlight = 0;
            
            switch ( mode )
            {
                case INTENT_VALUE_MODE_SINGLE_CHOICE:
                {
                    maxNumOfHighlight = 1;
                    break;
                }
                case INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE:
                case INTENT_VALUE_MODE_MULTI_CHOICE:
                {
                    maxNumOfHighlight = 10;
                    break;
                }
                case INTENT_VALUE_MODE_DETAIL:
                case INTENT_VALUE_MODE_KNOWLEDGE:
                default:
                {
                    maxNumOfHighlight = 0;
                    break;
                }
            }
            
            holderList = Collections.synchronizedList(new ArrayList<DownloadImageHolder>() );
            mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listItemImageViewHeight);
        }
    
        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) 
        {
            SpeciesViewHolder holder;
            
            if (convertView == null)
            {
                convertView = fragmentActivity.getLayoutInflater().inflate( layoutResourceId, parent, false );
                holder = new SpeciesViewHolder();
                
                holder.iconImageViewLinearlayout = (LinearLayout) convertView.findViewById( R.id.iconImageViewLinearlayout );
                holder.iconImageView = new SonarRecyclingImageView( fragmentActivity );
                
                // Bait icons are fitted inside the row, while species thumbnails are cropped to
                // fill it.
                if (caller == INTENT_VALUE_CALLER_BAIT) {
                    holder.iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else
                {
                    holder.iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                holder.iconImageView.setLayoutParams( mImageViewLayoutParams );
                holder.iconImageViewLinearlayout.addView( holder.iconImageView );
                holder.nameTextView = (TextView) convertView.findViewById( R.id.nameTextView );
                holder.imageProgressBar = (ProgressBar) convertView.findViewById( R.id.imageProgressBar );
                holder.checkmarkImageView = (ImageView) convertView.findViewById( R.id.checkmarkImageView );
                
                holderList.add( holder );
                convertView.setTag( holder );
            }
            else
            {
                holder = (SpeciesViewHolder)convertView.getTag();
            }
            // The progress bar is hidden on every bind, whether the row is new or recycled.
            holder.imageProgressBar.setVisibility( View.GONE );
            
            if ( isFromKnowledgeMode )
            {
                holder.checkmarkImageView.setVisibility( View.GONE );
            }
            else
            {
                holder.checkmarkImageView.setVisibility( View.VISIBLE );
            }
            
            DetailData data = list.get( position );
            if ( data != null )
            {
                if (caller == INTENT_VALUE_CALLER_SPECIES)
                {
                    // Species rows with an image name load the thumbnail asynchronously through
                    // the fetcher. Without one the drawable is cleared, so a recycled row does not
                    // keep the previous species' picture.
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(data.getImageName()))
                    {
                        String thumbName = CommonFunctions.getThumbImageName( data.getImageName() );
                        mImageFetcher.loadImage( directoryUrl + thumbName, holder.iconImageView );
                    }
                    else
                    {
                        holder.iconImageView.setImageDrawable( null );
                    }
                }
                else
                {
                    // Every bait row shows the shared hook bitmap.
                    if ( hookBitmap != null )
                    {
                        holder.iconImageView.setImageBitmap( hookBitmap );
                    }
                }
                
                // The old listener is cleared and a new one attached below with this call's
                // position, so a recycled row's checkmark acts on the entry it now shows.
                holder.checkmarkImageView.setOnTouchListener( null );
                
                if ( CommonFunctions.checkForNonEmptyAndNonNullString(data.getName() ))
                {
                    // Upper-casing with the default locale is for display only. Searching compares
                    // the stored name lowercased in English.
                    holder.nameTextView.setText( data.getName().toUpperCase(Locale.getDefault())  );
                    // The checkmark image is set only in the selection modes. Detail and knowledge
                    // modes keep the layout's own image.
                    if ( mode == INTENT_VALUE_MODE_SINGLE_CHOICE || mode == INTENT_VALUE_MODE_MULTI_CHOICE || mode == INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE )
                    {
                        if ( data.isHighLighted() )
                        {
                            holder.checkmarkImageView.setImageDrawable( getResources().getDrawable( R.drawable.checkmark_checked_28x28 ) );
                        }
                        else
                        {
                            holder.checkmarkImageView.setImageDrawable( getResources().getDrawable( R.drawable.checkmark_unchecked_28x28 ) );
                        }
                    }
                }
                
                holder.checkmarkImageView.setOnTouchListener( new TintImageViewOnTouchListener()
                {
                    @Override
                    public boolean onSuccessfulClick()
                    {
                        didClickItem( position );
                        return false;
                    }
                } );
                
                CommonFunctions.checkForNonEmptyAndNonNullString( data.getImageName() );
            }
            return convertView;
        }
        
            /**
             * Only species rows are enabled, so list item clicks, and with them the details panel,
             * exist only for species. Checkmark touches still work on bait rows.
             */
            @Override
            public boolean isEnabled( int position )
            {
                return caller == INTENT_VALUE_CALLER_SPECIES;
            }

            /**
             * Returns the exact list backing this adapter. Bait search narrows from it when the
             * query grows.
             */
            public List<DetailData> getList()             
            {
                return this.list;
            }

            /**
             * Overwrites the count, for use right after a new adapter is built over already
             * highlighted entries.
             */
            public void setSelectedCount( int selectedCount ) 
            {
                this.currentNumOfHighlight = selectedCount;
            }
    }
    
    /**
     * One instance per inflated row, stored in the row's tag. It exposes the row's image view and
     * progress bar through the DownloadImageHolder interface.
     */
    private class SpeciesViewHolder implements DownloadImageHolder
    {
        public LinearLayout iconImageViewLinearlayout;
        public ImageView iconImageView;
        public TextView nameTextView;
        public ProgressBar imageProgressBar;
        public String imageName;
        
        public ImageView checkmarkImageView;
        
        public String getImageName() 
        {
            return imageName;
        }
        public ImageView getImageView() 
        {
            return iconImageView;
        }
        public ProgressBar getProgressBar() 
        {
            return imageProgressBar;
        }
    }
    
    /**
     * Requests details only for entries with a positive pk, sending the key as a string in
     * SPECIES_IDX. The answer comes back as DID_FINISH_GET_SPECIES_DETAILS. The fragment is
     * flagged so its busy indicator shows when it resumes.
     */
    private void getSpeciesInfoFromServer( DetailData speciesData )
    {
        if ( speciesData.getPk() > 0 )
        {
            Intent intent = new Intent( SpeciesBaitActivity.this, GetDataFromServerServices.GetSpeciesDetailsIntenceService.class );
            intent.putExtra( "SPECIES_IDX", String.valueOf( speciesData.getPk() ));
            startService( intent );
            
            if ( fishDetailsFragment != null )
            {
                fishDetailsFragment.mustShowIndicatorOnResume = true;
            }
        }
    }

    /**
     * Needs a connection, otherwise it only shows the no-connection alert. The first call creates
     * and adds the fragment. Each later tap either fills and shows it for the tapped species or
     * hides it if it is already visible.
     */
    private void loadSpeciesDetails( DetailData detailData )
    {
       if ( checkForValidConnection( true ))
       {
           boolean isNewlyCreated = false;
           FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
           if ( fishDetailsFragment == null )
           {
               fishDetailsFragment = new FishDetailsFragment();
               ft.add( R.id.nameDetailMainRelativeLayout, fishDetailsFragment );
               isNewlyCreated = true;
           }
           ft.setCustomAnimations( R.anim.slide_in_from_top, R.anim.slide_out_to_top );
           // a visible, already existing fragment is toggled off; otherwise it is filled and shown
           if ( fishDetailsFragment.isHidden() || isNewlyCreated )
           {
               // Clears the previous species' name, image and scroll position before the new
               // request, so stale details are not shown while loading.
               fishDetailsFragment.resetFragment( detailData.getName() );
               fishDetailsFragment.clearFishImage();
               fishDetailsFragment.scrollToTop();
               
               getSpeciesInfoFromServer( detailData );
               
               ft.show( fishDetailsFragment );
           }
           else
           {
               ft.hide( fishDetailsFragment );
           }
           ft.commit();
       } 
    }
    
    /**
     * Hides the details panel if it was ever created. Unlike doWhenDone, it leaves the toolbar
     * title unchanged.
     */
    public void dismissFishDetailsFragment()
    {
        if ( fishDetailsFragment != null )
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations( R.anim.slide_in_from_top, R.anim.slide_out_to_top );
            
            ft.hide( fishDetailsFragment );
            ft.commit();
        }
    }
}

/*
 * Shows one contest passed in by the launching intent: its text details, its dates, its main image
 * and up to three prize images, plus buttons to enter, vote or view the rules. onCreate reads the
 * extras, binds the views, starts the image loads, fills the text, and then starts a background
 * service that fetches the user's contest entries. That service reports back through broadcasts
 * handled in performBroadcastAction, which sets the shared flags (entries loaded, already entered,
 * contest user id). The enter and vote handlers do nothing until the entries-loaded flag is true.
 * Registration and entry screens return through onActivityResult, which updates the same state or
 * reloads the entries.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ContestData;
import com.velnevel.fishhunter.data.ContestantData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ContestDetailActivity extends BroadcastFragmentActivity {

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell a registration
     * result apart from an entry-status result.
     */
    private static final int REQUEST_REGISTER_CONTEST_USER = 6001;
    private static final int REQUEST_CONTEST_ENTRY_STATUS = 6002;

    /**
     * Holds the runtime simple class name; it is the log tag and also the calling-entity id given
     * to every alert, which performBroadcastAction matches to pick out this screen's alert
     * results.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * At most one alert is kept here; every place that shows an alert first calls
     * dismissAlertFloatingFragment, so the new one replaces the old.
     */
    private AlertFloatingFragment alertFloatingFragment;
    private ImageDownloaderRubin imageDownloader;

    /**
     * Must be supplied through the "contestData" extra, since nearly every method dereferences it
     * without a null check.
     */
    private ContestData contestData;

    /**
     * Boxed flags: decodeExtras sets the first three, while didPressEnterNow stays null until a
     * press handler assigns it. didGetContestantEntriesSuccessfully gates both action buttons;
     * didPressVote makes a successful entries load go straight on to the vote flow.
     */
    private Boolean didGetContestantEntriesSuccessfully, isAlreadyEnterdContest, didPressVote, didPressEnterNow;
    /**
     * Id of the user in the contest system; an empty or null value means the user must register
     * before entering or voting. It is set from the registration result or from the entries
     * broadcast.
     */
    private String contestSystemUserIDX;

    /**
     * Created only when the screen is launched with didPressVote, so every dismiss call is guarded
     * by that flag.
     */
    private ProgressDialog progressDialog;

    //views
    private TextView titleTextView;
    private TextView contestNameTextView;
    private TextView contestDescriptionTextView;
    private TextView prizingDetailsTextView;
    private TextView numberOfEntriesTextView;
    private TextView startAndEndDatesTextView;
    private ThumbGalleryLayout imageViewThumbGalleryLayout;
    private ImageView prize1ImageView;
    private ImageView prize2ImageView;
    private ImageView prize3ImageView;
    private ProgressBar prize1ImageProgressBar, prize2ImageProgressBar, prize3ImageProgressBar;
    private ImageView enterNowImageView;
    private ImageView voteViewEntriesImageView;
    private ImageView rulesAndRegulationsImageView;
    private ImageView contestImageView;
    private ProgressBar contestImageViewProgressBar;

    private ProgressBar contestDetailProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before createControlReferences looks up views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_detail);
        // Order matters: the extras must be read first because createControlReferences starts
        // image loads from contestData, updateScreen needs the bound text views, and
        // loadContestantEntries shows a progress bar found during binding.
        decodeExtras();
        createControlReferences();
        updateScreen();
        loadContestantEntries();
    }

    private void decodeExtras() {
        // Without this extra contestData stays null and the later calls that read it fail.
        if(getIntent().hasExtra("contestData"))
            contestData = (ContestData) getIntent().getSerializableExtra("contestData");

        // Chained assignment clears three flags, then didPressVote is replaced by the launch
        // extra, which defaults to false.
        didPressVote = isAlreadyEnterdContest = didGetContestantEntriesSuccessfully = false;
        didPressVote = getIntent().getBooleanExtra("didPressVote", false);

        // A launch that asks to vote shows a modal, non-cancelable progress dialog that stays up
        // until the entries result or an error arrives.
        if(didPressVote)
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.processing_contest_data), getString(R.string.pleaseWait), true, false);
    }

    private void createControlReferences() {
        // The downloader is set to contest mode with the "uploads" directory, the same directory
        // name the picture viewer intents pass as CONTEST_IMAGE_DIR.
        imageDownloader = new ImageDownloaderRubin(this);
        imageDownloader.setMode(ImageDownloaderRubin.CONTEST_MODE);
        imageDownloader.setContestImageDirectoryName("uploads");

        isAlreadyEnterdContest = false;
        contestImageViewProgressBar = (ProgressBar) findViewById(R.id.contestImageViewProgressBar);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getResources().getString(R.string.contest_details));
        contestNameTextView = (TextView) findViewById(R.id.contestNameTextView);
        contestDescriptionTextView = (TextView) findViewById(R.id.contestDescriptionTextView);
        numberOfEntriesTextView = (TextView) findViewById(R.id.numberOfEntriesTextView);
        prizingDetailsTextView = (TextView) findViewById(R.id.prizingDetailsTextView);
        startAndEndDatesTextView = (TextView) findViewById(R.id.startAndEndDatesTextView);
        imageViewThumbGalleryLayout = (ThumbGalleryLayout)findViewById(R.id.imageViewThumbGalleryLayout);
        // The gallery's own scroll bar is shown; which prize slots appear is decided later in
        // checkAndDownloadContestPrizeImages.
        imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
        prize1ImageView = (ImageView) findViewById(R.id.prize1ImageView);
        prize2ImageView = (ImageView) findViewById(R.id.prize2ImageView);
        prize3ImageView = (ImageView) findViewById(R.id.prize3ImageView);
        prize1ImageProgressBar = (ProgressBar) findViewById(R.id.prize1ImageProgressBar);
        prize2ImageProgressBar = (ProgressBar) findViewById(R.id.prize2ImageProgressBar);
        prize3ImageProgressBar = (ProgressBar) findViewById(R.id.prize3ImageProgressBar);

        // The view has no width until layout has run, so height is set in a global layout
        // callback. Making height equal width gives a square image, for example 300 px wide
        // becomes 300 px tall. The listener removes itself so it runs once.
        ViewTreeObserver viewTreeObserver = prize1ImageView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                prize1ImageView.getLayoutParams().height = prize1ImageView.getWidth();
                NewCommonFunctions.removeGlobalLayoutListener(prize1ImageView, this);
            }
        });

        // Same one-shot square sizing as the first prize image.
        viewTreeObserver = prize2ImageView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                prize2ImageView.getLayoutParams().height = prize2ImageView.getWidth();
                NewCommonFunctions.removeGlobalLayoutListener(prize2ImageView, this);
            }
        });

        // Same one-shot square sizing for the third prize image.
        viewTreeObserver = prize3ImageView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                prize3ImageView.getLayoutParams().height = prize3ImageView.getWidth();
                NewCommonFunctions.removeGlobalLayoutListener(prize3ImageView, this);
            }
        });

        enterNowImageView = (ImageView) findViewById(R.id.enterNowImageView);
        // The tinting touch listener calls onSuccessfulClick on a completed tap; the enter flow
        // itself checks that entries have loaded.
        enterNowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressEnterNow();
                return false;
            }
        });

        voteViewEntriesImageView = (ImageView) findViewById(R.id.voteViewEntriesImageView);
        // Opens the vote flow, which also does nothing until the entries have loaded.
        voteViewEntriesImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressVoteViewEntries();
                return false;
            }
        });

        contestImageView = (ImageView) findViewById(R.id.contestImageView);
        // Tapping the main contest image opens it in the full picture viewer.
        contestImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContestImage();
                return false;
            }
        });

        // Square sizing for the main contest image, removed after the first layout pass.
        viewTreeObserver = contestImageView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contestImageView.getLayoutParams().height = contestImageView.getWidth();
                NewCommonFunctions.removeGlobalLayoutListener(contestImageView, this);
            }
        });

        rulesAndRegulationsImageView = (ImageView) findViewById(R.id.rulesAndRegulationsImageView);
        // The rules page needs a connection; didPressRulesAndRegulations checks for one first.
        rulesAndRegulationsImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRulesAndRegulations();
                return false;
            }
        });


        contestDetailProgressBar = (ProgressBar) findViewById(R.id.contestDetailProgressBar);

        // Both image loaders use views and the progress bars found above, so they must run after
        // all the lookups.
        checkAndDownloadContestImage();
        checkAndDownloadContestPrizeImages();
    }

    private void didPressRulesAndRegulations() {
        // With no connection an alert is shown and the web screen is not opened.
        if(checkForValidConnection(true)) {
            // The web screen receives a title, the content URL to load and a screen name, all as
            // string extras.
            Intent rulesAndRegulationsIntent = new Intent(this, WebActivity.class);
            rulesAndRegulationsIntent.putExtra("TITLE", getResources().getString(R.string.rules_and_regs));
            rulesAndRegulationsIntent.putExtra("CONTENT_URL", "http://www.contest-app.example/contest-rules-regulations");
            rulesAndRegulationsIntent.putExtra("SCREEN_NAME", "RULES AND REGULATIONS SCREEN");

            startActivity(rulesAndRegulationsIntent);
        }
    }

    /**
     * Fills the text views from contestData. Name, description and first-prize details fall back
     * to the localized "not available" string when null or empty. Only prize1Details is shown in
     * the prizing field.
     */
    private void updateScreen() {
        String notAvailable = this.getResources().getString(R.string.na);
        String contestName = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestName) ? contestData.contestName : notAvailable;
        contestNameTextView.setText(contestName);

        // Re-reading the same resource gives the same text; each field is tested on its own.
        notAvailable = this.getResources().getString(R.string.na);
        String contestDescription = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.contestDescription) ? contestData.contestDescription : notAvailable;
        contestDescriptionTextView.setText(contestDescription);

        notAvailable = this.getResources().getString(R.string.na);
        String prizingDetails = CommonFunctions.checkForNonEmptyAndNonNullString(contestData.prize1Details) ? contestData.prize1Details : notAvailable;
        prizingDetailsTextView.setText(prizingDetails);

        // Plain concatenation of the count and a localized word; for example, 12 entries gives
        // "12" followed by a space and the entries string.
        String numberOfEntries = "" + contestData.numberOfContestEntries + " " + this.getResources().getString(R.string.entries);
        numberOfEntriesTextView.setText(numberOfEntries);

        String startAndEndDates = "";
        String startTitle = getResources().getString(R.string.contest_starts);
        String endTitle = getResources().getString(R.string.contest_ends);
        // Two lines joined by a newline: the start label with its date, then the end label with
        // its date.
        startAndEndDates += startTitle + " : " +getDateStringFromDate(contestData.contestStart) + "\n";
        startAndEndDates += endTitle + " : " + getDateStringFromDate(contestData.contestEnd);

        startAndEndDatesTextView.setText(startAndEndDates);
    }


    /**
     * Builds the short month name in the device's default locale, a space, the day of the month
     * with no leading zero, a comma and space, then the year. Day 7 prints as "7", not "07".
     * contestStart and contestEnd must be non-null, because Calendar.setTime reads the date.
     */
    private String getDateStringFromDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        String dateString = "";
        dateString += c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " ";
        dateString += String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + ", ";
        dateString += String.valueOf(c.get(Calendar.YEAR));

        return dateString;
    }


    /**
     * Starts the entries service without waiting for it; the outcome comes back as a broadcast
     * whose entity name is "GetEntriesForUserIntentService" or as the DID_GET_USER_ENTRIES action,
     * both handled in performBroadcastAction. The progress bar stays visible until one of those
     * arrives.
     */
    private void loadContestantEntries() {
        if(checkForValidConnection(true)) {
            contestDetailProgressBar.setVisibility(View.VISIBLE);

            Intent fetchContestEntriesIntent = new Intent(this, GetDataFromServerServices.GetEntriesForUserIntentService.class);
            startService(fetchContestEntriesIntent);
        } else if (didPressVote) {
            progressDialog.dismiss();
        }
    }


    /**
     * Picks the main image source in this order. A null, empty or "default_pic.jpg" name gives the
     * placeholder. A cached file that decodes is shown at once. A cached file that fails to
     * decode, or a file not cached, is downloaded when online. Otherwise the placeholder is shown.
     */
    private void checkAndDownloadContestImage() {
        // The old bitmap is cleared first, so nothing stale shows while a download runs.
        contestImageView.setImageBitmap(null);
        //-- start contest image download
        String contestImage = contestData.contestImageName;
        final ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder = new ImageDownloaderRubin.ImageObjectsHolder();
        // The holder is attached as the view's tag before any load. It gets the progress bar only
        // on the paths that start a download; the other paths leave it null and hide the bar
        // themselves.
        imageObjectsHolder.progressBar = null;
        contestImageView.setTag(imageObjectsHolder);

        // The name "default_pic.jpg" is treated like a missing image and is never fetched.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(contestImage) && !contestImage.equals("default_pic.jpg")) {
            imageObjectsHolder.bitmapName = contestImage;
            //check if file locally available in cache folder
            if (CommonFunctions.checkForFileInCache(contestImage, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(contestImage, this);
                // A null here means the cached file exists but could not be decoded, so it falls
                // back to a fresh download or the placeholder.
                if (bitmap != null) {
                    contestImageView.setImageBitmap(bitmap);
                    contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    //check if connected to internet
                    if (CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                        // The bar is stored in the holder before getBitmap is called, so it is
                        // already in place when the download is requested.
                        imageObjectsHolder.progressBar = contestImageViewProgressBar;
                        imageDownloader.getBitmap(contestImage, contestImageView);
                        contestImageViewProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        Log.e(TAG, "error decoding bitmap");
                        // The placeholder comes from shared app data and is reloaded in onResume.
                        contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                        contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //check if connected to internet
                if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                    // Not cached and online: same download path as a failed decode.
                    imageObjectsHolder.progressBar = contestImageViewProgressBar;
                    imageDownloader.getBitmap(contestImage, contestImageView);
                    contestImageViewProgressBar.setVisibility(View.VISIBLE);
                } else {
                    contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    contestImageViewProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A null, empty or default name needs no network and no progress indicator.
            contestImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            contestImageViewProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Runs the same cache, download or placeholder logic as the main image once for each of the
     * three prizes. A prize whose name is usable also gets its gallery slot shown and a tap
     * handler; otherwise its slot stays hidden and taps are not wired.
     */
    private void checkAndDownloadContestPrizeImages() {
        // All three slots start hidden and are turned on one by one, so a contest with only a
        // first prize shows one slot.
        imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, false);
        imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, false);
        imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, false);

        //prize1 picture download
        final ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder = new ImageDownloaderRubin.ImageObjectsHolder();
        imageObjectsHolder.progressBar = null;
        prize1ImageView.setTag(imageObjectsHolder);
        prize1ImageView.setImageBitmap(null);
        //-- start contest prize image download
        String prize1ImageName = contestData.prize1ImageName;

        // For example, prize1ImageName "default_pic.jpg" skips this block, leaves slot 0 hidden
        // and shows the placeholder.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(prize1ImageName) && !prize1ImageName.equals("default_pic.jpg")) {
            imageObjectsHolder.bitmapName = prize1ImageName;
            //check if file locally available in cache folder
            if (CommonFunctions.checkForFileInCache(prize1ImageName, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(prize1ImageName, this);
                // A decode failure on a cached file falls through to download or placeholder, as
                // for the main image.
                if(bitmap != null) {
                    prize1ImageView.setImageBitmap(bitmap);
                    prize1ImageProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    //check if connected to internet
                    if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                        // The bar goes into the holder only when a download is actually started.
                        imageObjectsHolder.progressBar = prize1ImageProgressBar;
                        imageDownloader.getBitmap(prize1ImageName, prize1ImageView);
                        prize1ImageProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        // Offline with an unreadable cached file: the placeholder is shown and the
                        // bar hidden.
                        Log.e(TAG, "error decoding bitmap");
                        prize1ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                        prize1ImageProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //check if connected to internet
                if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                    // Not cached and online: download, with the bar visible meanwhile.
                    imageObjectsHolder.progressBar = prize1ImageProgressBar;
                    imageDownloader.getBitmap(prize1ImageName, prize1ImageView);
                    prize1ImageProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // Not cached and offline: placeholder, no spinner.
                    prize1ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    prize1ImageProgressBar.setVisibility(View.INVISIBLE);
                }
            }
            //show first prize image in gallery
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(0, true);
            // The tap handler is attached only here, so a prize with no usable image cannot open
            // the viewer.
            prize1ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    didPressPrizeImage(0);
                    return false;
                }
            });
        } else {
            // No usable name: placeholder and no spinner; slot 0 stays hidden.
            prize1ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            prize1ImageProgressBar.setVisibility(View.INVISIBLE);
        }
        //-- end pri1 picture download -//

        //prize2 picture download
        final ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder1 = new ImageDownloaderRubin.ImageObjectsHolder();
        imageObjectsHolder1.progressBar = null;
        prize2ImageView.setTag(imageObjectsHolder1);
        prize2ImageView.setImageBitmap(null);

        String prize2ImageName = contestData.prize2ImageName;
        // Null, empty or "default_pic.jpg" means only the spinner is hidden and slot 1 stays off.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(prize2ImageName) && !prize2ImageName.equals("default_pic.jpg")) {
            imageObjectsHolder1.bitmapName = prize2ImageName;
            //check if file locally available in cache folder
            if (CommonFunctions.checkForFileInCache(prize2ImageName, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(prize2ImageName, this);
                // A cached file that fails to decode leads to a download or the placeholder.
                if(bitmap != null) {
                    prize2ImageView.setImageBitmap(bitmap);
                    prize2ImageProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    //check if connected to internet
                    if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                        // Download path for the second prize, with its bar stored in the holder.
                        imageObjectsHolder1.progressBar = prize2ImageProgressBar;
                        imageDownloader.getBitmap(prize2ImageName, prize2ImageView);
                        prize2ImageProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        Log.e(TAG, "error decoding bitmap");
                        // Offline after a decode failure: placeholder.
                        prize2ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                        prize2ImageProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //check if connected to internet
                if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                    // Not cached and online: download.
                    imageObjectsHolder1.progressBar = prize2ImageProgressBar;
                    imageDownloader.getBitmap(prize2ImageName, prize2ImageView);
                    prize2ImageProgressBar.setVisibility(View.VISIBLE);

                } else {
                    // Not cached and offline: placeholder.
                    prize2ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    prize2ImageProgressBar.setVisibility(View.INVISIBLE);
                }
            }
            //show second prize image in gallery
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(1, true);
            // Index 1 selects prize2ImageName in didPressPrizeImage.
            prize2ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    didPressPrizeImage(1);
                    return false;
                }
            });
        } else {
            // Without a usable name only the spinner is hidden; the view keeps the null bitmap set
            // above.
            prize2ImageProgressBar.setVisibility(View.INVISIBLE);
        }
        //-- end pri2 picture download -//

        //prize3 picture download
        final ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder2 = new ImageDownloaderRubin.ImageObjectsHolder();
        imageObjectsHolder2.progressBar = null;
        prize3ImageView.setTag(imageObjectsHolder2);
        prize3ImageView.setImageBitmap(null);
        //-- start contest prize image download
        String prize3ImageName = contestData.prize3ImageName;
        // Null, empty or default names leave slot 2 hidden.
        if(CommonFunctions.checkForNonEmptyAndNonNullString(prize3ImageName) && !prize3ImageName.equals("default_pic.jpg")) {
            imageObjectsHolder2.bitmapName = prize3ImageName;
            //check if file locally available in cache folder
            if (CommonFunctions.checkForFileInCache(prize3ImageName, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                Bitmap bitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(prize3ImageName, this);
                // A decode failure on a cached file falls through to download or placeholder.
                if(bitmap != null) {
                    prize3ImageView.setImageBitmap(bitmap);
                    prize3ImageProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    //check if connected to internet
                    if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                        // Download path for the third prize.
                        imageObjectsHolder2.progressBar = prize3ImageProgressBar;
                        imageDownloader.getBitmap(prize3ImageName, prize3ImageView);
                        prize3ImageProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        Log.e(TAG, "error decoding bitmap");
                        // Offline after a decode failure: placeholder.
                        prize3ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                        prize3ImageProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //check if connected to internet
                if(CommonFunctions.checkConnectivity(ContestDetailActivity.this)) {
                    // Not cached and online: download.
                    imageObjectsHolder2.progressBar = prize3ImageProgressBar;
                    imageDownloader.getBitmap(prize3ImageName, prize3ImageView);
                    prize3ImageProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // Not cached and offline: placeholder.
                    prize3ImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                    prize3ImageProgressBar.setVisibility(View.INVISIBLE);
                }
            }
            //show third prize image in gallery
            imageViewThumbGalleryLayout.setGalleryVisibilityAt(2, true);
            // Index 2 selects prize3ImageName in didPressPrizeImage.
            prize3ImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
                @Override
                public boolean onSuccessfulClick() {
                    didPressPrizeImage(2);
                    return false;
                }
            });
        } else {
            // No usable third-prize name: the spinner is hidden and the slot stays off.
            prize3ImageProgressBar.setVisibility(View.INVISIBLE);
        }
        //-- end pri3 picture download -//
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            // A registration result must carry the new contest user id. Storing it and reloading
            // entries refreshes the already-entered flag, so the next press of either button takes
            // the registered path. Both branches reload the same way.
            if(requestCode == REQUEST_REGISTER_CONTEST_USER) {  //registration result returned
                if(data.hasExtra("CONTEST_SYSTEM_USER_IDX")) {
                    contestSystemUserIDX = data.getStringExtra("CONTEST_SYSTEM_USER_IDX");
                    if(didPressEnterNow) { //go to enter now section
                        Log.d(TAG, "Go to enternow");
                        loadContestantEntries();

                    } else { //go to entries section
                        Log.d(TAG, "Go to enteries");
                        loadContestantEntries();
                    }
                }
            } else if(requestCode == REQUEST_CONTEST_ENTRY_STATUS) {  //entry status result return
                // The entry screen reports success with DID_ENTERED. Setting the flag makes a
                // later Enter Now press show the already-entered alert instead of opening the
                // entry screen again.
                if(data.getBooleanExtra("DID_ENTERED", false)) {
                    //user has been entered in the contest, update status
                    isAlreadyEnterdContest = true;
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_have_been_entered_into_this_contest), this, TAG);
                }
            }
        }
    }


    /**
     * Opens the picture viewer in image mode 3 with the "uploads" directory. A cached image opens
     * without a network check; otherwise a connection is needed and a missing one shows the alert.
     */
    private void didPressContestImage() {
        String imageName = contestData.contestImageName;
        if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            Intent contestImageActivityIntent = new Intent(this, PictureActivity.class);
            contestImageActivityIntent.putExtra("IMAGE_MODE", 3);
            contestImageActivityIntent.putExtra("IMAGE_NAME", imageName);
            contestImageActivityIntent.putExtra("CONTEST_IMAGE_DIR", "uploads");
            if(CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                startActivity(contestImageActivityIntent);
            } else {
                if(checkForValidConnection(true))
                    startActivity(contestImageActivityIntent);
            }
        }
    }


    /**
     * Ignored until the entries load has succeeded. Zero entries shows an alert instead of opening
     * an empty list. A known contest user opens the entries screen with the title, contest id,
     * user id and total; otherwise the registration screen opens.
     */
    private void didPressVoteViewEntries() {
        if(didGetContestantEntriesSuccessfully) {
            //check to make sure someone has entered the contest
            if (contestData.numberOfContestEntries == 0) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.there_are_no_entries_for_this_contest), this, TAG);
                return;
            }

            // Clearing this marks the registration that may follow as coming from the vote button.
            didPressEnterNow = false;
            if (CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX)) {
                //we can directly display contest entries screen since a contest system user is in place
                Intent contestEntriesActivityIntent = new Intent(ContestDetailActivity.this, ContestEntriesActivity.class);
                contestEntriesActivityIntent.putExtra("CONTEST_TITLE", contestData.contestName);
                contestEntriesActivityIntent.putExtra("CONTEST_IDX", contestData.contestIDX);

                if(CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX)) {
                    contestEntriesActivityIntent.putExtra("CONTEST_SYSTEM_USERIDX", contestSystemUserIDX);
                }

                // The entries screen receives the total count from contestData.
                contestEntriesActivityIntent.putExtra("TOTAL_NUMBER_OF_ENTRIES", contestData.numberOfContestEntries);
                startActivity(contestEntriesActivityIntent);
            } else {
                //we need to have the user register as a contest system member in order to vote
                OpenRegistrationScreen();
            }
        }
    }


    /**
     * Ignored until entries have loaded. didPressVote is cleared so a later entries broadcast does
     * not jump into the vote flow. A registered user who has not yet entered opens the entry
     * screen for a result; one who has sees an alert; an unregistered user goes to registration.
     */
    private void didPressEnterNow() {
        if(didGetContestantEntriesSuccessfully) {
            didPressEnterNow = true;
            didPressVote = false;
            if (CommonFunctions.checkForNonEmptyAndNonNullString(contestSystemUserIDX)) {
                if(isAlreadyEnterdContest==false) {
                    Intent enterContestActivityIntent = new Intent(ContestDetailActivity.this, EnterContestActivity.class);
                    // The whole contest object is passed on as a serializable extra under
                    // "CONTESTDATA".
                    enterContestActivityIntent.putExtra("CONTESTDATA", contestData);
                    startActivityForResult(enterContestActivityIntent, REQUEST_CONTEST_ENTRY_STATUS);
                } else {
                    dismissAlertFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_already_entered_this_contest), this, TAG);
                }
            } else {
                OpenRegistrationScreen();
            }
        }
    }


    /**
     * Started for a result so onActivityResult can pick up the new contest user id.
     */
    private void OpenRegistrationScreen() {
        Intent prescreenIntent = new Intent(ContestDetailActivity.this, ContestSystemRegistrationActivity.class);
        startActivityForResult(prescreenIntent, REQUEST_REGISTER_CONTEST_USER);
    }


    /**
     * Maps the gallery index to a prize image: 0, 1 and 2 give prizes one to three, and any other
     * value falls back to the first prize. It then opens the viewer with the same
     * cache-or-connection check as the main image.
     */
    private void didPressPrizeImage(int whichOne) {
        String prizeImageName;
        switch (whichOne) {
            case 0:
                prizeImageName = contestData.prize1ImageName;
                break;
            case 1:
                prizeImageName = contestData.prize2ImageName;
                break;
            case 2:
                prizeImageName = contestData.prize3ImageName;
                break;
            default:
                prizeImageName = contestData.prize1ImageName;
                break;
        }

        if(CommonFunctions.checkForNonEmptyAndNonNullString(prizeImageName)) {
            Intent contestImageActivityIntent = new Intent(this, PictureActivity.class);
            contestImageActivityIntent.putExtra("IMAGE_MODE", 3);
            contestImageActivityIntent.putExtra("IMAGE_NAME", prizeImageName);
            contestImageActivityIntent.putExtra("CONTEST_IMAGE_DIR", "uploads");
            // A cached image opens even when offline.
            if(CommonFunctions.checkForFileInCache(prizeImageName, CommonFunctions.getCacheDir(ContestDetailActivity.this))) {
                startActivity(contestImageActivityIntent);
            } else {
                if(checkForValidConnection(true))
                    startActivity(contestImageActivityIntent);
            }
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        // Reports this screen's name to the analytics helper each time the activity starts.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Contest Details Screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared app data may have been cleared while in the background, so it is checked and
        // restored before the foreground flag and placeholder image are set.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared app data is saved before the foreground flag is cleared.
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    /**
     * Returns true when connected. With displayAlert set, a missing connection also shows the
     * no-connection alert.
     */
    private boolean checkForValidConnection(boolean displayAlert) {
        boolean isConnected = true;
        if (!IOUtils.checkConnectivity(this)) {
            isConnected = false;
            if (displayAlert)
                displayNoConnectionAlert();
        }
        return isConnected;
    }


    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    /**
     * Removes the current alert if there is one and clears the reference so a second call does
     * nothing.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        Log.d(TAG, "broadcast action: " + action);
        // Session errors from the entries service stop loading and show the invalid-session
        // warning. The second entity name only shows the warning.
        if(action.equals("Undefined SessionID") || action.equals("Invalid SessionID")) { //a service reported a missing or invalid session
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");
            if (errorEntity.equals("GetEntriesForUserIntentService")) {
                if (didPressVote)
                    progressDialog.dismiss();
                contestDetailProgressBar.setVisibility(View.INVISIBLE);
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.contestDetailActivityMainRelativeLayout, TAG);
            } else if (errorEntity.equals("SOME INTENT SERVICE FOR THIS CONTEST #2")) {
                dismissAlertFloatingFragment();
                alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.contestDetailActivityMainRelativeLayout, TAG);
            }
        } else if(action.equals("ERROR_WITH_STRING")) {
            //get entity with error
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

            // An entries failure leaves the loaded flag false, so both action buttons keep doing
            // nothing. The alert uses the service's "error" text when present, else a generic
            // message.
            if(errorEntity.equals("GetEntriesForUserIntentService")) {
                dismissAlertFloatingFragment();
                if (didPressVote)
                    progressDialog.dismiss();
                contestDetailProgressBar.setVisibility(View.INVISIBLE);
                didGetContestantEntriesSuccessfully = false; //we won't be able to tell whether the user has entered or voted properly or not
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), intent.hasExtra("error") ? intent.getStringExtra("error") : getResources().getString(R.string.an_error_occurred_while_trying_to_retrieve_contest_data_please_go_back_to_the_previous_screen_and_try_to_again), this, TAG);
            }
        } else if(action.equals("ERROR_NO_STRING")) {
            //get entity with error
            String errorEntity = intent.getStringExtra("ERROR_ENTITY");

            // Same as above, but always with the generic message.
            if(errorEntity.equals("GetEntriesForUserIntentService")) {
                if (didPressVote)
                    progressDialog.dismiss();
                contestDetailProgressBar.setVisibility(View.INVISIBLE);
                didGetContestantEntriesSuccessfully = false; //we won't be able to tell whether the user has entered or voted properly or not
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), context.getString(R.string.an_error_occurred_while_trying_to_retrieve_contest_data_please_go_back_to_the_previous_screen_and_try_to_again), this, TAG);
            }
        } else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            // A new notification replaces any current alert, with the "message" extra as its body.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.contestDetailActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if(action.equals("ALERT_FRAGMENT_RESULT")) {
            //get the entity that broadcasted this info
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Only alerts created with this screen's TAG are closed here; OK and dismiss both just
            // remove the alert.
            if(callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if(result.equals("OK")) { //user pressed OK
                    dismissAlertFloatingFragment();
                } else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    //user dismissed alert
                    dismissAlertFloatingFragment();
                }
            }
        } else if(action.equals("DID_GET_USER_ENTRIES")) {
            // Success: the spinner is hidden and the contest user id is taken from the broadcast
            // only when it is non-empty, so an empty value does not erase an id set by
            // registration.
            contestDetailProgressBar.setVisibility(View.INVISIBLE);
            if(intent.hasExtra("contest_api_user_id")) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(intent.getStringExtra("contest_api_user_id")))
                    contestSystemUserIDX = intent.getStringExtra("contest_api_user_id");
            }
            //check whether the user has already entered this contest
            if(AppInstanceData.userContestEntriesArrayList != null) {
                for (ContestantData contestantData : AppInstanceData.userContestEntriesArrayList) {
                    if (contestantData.fkContest.equals(String.valueOf(contestData.contestIDX))) {
                        isAlreadyEnterdContest = true;
                        break;
                    }
                }
            }
            // Only after this flag is set do the enter and vote buttons respond.
            didGetContestantEntriesSuccessfully = true;
            // A screen launched to vote closes its dialog and goes straight to the vote flow once
            // entries are known.
            if(didPressVote) {
                progressDialog.dismiss();
                didPressVoteViewEntries();
            }
        }
    }


}

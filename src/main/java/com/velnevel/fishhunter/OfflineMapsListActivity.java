/*
 * Shows the offline map regions stored by the Mapbox offline manager, and lets the user delete a
 * region or restart an unfinished download. Each onResume registers a local broadcast receiver and
 * queries the stored regions, and onPause unregisters the receiver. Download results travel back
 * through a local broadcast: the download observer sends a message, the receiver passes it to
 * performBroadcastAction, and that refetches the list and shows the message as a toast. Progress
 * appears in a system notification whose id is the region id.
 */
package com.velnevel.fishhunter;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnevel.fishhunter.adapters.OfflineMapsAdapter;
import com.velnevel.fishhunter.data.OfflineRegionUiStatus;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.MapBoxWrapper;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Registered as the adapter's click listener, so each row tap opens the action dialog in
 * onItemClicked.
 */
public class OfflineMapsListActivity extends FragmentActivity implements OfflineMapsAdapter.OnItemClickListener {

    @BindView(R.id.offlineMapsRecyclerView)
    protected RecyclerView offlineMapsRecyclerView;
    @BindView(R.id.titleTextView)
    protected TextView titleTextView;
    @BindView(R.id.backButtonRelativeLayout)
    protected RelativeLayout backButtonRelativeLayout;
    @BindView(R.id.backButtonImageView)
    protected ImageView backButtonImageView;
    @BindView(R.id.progressBar)
    protected ProgressBar progressBar;

    /**
     * Created on the first successful query and reused afterwards; it stays null until then, and
     * the delete callbacks call it once a region is gone.
     */
    private OfflineMapsAdapter adapter;
    /**
     * Cleared and refilled in place by each query, so this one list object is the one handed to
     * the adapter.
     */
    private List<OfflineRegionUiStatus> offlineRegionUiStatusList = new ArrayList<>();
    /**
     * Guards fetchOfflineList so a second query is skipped while one is pending; both the list and
     * error callbacks reset it.
     */
    private boolean isBusyInFetching = false;
    /**
     * Used both to create the notification channel and to build the progress notification; on
     * Android 8 and later the two must match for the notification to show.
     */
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "REGION_DOWNLOAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the map library is started before the layout is inflated.
        MapBoxWrapper.start(this);
        setContentView(R.layout.activity_offline_maps_list);

        // Binding must follow setContentView, because the views it looks up come from that layout.
        ButterKnife.bind(this);
        createControlReferences();
    }

    /**
     * Sets up the header and list once after binding; the list gets its adapter later, when the
     * first query returns.
     */
    private void createControlReferences() {
        titleTextView.setText(getString(R.string.my_regions));
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                onBackPressed();
                return false;
            }
        });

        // Fixed size tells the RecyclerView that item changes do not alter its own dimensions, so
        // it can skip a layout pass.
        offlineMapsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        offlineMapsRecyclerView.setLayoutManager(layoutManager);
    }

    private void fetchOfflineList() {
        if (isBusyInFetching == false) {
            progressBar.setVisibility(View.VISIBLE);
            isBusyInFetching = true;
            // Query the DB asynchronously
            OfflineManager offlineManager = OfflineManager.getInstance(this);
            offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                @Override
                public void onList(OfflineRegion[] offlineRegions) {
                    // Clearing first keeps regions from being listed twice when the query runs
                    // again after a broadcast or resume.
                    offlineRegionUiStatusList.clear();
                    for (OfflineRegion offlineRegion : offlineRegions) {
                        offlineRegionUiStatusList.add(new OfflineRegionUiStatus(offlineRegion));
                    }
                    // The first result creates the adapter; later results reuse it and only ask it
                    // to rebind, since the list contents were changed in place.
                    if (adapter == null) {
                        adapter = new OfflineMapsAdapter(offlineRegionUiStatusList, OfflineMapsListActivity.this);
                        offlineMapsRecyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    progressBar.setVisibility(View.GONE);
                    // The flag is released in both callbacks, so a failed query does not block
                    // later fetches.
                    isBusyInFetching = false;
                }

                @Override
                public void onError(String error) {
                    Timber.e("ErrorDialog: %s", error);
                    progressBar.setVisibility(View.GONE);
                    isBusyInFetching = false;
                }
            });
        }
    }

    /**
     * Creates a new offline region from the given region's definition and metadata, then tracks
     * its download in a notification; reDownloadRegion calls it after deleting the old region.
     */
    private void startDownloadRegion(OfflineRegion region, final String regionName) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26); creating a channel again with
        // the same id leaves the existing one in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        // One builder serves every progress update of this download, so each notify keeps the same
        // title and text and changes only the progress.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(OfflineMapsListActivity.this, CHANNEL_ID);
        mBuilder.setContentTitle(getString(R.string.downloading_region, regionName))
                .setContentText(getString(R.string.download_in_progress))
                .setSmallIcon(R.drawable.mapbox_logo_icon);

        OfflineManager offlineManager = OfflineManager.getInstance(this);
        offlineManager.createOfflineRegion(
                region.getDefinition(),
                region.getMetadata(),
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(final OfflineRegion offlineRegion) {
                        // Setting the state to active starts the download, and the observer set
                        // next receives its status updates.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                        // Show download progress in a notification through a download observer:
                        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {

                            // Set once an error or the tile limit is reported; after that, status
                            // updates stop reposting the notification those callbacks cancelled.
                            boolean isError = false;

                            @Override
                            public void onStatusChanged(OfflineRegionStatus status) {
                                // Example: 30 of 120 resources gives 25.0. With a required count
                                // of 0, the double division 0/0 gives NaN, and casting NaN to int
                                // yields a progress of 0.
                                double percentage = status.getRequiredResourceCount() >= 0
                                        ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                        0.0;
                                if (isError == false) {
                                    // Update the progress notification:
                                    mBuilder.setProgress(100, (int) percentage, false);
                                    // The region id, cast to int, is the notification id, so each
                                    // update replaces the same notification and cancel removes it.
                                    if (notificationManager != null)
                                        notificationManager.notify((int) offlineRegion.getID(), mBuilder.build());
                                }


                                //checking if the download has been completed
                                if (status.isComplete()) {
                                    // Download complete:
                                    Timber.d("Region downloaded successfully.");
                                    // On completion the progress notification is removed and the
                                    // result is broadcast, which refreshes the list if this screen
                                    // is resumed.
                                    if (notificationManager != null)
                                        notificationManager.cancel((int) offlineRegion.getID());
                                    sendDownloadCompletedBroadcast(getString(R.string.region_download_successfully, regionName));
                                } else if (status.isRequiredResourceCountPrecise()) {
                                    Timber.d("percentage: %s", String.valueOf(percentage));
                                }
                            }

                            @Override
                            public void onError(OfflineRegionError error) {
                                // Error encountered while downloading:
                                Timber.e("onError reason: %s", error.getReason());
                                Timber.e("onError message: %s", error.getMessage());
                                if (notificationManager != null)
                                    notificationManager.cancel((int) offlineRegion.getID());
                                isError = true;
                                // Errors use the same broadcast as success, so the list is
                                // refetched either way and only the message text tells them apart.
                                sendDownloadCompletedBroadcast(getString(R.string.an_error_occurred_while_downloading_the_region));
                            }

                            @Override
                            public void mapboxTileCountLimitExceeded(long limit) {
                                // Notify the user that the limit has been exceeded:
                                Timber.e("Mapbox tile count limit exceeded: %s", limit);
                                if (notificationManager != null)
                                    notificationManager.cancel((int) offlineRegion.getID());
                                isError = true;
                                sendDownloadCompletedBroadcast(getString(R.string.the_maximum_number_of_downloadable_tiles_has_been_reached));
                            }
                        });
                    }

                    // This runs when the region cannot be created; no notification has been posted
                    // yet, so nothing is cancelled.
                    @Override
                    public void onError(String error) {
                        // Notify the user through a broadcast:
                        Timber.e("ErrorDialog: %s", error);
                        sendDownloadCompletedBroadcast(getString(R.string.an_error_occurred_while_downloading_the_region));
                    }
                }
        );
    }

    /**
     * position is the adapter index captured when the row was tapped, and it is used as-is once
     * deletion finishes.
     */
    private void deleteRegion(OfflineRegion offlineRegion, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                @Override
                public void onDelete() {
                    progressBar.setVisibility(View.INVISIBLE);
                    adapter.removeRegion(position);
                    NewCommonFunctions.showCenterToast(OfflineMapsListActivity.this, getString(R.string.region_deleted), Toast.LENGTH_LONG);
                }

                @Override
                public void onError(String error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Timber.e("ErrorDialog: %s", error);
                    NewCommonFunctions.showCenterToast(OfflineMapsListActivity.this, error, Toast.LENGTH_LONG);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the region first and starts a fresh download from its definition and metadata only
     * after that succeeds; if deletion fails, nothing is downloaded.
     */
    private void reDownloadRegion(final OfflineRegion offlineRegion, final String regionName, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                @Override
                public void onDelete() {
                    progressBar.setVisibility(View.INVISIBLE);
                    // The row is removed at once; the new region shows up when the completion or
                    // error broadcast triggers a refetch, or on the next resume.
                    adapter.removeRegion(position);
                    startDownloadRegion(offlineRegion, regionName);
                }

                @Override
                public void onError(String error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Timber.e("ErrorDialog: %s", error);
                    NewCommonFunctions.showCenterToast(OfflineMapsListActivity.this, error, Toast.LENGTH_LONG);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClicked(View view, OfflineRegionUiStatus item, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.choose_action)).setMessage(getString(R.string.what_would_you_like_to_do_with_this_region))
                .setNeutralButton(getString(R.string.delete), (dialog, which) -> {
                    deleteRegion(item.getOfflineRegion(), position);
                }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        if (!item.isCompleted()) {
            alert.setPositiveButton(getString(R.string.resume), (dialog, which) -> {
                reDownloadRegion(item.getOfflineRegion(), item.getRegionName(),position);
            });
        }
        alert.show();
    }


    /**
     * The broadcastAction extra routes the intent inside the receiver, and MESSAGE carries the
     * text shown as a toast.
     */
    private void sendDownloadCompletedBroadcast(String message) {
        Intent broadcastIntent = new Intent("com.velnevel.fishhunter.broadcast")
                .putExtra("broadcastAction", "REGION_DOWNLOAD");
        broadcastIntent.putExtra("MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Any action other than REGION_DOWNLOAD is ignored.
     */
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("REGION_DOWNLOAD")) {
            fetchOfflineList();
            NewCommonFunctions.showCenterToast(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_SHORT);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver is created on each resume and stored in mReceiver, so onPause unregisters
        // that same instance.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                // Intents on this action that lack a broadcastAction extra are dropped.
                if (broadcastAction != null)
                    performBroadcastAction(context, intent, broadcastAction);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before fetching means a broadcast sent while the list is loading is still
        // received.
        registerReceiver();
        fetchOfflineList();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are not received; the refetch in onResume picks up any
        // change they reported.
        unregisterReceiver();

    }
}

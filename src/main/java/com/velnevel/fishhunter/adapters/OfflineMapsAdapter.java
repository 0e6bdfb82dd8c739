/*
 * Shows a list of offline map regions, each row with the region's name and its download
 * percentage. The name comes from the list item or, failing that, from the region's JSON metadata.
 * The percentage comes from a cached string or from an asynchronous status query whose result is
 * written back into the same item. Row clicks go to the listener with the item and its position,
 * and removeRegion deletes an item and animates its removal. Binding needs the Context captured in
 * onCreateViewHolder, so a row view must be created before any bind.
 */
package com.velnevel.fishhunter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.OfflineRegionUiStatus;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMapsAdapter extends RecyclerView.Adapter<OfflineMapsAdapter.MyViewHolder> {

    /**
     * The caller's list object is kept, not copied, and its items are changed in place as names
     * and percentages are resolved.
     */
    private List<OfflineRegionUiStatus> offlineRegionUiStatusList;
    /**
     * Key looked up in the JSON text stored as each region's metadata.
     */
    private static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    private OnItemClickListener clickListener;
    /**
     * Null until the first row view is created; bindData uses it for string formatting.
     */
    private Context context;

    public OfflineMapsAdapter(List<OfflineRegionUiStatus> offlineRegionUiStatusList, OnItemClickListener itemClickListener) {
        this.offlineRegionUiStatusList = offlineRegionUiStatusList;
        this.clickListener = itemClickListener;
    }

    // Bind the region data to the item views
    public void bindData(final MyViewHolder holder, int position) {


        // The name is resolved once and stored on the item, so later binds of the same item skip
        // the JSON parse.
        final OfflineRegionUiStatus offlineRegionUiStatus = offlineRegionUiStatusList.get(position);
        if (!CommonFunctions.checkForNonEmptyAndNonNullString(offlineRegionUiStatus.getRegionName())) {
            offlineRegionUiStatus.setRegionName(getRegionNameFromMetaData(offlineRegionUiStatus.getOfflineRegion().getMetadata()));
        }
        holder.tvRegionName.setText(offlineRegionUiStatus.getRegionName());

        // A cached percentage is shown directly; otherwise the row shows 0 while an asynchronous
        // status query fills in the real value.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(offlineRegionUiStatus.getPercentageString()))
            holder.tvProgressStatus.setText(context.getString(R.string.percentage_completed, offlineRegionUiStatus.getPercentageString()));
        else {
            holder.tvProgressStatus.setText(context.getString(R.string.percentage_completed, "0"));
            offlineRegionUiStatus.getOfflineRegion().getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                @Override
                public void onStatus(OfflineRegionStatus status) {
                    // A zero required count gives 0.0 instead of dividing by zero; 30 of 120
                    // resources gives 25.0, formatted with one decimal in the default locale.
                    double percentage = status.getRequiredResourceCount() > 0
                            ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                            0.0;
                    String percentageString = String.format("%.1f",
                            percentage);
                    offlineRegionUiStatus.setPercentageString(percentageString);
                    // Completion is only ever set to true here, never cleared.
                    if (status.isComplete())
                        offlineRegionUiStatus.setCompleted(true);
                    // The holder may have been recycled for another item while the query ran, so
                    // the text is updated only if it still shows this same object, compared by
                    // reference.
                    int holderPosition = holder.getAdapterPosition();
                    if (holderPosition != RecyclerView.NO_POSITION
                            && offlineRegionUiStatusList.get(holderPosition) == offlineRegionUiStatus)
                        holder.tvProgressStatus.setText(context.getString(R.string.percentage_completed, percentageString));
                }

                @Override
                public void onError(String error) {

                }


            });
        }
    }

    /**
     * Decodes the bytes with the platform default charset and returns "N/A" when the JSON is
     * invalid or lacks the name key.
     */
    private String getRegionNameFromMetaData(byte[] metadata) {
        try {
            JSONObject jsonObject = new JSONObject(new String(metadata));
            if (jsonObject.has(JSON_FIELD_REGION_NAME))
                return jsonObject.getString(JSON_FIELD_REGION_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "N/A";
    }

    // Create new views
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_offline_maps_list, parent, false);
        // Captured here because the adapter's constructor receives no Context.
        context = itemView.getContext();

        return new MyViewHolder(itemView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        bindData(holder, position);
    }

    /**
     * Holds the two text views of a row and registers itself as the row's click handler.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvRegionName, tvProgressStatus;

        public MyViewHolder(View view) {
            super(view);
            tvRegionName = view.findViewById(R.id.tvRegionName);
            tvProgressStatus = view.findViewById(R.id.tvProgressStatus);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the item was removed or the layout is pending, so the click is
            // ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            clickListener.onItemClicked(v, offlineRegionUiStatusList.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return offlineRegionUiStatusList.size();
    }

    public interface OnItemClickListener {
        void onItemClicked(View v, OfflineRegionUiStatus offlineRegionUiStatus, int position);
    }

    /**
     * pos must be a valid index; the item is removed from the shared list before notifying, so the
     * RecyclerView animates only that row.
     */
    public void removeRegion(int pos) {
        offlineRegionUiStatusList.remove(pos);
        notifyItemRemoved(pos);
    }
}

/*
 * Fills a grid with the entries of AppInstanceData.allImagesThumbList, with one SonarImageFetcher
 * loading and caching every cell. onCreate must run first, since it builds the fetcher that
 * onCreateView's grid and adapter rely on. The lifecycle methods steer the fetcher: it is paused
 * while flinging, told to exit tasks early from onPause until onResume, has its cache flushed on
 * pause and closed on destroy.
 */
package com.velnevel.fishhunter.SonarImageGrid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;

/**
 * Grid of the sonar image thumbnails listed in AppInstanceData.allImagesThumbList (the list that
 * SonarImageListViewActivity shows as rows), loaded by a SonarImageFetcher. The grid is built in
 * code, as many columns as fit the big-thumbnail size.
 */
public class SonarImageGridFragment extends Fragment {

    private static final String IMAGE_CACHE_DIR = "thumbs";

    private int mImageThumbSize;
    private SonarImageFetcher mImageFetcher;
    private ImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One pixel size drives the fetcher's target size, the column width and each cell's
        // height.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);

        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // The memory cache share is set to 0.25 before the cache is attached below.
        cacheParams.setMemCacheSizePercent(0.25f);

        mImageFetcher = new SonarImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = new GridView(getActivity());
        gridView.setColumnWidth(mImageThumbSize);
        // Columns of mImageThumbSize are fitted, then stretched over the leftover width: 1080 px
        // with 300 px thumbs gives 3 columns of 360 px, spacing aside.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        // Pause image loading while the grid is flinging
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mImageFetcher.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return gridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // The adapter reads the static list on each call, so this refresh shows changes made while
        // paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause left by a fling is lifted before the fetcher is told to exit tasks early and its
        // cache is flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AppInstanceData.allImagesThumbList.length;
        }

        @Override
        public Object getItem(int position) {
            return AppInstanceData.allImagesThumbList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;
            // A null convertView gets a new cell; a recycled one is kept and only given a new
            // load.
            if (convertView == null) {
                imageView = new SonarRecyclingImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Width follows the stretched column and height stays at mImageThumbSize;
                // CENTER_CROP fills the cell by cropping.
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, mImageThumbSize));
            } else {
                imageView = (ImageView) convertView;
            }
            mImageFetcher.loadImage(AppInstanceData.allImagesThumbList[position], imageView);
            return imageView;
        }
    }
}

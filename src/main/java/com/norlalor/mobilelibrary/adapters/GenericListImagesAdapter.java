/*
 * Extends the generic list adapter so that list items can show thumbnails loaded through Universal
 * Image Loader. The constructor configures the shared ImageLoader singleton and builds one
 * DisplayImageOptions set that both loadImage variants reuse. loadImage binds an item's thumbnail
 * URL to an ImageView. The variant that takes a ProgressBar attaches two listeners: one shows the
 * bar only while a download is part-way done, and the other hides it once loading completes, fails
 * or is cancelled.
 */
package com.norlalor.mobilelibrary.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.core.data.Imageable;
import com.norlalor.mobilelibrary.core.data.interfaces.Idable;
import com.norlalor.mobilelibrary.core.data.interfaces.Searchable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.URIable;

import java.io.IOException;
import java.util.List;

/**
 * List adapter that uses and assumes images are the content
 *
 */
public abstract class GenericListImagesAdapter<
		ItemList extends List<ItemType> & URIable & Fetchable,
		ItemType extends Imageable & Searchable & Fetchable & Idable>
		extends GenericListAdapter<ItemList, ItemType> {

	/**
	 * Built once in the constructor and passed to every displayImage call, so all thumbnails share
	 * the same placeholders and caching.
	 */
	DisplayImageOptions options;

	public GenericListImagesAdapter(Context new_context, Bundle new_state, OnAdapterLoadedListener new_listener) {
		super(new_context, new_state, new_listener);

		// This writes into the caller's bundle after super has already copied that bundle into the
		// adapter's state. If the canonical path cannot be resolved, the key is simply left unset.
		try {
			new_state.putString("cachePath", new_context.getCacheDir().getCanonicalPath());
		} catch (IOException e) {

		}

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(new_context).build();
		ImageLoader.getInstance().init(config);

		// One drawable serves for loading, empty URI and failure. RGB_565 stores two bytes per
		// pixel with no alpha, half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_icons) // resource, uri or drawable
				.showImageForEmptyUri(R.drawable.img_icons)
				.showImageOnFail(R.drawable.img_icons)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public Fragment getFragment(int position) {
		return super.getFragment(position);
	}

	protected void loadImage(final ItemType item, final ImageView imageView, final ProgressBar spinner) {
		ImageLoader.getInstance().displayImage(item.getThumbUrl(), imageView, options,
				new NorlalorImageLoadingListener(spinner),
				new SpinnerProgressListener(spinner));
	}

	/**
	 * This variant gives no progress feedback, so only the placeholder image signals that loading
	 * is under way.
	 */
	protected void loadImage(final ItemType item, final ImageView imageView) {
		ImageLoader.getInstance().displayImage(item.getThumbUrl(), imageView, options);
	}

	static class SpinnerProgressListener implements ImageLoadingProgressListener {
		ProgressBar spinner;

		public SpinnerProgressListener(ProgressBar spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			// The spinner shows only mid-transfer. With a total of 1000, a current of 500 shows
			// it, while 0 or 1000 hide it. A total of zero or less also always hides it.
			if (current > 0 && current < total) {
				spinner.setVisibility(View.VISIBLE);
			} else {
				spinner.setVisibility(View.GONE);
			}
		}
	}

	static class NorlalorImageLoadingListener implements ImageLoadingListener {

		ProgressBar spinner;

		public NorlalorImageLoadingListener(ProgressBar spinner) {
			this.spinner = spinner;
		}

		/**
		 * Nothing happens here, so the spinner keeps its previous visibility until the first
		 * progress update arrives.
		 */
		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			spinner.setVisibility(View.GONE);
		}
	}

}

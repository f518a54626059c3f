/*
 * Shows how the glasses' storage is divided between content kinds. A StorageWidget bar is fed one
 * segment per kind plus free space, and each kind also gets a labelled size. setStorageState
 * replaces the held StorageState, and the new numbers appear only at the next bindViewHolder,
 * which rebuilds the bar from scratch. Sizes arrive in KB, except free space, which arrives in
 * bytes.
 */
package com.zalrafen.phone.ride.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.StorageKeyWidget;
import com.zalrafen.phone.ride.widgets.StorageWidget;
import com.zalrafen.shared.events.fromGlasses.StorageState;

public class StorageDashboardRow implements IDashboardRow<StorageDashboardRow.ViewHolder> {
	public StorageState storageState;

	public static class ViewHolder extends DashboardRecyclerAdapter.DashboardViewHolder {
		public StorageKeyWidget freeStorage;
		public StorageWidget storageWidget;
		public StorageKeyWidget videoStorage;
		public StorageKeyWidget picturesStorage;
		public StorageKeyWidget musicStorage;
		public StorageKeyWidget mapsStorage;
		public StorageKeyWidget ridesStorage;
		public StorageKeyWidget routesStorage;

		public ViewHolder(View itemView) {
			super(itemView);

			storageWidget = (StorageWidget)itemView.findViewById(R.id.storageWidget);

			videoStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageVideos);
			picturesStorage = (StorageKeyWidget)itemView.findViewById(R.id.storagePictures);
			musicStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageMusic);
			mapsStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageMaps);
			ridesStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageRides);
			routesStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageRoutes);
			freeStorage = (StorageKeyWidget)itemView.findViewById(R.id.storageFree);
		}
	}

	public StorageDashboardRow(StorageState storageState) {
		this.storageState = storageState;
	}

	/**
	 * Replaces only the state. bindViewHolder is the only reader, so the row must be rebound
	 * before the change shows.
	 */
	public void setStorageState(StorageState storageState) {
		this.storageState = storageState;
	}

	@Override
	public void bindViewHolder(ViewHolder holder) {

		// Cleared first so a rebound or recycled holder does not keep old segments. With a null
		// state the bar stays empty, while the key labels keep whatever text they last showed.
		holder.storageWidget.clearStorageItems();

		if (storageState != null) {
			// Each segment pairs a size in KB with its color, added in this order: pictures,
			// movies, maps, music, routes, rides, free.
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.picturesSizeKB,R.color.storagePictures));
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.moviesSizeKB,R.color.storageMovies));
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.mapsSizeKB,R.color.storageMaps));
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.musicSizeKB,R.color.storageMusic));
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.routesSizeKB,R.color.storageRoutes));
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.ridesSizeKB,R.color.storageRides));
			// The bar is in KB like the other fields; the free space comes in bytes.
			holder.storageWidget.addItem(new StorageWidget.StorageItem(storageState.freeSpaceBytes / 1024,R.color.storageFree));

			// The KB fields are multiplied by 1024 because humanReadableByteCount is given bytes
			// here. Example: 2048 KB is passed as 2097152 bytes.
			holder.videoStorage.setDataText(UIUtils.humanReadableByteCount(storageState.moviesSizeKB * 1024));
			holder.picturesStorage.setDataText(UIUtils.humanReadableByteCount(storageState.picturesSizeKB * 1024));
			holder.musicStorage.setDataText(UIUtils.humanReadableByteCount(storageState.musicSizeKB * 1024));
			holder.mapsStorage.setDataText(UIUtils.humanReadableByteCount(storageState.mapsSizeKB * 1024));
			holder.ridesStorage.setDataText(UIUtils.humanReadableByteCount(storageState.ridesSizeKB * 1024));
			holder.routesStorage.setDataText(UIUtils.humanReadableByteCount(storageState.routesSizeKB * 1024));
			// Free space is already in bytes, so it is passed without conversion.
			holder.freeStorage.setDataText(UIUtils.humanReadableByteCount(storageState.freeSpaceBytes));
		}
	}

	@Override
	public ViewHolder createViewHolder(ViewGroup parent) {
		View itemView = LayoutInflater.from(parent.getContext())
		                              .inflate(R.layout.row_storage_dashboard, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public int getItemType() {
		return 2;
	}

}

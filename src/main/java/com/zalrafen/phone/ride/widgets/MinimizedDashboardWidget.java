/*
 * Shows a compact glasses dashboard: battery, free storage and a sensor count, the connection
 * state, and a remark about a glasses update or a media download. Bluetooth status changes and
 * media events are posted to the view's thread and reach statusChangedOnMainThread. It sets the
 * icons, spinner and alphas, then calls updateOtaStatus, which picks the remark and either shrinks
 * the stat items to make room or restores them. Glasses API updates refresh the three stat items
 * through the onGlasses*Changed methods. Touches scale the view down on press and report a click
 * on release only if the pointer stayed inside the pressed bounds.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.managers.IGlassesManager;
import com.zalrafen.phone.ride.managers.IMediaManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.MediaManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.StorageState;

import java.util.List;
import java.util.Set;

public class MinimizedDashboardWidget extends FrameLayout implements GlassesManager.GlassesApiUpdatedListener, MediaManager.MediaListener, GlassesManager.GlassesVersionAvailableListener, GlassesManager.OtaStateChangedListener, View.OnTouchListener, IBluetoothCallback {

	/**
	 * Alpha given to the stats container while not connected. At 0.0 the container is fully
	 * transparent, yet it stays VISIBLE and keeps its layout space.
	 */
	public static final float DIMMED_ALPHA=0.0f;

	/**
	 * Cast to int and passed to sendOtaDoneToGlasses in the FINISHED state; 60000 fits in an int,
	 * so the cast loses nothing.
	 */
	public static final long FINISHED_UPDATE_TIMEOUT=60000;

	public SubtitledText batteryState;
	public SubtitledText storageState;
	public SubtitledText sensorsState;

	public View dashboardElementsContainer;

	public SubtitledText remarksText;

	public SubtitledText notConnectedLabel;

	public CustomProgressBar progressBar;

	public ImageView glassesStatusBackgroundImage;
	public ImageView glassesStatusImage;

	/**
	 * Set by statusChangedOnMainThread with notConnectedAlpha as a pair: 1 and 0 when connected,
	 * DIMMED_ALPHA and 1 otherwise. So either the stats or the not-connected label is seen, not
	 * both.
	 */
	public float dashboardContainerAlpha;

	public float notConnectedAlpha;


	public interface OnDashboardClickedListener {
		void onDashboardClicked();
	}

	public interface OnDashboardFriendsClickedListener {
		void onDashboardFriendsClicked();
	}

	public OnDashboardClickedListener listener;

	public OnDashboardFriendsClickedListener friendsListener;

	public ImageView friendsIcon;
	public TextView friendsText;
	public View friendsView;

	/**
	 * Bounds of the touched view in its parent's coordinates, captured on ACTION_DOWN. It is
	 * cleared once the pointer leaves them, and a null value on ACTION_UP suppresses the click.
	 */
	public Rect rect;

	public MinimizedDashboardWidget(Context context) {
		super(context);
		init(context);
	}

	public MinimizedDashboardWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MinimizedDashboardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Every constructor ends here, and the ManagerFactory managers are dereferenced directly, so
	 * they must exist before this view is inflated or constructed.
	 */
	private void init(Context context) {
		// Inflated without attaching and then added, so the layout's root becomes the single child
		// of this FrameLayout.
		View v = LayoutInflater.from(context).inflate(R.layout.widget_minimized_dashboard, this, false);
		this.addView(v);

		// The media listener is registered while the view is attached to a window, unlike the
		// glasses and Bluetooth listeners, which are added in onResume and removed in onPause.

		batteryState = v.findViewById(R.id.stateBattery);
		storageState = v.findViewById(R.id.stateStorage);
		sensorsState = v.findViewById(R.id.stateSensors);
		progressBar = v.findViewById(R.id.progressConnecting);
		progressBar.setVisibility(View.INVISIBLE);
		glassesStatusImage = v.findViewById(R.id.imgGlassesStatus);
		glassesStatusBackgroundImage = v.findViewById(R.id.imgGlassesStatusBackground);
		notConnectedLabel = v.findViewById(R.id.txtNotConnected);
		remarksText = v.findViewById(R.id.txtRemarks);
		dashboardElementsContainer = v.findViewById(R.id.layoutDashboardElementsContainer);
		dashboardElementsContainer.setVisibility(View.VISIBLE);
		// The widget starts with the disconnected look, dimmed stats and an opaque label, until
		// onResume replays the real Bluetooth status.
		dashboardContainerAlpha = DIMMED_ALPHA;
		notConnectedAlpha = 1.0f;
		dashboardElementsContainer.setAlpha(dashboardContainerAlpha);
		notConnectedLabel.setAlpha(notConnectedAlpha);

		friendsIcon = v.findViewById(R.id.imgLiveFriends);
		friendsText = v.findViewById(R.id.txtLiveFriends);
		friendsView = v.findViewById(R.id.liveFriends);
		friendsView.setVisibility(View.VISIBLE);

		setOnTouchListener(this);

		// Not animated, so the first remark and item scales are applied at once, with no
		// transition on first display.
		updateOtaStatus(false);
	}

	/**
	 * Last OTA state accepted by updateOtaStatus. It only serves to log a state once instead of on
	 * every refresh; the comparison relies on OtaState.equals.
	 */
	public OtaState previousOtaState;
	/**
	 * Builds the remark from the manager's current OTA state, lets an active media download
	 * override it, then scales the items and drives the spinner. The animate flag is false only
	 * from init; every event-driven call animates.
	 */
	private void updateOtaStatus(boolean animate) {
		String mainText = getContext().getResources().getString(R.string.raptor_update_available);
		String subText = getContext().getResources().getString(R.string.tap_to_start);
		boolean relevant = false;
		boolean inProgress = false;

		GlassesVersion availableVersion = ManagerFactory.glassesManager.getOtaGlassesVersionAvailable();
		OtaState otaState = ManagerFactory.glassesManager.getOtaState();
		// Compared against the state saved below, so repeated refreshes with an unchanged state do
		// not flood the log.
		boolean shouldReport = (previousOtaState == null || !previousOtaState.equals(otaState));
		if (shouldReport) {
			PhoneLog.d(getContext(),"OTA", "dashboardWidget#updateOtaStatus received otaState="+otaState,
					null);
		}

		// A missing state is treated as IDLE, giving the "update available / tap to start" text. A
		// state whose serviceState is null returns early instead, leaving the remark, scales and
		// previousOtaState as they were.
		if (otaState == null) {
			otaState = new OtaState();
			otaState.serviceState = OtaState.ServiceState.IDLE;
		} else if (otaState.serviceState == null) {
			return;
		}

		previousOtaState = otaState;
		int progress = otaState.precentage;
		// the OTA remark is shown only when an update is available and the glasses are connected
		relevant = availableVersion != null && ManagerFactory.glassesManager.isGlassesConnected();
		// Only INSTALLING forces the remark away even when an update is available; the other
		// states keep relevant as computed above.
		switch (otaState.serviceState) {
			case IDLE:
			case READY_TO_DOWNLOAD: {
				mainText = getContext().getResources().getString(R.string.raptor_update_available);
				subText = getContext().getResources().getString(R.string.tap_to_start);
				break;
			}
			// For example, precentage 42 gives the downloading text followed by " (42%)".
			// DOWNLOADING is the only state that sets inProgress, so it alone starts the
			// indeterminate spinner below.
			case DOWNLOADING: {
				mainText = getContext().getResources().getString(R.string.raptor_update_downloading) + " (" + otaState.precentage + "%)";
				subText = null;
				inProgress = true;
				break;
			}
			case READY_TO_INSTALL: {
				mainText = getContext().getResources().getString(R.string.raptor_update_ready);
				subText = null;
				break;
			}
			case INSTALLING: {
				mainText = null;
				subText = null;
				relevant = false;
				break;
			}
			case FAILED: {
				mainText = getContext().getResources().getString(R.string.raptor_update_failed);
				subText = null;
				break;
			}
			case FINISHED: {
				// This runs on every call made while the state stays FINISHED, which includes each
				// Bluetooth or media refresh, not only the change into FINISHED.
				ManagerFactory.glassesManager.sendOtaDoneToGlasses((int) FINISHED_UPDATE_TIMEOUT);
				mainText = getContext().getResources().getString(R.string.raptor_update_successfully);
				subText = null;
				break;
			}
		}
		IMediaManager mediaManager= ManagerFactory.mediaManager;
		// A media download replaces the OTA text. The remark then shows whenever the glasses are
		// connected, even with no update available, and the not-connected label mirrors the
		// download. For example, a progress of 30 gives the progress title followed by " 30%".
		// Without a download, updateTitleTexts restores the label.
		if (mediaManager.isDownloadInProgress()) {
			relevant=isConnected();
			mainText = getContext().getResources().getString(R.string.downloading_new_media);
			subText = getContext().getResources().getString(R.string.progress_title) + " "+ mediaManager.getDownloadProgress() + "%";
			progress = mediaManager.getDownloadProgress();
			notConnectedLabel.setText(R.string.downloading_new_media);
			notConnectedLabel.setSubtitleText(subText);
		} else {
			updateTitleTexts();
		}

		remarksText.setText(mainText);
		remarksText.setSubtitleText(subText);

		// When shown, the remark takes full scale, the stat items shrink to 0.75 and the container
		// and label are offset by 24dp. Otherwise the remark is scaled to 0, which hides it, and
		// everything returns to its normal size and place.
		if (relevant) {
			UIUtils.setScaleAndTranslate(remarksText, 1, 0, 0, animate);

			UIUtils.setScaleAndTranslate(batteryState, 0.75f, 0, 0, animate);
			UIUtils.setScaleAndTranslate(sensorsState, 0.75f, 0, 0, animate);
			UIUtils.setScaleAndTranslate(storageState, 0.75f, 0, 0, animate);
			UIUtils.setScaleAndTranslate(dashboardElementsContainer, 1, 0, UIUtils.dpToPixels(getContext(),24), animate);
			UIUtils.setScaleAndTranslate(notConnectedLabel, 0.75f, 0, UIUtils.dpToPixels(getContext(),24), animate);
		} else {
			UIUtils.setScaleAndTranslate(remarksText, 0, 0, 0, animate);

			UIUtils.setScaleAndTranslate(batteryState, 1, 0, 0, animate);
			UIUtils.setScaleAndTranslate(sensorsState, 1, 0, 0, animate);
			UIUtils.setScaleAndTranslate(storageState, 1, 0, 0, animate);
			UIUtils.setScaleAndTranslate(dashboardElementsContainer, 1, 0, 0, animate);
			UIUtils.setScaleAndTranslate(notConnectedLabel, 1, 0, 0, animate);
		}

		if (inProgress) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.start();
		} else {
			// The spinner stays visible while Bluetooth is still connecting, so the connecting
			// indicator started by statusChangedOnMainThread is not hidden by an OTA refresh.
			if (ManagerFactory.getBtService().getConnectionStatus() != AndroidBtRfClientChannel.eConnectionStatus.Connecting) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			progressBar.setStyle(1);
		}
	}

	public boolean isConnected() {
		return ManagerFactory.glassesManager.isGlassesConnected();
	}

	/**
	 * Sets the not-connected label text. OTA wording is used only while an update downloads or
	 * installs and the glasses are disconnected. Otherwise the label asks to connect or to
	 * configure, depending on hasConfiguredGlasses; when connected the label has alpha 0 anyway.
	 */
	private void updateTitleTexts() {
		OtaState otaState = ManagerFactory.glassesManager.getOtaState();

		boolean hasConfiguredGlasses = ManagerFactory.glassesManager.hasConfiguredGlasses();
		boolean glassesConnected = ManagerFactory.glassesManager.isGlassesConnected();
		boolean installingOta = (otaState!=null && OtaState.ServiceState.INSTALLING.equals(otaState.serviceState));
		boolean downloadingOta = (otaState!=null && OtaState.ServiceState.DOWNLOADING.equals(otaState.serviceState));

		if ((!downloadingOta && !installingOta) || glassesConnected) {
			if (hasConfiguredGlasses) {
				notConnectedLabel.setTextColor(getResources().getColor(R.color.phoneOrange));
				notConnectedLabel.setText(R.string.not_connected_to_glasses);
				notConnectedLabel.setSubtitleText(R.string.click_here_to_connect);
			} else {
				notConnectedLabel.setTextColor(getResources().getColor(R.color.phoneOrange));
				notConnectedLabel.setText(R.string.no_glasses_title);
				notConnectedLabel.setSubtitleText(R.string.click_here_to_configure);
			}

		} else {
			notConnectedLabel.setTextColor(getResources().getColor(R.color.phoneDarkGray));

			int countdown = ManagerFactory.glassesManager.getOtaCountdownSeconds();
			notConnectedLabel.setText(getContext().getResources().getString(installingOta ? R.string.installing_update : R.string.downloading_update));
			// A negative countdown shows the support subtitle; zero or more shows the installing
			// subtitle.
			if (countdown < 0) {
				notConnectedLabel.setSubtitleText(R.string.check_support_online_widget);
			} else {
				notConnectedLabel.setSubtitleText(R.string.installing_update_subtitle);
			}
		}
	}

	/**
	 * Refreshes the label, registers for Bluetooth and glasses events, then replays the current
	 * connection status and glasses data, so the view is current without waiting for the next
	 * event. Each call must be paired with onPause, which removes both registrations.
	 */
	public void onResume() {
		updateTitleTexts();
		ManagerFactory.getBtService().addCallback(this);
		ManagerFactory.glassesManager.addListener(this);
		StatusChanged(ManagerFactory.getBtService().getConnectionStatus(), "");
		glassesApiUpdated();
	}

	public void onPause(){
		ManagerFactory.glassesManager.removeListener(this);
		ManagerFactory.getBtService().removeCallback(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ManagerFactory.mediaManager.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		ManagerFactory.mediaManager.removeListener(this);
		super.onDetachedFromWindow();
	}

	/**
	 * May be called off the main thread, so the work is posted to this view's handler and runs
	 * after messages already queued.
	 */
	@Override
	public void StatusChanged(final AndroidBtRfClientChannel.eConnectionStatus status, final String str) {
		post(new Runnable() {
			@Override
			public void run() {
				statusChangedOnMainThread(status, str);
			}
		});
	}

	/**
	 * A status without a case leaves the saved alphas unchanged, but they are still reapplied and
	 * the OTA remark is still refreshed.
	 */
	public void statusChangedOnMainThread(AndroidBtRfClientChannel.eConnectionStatus status, String str) {
		switch (status){
			case Connected:
				progressBar.stop();
				progressBar.setVisibility(View.INVISIBLE);
				dashboardContainerAlpha = 1.0f;
				notConnectedAlpha = 0.0f;
				glassesStatusImage.setImageResource(R.drawable.ic_glasses_connected);
				glassesStatusBackgroundImage.setImageResource(R.drawable.bg_glasses_connected);
				break;
			case Connecting:
				// The connecting spinner is not started during a media download; updateOtaStatus
				// handles the remark for that case.
				if (!ManagerFactory.mediaManager.isDownloadInProgress()) {
					progressBar.setStyle(1);
					progressBar.setIndeterminate(true);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.start();
				}
				dashboardContainerAlpha = DIMMED_ALPHA;
				notConnectedAlpha = 1.0f;
				glassesStatusImage.setImageResource(R.drawable.ic_glasses_not_connected);
				glassesStatusBackgroundImage.setImageResource(R.drawable.bg_glasses_not_connected);
				break;
			case Disconnected:
				progressBar.stop();
				progressBar.setVisibility(View.INVISIBLE);
				dashboardContainerAlpha = DIMMED_ALPHA;
				notConnectedAlpha = 1.0f;
				glassesStatusImage.setImageResource(R.drawable.ic_glasses_not_connected);
				glassesStatusBackgroundImage.setImageResource(R.drawable.bg_glasses_not_connected);
				break;
		}
		dashboardElementsContainer.setAlpha(dashboardContainerAlpha);
		notConnectedLabel.setAlpha(notConnectedAlpha);
		updateOtaStatus(true);
	}

	/**
	 * For example, precentage 87 is shown as "87%", where "%%" is the literal percent sign. A null
	 * state or disconnected glasses show n/a in the disabled colour.
	 */
	public void onGlassesBatteryChanged(BatteryState btr) {

		boolean connected = btr!=null && isConnected();
		if (connected) {
			batteryState.setText(String.format("%d%%", btr.precentage));
			batteryState.setSubtitleText(btr.isCharging ? R.string.charging: R.string.battery);
		} else {
			batteryState.setText(R.string.na);
			batteryState.setSubtitleText(R.string.battery);
		}
		batteryState.setTextColor(getResources().getColor(connected? R.color.phoneBlack : R.color.phoneDisabledColor));
	}

	/**
	 * Configured and connected sensors are counted separately. For example, three devices with two
	 * configured and one connected show "1/2". The colour depends on the configured count, so a
	 * connected set with none configured shows a grey "0/0".
	 */
	public void onGlassesSensorsChanged(BleDevicesState devices) {
		boolean connected = devices!=null && isConnected();
		int connectedSensors = 0;
		int sensorsCount = 0;
		if (connected) {
			for (BleDeviceState ds : devices.devices) {
				sensorsCount += ds.isConfigured?1:0;
				connectedSensors += ds.state== BleDeviceState.DeviceState.CONNECTED?1:0;
			}
			sensorsState.setText(String.format("%d/%d", connectedSensors, sensorsCount));
		} else {
			sensorsState.setText(R.string.na);
		}
		sensorsState.setTextColor(getResources().getColor(sensorsCount>0? R.color.phoneBlack : R.color.phoneDisabledColor));
	}

	/**
	 * Free space is formatted by humanReadableByteCount; a null state or disconnected glasses show
	 * n/a.
	 */
	public void onGlassesStorageChanged(StorageState storage) {
		boolean connected = storage!=null && isConnected();
		storageState.setText(connected? UIUtils.humanReadableByteCount(storage.freeSpaceBytes):getResources().getString(R.string.na));
		storageState.setTextColor(getResources().getColor(connected? R.color.phoneBlack : R.color.phoneDisabledColor));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				UIUtils.animate(this).scaleX(0.9f).scaleY(0.9f).setDuration(150).setListener(null);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE: {
				UIUtils.animate(this).scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(null);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (rect==null) break;
				// Event coordinates are relative to v, so adding its left and top converts them to
				// the parent space of rect. For example, a view at (10,20) with size 100x50 gives
				// rect (10,20,110,70); a touch at x=105 maps to 115, which is outside, so the view
				// resets and the release will not click.
				if (!rect.contains(v.getLeft()+(int) event.getX(), v.getTop()+(int) event.getY())) {
					UIUtils.animate(this).scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(null);
					rect=null;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				UIUtils.animate(this).scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(null);
				if (rect!=null && listener != null) {
					listener.onDashboardClicked();
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void glassesApiUpdated() {
		IGlassesManager manager = ManagerFactory.glassesManager;
		onGlassesBatteryChanged(manager.getBatteryState());
		onGlassesSensorsChanged(manager.getBleDevicesState());
		onGlassesStorageChanged(manager.getStorageState());
	}

	@Override
	public void onMediaChanged() {
	}

	@Override
	public void mediaRequireToDownload(List<MediaData> list) {
		post(new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		});
	}

	@Override
	public void mediaDeleted(Set<MediaData> list) {

	}

	@Override
	public void mediaStateChanged(MediaManager.MediaDownloadState mediaDownloadState) {
		post(new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		});
	}

	@Override
	public void downloadProgress(MediaData mediaData) {
		post(new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		});

	}

	@Override
	public void downloadCompleted(MediaData mediaData) {
		post(new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		});

	}

	/**
	 * Reuses the Bluetooth status path so that media changes redraw the spinner, alphas and remark
	 * together.
	 */
	private void updateStatus() {
		StatusChanged(ManagerFactory.getBtService().getConnectionStatus(), "");
	}

	@Override
	public void updateAvailable(GlassesVersion version) {
		updateOtaStatus(true);
	}

	@Override
	public void onOtaStateChanged(OtaState state) {
		updateOtaStatus(true);
	}

	@Override
	public void onOtaInstallationCountdownChanged(int countdown) {
		updateOtaStatus(true);
	}

	/**
	 * Calling this again replaces both listeners. The friends click handler calls the
	 * friendsListener passed to this call.
	 */
	public void setOnDashboardClickedListener(OnDashboardClickedListener listener, OnDashboardFriendsClickedListener friendsListener) {
		this.listener = listener;
		this.friendsListener = friendsListener;

		friendsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				friendsListener.onDashboardFriendsClicked();
			}
		});
	}


	/**
	 * One tint is shared by the icon and the text. Visibility follows the global friends flag
	 * rather than enabled; INVISIBLE keeps the row's layout space.
	 */
	public void updateLiveFriendsUI(boolean enabled, String liveFriendsStatus) {
		if (friendsView == null) return;
		friendsText.setText(liveFriendsStatus);
		int liveFriendsIconTint = ContextCompat.getColor(getContext(), enabled ? R.color.phoneBlue : R.color.phoneGrayedOutTextColor);
		ImageViewCompat.setImageTintList(friendsIcon, ColorStateList.valueOf(liveFriendsIconTint));
		friendsText.setTextColor(liveFriendsIconTint);
		if (ZalrafenApi.getAreFriendsEnabled()){
			friendsView.setVisibility(VISIBLE);
		} else{
			friendsView.setVisibility(INVISIBLE);
		}
	}

	@Override
	public void deviceConnectionKeepFailing(int nextReconnectSec) {
	}

}

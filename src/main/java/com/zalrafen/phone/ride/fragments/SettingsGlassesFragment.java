/*
 * Shows camera settings for the glasses as a sectioned list of rows, and sends each choice to the
 * glasses while saving it in phone preferences. onCreateView inflates the layout and calls
 * createDashboardRecyclerView, which wraps a DashboardRecyclerAdapter in a
 * SimpleSectionedRecyclerAdapter and fills it through updateRecyclerView. Each add...Rows method
 * appends one radio group to a shared row list, restores its saved choice from a stored enum
 * ordinal, and returns the index where the group starts, which becomes that group's section header
 * position. onResume and statusChanged both call checkCompatibility, which shows or hides the
 * incompatible layout.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.DashboardRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.GenericRadioButtonRow;
import com.zalrafen.phone.ride.adapters.GenericToggleButtonRow;
import com.zalrafen.phone.ride.adapters.IDashboardRow;
import com.zalrafen.phone.ride.adapters.RadioButtonRowsGroup;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.capabilities.CameraModesCapability;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.shared.events.toGlasses.CameraModeRequestEvent;

import java.util.ArrayList;
import java.util.List;

public class SettingsGlassesFragment extends BaseFragment {
//<editor-fold desc="Members">
	public static final String TAG = "EvsFriendsManager";

	//Recycler view
	public RecyclerView recyclerView;
	/**
	 * Holds the flat row list, while sectionedAdapter wraps it and is the adapter set on the
	 * RecyclerView, so the section start indexes count rows in this list and not header positions.
	 */
	public DashboardRecyclerAdapter adapter;
	public SimpleSectionedRecyclerAdapter sectionedAdapter;

	//UI
	public View incompatibleLayout;

	//Caps
	public CameraModesCapability cameraModeCapability;

//</editor-fold>

//<editor-fold desc="Creation">

	/**
	 * The instance factory according to the data which this fragment gets
	 *
	 * @param id    the id this fragment is loaded with
	 * @param title the title this fragment got
	 * @return the instantiated fragment
	 */
	public static SettingsGlassesFragment newInstance(int id, String title) {
		// Stores id and title in the arguments bundle under the keys id and title, so they are
		// kept when the fragment is recreated and can be read through getArguments.
		SettingsGlassesFragment fragment = new SettingsGlassesFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

//</editor-fold>

//<editor-fold desc="Lifecycle">

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_friends, container, false);

		// init views
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

		// Kept in a field, but here it only supplies the version text for txtVersion;
		// checkCompatibility builds its own instance for the support check.
		cameraModeCapability = new CameraModesCapability();

		// Found here so that checkCompatibility, first run from onResume after onCreateView, has a
		// view to toggle.
		incompatibleLayout = UIUtils.findViewById(view, R.id.layoutNotCompatible);
		TextView txtVersion = (TextView) UIUtils.findViewById(view, R.id.txtVersion);
		txtVersion.setText(cameraModeCapability.getVersionAsString());

		// init adapters
		this.createDashboardRecyclerView();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checked on every resume, not only at creation, so the banner matches support when the
		// screen comes back.
		checkCompatibility();
	}

	@Override
	public boolean ignoreAnalyticsScreenSet() {
		return true;
	}

	@Override
	public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String deviceName) {
		// Every connection status change re-evaluates support; the status and device name
		// themselves are not used.
		checkCompatibility();
	}

//</editor-fold>

//<editor-fold desc="Compatibility">

	private void checkCompatibility() {
		// Shows incompatibleLayout when the capabilities manager reports CameraModesCapability as
		// unsupported, and hides it otherwise; the null checks skip the toggle while the field is
		// unset.
		if (!ManagerFactory.capabilitiesManager.isCapabilitySupported(new CameraModesCapability())) {
			if (incompatibleLayout != null) incompatibleLayout.setVisibility(View.VISIBLE);
		} else {
			if (incompatibleLayout != null) incompatibleLayout.setVisibility(View.GONE);
		}
	}
//</editor-fold>

//<editor-fold desc="Recycler view">

	private void createDashboardRecyclerView() {
		// Needs recyclerView to be already found in onCreateView. The inner adapter starts with an
		// empty list, and both adapters exist before updateRecyclerView sets rows and sections on
		// them.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// specify an adapter
		adapter = new DashboardRecyclerAdapter(getActivity(), new ArrayList<IDashboardRow>(), null);
		sectionedAdapter = new SimpleSectionedRecyclerAdapter(getActivity(), R.layout.section_dashboard,
				R.id.section_text, R.id.section_action, adapter);
		recyclerView.setAdapter(sectionedAdapter);

		updateRecyclerView();
	}

	private void updateRecyclerView() {
		// Rebuilds the whole row list from preferences on each call, and the order of rows fixes
		// where sections start. Example: outside production the toggle takes index 0, so cropping
		// starts at 1, video quality at 3 after two cropping rows, and photo quality at 7 after
		// four video rows; in production the starts are 0, 2 and 5.
		ArrayList<IDashboardRow> rows = new ArrayList<IDashboardRow>();

		//Download media automatically
		if (!ZalrafenApi.getIsProductionUrl(getContext())) {
			EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
			boolean downloadMediaAutomatically = prefs.getBoolean(EvsPhonePreferencesManager.Keys.DOWNLOAD_MEDIA_AUTOMATICALLY,
					false);

			rows.add(new GenericToggleButtonRow(R.string.download_media_automatically,
					R.string.download_media_automatically_description,
					downloadMediaAutomatically, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.DOWNLOAD_MEDIA_AUTOMATICALLY, b);
				}
			}));
		}

		int rowsIndexOfVideoCropping = addVideoCroppingRows(rows);
		int rowsIndexOfVideoQuality = addVideoQualityRows(rows);
		int rowsIndexOfPhotoQuality = addPhotoQualityRows(rows);

		// Rows are set before sections because each section start index points into this list.
		adapter.setItemsList(rows);

		List<SimpleSectionedRecyclerAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerAdapter.Section>();
		sections.add(new SimpleSectionedRecyclerAdapter.Section(rowsIndexOfVideoCropping, getResources().getString(R.string.menu_video_cropping), null));
		sections.add(new SimpleSectionedRecyclerAdapter.Section(rowsIndexOfVideoQuality, getResources().getString(R.string.menu_video_quality), null));
		sections.add(new SimpleSectionedRecyclerAdapter.Section(rowsIndexOfPhotoQuality, getResources().getString(R.string.menu_photo_quality), null));

		// Sized to the list so that toArray fills this array instead of allocating another.
		SimpleSectionedRecyclerAdapter.Section[] dummy = new SimpleSectionedRecyclerAdapter.Section[sections.size()];
		sectionedAdapter.setSections(sections.toArray(dummy));

		// Both adapters are notified because the rows and the section headers were both replaced.
		adapter.notifyDataSetChanged();
		sectionedAdapter.notifyDataSetChanged();
	}

	private int addVideoCroppingRows(ArrayList<IDashboardRow> rows) {
		int firstRowIndex = rows.size();
		EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
		// The saved tilt is an ordinal used to index CameraTilt.values(); when nothing is saved,
		// HIGH's ordinal is the default.
		CameraModeRequestEvent.CameraTilt tilt = CameraModeRequestEvent.CameraTilt.values()[prefs.getInt(EvsPhonePreferencesManager.Keys.CAMERA_TILT,
				CameraModeRequestEvent.CameraTilt.HIGH.ordinal())];

		RadioButtonRowsGroup group = new RadioButtonRowsGroup();

		final GenericRadioButtonRow roadRowRadioButton = new GenericRadioButtonRow(group,
				R.string.road,
				R.string.road_description,
				R.drawable.ic_road_cycling_angle);
		final GenericRadioButtonRow mtbRowRadioButton = new GenericRadioButtonRow(group,
				R.string.mtb,
				R.string.mtb_description,
				R.drawable.ic_mtb_cycling_angle);

		GenericRadioButtonRow.RadioButtonCheckedListener listener = new GenericRadioButtonRow.RadioButtonCheckedListener() {
			@Override
			public void radioChecked(GenericRadioButtonRow clickedRow, boolean isChecked) {
				if (isChecked) {
					// Acts only on the row that became checked. The identity check against the
					// road row sends true for road, which roadRadioChecked turns into HIGH, and
					// false for MTB, which becomes LOW.
					roadRadioChecked(clickedRow == roadRowRadioButton);
				}
			}
		};

		//Sets the first time item
		int checkedBtnId = tilt == CameraModeRequestEvent.CameraTilt.HIGH ? roadRowRadioButton.getId() : mtbRowRadioButton.getId();
		// A saved HIGH checks the road row and any other tilt checks MTB. The listeners are
		// attached only after this call.
		group.setChecked(checkedBtnId);

		//Add checked listener
		roadRowRadioButton.setCheckedListener(listener);
		mtbRowRadioButton.setCheckedListener(listener);

		//Add to list
		rows.add(roadRowRadioButton);
		rows.add(mtbRowRadioButton);

		// The road row's index becomes the start of the cropping section.
		return firstRowIndex;
	}

	private int addVideoQualityRows(ArrayList<IDashboardRow> rows) {
		EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
		CameraModeRequestEvent.VideoMode defaultMode = CameraModeRequestEvent.VideoMode.MODE_SOCIAL;
		// Falls back to MODE_SOCIAL's ordinal when no video quality has been saved.
		CameraModeRequestEvent.VideoMode currentQualityMode = CameraModeRequestEvent.VideoMode.values()[prefs.getInt(EvsPhonePreferencesManager.Keys.VIDEO_QUALITY,
				defaultMode.ordinal())];

		int firstRowIndex = rows.size();
		RadioButtonRowsGroup group = new RadioButtonRowsGroup();

		//Add rows
		final GenericRadioButtonRow socialVideoRow = new GenericRadioButtonRow(group,
				R.string.video_social_title,
				R.string.video_social_description,
				R.drawable.ic_video_social);

		final GenericRadioButtonRow hdHuawei = new GenericRadioButtonRow(group,
				R.string.video_hd_title,
				R.string.video_hd_details,
				R.string.video_hd_description,
				R.drawable.ic_video_hd);

		final GenericRadioButtonRow fullHdHuawei = new GenericRadioButtonRow(group,
				R.string.video_full_hd_title,
				R.string.video_full_hd_details,
				R.string.video_full_hd_description,
				R.drawable.ic_video_full_hd);

		// Declared final without a value so that the listener can capture it. It stays null in
		// production, and the listener, the switch and the listener setup each check for that.
		final GenericRadioButtonRow dualVideoRow;

		rows.add(socialVideoRow);
		rows.add(hdHuawei);
		rows.add(fullHdHuawei);

		if (!ZalrafenApi.getIsProductionUrl(getActivity())) {
			dualVideoRow = new GenericRadioButtonRow(group,
					R.string.video_dual_title,
					R.string.video_dual_description,
					R.drawable.ic_video_dual);

			rows.add(dualVideoRow);
		} else {
			dualVideoRow = null;
		}

		//Add listener
		GenericRadioButtonRow.RadioButtonCheckedListener listener = new GenericRadioButtonRow.RadioButtonCheckedListener() {
			@Override
			public void radioChecked(GenericRadioButtonRow clickedRow, boolean isChecked) {
				if (isChecked) {
					CameraModeRequestEvent event = new CameraModeRequestEvent();

					// Matches the checked row by id to pick the video mode: HD gives MODE_720,
					// full HD MODE_1080, social MODE_SOCIAL and dual MODE_720_AND_SOCIAL.
					if (clickedRow.getId() == hdHuawei.getId()) {
						event.videoMode = CameraModeRequestEvent.VideoMode.MODE_720;
					} else if (clickedRow.getId() == fullHdHuawei.getId()) {
						event.videoMode = CameraModeRequestEvent.VideoMode.MODE_1080;
					} else if (clickedRow.getId() == socialVideoRow.getId()) {
						event.videoMode = CameraModeRequestEvent.VideoMode.MODE_SOCIAL;
					} else if (dualVideoRow != null && clickedRow.getId() == dualVideoRow.getId()) {
						event.videoMode = CameraModeRequestEvent.VideoMode.MODE_720_AND_SOCIAL;
					}

					// Sending and saving happen only when the resulting videoMode is not
					// MODE_UNCHANGED. Video changes go through the static AndroidBtManagerService
					// call with the activity, whereas tilt and photo changes use getBtService().
					if (event.videoMode != CameraModeRequestEvent.VideoMode.MODE_UNCHANGED) {
						AndroidBtManagerService.sendMessageToGlasses(getActivity(), event);
						EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.VIDEO_QUALITY, event.videoMode.ordinal());
					}
				}
			}
		};

		//Default 'choose' checked item
		int defaultCheckedViewId = 0;

		// Maps the saved mode to its row id. Here 0 means no row was found.
		switch (currentQualityMode) {
			case MODE_1080:
				defaultCheckedViewId = fullHdHuawei.getId();
				break;
			case MODE_720:
				defaultCheckedViewId = hdHuawei.getId();
				break;
			case MODE_SOCIAL:
				defaultCheckedViewId = socialVideoRow.getId();
				break;
			case MODE_720_AND_SOCIAL:
				defaultCheckedViewId = dualVideoRow != null ? dualVideoRow.getId() : 0;
				break;
			default:
				break;
		}

		// Falls back to the social row when no row matched, for example a saved
		// MODE_720_AND_SOCIAL in production, where the dual row is absent, or a mode with no case.
		defaultCheckedViewId = defaultCheckedViewId == 0 ? socialVideoRow.getId() : defaultCheckedViewId;
		group.setChecked(defaultCheckedViewId);

		socialVideoRow.setCheckedListener(listener);
		hdHuawei.setCheckedListener(listener);
		fullHdHuawei.setCheckedListener(listener);

		if (dualVideoRow != null) {
			dualVideoRow.setCheckedListener(listener);
		}

		return firstRowIndex;
	}

	private int addPhotoQualityRows(ArrayList<IDashboardRow> rows) {
		EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
		// Falls back to NORMAL's ordinal when no picture quality has been saved.
		CameraModeRequestEvent.PictureMode currentQualityMode = CameraModeRequestEvent.PictureMode.values()[prefs.getInt(EvsPhonePreferencesManager.Keys.PICTURE_QUALITY,
				CameraModeRequestEvent.PictureMode.NORMAL.ordinal())];

		int firstRowIndex = rows.size();
		RadioButtonRowsGroup group = new RadioButtonRowsGroup();

		//Add rows
		final GenericRadioButtonRow normalPhoto = new GenericRadioButtonRow(group,
				R.string.picture_normal_title,
				R.string.picture_normal_description,
				R.drawable.ic_photo_normal);

		final GenericRadioButtonRow fullPhoto = new GenericRadioButtonRow(group,
				R.string.picture_full_title,
				R.string.picture_full_description,
				R.drawable.ic_photo_full);

		rows.add(normalPhoto);
		rows.add(fullPhoto);

		//Add listener
		GenericRadioButtonRow.RadioButtonCheckedListener listener = new GenericRadioButtonRow.RadioButtonCheckedListener() {
			@Override
			public void radioChecked(GenericRadioButtonRow clickedRow, boolean isChecked) {
				// Any checked row other than fullPhoto maps to NORMAL. The mode is saved first,
				// then sent through getBtService in a new CameraModeRequestEvent with pictureMode
				// set.
				if (isChecked) {
					CameraModeRequestEvent.PictureMode mode = CameraModeRequestEvent.PictureMode.NORMAL;
					if (clickedRow.getId() == fullPhoto.getId()) {
						mode = CameraModeRequestEvent.PictureMode.FULL;
					}

					//Save
					EvsPhonePreferencesManager.getInstance().putInt(EvsPhonePreferencesManager.Keys.PICTURE_QUALITY, mode.ordinal());

					//Update
					CameraModeRequestEvent event = new CameraModeRequestEvent();
					event.pictureMode = mode;
					getBtService().sendEventToGlasses(event);
				}
			}
		};

		//Default 'choose' checked item
		int defaultCheckedViewId = 0;

		// A saved mode other than NORMAL or FULL leaves the id at 0, which goes unchanged to
		// setChecked; this group has no fallback like the video group's.
		switch (currentQualityMode) {
			case NORMAL:
				defaultCheckedViewId = normalPhoto.getId();
				break;
			case FULL:
				defaultCheckedViewId = fullPhoto.getId();
				break;
			default:
				break;
		}

		group.setChecked(defaultCheckedViewId);

		normalPhoto.setCheckedListener(listener);
		fullPhoto.setCheckedListener(listener);

		return firstRowIndex;
	}

//</editor-fold>

//<editor-fold desc="Logic">

	/**
	 * Called when either road or mtb is clicked
	 *
	 * @param isRoad true for road, false for mtb
	 */
	private void roadRadioChecked(boolean isRoad) {
		// Turns the choice into a tilt, road HIGH and MTB LOW, and logs a camera_settings tap with
		// a road or off-road label. It then saves the tilt ordinal that addVideoCroppingRows reads
		// on the next rebuild, and sends the tilt to the glasses.
		CameraModeRequestEvent.CameraTilt tilt;
		if (isRoad) {
			tilt = CameraModeRequestEvent.CameraTilt.HIGH;
		} else {
			tilt = CameraModeRequestEvent.CameraTilt.LOW;
		}

		PhoneGAManager.triggerAction(PhoneGACategory.camera_settings,
				isRoad ? PhoneGALabel.camera_road : PhoneGALabel.camera_off_road,
				PhoneGAAction.button_tapped);

		EvsPhonePreferencesManager prefs = EvsPhonePreferencesManager.getInstance();
		prefs.putInt(EvsPhonePreferencesManager.Keys.CAMERA_TILT, tilt.ordinal());

		CameraModeRequestEvent event = new CameraModeRequestEvent();
		event.cameraTilt = tilt;
		getBtService().sendEventToGlasses(event);

	}

//</editor-fold>

}

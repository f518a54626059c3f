/*
 * Shows how many HD, downloaded and new media files the glasses report, in three storage rows, and
 * lets the user delete each group after a warning or open the media screen from the new-files row.
 * Two Bluetooth listeners are added in onResume and removed in onPause. A status change to
 * Connected sends a count request, and the count result fills the rows' text and enables or
 * disables their buttons. A glassesStorageState message schedules another count request three
 * seconds later. The last count is kept in newState, which supplies the number shown in the delete
 * warning.
 */
package com.zalrafen.phone.ride.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.FilesCountRequestAdapter;
import com.zalrafen.phone.ride.widgets.StorageManageView;
import com.zalrafen.shared.events.fromGlasses.FilesCountState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.FilesCountRequest;
import com.zalrafen.shared.events.toGlasses.StorageDeleteRequestEvent;

public class ManageStorageFragment extends BaseFragment implements FilesCountRequestAdapter.FileCountListener,
                                                                   BluetoothEventBus.BluetoothDataListener,
                                                                   StorageManageView.StorageActionsListener
{

    public static final String TAG = "ManageStorageFragment";
    /**
     * Recreated in every onResume with this fragment as its FileCountListener, and taken off the
     * bus again in onPause.
     */
    public FilesCountRequestAdapter bluetoothListener;
    public StorageManageView hdStorageView;
    public StorageManageView downloadedStorageView;
    public StorageManageView newStorageView;
    /**
     * Last count received. It stays null until onFilesCount first runs, and deleteActionClicked
     * reads it.
     */
    public FilesCountState newState;

    public ManageStorageFragment()
    {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_manage_storage, container, false);

        hdStorageView = view.findViewById(R.id.storageHD);
        downloadedStorageView = view.findViewById(R.id.storageDownloaded);
        newStorageView = view.findViewById(R.id.storageNew);

        // All three rows report to this one fragment, so the click handlers tell them apart by
        // comparing the row passed in against these fields.
        hdStorageView.setStorageActionsListener(this);
        downloadedStorageView.setStorageActionsListener(this);
        newStorageView.setStorageActionsListener(this);

        setHeaderEnabled(true, R.string.manage_storage, R.color.phoneOrange);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Both registrations from onResume are undone here, so a paused fragment gets no bus
        // callbacks; bluetoothListener is the adapter created by the latest onResume.
        BluetoothEventBus.instance.removeBluetoothDataListener(ManageStorageFragment.this);
        BluetoothEventBus.instance.removeBluetoothDataListener(bluetoothListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A fresh adapter on each resume, paired with its removal in onPause.
        bluetoothListener = new FilesCountRequestAdapter(ManageStorageFragment.this);
        BluetoothEventBus.instance.addBluetoothDataListener(bluetoothListener, OutMsgType.filesCountRequestResult);
        BluetoothEventBus.instance.addBluetoothDataListener(ManageStorageFragment.this, OutMsgType.glassesStorageState);
    }

    @Override
    public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String statusMessage)
    {
        // Any status other than Connected is ignored; only a connection triggers a count request.
        if(status != AndroidBtRfClientChannel.eConnectionStatus.Connected) return;
        sendEventToGlasses(new FilesCountRequest());
    }

    @Override
    public void onFilesCount(final FilesCountState state)
    {
        // user has left the activity
        if(getActivity() == null) return;

        // Kept so a later delete click can show how many files it will remove.
        this.newState = state;

        formatTextView(hdStorageView.getDescriptionLine2View(), state.hdVideos, R.string.videos, R.string.one_video, R.string.no_videos_found);
        formatTextView(downloadedStorageView.getDescriptionLine1View(), state.downloadedImages, R.string.pictures, R.string.one_picture, R.string.no_pictures_found);
        formatTextView(downloadedStorageView.getDescriptionLine2View(), state.downloadedVideos, R.string.videos, R.string.one_video, R.string.no_videos_found);
        formatTextView(newStorageView.getDescriptionLine1View(), state.newImages, R.string.pictures, R.string.one_picture, R.string.no_pictures_found);
        formatTextView(newStorageView.getDescriptionLine2View(), state.newSocialVideos, R.string.videos, R.string.one_video, R.string.no_videos_found);

        // A row's buttons are enabled only when at least one of its counts is nonzero. For
        // example, downloadedImages 0 and downloadedVideos 3 enables the downloaded row.
        formatActionButton(hdStorageView, state.hdVideos != 0);
        formatActionButton(downloadedStorageView, state.downloadedImages != 0 || state.downloadedVideos != 0);
        formatActionButton(newStorageView, state.newImages != 0 || state.newSocialVideos != 0);
    }

    @Override
    public void onFilesCountFailed()
    {

    }

    /**
     * state true enables both of the row's buttons and colours the action icon red; false disables
     * them and greys the icon.
     */
    private void formatActionButton(StorageManageView storageView, boolean state)
    {
        final ImageButton actionButton = storageView.getActionButton();
        final Button linkButton = storageView.getLinkButton();

        actionButton.setEnabled(state);
        // SRC_IN recolours the whole drawable with the chosen colour while keeping its alpha
        // shape. Mutated first: the rows' bitmaps share one paint, which would take the last row's colour.
        actionButton.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(getResources().getColor(state ? R.color.phoneRed : R.color.phoneDisabledColor), PorterDuff.Mode.SRC_IN));
        // The link button follows the same enabled flag as the action button.
        linkButton.setEnabled(state);
    }

    /**
     * Resolves the zero-count string resource, then delegates to the String overload.
     */
    private void formatTextView(TextView textView, short count, @StringRes int fout, @StringRes int fout2, @StringRes int fout3)
    {
        formatTextView(textView, count, fout, fout2, getResources().getString(fout3));
    }

    /**
     * Text is chosen by count: 0 gives fout3 in the bold disabled colour, 1 gives the fout2
     * resource, and anything else formats the fout string with count as its only argument. A
     * negative short also takes that last branch.
     */
    private void formatTextView(TextView textView, short count, @StringRes int fout, @StringRes int fout2, String fout3)
    {
        // Reset to black first, so a line that showed zero earlier loses the disabled colour once
        // a nonzero count arrives.
        textView.setTextColor(getResources().getColor(R.color.phoneBlack));

        if(count == 0)
        {
            textView.setText(fout3);
            textView.setTextColor(getResources().getColor(R.color.phoneDisabledColorBold));
        }
        else if(count == 1)
        {
            textView.setText(fout2);
        }
        else
        {
            textView.setText(String.format(getResources().getString(fout), count));
        }
    }

    @Override
    public void onDataReceived(OutMsgType msgType, byte[] data, byte[] rawData)
    {
        // The payload is ignored; each message posts its own count request 3000 ms later on
        // mHandler. Several messages in a row therefore send several requests.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                sendEventToGlasses(new FilesCountRequest());
            }
        }, 3000);
    }

    /**
     * Open the media screen from the new files storage view
     */
    @Override
    public void downloadActionClicked(StorageManageView storageManageView)
    {

        // handle download click
        if(!storageManageView.equals(newStorageView)) return;

        // switch to the media fragment
        Intent mediaIntent = new Intent(getActivity(), HomeScreenActivity.class);
        // The extras carry the fragment tag and the enter and exit animation resources for the new
        // HomeScreenActivity.
        mediaIntent.putExtra("com.zalrafen.single.extra.fragmentTag", "MediaFragment");
        mediaIntent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
        mediaIntent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_right);

        startActivity(mediaIntent);
        // Called right after startActivity so this switch uses these enter and exit animations.
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.scale_down);

    }

    /**
     * @return true when action was consumed
     */
    @Override
    public boolean onBackPressed()
    {
        // Back is consumed only while some row's warning dialog is visible, and then every dialog
        // is hidden.
        boolean shouldHandle = hdStorageView.isDialogVisible() || downloadedStorageView.isDialogVisible() || newStorageView.isDialogVisible();

        // hide dialog
        if(shouldHandle)
        {
            hdStorageView.hideWarningDialog();
            downloadedStorageView.hideWarningDialog();
            newStorageView.hideWarningDialog();
        }

        return shouldHandle;
    }

    /**
     * Delete action click - show the warning first, send the delete request once confirmed
     */
    @Override
    public void deleteActionClicked(StorageManageView storageManageView, boolean warnFinished)
    {
        // Each branch below adds the item for the row clicked. A row matching none of the three
        // fields leaves the request without items and the count at 0.
        StorageDeleteRequestEvent requestEvent = new StorageDeleteRequestEvent(0L);
        int howMany = 0;

        // handle HD storage
        if(storageManageView.equals(hdStorageView))
        {
            requestEvent.add(StorageDeleteRequestEvent.DeleteItem.MEDIA_HD);
            // newState is set only once onFilesCount has run, so a delete click before the first
            // count arrives reports zero files.
            howMany = newState == null ? 0 : newState.hdVideos;
        }

        // handle new storage
        if(storageManageView.equals(newStorageView))
        {
            requestEvent.add(StorageDeleteRequestEvent.DeleteItem.MEDIA_NEW);
            // The two short counts add as an int. For example, 3 images plus 2 social videos shows
            // 5 in the warning.
            howMany = newState == null ? 0 : newState.newImages + newState.newSocialVideos;
        }

        // handle download storage
        if(storageManageView.equals(downloadedStorageView))
        {
            howMany = newState == null ? 0 : newState.downloadedImages + newState.downloadedVideos;
            requestEvent.add(StorageDeleteRequestEvent.DeleteItem.MEDIA_DOWNLOADED);
        }

        // The first click arrives with warnFinished false and only shows the warning. The
        // confirmed call arrives with it true and sends the request.
        if(warnFinished)
        {
            // going to remove files!
            sendEventToGlasses(requestEvent);
            return;
        }

        // show dialog
        hdStorageView.hideWarningDialog();
        downloadedStorageView.hideWarningDialog();
        newStorageView.hideWarningDialog();
        storageManageView.showWarningDialog(howMany);
    }

    /**
     * Handle click on content view - close all dialogs
     */
    @Override
    public void contentViewClicked()
    {
        // Closes every row's warning dialog, whichever one is open.
        hdStorageView.hideWarningDialog();
        downloadedStorageView.hideWarningDialog();
        newStorageView.hideWarningDialog();
    }
}

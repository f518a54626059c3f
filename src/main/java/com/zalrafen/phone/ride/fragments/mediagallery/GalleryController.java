/*
 * Connects the title text and the delete, edit and share buttons of a media viewer overlay to the
 * adapter view holder that is currently attached. Clicks do nothing until attachViewHolder stores
 * a holder. That method also stops video playback on the previous holder, hides the edit button
 * for videos and shows the creation date as the title. On a click, the controller reads the
 * holder's media data and does one of three things: it confirms a delete through a dialog, opens
 * an external editor for photos, or sends the file with a share intent built from a FileProvider
 * content URI.
 */
package com.zalrafen.phone.ride.fragments.mediagallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This class is responsible for the delete, edit and share buttons.
 * It handles the click events.
 */
public class GalleryController implements View.OnClickListener
{
    /**
     * Any of these may be null when the layout lacks the id, so the constructor only registers
     * click listeners on the views it finds.
     */
    public final ImageButton deleteButton;
    public final ImageButton shareButton;
    public final ImageButton editButton;
    public final TextView titleView;

    public final Activity activity;

    public MediaViewerAdapter adapter;
    /**
     * This is the item currently shown. It stays null until attachViewHolder runs, and onClick
     * ignores every click while it is null.
     */
    public MediaViewerAdapter.ViewHolder viewHolder;

    // constructor
    // get references to the title and all the buttons
    public GalleryController(Activity act, MediaViewerAdapter adapter, ViewGroup controller)
    {
        activity = act;
        this.adapter = adapter;

        titleView = UIUtils.findViewById(controller, R.id.txtTitle);

        deleteButton = UIUtils.findViewById(controller, R.id.btnDelete);
        shareButton = UIUtils.findViewById(controller, R.id.btnShare);
        editButton = UIUtils.findViewById(controller, R.id.btnEdit);

        if(deleteButton != null)
            deleteButton.setOnClickListener(this);

        if(shareButton != null)
            shareButton.setOnClickListener(this);

        if(editButton != null)
            editButton.setOnClickListener(this);
    }

    // a new view holder object has been attached
    public void attachViewHolder(MediaViewerAdapter.ViewHolder holder)
    {
        // Playback on the outgoing holder is stopped before the field is replaced, so the earlier
        // video does not keep playing once another item is attached.
        if(viewHolder != null)
            viewHolder.stopPlayingVideo();

        viewHolder = holder;

        // A null holder clears the current item but leaves the previous title and edit-button
        // visibility as they were.
        if(holder == null)
            return;

        MediaData mediaData = holder.getMediaData();

        if(mediaData == null)
            return;

        // Only photos can be edited; the edit handler still rejects videos.
        editButton.setVisibility(mediaData.isVideo() ? View.GONE : View.VISIBLE);

        // Uses the default locale's date-and-time style.
        String title = SimpleDateFormat.getDateTimeInstance().format(mediaData.getCreationDate());

        if(titleView != null)
            titleView.setText(title);
    }

    // button click events
    @Override
    public void onClick(View v)
    {
        if(viewHolder == null)
            return;

        final MediaData mediaData = viewHolder.getMediaData();
        int id = v.getId();

        if(id == R.id.btnDelete)
        {
            // The localized message template is filled with the file name.
            String message = String.format(activity.getResources().getString(R.string.delete_single_media_message), mediaData.getFilename());

            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(R.string.delete_media)
                    .setMessage(message);
            builder.addAction(R.string.delete, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener()
                    {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View button)
                        {
                            // The adapter position is read when Delete is tapped, not when the
                            // dialog opens. The adapter is told about the removal before the
                            // manager deletes the item.
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                            ManagerFactory.mediaManager.deleteItem(mediaData);
                        }
                    });
            builder.addAction(R.string.cancel);
            builder.show();
        }
        else if ( id == R.id.btnEdit)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);

            String filename = mediaData.getFilename();
            // The file name is appended directly with no separator added, so the storage directory
            // string must already end with one.
            String filepath = FileUtils.getMediaStorageDir()+ filename;
            File outputFile = new File(filepath);

            // The authority is the package name plus ".provider", so it must match a FileProvider
            // declared under that authority.
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", outputFile);

            // videos are not editable
            if(!mediaData.isVideo()) {
                intent.setDataAndType(fileUri, "image/*");
                // These flags let the receiving editor read and write the granted content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else return;

            activity.startActivity(intent);
        }
        else if (id == R.id.btnShare)
        {
            Intent shareIntent = new Intent();
            // SEND_MULTIPLE is used, but the list carries only the single current file, and its
            // MIME type comes from isVideo.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");

            ArrayList<Uri> files = new ArrayList<Uri>();

            String filename = mediaData.getFilename();

            String filepath = FileUtils.getMediaStorageDir()+ filename;
            File newFile = new File(filepath);

            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", newFile);

            files.add(fileUri);

            if (! mediaData.isVideo())
                shareIntent.setType("image/*");
            else
                shareIntent.setType("video/*");

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            activity.startActivity(shareIntent);

        }
    }
}

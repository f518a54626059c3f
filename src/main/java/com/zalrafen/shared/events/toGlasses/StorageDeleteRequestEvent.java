/*
 * Asks the glasses to delete categories of stored media, with a timestamp that the phone sends
 * along. Items are kept as a comma-separated string of DeleteItem names, built by chained add
 * calls and parsed back into a set by getItemsToDelete.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

import java.util.HashSet;

public class StorageDeleteRequestEvent extends Event
{
    public enum DeleteItem
    {
        MEDIA_HD,MEDIA_NEW,MEDIA_DOWNLOADED
    }

    // timestamp the phone sends to the glasses
    public long lastTimestamp;

    public StorageDeleteRequestEvent(long timestamp)
    {
        lastTimestamp = timestamp;
    }

    public String message = "";

    public StorageDeleteRequestEvent add(DeleteItem item)
    {
        return add(item.name());
    }

    /**
     * Each comma-separated token is parsed with valueOf; unknown or empty tokens throw, get
     * printed and are skipped. For example, "MEDIA_HD,MEDIA_NEW,MEDIA_HD" gives {MEDIA_HD,
     * MEDIA_NEW}, while an empty message splits to [""] and gives an empty set.
     */
    public HashSet<DeleteItem> getItemsToDelete()
    {
        HashSet<DeleteItem> result = new HashSet<>();

        String[] items = message.split(",");
        for (String item : items)
        {
            try {
                result.add(DeleteItem.valueOf(item));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    /**
     * Accepts any text, which is only checked when the items are read back; it returns this so
     * that calls can be chained.
     */
    public StorageDeleteRequestEvent add(String item)
    {
        if (message.isEmpty()) {
            message = item;
        } else {
            message = message + ',' + item;
        }
        return this;
    }

    @Keep
    @SuppressWarnings("unused")
    public StorageDeleteRequestEvent()
    {
        // Delegates with a timestamp of 0.
        this(0);
    }
}

/*
 * Stores ride-screen layouts as CBRideScreenEntity documents and keeps them in a lazily loaded
 * in-memory list ordered by position. The view key [position, _id] lets the all-documents query
 * return screens in position order, and loadCachedList fills the cache from that query on first
 * use. newEntity, updateScreens, updateScreensPositionsByList and delete keep the cache and the
 * stored documents in step, re-sorting by position after bulk changes. updateScreens applies the
 * server's screen array by index, and the global last-update preference records when the screen
 * set changed.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.couchbase.lite.Emitter;
import com.zalrafen.phone.ride.data.repository.IQuery;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.IRideScreensRepository;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CBRideScreensRepository extends CBTypedRepository<IRideScreenEntity> implements IRideScreensRepository {
    public static final String TAG = "CBRideScreensRepository";
    /**
     * Null means not loaded yet. loadCachedList fills it on demand and clearCache sets it back to
     * null.
     */
    public List<IRideScreenEntity> cachedScreensList;
    public CBRideScreensRepository() {
        super(CBRideScreenEntity.class.getSimpleName());
    }

    @Override
    public void emitDocument(Map<String, Object> doc, Emitter emitter) {
        // A composite key of position then document id sorts screens by position, with the id
        // ordering screens that share a position.
        List<Object> key = new ArrayList<>();
        key.add(doc.get(CBRideScreenEntity.Properties.position.name()));
        key.add(doc.get("_id"));
        emitter.emit(key, doc);
    }

    @Override
    public CBRideScreenEntity createEntityFromDocument(DocumentData dd) {
        return new CBRideScreenEntity(dd);
    }

    @Override
    public IRideScreenEntity newEntity() {
        // Loaded before the new screen is saved, so the cache has a size to count from and the
        // query cannot list the new screen as well.
        loadCachedList();
        IRideScreenEntity newscreen = super.newEntity();

        // With three cached screens the new one gets position 4 and the name "Screen 4". Each
        // setter below also stamps the update time through setUpdated.
        newscreen.setPosition(cachedScreensList.size() + 1);
        newscreen.setName("Screen " + (cachedScreensList.size() + 1));
        newscreen.setCenter("");
        newscreen.setBottomLeft("");
        newscreen.setTopLeft("");
        newscreen.setBottomRight("");
        newscreen.setTopRight("");
        newscreen.setLayoutType(IRideScreenEntity.LayoutType.UP);
        newscreen.setArcOn(false);

        newscreen.save();
        PhoneLog.d(CouchManager.instance.getContext(),TAG,"new Entity " + newscreen.getName() + " Position="+newscreen.getPosition(),null);
        // Appended after saving, so the cache size now counts the new screen and the next
        // newEntity numbers from it.
        cachedScreensList.add(newscreen);
        return newscreen;
    }

    private void loadCachedList() {
        if (cachedScreensList == null) {
            cachedScreensList = new ArrayList<>();
            // Ascending order makes the cache start in position order, matching the view key.
            IQuery<IRideScreenEntity> query = getAllViewQuery();
            query.setDescending(false);
            Iterable<IRideScreenEntity> res = query.run();
            if (res != null) {
                for (final IRideScreenEntity sc : res) {
                    PhoneLog.d(CouchManager.instance.getContext(), TAG, "Loading cached " + sc.getName() + " Pos=" + sc.getPosition() ,null);
                    cachedScreensList.add(sc);
                }
            }
        }
    }


    @Override
    public int getAllViewsCount() {
        loadCachedList();
        return cachedScreensList.size();
    }

    @Override
    public List<IRideScreenEntity> getScreensList() {
        loadCachedList();
        // Returns a copy of the list holding the same entity objects, so callers can reorder or
        // edit it without changing the cache's order.
        return new ArrayList<>(cachedScreensList);
    }

    @Override
    public List<com.zalrafen.shared.data.userdata.Screens> getServerScreensList() {
        loadCachedList();
        List<com.zalrafen.shared.data.userdata.Screens> screensArrayList = new ArrayList<>();
        //Thread safe operation
        for (IRideScreenEntity iRideScreenEntity : new ArrayList<>(cachedScreensList))
        {
            screensArrayList.add(iRideScreenEntity.toServerScreen());
        }
        return screensArrayList;
    }

    @Override
    public void updateScreens(com.zalrafen.shared.data.userdata.Screens[] screens) {
        // While local screen changes wait for upload, the server array is ignored entirely, so
        // pending edits are not overwritten.
        if (EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false)) {
            PhoneLog.d(CouchManager.instance.getContext(), TAG, "There are updates to screens require to upload to the server, ignoring update from server", null);
            return;
        }
        // A snapshot by index: server entry i updates the i-th cached screen. Entries beyond the
        // snapshot become new screens through newEntity, which also appends them to the live
        // cache.
        List<IRideScreenEntity> iCachedList = getScreensList();
        for (int i = 0; i < screens.length; i++) {
            com.zalrafen.shared.data.userdata.Screens screen = screens[i];
            IRideScreenEntity realscreen = i < iCachedList.size() ? iCachedList.get(i) : null;
            if (realscreen == null) {
                realscreen = newEntity();
            }
            //the setters below update the time, so the original time is kept and restored afterwards
            long updateTime = realscreen.getLastUpdatedTime();
            // Positions are renumbered 1..n in server order, whatever they were before.
            realscreen.setPosition(i + 1);
            realscreen.setArcOn("true".equals(screen.getArc()));
            realscreen.setCenter(screen.getCenter());
            realscreen.setTopLeft(screen.getLeft_up());
            realscreen.setTopRight(screen.getRight_up());
            realscreen.setBottomLeft(screen.getLeft_down());
            realscreen.setBottomRight(screen.getRight_down());
            realscreen.setName(screen.getName());
            realscreen.setLayoutType("down".equals(screen.getLayoutsConfigId()) ? IRideScreenEntity.LayoutType.DOWN : IRideScreenEntity.LayoutType.UP);
            realscreen.setLastUpdatedTime(updateTime);
            realscreen.save();
        }
        // With five cached screens and three from the server, the loop removes the last two from
        // the end of the cache, then deletes and purges each.
        if (screens.length < cachedScreensList.size()) {
            int newLength = screens.length;
            int OldLength = cachedScreensList.size();
            PhoneLog.d(CouchManager.instance.getContext(),TAG,"Removing screens newLength=" + newLength + " OldLength=" + OldLength,null);
            for (int i = newLength; i < OldLength; i++) {
                IRideScreenEntity screenEntity = cachedScreensList.remove(cachedScreensList.size() - 1);
                screenEntity.delete();
                screenEntity.purge();
            }
        }
        // Re-sorts so the cache order follows the positions just written.
        sortCache();
    }

    @Override
    public void updateScreensPositionsByList(List<IRideScreenEntity> screens) {
        int  pos=0;
        for (IRideScreenEntity screen : screens)
        {
            // Positions start at 1, so a list of three becomes positions 1, 2 and 3 in list order.
            screen.setPosition(++pos);
            screen.save();
        }
        // When the list holds the cached objects, as those from getScreensList do, sorting the
        // cache applies the new order.
        sortCache();
    }

    private void sortCache() {
        Collections.sort(cachedScreensList, new Comparator<IRideScreenEntity>() {
            @Override
            public int compare(IRideScreenEntity s0, IRideScreenEntity s1) {
                // Ascending by position. Subtraction stays within int range for these small
                // positions.
                return s0.getPosition() - s1.getPosition();
            }
        });
    }

    @Override
    public long getLastUpdateTime() {
        // Returns 0 when no screen has ever been stamped.
        return EvsPhonePreferencesManager.getInstance().getLong(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_LAST_UPDATE_TIME,0L);
    }

    @Override
    public void delete(IRideScreenEntity screen) {
        cachedScreensList.remove(screen);
        screen.delete();
        screen.purge();
        // Stamps the global preference with the current time so the deletion counts as a change,
        // even though no screen setter ran.
        EvsPhonePreferencesManager.getInstance().putLong(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    @Override
    public void clearCache() {
        // Nothing to clear when the cache was never loaded. The next read reloads it from the
        // query.
        if (cachedScreensList == null)
            return;

        cachedScreensList.clear();
        cachedScreensList = null;
    }
}

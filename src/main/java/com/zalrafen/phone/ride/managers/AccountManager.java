/*
 * Keeps the legal documents and the user's ride statistics in preferences storage and tells
 * registered listeners when the legal documents change. Legal data is parsed from the stored JSON
 * on first access and cached in a field. updateLegalData compares incoming items by type against
 * that copy, saves the new set and posts the changed items to listeners on the main thread.
 * Statistics are requested from the server for the current week, month and year as three separate
 * calls. Each result is stored under a key chosen by which period is set, or that key is removed
 * on error, before the caller's callback runs and a widget refresh is broadcast.
 */
package com.zalrafen.phone.ride.managers;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;

import com.zalrafen.phone.ride.data.server.LegalData;
import com.zalrafen.phone.ride.data.server.LegalItem;
import com.zalrafen.phone.ride.data.server.LegalType;
import com.zalrafen.phone.ride.data.server.stats.StatsData;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.shared.utils.SimpleGSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages the user's account.
 */
public class AccountManager extends BaseManager<AccountManager.AccountChangedListener> implements IAccountManager {

    public SimpleGSON mGson = new SimpleGSON();

    public LegalData legalData;
    
    /**
     * Week is checked first, then month, so (-1, 3, y) gives MONTHLY_STATS and (-1, -1, y) falls
     * through to YEARLY_STATS; the year argument never affects the key.
     */
    private EvsPhonePreferencesManager.Keys createKey(int week, int month, int year) {
        if (week >= 0) {
            return EvsPhonePreferencesManager.Keys.WEEKLY_STATS;
        }
        if (month >= 0) {
            return EvsPhonePreferencesManager.Keys.MONTHLY_STATS;
        }
        return EvsPhonePreferencesManager.Keys.YEARLY_STATS;
    }

    /**
     * When nothing is stored the field stays null, so each later call tries the preference read
     * again.
     */
    public LegalData getLegalData() {
        if (legalData == null) {
            String json = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.LEGAL, null);
            if (json != null) {
                legalData = mGson.fromJson(json, LegalData.class);
            }
        }

        return legalData;
    }

    /**
     * Returns the first item whose type matches, or null when data is null, holds no items or has
     * no item of that type.
     */
    private LegalItem findLegalByType(LegalData data, LegalType type) {
        LegalItem legal = null;

        if (data != null && data.getLegal().length != 0) {
            for (LegalItem legalItem : data.getLegal()) {
                if (legalItem.getLegalType() == type) {
                    legal = legalItem;
                    break;
                }
            }
        }

        return legal;
    }

    @Override
    public LegalItem getLegalItem(LegalType type) {
        return findLegalByType(getLegalData(), type);
    }

    @Override
    public void updateLegalData(final LegalData data) {
        LegalData current = getLegalData();
        final List<LegalItem> changedItems = new ArrayList<>();

        // A type absent from the stored set makes currentItem null, and equals(null) is false, so
        // that item counts as new.
        if (current != null) {
            for (LegalItem legal : data.getLegal()) {
                LegalItem currentItem = findLegalByType(current, legal.getLegalType());
                // Only new or changed items
                if (!legal.equals(currentItem)) {
                    changedItems.add(legal);
                }
            }
        } else {
            // With nothing stored yet, every incoming item counts as changed.
            for (LegalItem currentItem : data.getLegal()) {
                changedItems.add(currentItem);
            }
        }

        // Notify listeners if legal changed
        if (!changedItems.isEmpty()) {
            // The whole incoming set is saved, so a type present only in the stored set is dropped
            // without being reported; nothing is written when no item differs.
            EvsPhonePreferencesManager.getInstance().putString(EvsPhonePreferencesManager.Keys.LEGAL, mGson.toJson(data));
            forEachOnMainThread(new Callback<AccountChangedListener>() {
                @Override
                public void on(AccountChangedListener item) {
                    item.onLegalChanged(changedItems);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onContextChanged() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * The current context must be an Activity, or the cast throws ClassCastException; with no
     * context the refresh is skipped.
     */
    private void updateWidget() {
        // Update the app widget
        Activity activity = (Activity) getContext();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, AppWidgetProvider.class);
        // The broadcast carries every widget id registered for the AppWidgetProvider component, so
        // all instances refresh together.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplication());
        int[] ids = appWidgetManager
                .getAppWidgetIds(new ComponentName(activity.getApplication(), AppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        activity.sendBroadcast(intent);
    }

    @Override
    public void updateUserStatistics() {
        // Runs the same three requests with no caller callback.
        updateUserStatistics(null);
    }

    @Override
    public void updateUserStatistics(com.zalrafen.phone.ride.utils.Callback<StatsData> callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.MONTH is zero-based, so adding one sends 1 to 12; the week number follows the
        // default locale's week rules.
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        // A value of -1 marks an unused period; the callback may fire up to three times, once per
        // request, in whatever order the responses arrive.
        updateStatsFor(week, -1, year, callback);
        updateStatsFor(-1, month, year, callback);
        updateStatsFor(-1, -1, year, callback);
    }
    
    public void updateStatsFor(final int week, final int month, final int year,
            final com.zalrafen.phone.ride.utils.Callback<StatsData> callback) {
        PhoneLog.d(null, "AppWidget", "App widget update for week=" + week + " month=" + month + " year="
        + year, null);
        ZalrafenApi.getUserStats(week, month, year, new com.zalrafen.phone.ride.utils.Callback<StatsData>() {
            @Override
            public void onError(int statusCode, Exception e) {
                PhoneLog.e(null, "AppWidget",
                        "onError for week=" + week + " month=" + month + " year=" + year + " (StatusCode="
                                + statusCode + ")", e);

                // Removes the cached stats for that period, so readers see no data rather than an
                // older result.
                EvsPhonePreferencesManager.getInstance().remove(createKey(week, month, year));

                if (callback != null) {
                    callback.onError(statusCode, e);
                }

                // The widget is refreshed after both success and failure so it shows what is now
                // stored.
                updateWidget();
            }

            @Override
            public void onSuccess(StatsData stats) {
                PhoneLog.d(null, "AppWidget", "onSuccess for week=" + week + " month=" + month + " year="
                + year, null);
                EvsPhonePreferencesManager.getInstance()
                        .putString(createKey(week, month, year), mGson.toJson(stats));
                if (callback != null) {
                    callback.onSuccess(stats);
                }

                updateWidget();
            }
        });
    }

    /**
     * Listener interface
     */
    public interface AccountChangedListener {
        /**
         * Receives only the items that were new or different from the stored set.
         */
        void onLegalChanged(List<LegalItem> legals);
    }
}

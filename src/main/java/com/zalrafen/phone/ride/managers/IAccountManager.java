/*
 * Declares account operations: refreshing user statistics, either fire-and-forget or with the
 * StatsData passed to a callback, and looking up or replacing legal items keyed by LegalType.
 */
package com.zalrafen.phone.ride.managers;

import com.zalrafen.phone.ride.data.server.LegalData;
import com.zalrafen.phone.ride.data.server.LegalItem;
import com.zalrafen.phone.ride.data.server.LegalType;
import com.zalrafen.phone.ride.data.server.stats.StatsData;
import com.zalrafen.phone.ride.utils.Callback;

public interface IAccountManager extends IBaseManager<AccountManager.AccountChangedListener> {

    void updateUserStatistics();
    void updateUserStatistics(Callback<StatsData> callback);

    LegalItem getLegalItem(LegalType legalType);
    void updateLegalData(LegalData legalData);


}

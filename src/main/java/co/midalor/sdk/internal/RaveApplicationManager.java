/*
 * getGiftTypes sends a GetGiftTypes request for the application id from RaveSettings. The
 * GetGiftTypes handler, called with the response, replaces the whole gift type table with the
 * response's list and then publishes that list. The lookups only query the table, so they return
 * whatever the last response stored.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.dao.GiftTypeDao;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.applications.GetGiftTypes;

import java.util.List;

/**
 * The current application's gift types, fetched from the server and kept in the GIFT_TYPE table.
 */
public class RaveApplicationManager extends RaveApiManager {

    public RaveApplicationManager(RaveSessionMediator mediator) {
        super(mediator, ApplicationApiController.class);
    }

    private GiftTypeDao getGiftTypeDao() {
        return mMediator.getDaoSession().getGiftTypeDao();
    }

    public void getGiftTypes() {
        send(new GetGiftTypes(RaveSettings.get(RaveSettings.General.ApplicationID)));
    }

    public void GetGiftTypes(GetGiftTypes.Response response) {
        // Deleting first means types no longer on the server disappear; the insert itself runs as
        // one transaction.
        getGiftTypeDao().deleteAll();
        getGiftTypeDao().insertInTx(response.data.gift_types);
        publish(response.data.gift_types);
    }

    public List<GiftType> getGiftsTypeList() {
        return getGiftTypeDao().loadAll();
    }

    public GiftType getGiftsTypeByName(String name) {
        // limit(1) lets unique return the first match even when names repeat, and null when
        // nothing matches.
        return getGiftTypeDao().queryBuilder().where(GiftTypeDao.Properties.Name.eq(name)).limit(1).unique();
    }

    public GiftType getGiftsTypeByKey(String key) {
        return getGiftTypeDao().queryBuilder().where(GiftTypeDao.Properties.Key.eq(key)).limit(1).unique();
    }
}

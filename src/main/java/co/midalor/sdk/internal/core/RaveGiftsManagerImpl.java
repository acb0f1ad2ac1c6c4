/*
 * Exposes gift features backed by the application manager's gift-type list, the me manager's cache
 * of gifts and gift requests, and direct server calls. Read methods load raw objects from those
 * sources and wrap each in a public Impl object. Update, send, request, attach, fetch and detach
 * methods install an operation callback on a manager and only then start the operation, so its
 * result comes back through that callback. Accept, reject, grant and ignore remove the local cache
 * entry first, then queue a PUT or DELETE on the server gateway. The share-and-gift flows chain
 * sharing, sending to the matched contacts, and attaching the gift key to each share request.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveGift;
import co.midalor.sdk.core.RaveGiftRequest;
import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendExternalGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendOrRequestGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ContainerForGetAndDeleteGiftContentResponseEntity;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overridden method starts with assertInitialized(), so no gift operation runs before that
 * check passes.
 */
public class RaveGiftsManagerImpl extends RaveCoreSupport implements RaveGiftsManager {

    /**
     * Used both as the log tag and as the tag handed to every RaveSafeCallbackExecutor wrapper and
     * createCompletionCallback call.
     */
    protected static final String TAG = "RaveGiftsManager";

    /**
     * The %s is filled with a gift id, so "g1" becomes "/me/gifts/g1"; accept sends a PUT and
     * reject a DELETE to that path.
     */
    private static final String PATH_ME_GIFTS = "/me/gifts/%s";
    /**
     * The %s is filled with a request id; grant sends a PUT with a JSON body and ignore a DELETE
     * to that path.
     */
    private static final String PATH_ME_REQUESTS = "/me/requests/%s";
    /**
     * Upper bound on recipients for every send and request method: a list of 20 passes, a list of
     * 21 is refused with a RaveException delivered to the listener and nothing is sent.
     */
    private static final int GIFT_LIMIT = 20;

    public RaveGiftsManagerImpl(Context applicationContext) {
        super(applicationContext);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implements RaveGiftsManager
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public List<RaveGiftType> getGiftTypes() {
        assertInitialized();
        ArrayList<RaveGiftType> giftsTypes = new ArrayList<>();
        // A new list is built on each call, so a caller that edits the result does not change the
        // manager's list; an empty source list gives an empty result.
        List<GiftType> rawGiftsTypes = MidaLor.getManager().getApplicationManager().getGiftsTypeList();
        for (GiftType rawGiftsType : rawGiftsTypes) {
            RaveGiftType giftType = new RaveGiftTypeImpl(rawGiftsType);
            giftsTypes.add(giftType);
        }
        return giftsTypes;
    }

    @Override
    public RaveGiftType getGiftTypeByName(String giftName) {
        assertInitialized();
        RaveGiftType retval = null;
        // Returns null when no gift type has this name, rather than throwing.
        GiftType rawGiftType = MidaLor.getManager().getApplicationManager().getGiftsTypeByName(giftName);
        if (rawGiftType != null) {
            retval = new RaveGiftTypeImpl(rawGiftType);
        }
        return retval;
    }

    @Override
    public RaveGiftType getGiftTypeByKey(String giftKey) {
        assertInitialized();
        RaveGiftType retval = null;
        // Same as the name lookup but keyed by gift key; null when nothing matches.
        GiftType rawGiftType = MidaLor.getManager().getApplicationManager().getGiftsTypeByKey(giftKey);
        if (rawGiftType != null) {
            retval = new RaveGiftTypeImpl(rawGiftType);
        }
        return retval;
    }

    @Override
    public void updateGiftTypes(RaveCompletionListener completionListener) {
        assertInitialized();

        // The wrapped listener, not the one passed in, is what the completion callback will call.
        RaveCompletionListener safeCompletionCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        // The callback has to be in place before getGiftTypes() starts, or the result of this
        // fetch would have no listener to reach.
        MidaLor.getManager().getApplicationManager().setOperationCallback(createCompletionCallback(TAG, safeCompletionCallback));
        MidaLor.getManager().getApplicationManager().getGiftTypes();
    }

    @Override
    public List<RaveGift> getGifts() {
        assertInitialized();
        // Reads only the cached gifts; call updateGifts to refresh the cache from the manager
        // first.
        List<Gift> rawGifts = MidaLor.getManager().getMeManager().getCache().loadGifts();
        ArrayList<RaveGift> giftList = new ArrayList<>();
        for (Gift rawGift : rawGifts) {
            RaveGift gift = new RaveGiftImpl(rawGift);
            giftList.add(gift);
        }
        return giftList;
    }

    @Override
    public void updateGifts(RaveCompletionListener completionListener) {
        assertInitialized();
        // The listener is passed to createCompletionCallback as given, without the
        // safeExecuteOnSameThread wrapper used in updateGiftTypes.
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, completionListener));
        MidaLor.getManager().getMeManager().getGifts();
    }

    @Override
    public RaveGift getGiftById(String id) {
        assertInitialized();
        // Looks the gift up by uuid in the cache; an unknown id returns null instead of an empty
        // gift.
        Gift rawGift = MidaLor.getManager().getMeManager().getCache().loadGiftByUuid(id);
        return rawGift == null ? null : new RaveGiftImpl(rawGift);
    }

    @Override
    public RaveGiftRequest getGiftRequestById(String id) {
        assertInitialized();
        // Same cache lookup for gift requests; null when the uuid is not cached.
        GiftRequest rawGiftRequest = MidaLor.getManager().getMeManager().getCache().loadGiftRequestByUuid(id);
        return rawGiftRequest == null ? null : new RaveGiftRequestImpl(rawGiftRequest);
    }


    /**
     * Adapts a send-or-request response to RaveGiftResultListener; shared by the four send and
     * request by-id or by-key methods.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveGiftResultListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int method, Object result) {
                if (listener != null) {
                    // Any result that is not a ContainerForSendOrRequestGiftResponseEntity is
                    // dropped and the listener is not called at all.
                    if (result instanceof ContainerForSendOrRequestGiftResponseEntity) {
                        ContainerForSendOrRequestGiftResponseEntity res = (ContainerForSendOrRequestGiftResponseEntity) result;

                        // Failures are split into two parallel lists with matching indexes:
                        // failures (u1,"a") and (u2,"b") give ids [u1,u2] and reasons ["a","b"].
                        List<String> failedIds = new ArrayList<>();
                        List<String> failedReasons = new ArrayList<>();
                        for (ContainerForSendOrRequestGiftResponseEntity.SendGiftFailure failure : res.failed) {
                            failedIds.add(failure.uuid);
                            failedReasons.add(failure.msg);
                        }

                        try {
                            // Succeeded ids come straight from the response; the error argument is
                            // null on this path.
                            listener.onComplete(res.succeeded, failedIds, failedReasons, null);
                        } catch (Throwable t) {
                            // A throwing listener is logged here so the exception does not escape
                            // into the operation manager that invoked publishResult.
                            RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                        }
                    }
                }
            }
            @Override
            public void error(int method, String errorDescription) {
                if (listener == null) {
                    return;
                }

                try {
                    // On error every result list is null and the description is turned into a
                    // RaveException together with the method code.
                    listener.onComplete(null, null, null, createException(method, errorDescription));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }
    
    /**
     * Adapts an external-gift response to RaveContactsGiftResultListener, used by
     * sendGiftWithKeyToContacts.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveContactsGiftResultListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int method, Object result) {
                if (listener != null) {
                    if (result instanceof ContainerForSendExternalGiftResponseEntity) {
                        ContainerForSendExternalGiftResponseEntity response = (ContainerForSendExternalGiftResponseEntity) result;
                        // The result list always holds exactly two entries in this order, one
                        // labelled "Facebook" with facebook_uids and one labelled "Google" with
                        // google_uids, whatever those lists contain.
                        List<RaveContactGiftResult> results = new ArrayList<>();
                        results.add(new RaveContactGiftResult("Facebook", response.facebook_uids));
                        results.add(new RaveContactGiftResult("Google", response.google_uids));
                        try {
                            listener.onComplete(results, null);
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                        }
                    }
                }
            }
            @Override
            public void error(int method, String errorDescription) {
                if (listener == null) {
                    return;
                }

                try {
                    // The error path passes null results and the exception built from the method
                    // code and description.
                    listener.onComplete(null, createException(method, errorDescription));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }
    
    /**
     * Adapts a gift-content response to RaveGiftKeyListener; fetchGiftKeyForExternalId and
     * detachGiftKeyForExternalId both use it and both receive gift_key.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveGiftKeyListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int method, Object result) {
                if (listener != null) {
                    if (result instanceof ContainerForGetAndDeleteGiftContentResponseEntity) {
                        ContainerForGetAndDeleteGiftContentResponseEntity response = (ContainerForGetAndDeleteGiftContentResponseEntity) result;
                        try {
                            listener.onComplete(response.gift_key, null);
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                        }
                    }
                }
            }
            @Override
            public void error(int method, String errorDescription) {
                if (listener == null) {
                    return;
                }

                try {
                    // Key is null on the error path; only the exception carries information.
                    listener.onComplete(null, createException(method, errorDescription));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }

    @Override
    public void sendGiftToUsersById(String giftTypeId, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener) {
        assertInitialized();

        // Wrapping happens before the argument checks so that the limit error below goes through
        // the wrapped listener.
        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        // A null argument is only logged: the method returns and the listener is never called, so
        // callers get no completion for it.
        if (giftTypeId == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for sendGiftToUsersById");
            return;
        }

        if (recipientUserRaveIds == null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToUsersById");
            return;
        }

        // Example: 25 ids gives an immediate onComplete with null lists and the limit exception;
        // an empty list is not refused here and is passed on to the me manager.
        if (recipientUserRaveIds.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        // Callback first, then the send, so the send's result is routed through createCallback to
        // this listener.
        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(safeListener));
        MidaLor.getManager().getMeManager().sendGiftById(giftTypeId, recipientUserRaveIds);
    }
    
    @Override
    public void sendGiftWithKeyToUsers(String giftTypeKey, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener) {
        assertInitialized();

        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        // Same checks and limit as sendGiftToUsersById, but the gift type is identified by key and
        // sent with sendGiftByKey.
        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeKey null for sendGiftToUsersWithKey");
            return;
        }

        if (recipientUserRaveIds == null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToUsersWithKey");
            return;
        }

        if (recipientUserRaveIds.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(safeListener));
        MidaLor.getManager().getMeManager().sendGiftByKey(giftTypeKey, recipientUserRaveIds);
    }

    @Override
    public void sendGiftToUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener resultListener) {
        assertInitialized();

        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        if (giftType == null) {
            RaveLog.e(TAG, "Required parameter giftType should not be null in sendGiftToUsers");
            return;
        }

        // A gift type whose canGift() is false is only logged; the listener gets no call.
        if (!giftType.canGift()) {
            RaveLog.e(TAG, "Gift type " + giftType.getName() + " cannot be gifted");
            return;
        }

        if (users == null) {
            RaveLog.e(TAG, "Required parameter users should not be null in sendGiftToUsers");
            return;
        }

        // The limit is checked against the users list before conversion, so at most 20 ids reach
        // sendGiftToUsersById.
        if (users.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        // Recipient ids keep the order of users; each is the user's Rave id.
        List<String> recipientIds = new ArrayList<>(users.size());
        for (RaveUser user : users) {
            recipientIds.add(user.getRaveId());
        }
        // Delegates with the type's id; the already wrapped listener is handed on and goes through
        // safeExecuteOnSameThread a second time there.
        sendGiftToUsersById(giftType.getId(), recipientIds, safeListener);
    }

    @Override
    public void acceptGift(RaveGift gift, RaveCompletionListener completionListener) {
        assertInitialized();
        // A null gift only logs; the listener is not called.
        if (gift != null) {
            acceptGiftById(gift.getGiftId(), completionListener);
        } else {
            RaveLog.e(TAG, "Required parameter giftRequest is null for acceptGift");
        }
    }

    @Override
    public void acceptGiftById(String giftId, RaveCompletionListener completionListener) {
        assertInitialized();
        RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if (giftId != null) {
            // Update local cache
            MidaLor.getManager().getMeManager().getCache().deleteGift(giftId);

            // Accept gift on server
            Request.Builder request = getServerGateway().createJSONPUTRequest(String.format(PATH_ME_GIFTS, giftId), null);

            // The response object is ignored; only the exception is forwarded to the listener.
            getServerGateway().queueRequest(request, (object, exception) -> {
                safeCallback.onComplete(exception);
            });
        } else {
            // With a null id nothing is removed, nothing is sent and the listener is not called.
            RaveLog.e(TAG, "Required parameter giftId is null for acceptGiftById");
        }
    }

    @Override
    public void rejectGift(RaveGift gift, RaveCompletionListener completionListener) {
        assertInitialized();
        // Same delegation as acceptGift; a null gift only logs.
        if (gift != null) {
            rejectGiftById(gift.getGiftId(), completionListener);
        } else {
            RaveLog.e(TAG, "Required parameter giftRequest is null for rejectGift");
        }
    }

    @Override
    public void rejectGiftById(String giftId, RaveCompletionListener completionListener) {
        assertInitialized();
        RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if (giftId != null) {
            // Update local cache
            MidaLor.getManager().getMeManager().getCache().deleteGift(giftId);

            // Delete gift on server
            Request.Builder request = getServerGateway().createJSONDELETERequest(String.format(PATH_ME_GIFTS, giftId), null);
            getServerGateway().queueRequest(request, (object, exception) -> {
                safeCallback.onComplete(exception);
            });
        } else {
            RaveLog.e(TAG, "Required parameter giftId is null for rejectGiftById");
        }
    }

    @Override
    public List<RaveGiftRequest> getGiftRequests() {
        assertInitialized();
        // Reads cached gift requests only; updateGiftRequests refreshes them.
        List<GiftRequest> rawRequests = MidaLor.getManager().getMeManager().getCache().loadGiftRequests();
        ArrayList<RaveGiftRequest> giftRequestsList = new ArrayList<>();
        for (GiftRequest rawRequest : rawRequests) {
            RaveGiftRequest request = new RaveGiftRequestImpl(rawRequest);
            giftRequestsList.add(request);
        }
        return giftRequestsList;
    }

    @Override
    public void updateGiftRequests(RaveCompletionListener completionListener) {
        assertInitialized();
        // The listener goes to createCompletionCallback without the safe wrapper, as in
        // updateGifts.
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, completionListener));
        MidaLor.getManager().getMeManager().getGiftRequests();
    }

    @Override
    public void requestGiftFromUsersById(String giftTypeId, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener) {
        assertInitialized();

        // Mirrors sendGiftToUsersById: the same null checks without a listener call, the same
        // 20-recipient limit, then requestGiftById.
        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        if (giftTypeId == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for requestGiftFromUsersById");
            return;
        }

        if (recipientUserRaveIds == null) {
            RaveLog.e(TAG, "Required parameter userIds is null for requestGiftFromUsersById");
            return;
        }

        if (recipientUserRaveIds.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(safeListener));
        MidaLor.getManager().getMeManager().requestGiftById(giftTypeId, recipientUserRaveIds);
    }
    
    @Override
    public void requestGiftWithKeyFromUsers(String giftTypeKey, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener) {
        assertInitialized();

        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        // Null key or null list only logs; more than 20 ids reports the limit error; otherwise
        // requestGiftByKey runs.
        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for requestWithKeyGiftFromUsers");
            return;
        }

        if (recipientUserRaveIds == null) {
            RaveLog.e(TAG, "Required parameter userIds is null for requestGiftFromUsersWithKey");
            return;
        }

        if (recipientUserRaveIds.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(safeListener));
        MidaLor.getManager().getMeManager().requestGiftByKey(giftTypeKey, recipientUserRaveIds);
    }

    @Override
    public void requestGiftFromUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener resultListener) {
        assertInitialized();

        RaveGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        if (giftType == null) {
            RaveLog.e(TAG, "Required parameter giftType should not be null in requestGiftFromUsers");
            return;
        }

        // A gift type whose canRequest() is false is refused with a log entry and no listener
        // call.
        if (!giftType.canRequest()) {
            RaveLog.e(TAG, "Gift Type " + giftType.getName() + " cannot be requested");
            return;
        }

        if (users == null) {
            RaveLog.e(TAG, "Require parameter users should not be null in requestGiftFromUsers");
            return;
        }

        if (users.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, null, null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }

        // Converts users to Rave ids in list order, then forwards to requestGiftFromUsersById with
        // the type's id.
        List<String> recipientIds = new ArrayList<>(users.size());
        for (RaveUser user : users) {
            recipientIds.add(user.getRaveId());
        }
        requestGiftFromUsersById(giftType.getId(), recipientIds, safeListener);
    }

    @Override
    public void grantGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener completionListener) {
        assertInitialized();

        if (giftRequest != null) {
            // Grants by the request's id; a null request only logs.
            grantGiftRequestById(giftRequest.getRequestId(), completionListener);
        } else {
            RaveLog.e(TAG, "Required parameter giftRequest is null for grantGiftRequest");
        }
    }

    @Override
    public void grantGiftRequestById(String requestId, RaveCompletionListener completionListener) {
        assertInitialized();
        RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if (requestId != null) {
            // Update local cache
            MidaLor.getManager().getMeManager().getCache().deleteGiftRequest(requestId);
            // Send to server
            boolean autoSendGift = RaveSettings.getAsBoolean(RaveSettings.General.AutoSendGiftOnGrantedRequest);

            Request.Builder request;
            JSONObject requestJSON;
            // Building the body can declare a JSONException; if it happens the listener gets it as
            // a RaveException and no request is queued, though the cache entry is already gone.
            try {
                requestJSON = new JSONObject().put("add_gifts", autoSendGift);
            } catch (JSONException e) {
                safeCallback.onComplete(new RaveException(e));
                return;
            }
            // Example: requestId "r1" with the setting on becomes a PUT to "/me/requests/r1" with
            // body {"add_gifts":true}.
            request = getServerGateway().createJSONPUTRequest(String.format(PATH_ME_REQUESTS, requestId), requestJSON);

            getServerGateway().queueRequest(request, (object, exception) -> {
                // Only the exception reaches the listener; a successful response body is not
                // passed on.
                safeCallback.onComplete(exception);
            });
        } else {
            RaveLog.e(TAG, "Required parameter requestId is null for grantGiftRequestById");
        }
    }

    @Override
    public void ignoreGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener completionListener) {
        assertInitialized();
        if (giftRequest != null) {
            // Delegates by request id; a null request only logs.
            ignoreGiftRequestById(giftRequest.getRequestId(), completionListener);
        } else {
            RaveLog.e(TAG, "Required parameter giftRequest is null for ignoreGiftRequest");
        }
    }

    @Override
    public void ignoreGiftRequestById(String requestId, RaveCompletionListener completionListener) {
        assertInitialized();
        RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if (requestId != null) {
            // Update local cache
            MidaLor.getManager().getMeManager().getCache().deleteGiftRequest(requestId);

            // Send to server
            Request.Builder request = getServerGateway().createJSONDELETERequest(String.format(PATH_ME_REQUESTS, requestId), null);
            getServerGateway().queueRequest(request, (object, exception) -> {
                safeCallback.onComplete(exception);
            });
        } else {
            RaveLog.e(TAG, "Required parameter requestId is null for ignoreGiftRequestById");
        }
    }
    
    @Override
    public void sendGiftWithKeyToContacts(String giftTypeKey, List<RaveContact> recipientContacts, RaveContactsGiftResultListener resultListener) {
        assertInitialized();

        // The contacts listener is wrapped before the checks so the limit error goes through the
        // wrapped listener.
        RaveContactsGiftResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);

        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeKey null for sendGiftToContactsWithKey");
            return;
        }

        // A null contact list only logs; the listener is not called.
        if (recipientContacts == null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToContactsWithKey");
            return;
        }

        // The limit uses the two-argument onComplete: null results and the limit exception.
        if (recipientContacts.size() > GIFT_LIMIT) {
            safeListener.onComplete(null, new RaveException("Number of gift recipients is greater than max (" + GIFT_LIMIT + ")"));
            return;
        }
        
        // The callback from createCallback builds the two labelled contact results from the
        // external-gift response.
        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(safeListener));
        MidaLor.getManager().getMeManager().sendGiftExternalByKey(giftTypeKey, recipientContacts);
    }
    
    @Override
    public void sendGiftWithKeyToContactsAndShare(String key, List<RaveContact> contacts, String giftMessage, String giftIconUrl, RaveGiftAndShareResultListener resultListener) {
        assertInitialized();
        
        final RaveGiftAndShareResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);
        
        // Shares first; gifting starts only inside the share callback. shareError is not read
        // here, so contacts are picked from sharedRequests alone.
        MidaLor.sharingManager.share(contacts, giftMessage, giftIconUrl, (sharedRequests, shareError) -> {
            List<RaveContact> gameSharedContacts = new ArrayList<RaveContact>();
            // A contact is chosen when its external id under the request's plugin key is in that
            // request's user ids; with request key "k", user ids [a] and contact externalIds {k:
            // a}, the contact is chosen. A contact matched by two requests is added twice.
            for (RaveSharingManager.RaveShareRequest request : sharedRequests) {
                String pluginKeyName = request.getPluginKeyName();
                for (RaveContact tmpContact : contacts) {
                    String gameId = tmpContact.getExternalIds().get(pluginKeyName);
                    if (request.getUserIds() != null && request.getUserIds().contains(gameId)) {
                        gameSharedContacts.add(tmpContact);
                    }
                }
            }
            // If more than 20 contacts matched, this send reports the limit error and the attach
            // step below is skipped.
            sendGiftWithKeyToContacts(key, gameSharedContacts, new RaveGiftsManager.RaveContactsGiftResultListener() {
                @Override
                public void onComplete(List<RaveContactGiftResult> contactGiftResults, RaveException error) {
                    if (error == null) {
                        // Only a successful send leads to attaching the key to the share requests;
                        // the final listener then gets the attach error or null.
                        RaveGiftsManagerImpl.this.attachGiftWithKey(key, sharedRequests, new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException e) {
                                safeListener.onComplete(sharedRequests, contactGiftResults, e);
                            }
                        });
                    } else {
                        // A send error is passed on together with the share requests, and no
                        // attach is tried.
                        safeListener.onComplete(sharedRequests, contactGiftResults, error);
                    }
                }
            });
        });
    }
    
    @Override
    public void sendGiftWithKeyToContactsAndShareVia(String pluginKeyName, String key, List<RaveContact> contacts, String giftMessage, String giftIconUrl, RaveGiftAndShareResultListener resultListener) {
        assertInitialized();
        
        final RaveGiftAndShareResultListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, resultListener);
        
        // Same chain as sendGiftWithKeyToContactsAndShare but through one plugin, and here a share
        // error ends the flow.
        MidaLor.sharingManager.shareVia(pluginKeyName, contacts, giftMessage, giftIconUrl, (sharedRequests, shareError) -> {
            if (shareError != null) {
                // A share error is reported at once with null contact results; no gift is sent.
                safeListener.onComplete(sharedRequests, null, shareError);
            } else {
                List<RaveContact> gameSharedContacts = new ArrayList<RaveContact>();
                for (RaveSharingManager.RaveShareRequest request : sharedRequests) {
                    String tmpPluginKeyName = request.getPluginKeyName();
                    // Only requests for the chosen plugin that have user ids are matched; requests
                    // from any other plugin key are skipped.
                    if (request.getUserIds() != null && pluginKeyName.equals(tmpPluginKeyName)) {
                        for (RaveContact tmpContact : contacts) {
                            String gameId = tmpContact.getExternalIds().get(tmpPluginKeyName);
                            if (request.getUserIds().contains(gameId)) {
                                gameSharedContacts.add(tmpContact);
                            }
                        }
                    }
                }
                // Send and attach follow the same order as in the share-all flow: attach only
                // after a send without error.
                sendGiftWithKeyToContacts(key, gameSharedContacts, new RaveGiftsManager.RaveContactsGiftResultListener() {
                    @Override
                    public void onComplete(List<RaveContactGiftResult> contactGiftResults, RaveException error) {
                        if (error == null) {
                            RaveGiftsManagerImpl.this.attachGiftWithKey(key, sharedRequests, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException e) {
                                    safeListener.onComplete(sharedRequests, contactGiftResults, e);
                                }
                            });
                        } else {
                            safeListener.onComplete(sharedRequests, contactGiftResults, error);
                        }
                    }
                });
            }
        });
    }
    
    @Override
    public void attachGiftWithKey(String key, List<RaveSharingManager.RaveShareRequest> shareRequests, RaveCompletionListener listener) {
        assertInitialized();
        
        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        
        // Set the operation callback which will be called at the end of all the async operations
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, safeListener));
        
        // One flag per share request, each set to true once all of that request's ids are done.
        // With an empty shareRequests list, no attach is started and the listener is called at
        // once.
        final List<Boolean> requestResults = new ArrayList<Boolean>();
        for (int i = 0; i < shareRequests.size(); i++) {
            requestResults.add(false);
        }
        if (shareRequests.isEmpty()) {
            safeListener.onComplete(null);
            return;
        }
        
        // index gives each request its own slot in requestResults, captured as finalIndex by the
        // callbacks.
        int index = 0;
        for (RaveSharingManager.RaveShareRequest request : shareRequests) {
            final int finalIndex = index++;
            
            // One flag per request id of this request; the request's slot is marked done only when
            // all of them are true.
            final List<Boolean> requestIdResults = new ArrayList<Boolean>();
            
            // getRequestIds() must be non-null here, since size() is called on it. A null
            // getUserIds() counts as no user ids.
            int requestIdCount = request.getRequestIds().size();
            int requestUserIdCount = request.getUserIds() == null ? 0 : request.getUserIds().size();
            for (int i = 0; i < requestIdCount; i++) {
                requestIdResults.add(false);
            }
            
            // Attach runs only when there is at least one request id and either exactly one id or
            // as many ids as user ids: 1 id with 3 user ids gives one attach with uidCount 3; 3
            // ids with 3 user ids gives three attaches with uidCount 1; 2 ids with 3 user ids, or
            // 0 ids, attaches nothing.
            if (requestIdCount > 0 && (requestIdCount == 1 || requestIdCount == requestUserIdCount)) {
                for (int i = 0; i < requestIdCount; i++) {
                    // fi captures the loop index so each callback flips its own flag.
                    final int fi = i;
                    // Calculate background part, this is based on matching up requestIds with userIds
                    // unless there is only one requestId (when the call was to multiple connections)
                    final int uidCount = (requestIdCount == 1 ? requestUserIdCount : 1);
                    
                    // Set the operation callback which will be called at the end of all the async operations
                    MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException e) {
                            // The per-request list is locked before the shared list, and the
                            // listener fires only when this call flips the last false flag of the
                            // last unfinished request. The exception e is not passed on;
                            // safeListener always receives null from here.
                            synchronized (requestIdResults) {
                                requestIdResults.set(fi, true);
                                
                                if (!requestIdResults.contains(false)) {
                                    synchronized (requestResults) {
                                        requestResults.set(finalIndex, true);
                                        
                                        if (!requestResults.contains(false)) {
                                            safeListener.onComplete(null);
                                        }
                                    }
                                }
                            }
                        }
                    }));
                    // Each attach uses the i-th request id, the computed uidCount and the
                    // request's plugin key converted by toServerSource.
                    MidaLor.getManager().getMeManager().attachGiftTypeForExternalIdsWithKey(key, request.getRequestIds().get(i), uidCount, toServerSource(request.getPluginKeyName()));
                }
            } else {
                // A request that does not qualify counts as done right away; if it is the last
                // unfinished one, the listener fires here on the calling thread.
                synchronized (requestResults) {
                    requestResults.set(finalIndex, true);
                    
                    if (!requestResults.contains(false)) {
                        safeListener.onComplete(null);
                    }
                }
            }
        }
    }
    
    @Override
    public void fetchGiftKeyForExternalId(String externalId, String source, RaveGiftKeyListener listener) {
        assertInitialized();

        // Unlike most methods here, the listener is passed to createCallback without the safe
        // wrapper; the source is converted with toServerSource before the call.
        MidaLor.getManager().getCommonManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getCommonManager().fetchGiftTypeForExternalId(externalId, toServerSource(source));
    }
    
    @Override
    public void detachGiftKeyForExternalId(String externalId, String source, RaveGiftKeyListener listener) {
        assertInitialized();

        // Uses the same gift-key callback as the fetch, so the listener receives the gift_key from
        // the detach response.
        MidaLor.getManager().getCommonManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getCommonManager().detachGiftTypeForExternalId(externalId, toServerSource(source));
    }
    
    @Override
    public void fetchGiftContentForShareInstall(String source, RaveGiftContentListener listener) {
        assertInitialized();

        final RaveGiftContentListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        // The external id comes from the sharing manager for this source; without one there is
        // nothing to look up.
        final String externalId = MidaLor.sharingManager.getExternalIdForShareInstall(source);
        if (externalId != null) {
            // Goes through MidaLor.giftsManager instead of this instance, then adds externalId to
            // the result: the listener gets the key, that id and any error.
            MidaLor.giftsManager.fetchGiftKeyForExternalId(externalId, source, new RaveGiftKeyListener() {
                @Override
                public void onComplete(String key, RaveException e) {
                    safeListener.onComplete(key, externalId, e);
                }
            });
        } else {
            // No external id is not treated as an error: key, id and exception are all null.
            safeListener.onComplete(null, null, null);
        }
    }
}

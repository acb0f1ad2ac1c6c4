/*
 * Receives the Amazon purchasing service's callbacks and forwards each to the shared
 * bfgPurchaseAmazon, so the Amazon store must be the initialized one. User data sets the current
 * user and marketplace, or clears the user on failure. Product data feeds onProductInfoRetrieved
 * or posts failure notifications, and purchase results go to onPurchaseTaskComplete. Purchase
 * updates are paged: each page is handed on, the next is requested with reset false, and
 * onPurchaseUpdatesLastBatchProcessed runs once paging stops.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Hands the Amazon purchasing service's answers to bfgPurchaseAmazon. Purchase updates come in
 * pages; the next page is asked for until the last one has been handled.
 */
public class bfgPurchasingObserver implements PurchasingListener {
    private static final String TAG = "bfgPurchasingObserver";

    /**
     * The activity argument is not used.
     */
    public bfgPurchasingObserver(Activity activity) {
    }

    private static bfgPurchaseAmazon purchase() {
        // The cast throws ClassCastException if the shared instance is the Google store.
        return (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
    }

    public void initiatePurchaseUpdatesRequest(boolean reset) {
        PurchasingService.getPurchaseUpdates(reset);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            purchase().setCurrentUserMarketplace(response.getUserData().getMarketplace());
            purchase().setCurrentUser(response.getUserData().getUserId());
        } else {
            bfgLog.e(TAG, "User data request failed: " + response.getRequestStatus());
            // With the user cleared, Amazon verification's comparison of the receipt's user with
            // the current user cannot succeed.
            purchase().setCurrentUser(null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            bfgLog.e(TAG, "Product data request failed: " + response.getRequestStatus());
            // A failed request posts one failure notification without a product id. Unavailable
            // SKUs below each post one with their id.
            NSNotificationCenter.postNotification("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED");
            return;
        }
        for (String sku : response.getUnavailableSkus()) {
            bfgLog.d(TAG, "Unavailable SKU: " + sku);
            NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", sku);
        }
        for (Product product : response.getProductData().values()) {
            purchase().onProductInfoRetrieved(product);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        purchase().onPurchaseTaskComplete(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        purchase().onPurchaseUpdatesTaskComplete(response);
        // Paging stops on a failed page or on the last page, and both cases run the last-batch
        // hook. With three pages: page 1 handled, request, page 2 handled, request, page 3
        // handled, then the last-batch hook.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && response.hasMore()) {
            initiatePurchaseUpdatesRequest(false);
        } else {
            purchase().onPurchaseUpdatesLastBatchProcessed();
        }
    }
}

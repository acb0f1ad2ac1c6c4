/*
 * Stand-in for Amazon In-App Purchasing's PurchasingService (Amazon Appstore SDK). There is no
 * Appstore here: the user is a local sandbox user of the device's country, product queries answer
 * with the SKUs asked for (no price is known for them) and a purchase ends unpaid (FAILED, as when
 * the user cancels). Only a test (same package) can make a purchase end paid, by setting sPaid.
 * Purchase updates come in pages of PAGE_SIZE receipts.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    /** Set by tests only: a purchase then ends paid with a receipt. */
    static boolean sPaid;

    static final int PAGE_SIZE = 10;

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final UserData sUser = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static PurchasingListener sListener;
    private static int sNextPage;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /** Answers reach the registered listener on the main thread; with none registered they go nowhere. */
    private static void deliver(Runnable answer) {
        if (sListener != null) {
            sMain.post(answer);
        }
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        deliver(() -> sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, sUser)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            products.put(sku, new Product(sku, ProductType.CONSUMABLE, "", sku, ""));
        }
        deliver(() -> sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, new HashSet<String>())));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        if (sPaid) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE);
            sReceipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, sUser, receipt);
        deliver(() -> sListener.onPurchaseResponse(response));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        if (reset) {
            sNextPage = 0;
        }
        int from = Math.min(sNextPage * PAGE_SIZE, sReceipts.size());
        int to = Math.min(from + PAGE_SIZE, sReceipts.size());
        final boolean hasMore = to < sReceipts.size();
        sNextPage = hasMore ? sNextPage + 1 : 0;
        final List<Receipt> page = new ArrayList<>(sReceipts.subList(from, to));
        deliver(() -> sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUser, page, hasMore)));
        return id;
    }
}

/*
 * Unlocks the app's paid functions through either Google Play Billing or the Amazon Appstore,
 * chosen by Utils.billingStore, and records the unlocked state in shared Utils fields and
 * SharedPreferences. The constructor connects to the active store, loads the single product's
 * price and re-grants any purchase the store already reports. purchase() and restorePurchase()
 * start user-driven flows whose results come back through the store listener callbacks implemented
 * here. Granting paths call grantPurchase, which refreshes the price label, and most also call
 * updatePurchaseStatus to refresh the info fragment through MainActivity. Firestore documents
 * keyed by the device id support restore-by-device and a shared-purchase scheme in which the
 * buyer's id can activate up to three devices.
 */
package frontier.intercomwifi.Model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.PurchaseSharedFragment;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both stores' listener interfaces so that one instance receives callbacks from
 * whichever store is active; the constructor sets up only the branch matching Utils.billingStore,
 * so the other store's callbacks are not expected.
 */
public class BillingUtility implements PurchasesUpdatedListener, PurchasingListener {

    /**
     * Records which Amazon request is outstanding, because every Amazon response arrives at the
     * same callbacks: Init is the constructor's startup check, Purchase is set by purchase() and
     * Restore by restorePurchase(). It decides how receipts are handled and whether failures
     * produce messages.
     */
    private enum QueryStatus { Init, Purchase, Restore }
    /**
     * The single in-app product id, used for the price query, purchase requests and for matching
     * purchases and receipts in both stores.
     */
    private static final String skuId = "frontier.intercomwifi.functions";

    /**
     * Supplies strings, toasts and dialogs, and its infoFragment field is the target of every
     * label and status refresh.
     */
    private final MainActivity activity;

    public BillingUtility(final MainActivity activity) {

        this.activity = activity;

        // Firebase must be initialized before any of the FirebaseFirestore.getInstance() calls
        // made later by this class.
        FirebaseApp.initializeApp(activity);

        if (Utils.billingStore == Utils.BillingStore.Google) {

            // setListener(this) routes results of launched billing flows to onPurchasesUpdated
            // below.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {

                // No reconnection is attempted here, so after a disconnect isReady() stays false
                // and purchase() and restorePurchase() fall back to their dialogs.
                @Override
                public void onBillingServiceDisconnected() {
                    if (Utils.activated)
                        setPriceLabel(activity.getString(R.string.intercomwifi_unlocked));
                    else
                        setPriceLabel(activity.getString(R.string.intercomwifi_unavailable));
                }

                // Runs once the connection attempt finishes; the SKU query is issued even when
                // setup did not return OK, and the outcome is sorted out inside its callback.
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(Collections.singletonList(skuId)).setType(BillingClient.SkuType.INAPP);

                    // The price query is asynchronous, so the purchase check below also waits for
                    // it and runs inside this callback.
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult1, skuDetailsList) -> {

                        // The matching SkuDetails is cached in the static field that purchase()
                        // needs to launch a flow, and the price is written straight into
                        // Utils.priceLabel without going through setPriceLabel, so the fragment is
                        // not notified at this point.
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuId.equals(skuDetails.getSku())) {
                                    BillingUtility.skuDetails = skuDetails;
                                    Utils.priceLabel = skuDetails.getPrice();
                                }
                            }
                        }

                        // This tests the setup result billingResult, not the SKU query's
                        // billingResult1, so existing purchases are still checked when only the
                        // price query failed. With no matching purchase nothing further is shown,
                        // and the label stays as the price stored above.
                        if (Utils.activated)
                            setPriceLabel(activity.getString(R.string.intercomwifi_unlocked));
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // queryPurchases answers synchronously from the client's local
                            // purchase cache.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                            if (purchaseList != null && !purchaseList.isEmpty()) {
                                for (Purchase purchase : purchaseList) {
                                    // Stops once a purchase has activated the app, so later
                                    // entries are not granted again.
                                    if (Utils.activated)
                                        break;
                                    // Only the first SKU of each purchase is compared with the
                                    // product id.
                                    if (skuId.equals(purchase.getSkus().get(0)))
                                        handlePurchase(purchase);
                                }
                            }
                        }
                        else
                            setPriceLabel(activity.getString(R.string.intercomwifi_unavailable));
                    });
                }
            });
        }
        else if (Utils.billingStore == Utils.BillingStore.Amazon) {

            // Set before registering, so that the first onPurchaseUpdatesResponse is treated as
            // the startup check.
            queryStatus = QueryStatus.Init;

            // Registers this object as the receiver of all Amazon responses; this must happen
            // before any PurchasingService request below.
            PurchasingService.registerListener(activity.getApplicationContext(), this);

            // When already activated no store query is made; otherwise getPurchaseUpdates(false)
            // asks only for changes since the last sync, and its response drives the Init branch.
            if (Utils.activated)
                setPriceLabel(activity.getString(R.string.intercomwifi_unlocked));
            else
                PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * Receives results of flows started by launchBillingFlow in purchase().
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Cancelled or failed flows and null lists end here without any message to the user.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null)
            return;

        for (Purchase purchase : list) {
            // Same loop as the startup check: the first matching purchased item activates the app
            // and the rest are skipped.
            if (Utils.activated)
                break;
            if (skuId.equals(purchase.getSkus().get(0)))
                handlePurchase(purchase);
        }
    }

    /**
     * User data is never requested by this class, so nothing is done here.
     */
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    /**
     * Reached after getProductData, which is requested from onPurchaseUpdatesResponse in the Init
     * state.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            final Map<String, Product> products = response.getProductData();
            // When the product id is missing from the map no label is set here and the null check
            // below decides.
            if (products.containsKey(skuId)) {
                final Product product = products.get(skuId);
                // A present key with a null product falls back to a fixed price string.
                if (product != null)
                    setPriceLabel(product.getPrice());
                else
                    setPriceLabel("$2.99 USD");
            }
        }

        // Shows unavailable only when no earlier step has set any label; a label set earlier, even
        // an old one, is kept.
        if (Utils.priceLabel == null)
            setPriceLabel(activity.getString(R.string.intercomwifi_unavailable));
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchase(response.getReceipt());
        }
        else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            grantPurchase(true);
            pushDeviceId();
            updatePurchaseStatus();
        }
        else {
            // Any other status gets the same failure toast.
            activity.showToast(R.string.intercomwifi_purchase_failed);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

        switch (response.getRequestStatus()) {

            case FAILED: {
                switch (queryStatus) {
                    // A failed restore falls back to Firestore: a document for this device id,
                    // written by pushDeviceId after an earlier purchase, is enough to grant the
                    // app again.
                    case Restore:
                        if (Utils.uniDevId != null) {
                            FirebaseFirestore.getInstance().collection("IntercomWiFiAndroidDeviceId")
                                    .document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                // A document that does not exist reports no purchases, while a
                                // failed read shows a separate error toast so the two cases can be
                                // told apart.
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document != null && document.exists()) {
                                        grantPurchase(true);
                                        activity.showToast(R.string.intercomwifi_purchases_restored);
                                        updatePurchaseStatus();
                                    }
                                    else
                                        handleNoPurchases();
                                }
                                else
                                    activity.showToast(R.string.intercomwifi_not_work);
                            });
                        }
                        else
                            handleNoPurchases();
                        break;
                    // A failed startup check still loads the price so the purchase button can show
                    // it.
                    case Init:
                        PurchasingService.getProductData(Collections.singleton(skuId));
                        break;
                }
                break;
            }
            case SUCCESSFUL: {
                switch (queryStatus) {
                    case Restore:
                        // handlePurchase rechecks the SKU and cancellation of each receipt before
                        // granting.
                        for (Receipt receipt : response.getReceipts()) {
                            if (skuId.equals(receipt.getSku()))
                                handlePurchase(receipt);
                        }
                        // When the store reports more pages another request is issued with
                        // queryStatus unchanged, so the next page returns to this same branch and
                        // the messages below can appear again for it.
                        if (response.hasMore())
                            PurchasingService.getPurchaseUpdates(false);
                        // If no receipt on this page activated the app, the same Firestore
                        // device-id fallback as the failure path is tried.
                        if (Utils.activated)
                            activity.showToast(R.string.intercomwifi_purchases_restored);
                        else {
                            if (Utils.uniDevId != null) {
                                FirebaseFirestore.getInstance().collection("IntercomWiFiAndroidDeviceId")
                                        .document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document != null && document.exists()) {
                                            grantPurchase(true);
                                            activity.showToast(R.string.intercomwifi_purchases_restored);
                                            updatePurchaseStatus();
                                        }
                                        else
                                            handleNoPurchases();
                                    }
                                    else
                                        activity.showToast(R.string.intercomwifi_not_work);
                                });
                            }
                            else
                                handleNoPurchases();
                        }
                        break;
                    case Init:
                        for (Receipt receipt : response.getReceipts()) {
                            if (skuId.equals(receipt.getSku()))
                                handlePurchase(receipt);
                        }
                        // Startup paging works like restore paging, but without any user messages.
                        if (response.hasMore())
                            PurchasingService.getPurchaseUpdates(false);
                        // The price is loaded only when still locked, because activation has
                        // already set the label to unlocked.
                        if (!Utils.activated)
                            PurchasingService.getProductData(Collections.singleton(skuId));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Both store paths run on the UI thread, so callers do not need to be on it.
     */
    public void purchase() {

        activity.runOnUiThread(() -> {

            if (Utils.billingStore == Utils.BillingStore.Google) {
                // Without Google Play services a not-supported dialog is shown instead of starting
                // billing.
                if (Utils.bGooglePlayService) {
                    // Until the client has connected and the SKU query has filled skuDetails, the
                    // user gets the initializing dialog and has to try again later.
                    if (billingClient.isReady()) {
                        if (skuDetails != null) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        } else
                            initializingBill();
                    } else
                        initializingBill();
                } else {
                    // Dialog colours follow Utils.darkMode: white-on-black or black-on-white, with
                    // a grey for the content text.
                    int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                            .title(R.string.app_name).content(R.string.intercomwifi_google_not_supported)
                            .negativeText(R.string.intercomwifi_close).autoDismiss(false).cancelable(false)
                            .onNegative((dialog1, which) -> dialog1.dismiss())
                            .negativeColorRes(R.color.red).show());
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Must be set before the request so that handlePurchase(Receipt) takes its
                // Purchase branch for the returned receipt.
                queryStatus = QueryStatus.Purchase;
                PurchasingService.purchase(skuId);
            }
        });
    }

    /**
     * Checks the store for existing purchases and, failing that, the Firestore device-id record.
     */
    public void restorePurchase() {

        activity.runOnUiThread(() -> {

            // Already activated devices only get the restored toast and make no store query.
            if (Utils.activated)
                activity.showToast(R.string.intercomwifi_purchases_restored);
            else if (Utils.billingStore == Utils.BillingStore.Google) {
                if (Utils.bGooglePlayService) {
                    if (billingClient.isReady()) {
                        // Reads the client's local purchase cache synchronously and grants the
                        // first matching purchased item.
                        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                        if (purchaseList != null) {
                            for (Purchase purchase : purchaseList) {
                                if (Utils.activated)
                                    break;
                                if (skuId.equals(purchase.getSkus().get(0)))
                                    handlePurchase(purchase);
                            }
                        }
                        // Nothing in the store cache activated the app, so the Firestore device-id
                        // document is checked, as in the Amazon restore paths.
                        if (Utils.activated)
                            activity.showToast(R.string.intercomwifi_purchases_restored);
                        else {
                            if (Utils.uniDevId != null) {
                                FirebaseFirestore.getInstance().collection("IntercomWiFiAndroidDeviceId")
                                        .document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document != null && document.exists()) {
                                            grantPurchase(true);
                                            activity.showToast(R.string.intercomwifi_purchases_restored);
                                            updatePurchaseStatus();
                                        }
                                        else
                                            handleNoPurchases();
                                    }
                                    else
                                        activity.showToast(R.string.intercomwifi_not_work);
                                });
                            }
                            else
                                handleNoPurchases();
                        }
                    } else {
                        // Shown when Play services exist but the client is not connected; the code
                        // already runs on the UI thread, so the dialog is shown directly.
                        int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                                .title(R.string.app_name).content(R.string.intercomwifi_initialize_bill)
                                .negativeText(R.string.intercomwifi_close).autoDismiss(false).cancelable(false)
                                .onNegative((dialog1, which) -> dialog1.dismiss())
                                .negativeColorRes(R.color.red).show();
                    }
                } else {
                    int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                            .title(R.string.app_name).content(R.string.intercomwifi_google_not_supported)
                            .negativeText(R.string.intercomwifi_close).autoDismiss(false).cancelable(false)
                            .onNegative((dialog1, which) -> dialog1.dismiss())
                            .negativeColorRes(R.color.red).show();
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Restore state makes onPurchaseUpdatesResponse report the outcome to the user and
                // use the Firestore fallback.
                queryStatus = QueryStatus.Restore;
                PurchasingService.getPurchaseUpdates(false);
            }
        });
    }

    /**
     * Offers to email this device's id, which other devices enter as the activation id:
     * createSharedPurchase creates the shared document under this same id, and addSharedPurchase
     * looks that id up.
     */
    public void sharePurchase() {

        if (Utils.uniDevId != null) {
            int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
            new MaterialDialog.Builder(activity)
                    .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                    .title(R.string.app_name).content(R.string.intercomwifi_share_purchase_info)
                    .autoDismiss(false).cancelable(false)
                    .positiveText(R.string.intercomwifi_share_purchase).onPositive((dialog1, which) -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.setType("message/rfc822");
                StringBuilder message = new StringBuilder().append("\n\n").append(activity.getString(R.string.intercomwifi_shared_purchase_id));
                message.append(":\n").append(Utils.uniDevId)
                        .append("\n\n----------------------\n")
                        .append(activity.getString(R.string.intercomwifi_app_name_)).append(": IntercomWiFi\n");
                if (Utils.appVer != null)
                    message.append(activity.getString(R.string.intercomwifi_app_version)).append(": ").append(Utils.appVer).append("\n");
                String deviceName = Program.getDeviceName();
                // An empty device name is left out of the message instead of printing a blank
                // value.
                if (!deviceName.equals(""))
                    message.append(activity.getString(R.string.intercomwifi_device)).append(": ").append(deviceName).append("\n");
                message.append(activity.getString(R.string.intercomwifi_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n")
                        .append(activity.getString(R.string.intercomwifi_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                if (Utils.uniDevId != null)
                    message.append(String.format("Device ID: %s\n", Utils.uniDevId));
                message.append("----------------------\n");
                // An empty recipient list lets the user choose the addressee in the mail app.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.intercomwifi_shared_purchase_title));
                intent.putExtra(Intent.EXTRA_TEXT, message.toString());
                // Without any email app the chooser cannot start, so a toast is shown instead; the
                // dialog is dismissed in either case.
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intercomwifi_send_email)));
                } catch (ActivityNotFoundException ignored) {
                    activity.showToast(R.string.intercomwifi_no_email_client);
                }
                dialog1.dismiss();
            })
                    .negativeText(R.string.intercomwifi_cancel).onNegative((dialog1, which) -> dialog1.dismiss())
                    .positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
        }
        else
            activity.showToast(R.string.intercomwifi_purchase_shared_failed);
    }

    public void activateSharedPurchase() {

        // Opens the fragment where an activation id can be entered; it is posted to the UI thread
        // like the store flows.
        activity.runOnUiThread(() -> PurchaseSharedFragment.newInstance().show(activity.getSupportFragmentManager(), "Purchase_Shared_Fragment"));
    }

    /**
     * Static, so the cached details stay available across instances; null until the SKU query has
     * succeeded, and while null purchase() shows the initializing dialog.
     */
    private static SkuDetails skuDetails;

    /**
     * Created only for Google; under Amazon it stays null and only Google paths use it.
     */
    private BillingClient billingClient;

    /**
     * Used only by the Amazon paths; under Google it stays null.
     */
    private QueryStatus queryStatus;

    /**
     * Called after Google purchases and after new Amazon purchases; marks this device as the
     * buyer, stores the flag, and creates this device's shared-purchase document. Merging an empty
     * map keeps any device entries already in it, so repeated calls do not clear them.
     */
    private void createSharedPurchase() {

        Utils.purchasedByU = true;

        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putBoolean(activity.getString(R.string.key_purchased_by_u), Utils.purchasedByU);
        editor.apply();

        if (Utils.uniDevId != null) {
            FirebaseFirestore.getInstance().collection("IntercomWiFiSharedPurchase").document(Utils.uniDevId).set(new HashMap<>(), SetOptions.merge());
        }
    }

    /**
     * activationId is the buyer's device id shared through sharePurchase. The document's keys are
     * the activated device ids and their values are null; a device already listed is activated
     * again without changing the count, and failed reads show nothing.
     */
    public void addSharedPurchase(String activationId) {

        if (Utils.uniDevId != null) {
            final DocumentReference docRef = FirebaseFirestore.getInstance().collection("IntercomWiFiSharedPurchase").document(activationId);
            docRef.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        Map<String, Object> userDevices = document.getData();
                        if (userDevices != null) {
                            // This device is already recorded, so the app is activated and the
                            // activation id is stored without writing the document again.
                            if (userDevices.containsKey(Utils.uniDevId)) {
                                grantPurchase(true);
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                Utils.activationID = activationId;
                                editor.putString(activity.getString(R.string.key_activation_id), Utils.activationID);
                                Utils.purchaseShared = true;
                                editor.putBoolean(activity.getString(R.string.key_purchase_shared), Utils.purchaseShared);
                                editor.apply();
                                activity.showToast(R.string.intercomwifi_activated);
                                updatePurchaseStatus();
                            }
                            else {
                                // A shared purchase accepts at most three devices
                                if (userDevices.size() >= 3) {
                                    int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                    int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                    int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                            .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                                            .title(R.string.app_name).content(R.string.intercomwifi_exceeded_shared_purchase_limit)
                                            .negativeText(R.string.intercomwifi_close).autoDismiss(false).cancelable(false)
                                            .onNegative((dialog1, which) -> dialog1.dismiss())
                                            .negativeColorRes(R.color.red).show());
                                }
                                else {
                                    // The device is added as a key with a null value and the whole
                                    // map is written back. For example, starting from the buyer's
                                    // empty document, three devices raise the size to 1, 2 and 3,
                                    // and a fourth then hits the limit check above.
                                    userDevices.put(Utils.uniDevId, null);
                                    docRef.set(userDevices);
                                    grantPurchase(true);
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    Utils.activationID = activationId;
                                    editor.putString(activity.getString(R.string.key_activation_id), Utils.activationID);
                                    Utils.purchaseShared = true;
                                    editor.putBoolean(activity.getString(R.string.key_purchase_shared), Utils.purchaseShared);
                                    editor.apply();
                                    activity.showToast(R.string.intercomwifi_activated);
                                    updatePurchaseStatus();
                                }
                            }
                        }
                    }
                    else
                        activity.showToast(R.string.intercomwifi_invalid_shared_purchase_id);
                }
            });
        }
        else
            activity.showToast(R.string.intercomwifi_activation_failed);
    }

    /**
     * Reverses addSharedPurchase for this device: it removes the device from the buyer's document,
     * deactivates the app and clears the stored activation id and shared flag. Both ids are
     * required because they name the document and the key.
     */
    public void deleteSharePurchase() {

        if (Utils.uniDevId == null || Utils.activationID == null)
            activity.showToast(R.string.intercomwifi_failed_quit);
        else {
            final DocumentReference docRef = FirebaseFirestore.getInstance().collection("IntercomWiFiSharedPurchase").document(Utils.activationID);
            docRef.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        Map<String, Object> userDevices = document.getData();
                        if (userDevices != null) {
                            // Removing a key that is absent changes nothing, but the app is still
                            // deactivated and the local values are cleared.
                            userDevices.remove(Utils.uniDevId);
                            docRef.set(userDevices);
                            grantPurchase(false);
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            Utils.activationID = null;
                            editor.remove(activity.getString(R.string.key_activation_id));
                            Utils.purchaseShared = false;
                            editor.remove(activity.getString(R.string.key_purchase_shared));
                            editor.apply();
                            activity.showToast(R.string.intercomwifi_done);
                            updatePurchaseStatus();
                        }
                    }
                    else
                        activity.showToast(R.string.intercomwifi_invalid_shared_purchase_id);
                }
            });
        }
    }

    /**
     * Sets and persists the activated flag and updates the label. On activation the label becomes
     * unlocked; otherwise whatever Utils.priceLabel currently holds is applied again, or
     * unavailable when it is null.
     */
    private void grantPurchase(final boolean activate) {

        Utils.activated = activate;

        if (Utils.activated)
            setPriceLabel(activity.getString(R.string.intercomwifi_unlocked));
        else if (Utils.priceLabel != null)
            setPriceLabel(Utils.priceLabel);
        else
            setPriceLabel(activity.getString(R.string.intercomwifi_unavailable));

        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putBoolean(activity.getString(R.string.key_activated), Utils.activated);
        editor.apply();
    }

    /**
     * Tells the user that billing is not ready yet; posted to the UI thread so callers off it can
     * use it.
     */
    private void initializingBill() {

        int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
        int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
        int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .titleColor(colorTitle).backgroundColor(colorBackground).contentColor(colorContent)
                .title(R.string.app_name).content(R.string.intercomwifi_initialize_bill)
                .negativeText(R.string.intercomwifi_close).autoDismiss(false).cancelable(false)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .negativeColorRes(R.color.red).show());
    }

    /**
     * Only items in the PURCHASED state activate the app; pending ones are ignored here and reach
     * onPurchasesUpdated again once their state changes.
     */
    private void handlePurchase(final Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            grantPurchase(true);
            pushDeviceId();
            // Google Play refunds purchases that are never acknowledged, so new ones are
            // acknowledged once; the result callback is left empty.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                });
            }
            createSharedPurchase();
            updatePurchaseStatus();
        }
    }

    /**
     * Handles Amazon receipts according to queryStatus: Init and Restore act silently and drop any
     * exception, while Purchase reports cancellations and failures and also creates the
     * shared-purchase record.
     */
    private void handlePurchase(final Receipt receipt) {

        switch (queryStatus) {
            case Init:
            case Restore:
                try {
                    // Cancelled receipts are skipped without a message during the startup and
                    // restore checks.
                    if (!receipt.isCanceled()) {
                        if (skuId.equals(receipt.getSku())) {
                            grantPurchase(true);
                            pushDeviceId();
                            // FULFILLED tells Amazon the item was delivered; receipts for any
                            // other SKU are answered with UNAVAILABLE.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            updatePurchaseStatus();
                        } else
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                    }
                }
                catch (Throwable ignored) {
                }
                break;
            case Purchase:
                try {
                    if (receipt.isCanceled())
                        activity.showToast(R.string.intercomwifi_purchase_canceled);
                    else if (skuId.equals(receipt.getSku())) {
                        grantPurchase(true);
                        pushDeviceId();
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        createSharedPurchase();
                        updatePurchaseStatus();
                    }
                    else
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                }
                catch (Throwable ignored) {
                    activity.showToast(R.string.intercomwifi_purchase_failed);
                }
                break;
        }
    }

    /**
     * Used by every restore path that finds neither a store purchase nor a Firestore device
     * record.
     */
    private void handleNoPurchases() {
        activity.showToast(R.string.intercomwifi_no_purchases);
    }

    /**
     * The single place that both stores the label and tells the info fragment to redraw it; when
     * the fragment is absent only the stored value changes.
     */
    private void setPriceLabel(final String priceLabel) {

        Utils.priceLabel = priceLabel;

        if (activity.infoFragment != null)
            activity.infoFragment.didSetPriceLabel();
    }

    /**
     * Refreshes the fragment's purchase status; does nothing when no info fragment exists.
     */
    private void updatePurchaseStatus() {

        if (activity.infoFragment != null)
            activity.infoFragment.updatePurchaseStatus();
    }

    /**
     * Records this device as a buyer by writing an empty document under its id; the restore paths
     * grant the app when this document exists, and merge keeps existing fields.
     */
    private void pushDeviceId() {

        if (Utils.uniDevId != null)
            FirebaseFirestore.getInstance().collection("IntercomWiFiAndroidDeviceId").document(Utils.uniDevId).set(new HashMap<>(), SetOptions.merge());
    }
}

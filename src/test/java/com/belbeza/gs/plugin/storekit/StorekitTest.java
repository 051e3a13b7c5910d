/*
 * Drives Storekit under Robolectric against two stores the test controls. The first is a Play
 * Store billing service that the shadow package manager resolves and the application binds. The
 * second is an Appstore installed as PurchasingService.appstore. Each test starts from a cleared
 * static manager, initializes with a provider, then purchases, consumes or reports errors, and
 * reads the JSON events from the lines the Game rule captures. AsyncTask work runs inline and the
 * main looper is idled by hand, so the order is call, then idle, then await. Events are matched
 * with Game.await, and occurrences are counted by splitting the captured text.
 */
package com.belbeza.gs.plugin.storekit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.amazon.device.iap.Appstore;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.android.vending.billing.PlayStoreBillingService;
import com.belbeza.Game;
import com.belbeza.gs.plugin.core.unity.UnityPluginContext;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest
{
    /**
     * Comma-separated id:number pairs. The bad-list test shows that an empty string and a bare
     * "gems" must both make initialize fail.
     */
    private static final String PRODUCTS = "gems:0,premium:1,vip:2";
    private static final String LICENSE_KEY = "the game's licence key";
    /**
     * The billing code binds with this intent. setUp registers a resolver and a service for
     * exactly this intent, and removing the resolver leaves the device without a billing service.
     */
    private static final Intent BIND_PLAY_STORE = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    @Rule
    public final Game game = new Game();

    private Storekit storekit;
    private PlayStoreBillingService playStore;
    /**
     * A fresh instance per test, because JUnit builds a new test object for each test method.
     */
    private final Appstore appstore = new Appstore();

    @Before
    public void setUp() throws Exception
    {
        // The manager is static, so without this reset it would carry one test's provider and
        // state into the next.
        Field manager = Storekit.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Runs AsyncTask work on the calling thread, so store queries finish inside the call or
        // the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A device with the Play Store: Android finds and binds its billing service.
        playStore = new PlayStoreBillingService(game.activity);
        // Only gems and vip are offered by this store; premium is absent.
        playStore.addProduct("gems", "inapp", "Gems", "A pile of gems", "$0.99");
        playStore.addProduct("vip", "subs", "VIP", "Double rewards", "$4.99");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "InAppBillingService";
        shadowOf(game.activity.getPackageManager()).addResolveInfoForIntent(BIND_PLAY_STORE, billing);
        shadowOf(game.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BIND_PLAY_STORE, new ComponentName("com.android.vending", "InAppBillingService"), playStore);

        // This store offers gems and premium but not vip, the opposite of the Play Store setup.
        appstore.addProduct("gems", ProductType.CONSUMABLE, "Gems", "A pile of gems", "$0.99");
        appstore.addProduct("premium", ProductType.ENTITLED, "Premium", "No ads", "$2.99");
        PurchasingService.appstore = appstore;

        storekit = new Storekit(new UnityPluginContext("Store"));
    }

    private static void idle()
    {
        // Runs the messages posted to the main looper so far, which is where the store answers
        // arrive in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String initialize(String provider) throws Exception
    {
        // The provider name is matched regardless of case, since "google", "AMAZON" and "amazon"
        // all succeed. The other arguments stay the same in every test.
        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", provider);
        idle();
        // Returns the whole success line, which holds the product listing the tests search.
        return game.await("\"Event\":\"OnInitializeSuccess\"");
    }

    /** The purchase flow through StorekitActivity, answered by the Play Store's purchase screen. */
    private void purchaseOnGooglePlay(String productId)
    {
        // Storekit starts StorekitActivity. Robolectric only records that start, so the activity
        // is built from the recorded intent.
        storekit.purchase(productId, 1);
        StorekitActivity activity = Robolectric.buildActivity(StorekitActivity.class, shadowOf(game.activity).getNextStartedActivity()).create().get();
        // The activity sends the buy intent for a result, and its request code is needed to route
        // the answer back.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // Whether this answer is a cancel or a purchase depends on the earlier playStore.setPaid
        // call.
        shadowOf(activity).callOnActivityResult(buy.requestCode, playStore.getPurchaseResultCode(), playStore.getPurchaseResult());
        // The activity must finish after one answer, whatever the outcome.
        assertTrue(activity.isFinishing());
    }

    private String failure(StorekitPurchaseFailure reason) throws Exception
    {
        // The reason is matched by the enum constant's string form, e.g.
        // "PurchaseFailureReason":"UserCancelled".
        return game.await("\"Event\":\"OnPurchaseFail\"", "\"PurchaseFailureReason\":\"" + reason + "\"");
    }

    @Test
    public void initializeWithGoogleListsTheProductsAndASubscriptionOnlyWhileSubscribed() throws Exception
    {
        String products = initialize("google");
        assertTrue(products, products.contains("{\"ProductId\":\"gems\",\"Type\":\"Consumable\",\"Title\":\"Gems\",\"Description\":\"A pile of gems\",\"Price\":\"$0.99\"}"));
        // Before any purchase, vip is left out: a subscription is listed only while owned.
        assertFalse(products, products.contains("vip"));

        playStore.setPaid(true);
        purchaseOnGooglePlay("vip");
        // Clearing the output makes await find the second initialize's line instead of the first
        // one.
        game.clear();
        products = initialize("google");
        assertTrue(products, products.contains("{\"ProductId\":\"vip\",\"Type\":\"Subscription\""));
        // NewPurchase false marks a receipt restored at initialize; the Amazon test below expects
        // true for a fresh purchase.
        assertTrue(products, products.contains("\"Receipt\":{\"NewPurchase\":false"));
    }

    @Test
    public void initializeWithAmazonListsTheProducts() throws Exception
    {
        String products = initialize("AMAZON");

        assertTrue(products, products.contains("{\"ProductId\":\"gems\",\"Type\":\"Consumable\""));
        assertTrue(products, products.contains("{\"ProductId\":\"premium\",\"Type\":\"NonConsumable\""));
    }

    @Test
    public void initializeFailsForABadListOrProviderOrWithoutTheBillingService() throws Exception
    {
        // Five failures are expected: an empty list, an entry without its number, an empty
        // provider, an unknown provider, and google once its billing service no longer resolves.
        storekit.initialize("", LICENSE_KEY, true, "", "google");
        storekit.initialize("gems", LICENSE_KEY, true, "", "google");
        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", "");
        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", "steam");
        shadowOf(game.activity.getPackageManager()).removeResolveInfosForIntent(BIND_PLAY_STORE, "com.android.vending");
        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", "google");
        idle();

        // A limit of -1 keeps trailing empty strings, so the piece count minus one is the number
        // of occurrences, even when the text ends with the word.
        assertEquals(5, game.text().split("OnInitializeFail", -1).length - 1);
        assertFalse(game.text().contains("OnInitializeSuccess"));
    }

    @Test
    public void aGooglePurchaseEndsCancelledUnpaidAndRefusedWithoutAValidSignature() throws Exception
    {
        initialize("google");

        // While unpaid, the purchase screen's answer is reported as UserCancelled.
        purchaseOnGooglePlay("gems");
        assertTrue(failure(StorekitPurchaseFailure.UserCancelled).contains("\"ProductId\":\"gems\""));

        playStore.setPaid(true);
        purchaseOnGooglePlay("gems");
        // A paid purchase from the screen is refused with SignatureInvalid and never reported as a
        // success.
        failure(StorekitPurchaseFailure.SignatureInvalid);
        assertFalse(game.text().contains("OnPurchaseSuccess"));
    }

    @Test
    public void aGooglePurchaseThatTheClientVerifiedSucceedsWithItsReceiptAndIsConsumed() throws Exception
    {
        initialize("google");
        // The purchase is handed straight to the Google manager, as one that was already verified,
        // and it must come out as a success.
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseTime\":1,\"purchaseToken\":\"token-1\"}";
        ((GoogleBillingManager) Storekit.getManager()).onProductPurchased("gems", new TransactionDetails(new PurchaseInfo(data, "signature")));

        String purchase = game.await("\"Event\":\"OnPurchaseSuccess\"");
        assertTrue(purchase, purchase.contains("\"ProductId\":\"gems\",\"Type\":\"Consumable\""));
        // The raw purchase JSON is embedded as an escaped string, hence each quote is replaced
        // with backslash-quote.
        assertTrue(purchase, purchase.contains("\"TransactionID\":\"GPA.1\",\"PayloadObject\":{\"json\":\"" + data.replace("\"", "\\\"") + "\",\"signature\":\"signature\",\"ReceiptData\":{\"purchaseToken\":\"token-1\"}"));
        // A consumable is consumed after success. token-1 was never bought from playStore, and the
        // test expects this consume failure to be logged.
        game.await("Consume failed for token: token-1");
    }

    @Test
    public void anAmazonPurchaseSucceedsWithItsReceiptAndAutoConsumesOnlyAConsumableWithAReceipt() throws Exception
    {
        initialize("amazon");
        storekit.purchase("gems", 1);
        idle();
        // Before appstore.setPaid, the Amazon purchase is reported as UserCancelled.
        failure(StorekitPurchaseFailure.UserCancelled);

        appstore.setPaid(true);
        storekit.purchase("gems", 1);
        idle();
        String purchase = game.await("\"Event\":\"OnPurchaseSuccess\"", "gems");
        assertTrue(purchase, purchase.contains("\"Receipt\":{\"NewPurchase\":true,\"ReceiptObject\""));
        // The consumable gems is consumed automatically after its purchase.
        game.await("\"Event\":\"OnConsumeSuccess\"", "gems");

        storekit.purchase("premium", 1);
        idle();
        storekit.onProductPurchased("gems", null);
        // There are three successes in all: paid gems, premium, and the direct call with a null
        // receipt. Only the first gems is consumed, since premium is not consumable and the last
        // one has no receipt.
        assertEquals(3, game.text().split("OnPurchaseSuccess", -1).length - 1);
        assertEquals(1, game.text().split("Consuming: ", -1).length - 1);
    }

    @Test
    public void aPurchaseFailsBeforeAManagerBeforeTheProductsLoadAndForAnUnlistedProduct() throws Exception
    {
        // Before initialize there is no manager, and the purchase fails as Unknown.
        storekit.purchase("gems", 1);
        failure(StorekitPurchaseFailure.Unknown);

        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", "amazon");
        // Right after initialize, before idle delivers the listing, purchasing is reported as
        // unavailable.
        storekit.purchase("gems", 1);
        failure(StorekitPurchaseFailure.PurchasingUnavailable);

        idle();
        game.await("OnInitializeSuccess");
        // An id that is not in PRODUCTS gives ProductUnavailable.
        storekit.purchase("shield", 1);
        failure(StorekitPurchaseFailure.ProductUnavailable);
    }

    @Test
    public void billingErrorCodesMapToFailureReasons() throws Exception
    {
        initialize("amazon");

        // Codes 1, 7 and 102 map to the three reasons awaited below. Code 5 still sends
        // OnPurchaseFail but without a PurchaseFailureReason, hence four failures and three
        // reasons.
        storekit.onBillingError(1, "gems", null);
        storekit.onBillingError(7, "gems", null);
        storekit.onBillingError(102, "gems", null);
        storekit.onBillingError(5, "gems", null);

        failure(StorekitPurchaseFailure.UserCancelled);
        failure(StorekitPurchaseFailure.ExistingPurchasePending);
        failure(StorekitPurchaseFailure.SignatureInvalid);
        assertEquals(4, game.text().split("OnPurchaseFail", -1).length - 1);
        assertEquals(3, game.text().split("PurchaseFailureReason", -1).length - 1);
    }

    @Test
    public void consumeUsesUpAnOwnedPurchaseWithBothProviders() throws Exception
    {
        initialize("google");
        playStore.setPaid(true);
        purchaseOnGooglePlay("gems");
        game.clear();
        String products = initialize("google");
        // Replaces the whole line with the captured purchaseToken of the restored gems receipt.
        // The greedy leading .* takes the last token if several are present.
        String token = products.replaceAll(".*\"ReceiptData\":\\{\"purchaseToken\":\"([^\"]+)\".*", "$1");

        storekit.consume("gems", token);
        game.await("\"Event\":\"OnConsumeSuccess\"", "gems");
        // The same token used a second time must fail, since the purchase is already used up.
        storekit.consume("gems", token);
        game.await("\"Event\":\"OnConsumeFail\"");

        game.clear();
        initialize("amazon");
        // The Amazon path reports success for this receipt string even though premium is not
        // consumable.
        storekit.consume("premium", "receipt");
        game.await("\"Event\":\"OnConsumeSuccess\"", "premium");
    }

    @Test
    public void withReceiptValidationAReceiptThatDoesNotVerifyIsLeftOut() throws Exception
    {
        storekit.setReceiptValidation(true);
        // Turning validation on before initialize sends the game no event.
        assertFalse(game.text().contains("OnEventReceived"));

        initialize("google");
        playStore.setPaid(true);
        purchaseOnGooglePlay("gems");
        game.clear();
        // Validation is set after initialize but before idle delivers the listing. The
        // unverifiable gems receipt is dropped while the product stays listed.
        storekit.initialize(PRODUCTS, LICENSE_KEY, true, "", "google");
        storekit.setReceiptValidation(true);
        idle();

        String products = game.await("\"Event\":\"OnInitializeSuccess\"");
        assertTrue(products, products.contains("\"ProductId\":\"gems\""));
        assertFalse(products, products.contains("Receipt"));
    }

    @Test
    public void openStoreOpensTheStorePage()
    {
        storekit.openStore("com.lantatra.safarismash.gp");

        // The store page opens as a VIEW intent on a market details URI built from the given
        // package name, and the game is told through an event.
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.lantatra.safarismash.gp", opened.getDataString());
        assertTrue(game.text().contains("\"Event\":\"OnOpenStore\""));
    }

    @Test
    public void listingsAreAskedInBundlesOfTwenty()
    {
        // 45 ids in bundles of 20 give 20, 20 and the remaining 5. An empty list gives no bundles,
        // not one empty bundle.
        assertEquals(Arrays.asList(20, 20, 5), sizes(Utils.getPartitions(Collections.nCopies(45, "id"), 20)));
        assertEquals(Collections.emptyList(), Utils.getPartitions(Collections.<String>emptyList(), 20));
    }

    /**
     * Reduces the partitions to their sizes, so that one assertEquals checks the whole split.
     */
    private static List<Integer> sizes(List<List<String>> partitions)
    {
        List<Integer> sizes = new ArrayList<>();
        for (List<String> partition : partitions)
        {
            sizes.add(partition.size());
        }
        return sizes;
    }
}

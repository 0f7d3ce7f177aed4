/*
 * Exercises the credit store. openStore signs in with 2 credits, registers a billing service with
 * the package manager and waits until the product prices arrive. A purchase made through IabHelper
 * must raise the credits on screen, in AppSession and on the server. A purchase with no paid
 * result must change none of them. Inviting friends through the last button must show a banner
 * that hides on tap. The @After hook clears the purchase and the recipients so they don't carry
 * into the next test.
 */
package ralvilin.popup.account;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.billing.util.IabHelper;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends PopupTestCase {

    @After
    public void clearStandIns() {
        IabHelper.setTestPurchase(null, null);
        GameRequestDialog.setTestRecipients(null);
    }

    private static String text(StoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    /** The store of a signed-in user, on a host that lists the Play billing service, once the prices are in. */
    private StoreActivity openStore() throws Exception {
        signInApp("Ivy", "Ko");
        AppSession.setStringPref(app, "total_credits", "2");
        // Registers a service answering the billing bind action, so the store's billing setup has
        // a service to resolve on this host.
        ComponentName billing = new ComponentName("com.android.vending", "InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Prices come back asynchronously; the 2-credit button's text marks them as loaded.
        waitFor(() -> text(store, R.id.credits_btn_2).equals("2 Credits: US$1.99"));
        assertEquals("5 Credits: US$3.99", text(store, R.id.credits_btn_5));
        assertEquals(View.GONE, store.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("2", text(store, R.id.popup_credits_total));
        return store;
    }

    private int serverCredits() throws Exception {
        // RegisterDevice's reply carries the server's total_credits for this device.
        return new JSONObject(call(AppSession.getInstance(app).uuid, "RegisterDevice")).getInt("total_credits");
    }

    @Test
    public void aTestsPurchaseIsConfirmedAndTheCreditsRise() throws Exception {
        StoreActivity store = openStore();
        // popupcredits.5 is the product behind the 5-credit button; starting from 2 credits, the
        // total must become 7.
        IabHelper.setTestPurchase("popupcredits.5", "token-5");
        store.findViewById(R.id.credits_btn_5).performClick();
        waitFor(() -> text(store, R.id.popup_credits_total).equals("7"));
        assertEquals("7", AppSession.getStringPref(app, "total_credits", null));
        assertEquals(7, serverCredits());
    }

    @Test
    public void anUnpaidPurchaseChangesNothing() throws Exception {
        StoreActivity store = openStore();
        // No purchase is set, so the click yields no paid result.
        store.findViewById(R.id.credits_btn_2).performClick();
        // Idles the main looper so any work the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, store.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("2", text(store, R.id.popup_credits_total));
        assertEquals("2", AppSession.getStringPref(app, "total_credits", null));
        assertEquals(2, serverCredits());
        assertNull(nextStarted());
    }

    @Test
    public void invitedFriendsShowTheInvitedBanner() throws Exception {
        StoreActivity store = openStore();
        GameRequestDialog.setTestRecipients(Arrays.asList("fb-7", "fb-8"));
        ViewGroup buttons = (ViewGroup) store.findViewById(R.id.credits_btn_5).getParent();
        // The invite button is taken as the last child of the credit buttons' parent.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The banner is only in the layout after the invite, so the lookup is retried until it
        // appears.
        waitFor(() -> store.findViewById(R.id.succeed_block) != null);
        View banner = store.findViewById(R.id.succeed_block);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Your invitations have been sent.", text(store, R.id.succeed_text));
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(store.isFinishing());
    }
}

/*
 * Checks the Settings screen against the default shared preferences it writes. The auto-download
 * switch starts on and stores its off state under disable_auto_download. The upgrade button is
 * usable once pending start-up work has run. Purchase outcomes, fed straight into
 * onPurchasesUpdated as built BillingResult values, set is_pro and swap the upgrade button for the
 * purchased view. A go_home extra makes the screen finish during start-up.
 */
package com.brinelor.facebookvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.easy.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private SharedPreferences prefs(Settings settings) {
        return PreferenceManager.getDefaultSharedPreferences(settings);
    }

    @Test
    public void switchStoresAutoDownload() {
        Settings settings = open();
        Switch autoDownload = settings.findViewById(R.id.auto_download_switch);
        // Checked is the state when nothing is stored; the stored key is the inverse, so true
        // means auto-download is off.
        assertTrue(autoDownload.isChecked());
        autoDownload.setChecked(false);
        assertTrue(prefs(settings).getBoolean("disable_auto_download", false));
        // A newly built screen reads the stored value back, so its switch comes up off.
        assertFalse(open().<Switch>findViewById(R.id.auto_download_switch).isChecked());
    }

    @Test
    public void upgradeWaitsForTheStoreAndACancelledPurchaseGivesNoPro() {
        Settings settings = open();
        Button upgrade = settings.findViewById(R.id.upgrade);
        // The button is checked only after the main looper has run the work the screen posted
        // while starting.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upgrade.isEnabled());
        assertEquals(settings.getString(R.string.buy), upgrade.getText().toString());

        // After this click the screen shows the cancelled toast and is_pro stays false, so a
        // cancel never marks the user as pro.
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.p_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(settings).getBoolean("is_pro", false));
    }

    @Test
    public void aBoughtPurchaseMakesThePro() throws Exception {
        Settings settings = open();
        shadowOf(Looper.getMainLooper()).idle();
        // An unacknowledged purchase of the keep_me_focused_pro product, built from the JSON form
        // the billing library parses.
        Purchase bought = new Purchase("{\"productId\":\"keep_me_focused_pro\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");

        // Calls the listener directly, as the billing client would after a purchase that returned
        // OK.
        settings.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs(settings).getBoolean("is_pro", false));
        assertEquals(settings.getString(R.string.p_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.upgrade).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.already_purchased).getVisibility());
        // A freshly opened screen also shows the purchased view, so the pro state outlives this
        // instance.
        assertEquals(View.VISIBLE, open().findViewById(R.id.already_purchased).getVisibility());
    }

    @Test
    public void anAlreadyOwnedProIsTakenAsPro() {
        Settings settings = open();
        // ITEM_ALREADY_OWNED comes with a null purchase list, and the screen still grants pro
        // without reading any purchase.
        settings.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(settings.getString(R.string.p_owned), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(settings).getBoolean("is_pro", false));
    }

    @Test
    public void goHomeClosesAtOnce() {
        Intent intent = new Intent().putExtra("go_home", true);
        // isFinishing right after setup shows the screen calls finish during start-up when go_home
        // is true.
        assertTrue(Robolectric.buildActivity(Settings.class, intent).setup().get().isFinishing());
    }
}

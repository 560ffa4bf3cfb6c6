/*
 * Runs the settings screen: an auto-download switch and a one-time in-app purchase that unlocks a
 * pro mode. The switch stores "disable_auto_download" and the pro state is cached as "is_pro",
 * both in the default shared preferences. While not pro, onCreate disables the upgrade button,
 * connects the BillingClient, queries the details of ITEM_PRO and enables the button once they
 * arrive. A click launches the billing flow, and the result comes back to onPurchasesUpdated,
 * which sends completed purchases through handlePurchase to purchasePro. purchasePro stores the
 * flag and replaces the button with the purchased label.
 */
package com.brinelor.facebookvideodownloader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.easy.link.R;

import java.util.ArrayList;
import java.util.List;

public class Settings extends AppCompatActivity implements PurchasesUpdatedListener {
    private Switch autoDownloadSwitch;

    Button upgrade_btn;
    TextView already_purchased;
    private BillingClient mBillingClient;
    private SharedPreferences mSharedPreferences;
    /**
     * Set by the SKU details query and read by goPro; the upgrade button stays disabled until the
     * query has succeeded.
     */
    SkuDetails skuDetails;

    /**
     * The only product queried, and the only one that handlePurchase accepts.
     */
    static final String ITEM_PRO="keep_me_focused_pro";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // finish only schedules the close, so the rest of onCreate still runs.
        if(getIntent().getBooleanExtra("go_home",false)) {
            finish();
        }
        autoDownloadSwitch=findViewById(R.id.auto_download_switch);
        upgrade_btn=findViewById(R.id.upgrade);
        already_purchased=findViewById(R.id.already_purchased);

        // The switch shows the inverse of the stored flag. A missing key reads as false, so auto
        // download starts switched on.
        if(!isAutoDownloadDisabled())
        {
            autoDownloadSwitch.setChecked(true);
        }
        else
        {
            autoDownloadSwitch.setChecked(false);
        }
        autoDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stores disable=true and checking stores false; apply writes to disk
                // asynchronously.
                if(!isChecked)
                {
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putBoolean("disable_auto_download", true);
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putBoolean("disable_auto_download", false);
                    editor.apply();
                }
            }
        });

        // This is the same default preferences file that the switch uses, here reached through the
        // activity rather than the application context.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The listener is this activity, so every purchase result arrives in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The cached flag decides the path. Once it is true, the store is never queried again and
        // the button is simply hidden.
        if(!mSharedPreferences.getBoolean("is_pro",false)) {
            // Keeps goPro from running before skuDetails is set. If the query fails, the button
            // stays in its loading state.
            disableUpgradeButton();


            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any code other than OK only shows the number in a toast.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<String> skuList = new ArrayList<> ();
                        skuList.add(ITEM_PRO);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List skuDetailsList) {
                                        // Process the result.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                            // Only one SKU is requested, so the loop keeps the
                                            // last entry returned.
                                            for (Object skuDetail : skuDetailsList) {
                                                skuDetails = (SkuDetails) skuDetail;
                                            }
                                            enableUpgradeButton();

                                        }
                                        else {
                                            Toast.makeText(Settings.this, String.valueOf(billingResult.getResponseCode()), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(Settings.this, String.valueOf(billingResult.getResponseCode()), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
        else
        {
            // The client is built but never connected on this path; only the view swap and a
            // rewrite of the flag happen.
            purchasePro();
        }

        upgrade_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPro();
            }
        });
    }

    /**
     * Reached from onCreate, from handlePurchase and on ITEM_ALREADY_OWNED. commit writes
     * synchronously before the views are swapped.
     */
    private void purchasePro()
    {
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putBoolean("is_pro",true);
        editor.commit();
        upgrade_btn.setVisibility(View.GONE);
        already_purchased.setVisibility(View.VISIBLE);
    }
    private void disableUpgradeButton()
    {
        upgrade_btn.setEnabled(false);
        upgrade_btn.setText(getString(R.string.loading));
        upgrade_btn.setAlpha((float) 0.5);
    }

    private void enableUpgradeButton()
    {
        upgrade_btn.setEnabled(true);
        upgrade_btn.setText(getString(R.string.buy));
        upgrade_btn.setAlpha((float) 1);
    }

    private boolean isAutoDownloadDisabled()
    {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sp.getBoolean("disable_auto_download",false);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Any response code not listed here is ignored without a message.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Toast.makeText(Settings.this, getString(R.string.p_canceled), Toast.LENGTH_LONG).show();
                break;


            // An owned non-consumable means an earlier purchase exists, for example when the
            // cached flag was cleared, so pro is restored without a new payment.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Toast.makeText(Settings.this, getString(R.string.p_owned), Toast.LENGTH_LONG).show();
                purchasePro();
                break;
        }
    }

    private void handlePurchase(Purchase purchase)
    {
        // Skips pending purchases and any product other than ITEM_PRO.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !ITEM_PRO.equals(purchase.getSku())) {
            return;
        }
        // Acknowledgement runs asynchronously. Pro is granted below without waiting for its
        // result, and a failure only shows the response code.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(Settings.this, String.valueOf(billingResult.getResponseCode()), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Reached both for new purchases and for ones that were already acknowledged.
        Toast.makeText(Settings.this, getString(R.string.p_success), Toast.LENGTH_LONG).show();
        purchasePro();
    }

    private void goPro()
    {
        // skuDetails comes from the earlier query. The Play purchase sheet opens, and its outcome
        // is delivered to onPurchasesUpdated.
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(this,flowParams);
    }
}

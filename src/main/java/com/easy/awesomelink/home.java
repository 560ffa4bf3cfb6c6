/*
 * Main screen: holds the download and history fragments in a two-tab ViewPager and connects them.
 * A floating button, the drawer and MyDownloads switch between the pages, and selecting the
 * history page reloads its listing. While disable_auto_download is off, a clipboard listener
 * watches for copied URLs and asks whether to download; a yes puts the link into MyDownloads and
 * calls processGetUrl. Interstitial ads load only for non-pro users and show, when ready, on back,
 * settings, how-to and buy actions. onResume refreshes both fragments' paths and registers the
 * clipboard listener again according to the current setting.
 */
package com.easy.awesomelink;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;

import com.easy.awesomelink.Adapters.App;
import com.brinelor.facebookvideodownloader.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class home extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    App appAdapter;
    FloatingActionButton fab;
    ViewPager viewPager;
    MyDownloads myDownloadFragment;
    MyHistory myHistoryFragment;
    ClipboardManager clipboard;
    /**
     * True while the download page shows; the floating button reads it to choose which page to
     * open.
     */
    boolean isHome = true;
    /**
     * Tab indexes of the two pages, swapped for an Arabic locale. All later page switches use
     * these rather than fixed numbers.
     */
    int downloadPage = 0;
    int historyPage = 1;
    /**
     * URL from the last detected clip, kept for the dialog's yes button.
     */
    String requestedLink;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        setContentView(R.layout.activity_home);
        setTitle(getString(R.string.app_short_name));
        viewPager = findViewById(R.id.app);
        myDownloadFragment = new MyDownloads();
        myHistoryFragment = new MyHistory();

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        appAdapter = new App(getSupportFragmentManager());
        // With an Arabic default locale the history tab comes first, so downloadPage becomes 1 and
        // historyPage 0.
        if (Locale.getDefault().getLanguage().equals("ar")){
            appAdapter.addFragment(myHistoryFragment, getString(R.string.history));
            appAdapter.addFragment(myDownloadFragment, getString(R.string.download));
            downloadPage = 1;
            historyPage = 0;
        }else{
            appAdapter.addFragment(myDownloadFragment, getString(R.string.download));
            appAdapter.addFragment(myHistoryFragment, getString(R.string.history));
        }

        viewPager.setAdapter(appAdapter);

        viewPager.setCurrentItem(downloadPage);

        // Keeps both fragments' views alive off screen, so MyHistory can be refreshed while the
        // download page shows.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The tab strip stays left to right even in right-to-left locales.
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Added after setCurrentItem, so that first page change fires no callback here. fab is
        // looked up further down; this listener reads it only on later page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The history page shows the home icon and reloads the history listing.
                if (position == downloadPage) {
                    fab.setImageResource(R.drawable.ic_slideshow_light);
                    isHome = true;
                } else {
                    fab.setImageResource(R.drawable.ic_home);
                    isHome = false;
                    myHistoryFragment.getHistory();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isHome tracks whether the download page is showing; the button toggles between
                // the download and history pages.
                if (isHome) {
                    viewPager.setCurrentItem(historyPage);
                } else {
                    viewPager.setCurrentItem(downloadPage);
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);


        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

        // Pro users get neither the first load nor the reload listener, so isLoaded stays false
        // and every show call below is skipped.
        if (!isPro()) {
            //init ad
            AdRequest adRequest = new AdRequest.Builder().build();

            //  Load ads into Interstitial Ads
            mInterstitialAd.loadAd(adRequest);

            mInterstitialAd.setAdListener(new AdListener() {
                // After an ad is closed, the next one is requested so it is ready for the
                // following action.
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }

				@Override
				public void onAdLoaded() {
					
				}

				@Override
				public void onAdFailedToLoad(int i) {
					
				}

				@Override
				public void onAdOpened() {
					
				}

				@Override
				public void onAdLeftApplication() {
					
				}

				@Override
				public void onAdClicked() {

				}
			});
        }

        addListener();

    }
    private boolean isPro() {
        SharedPreferences mPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
        boolean ispro = mPrefs.getBoolean("is_pro", false);
        if (ispro) {
            return true;
        }
        return false;
    }




    public void openHistory() {
        viewPager.setCurrentItem(historyPage);
    }

    /**
     * onResume calls this before addListener, so the listener is removed before it is added again
     * and is not registered twice.
     */
    public void removeListener() {
        clipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
    }

    public void addListener() {
        if (!isAutoDownloadDisabled()) {
            if (clipboard != null) {
                clipboard.addPrimaryClipChangedListener(mPrimaryChangeListener);
            }
        }
    }

    /**
     * Reads disable_auto_download; a missing key means auto-detection is on.
     */
    public boolean isAutoDownloadDisabled() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getBoolean("disable_auto_download", false);
    }


    ClipboardManager.OnPrimaryClipChangedListener mPrimaryChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		public void onPrimaryClipChanged() {
			String active = "";

			// Only the text of the first clip item is read.
			if (clipboard != null && clipboard.getPrimaryClip() != null) {
				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
				CharSequence pasteData = item.getText();
				if (pasteData != null) {
					active = pasteData.toString();
				}
			}
			// An empty clipboard or a clip without text leaves active as "", which is not a valid
			// URL, so nothing happens.
			if (URLUtil.isValidUrl(active)) {
                // Clears the download box; a yes in the dialog fills it with the new link.
                myDownloadFragment.setText("");
                // Removed while the dialog is built, then added again through addListener, which
                // checks disable_auto_download once more.
                clipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
                detectedUrlDialog(active);
                addListener();
                regainFocus();

			}
		}
	};
    AlertDialog.Builder builder;

    /**
     * Each detected link builds a new dialog, but requestedLink holds only the latest URL, so any
     * yes button uses the most recent link.
     */
    private void detectedUrlDialog(String url) {
        requestedLink = url;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.auto_detect_description))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener);

        builder.show();
    }

    /**
     * Shared by both buttons. A yes fills the download box and follows the same path as the
     * download button, including the permission request.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				//Yes button clicked
                myDownloadFragment.setText(requestedLink);
                myDownloadFragment.processGetUrl();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				//No button clicked
				break;
			}

		}
	};

    boolean isDialogOpen = false;

    private void regainFocus() {
        Intent i = new Intent(this, Settings.class);
        i.putExtra("go_home", true);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download folder may have changed in Settings; each fragment refreshes its path only
        // once its own view has set it.
        myDownloadFragment.setLocationPath();
        myHistoryFragment.setLocationPath();
        // The auto-download switch may have changed in Settings: listen again as it now says.
        removeListener();
        addListener();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Links copied while home is in the background still count; a closed home stops watching.
        removeListener();
        // The listener is removed before the activity is torn down, so detection stops once home
        // is closed.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A loaded interstitial is shown, and back is still handled at once.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // When an ad is shown, Settings opens with buy_action set to true; otherwise it opens
            // without that extra.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                openSettingsWithExtra();
            } else {
                openSettings();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // ad_1 opens a store page and history switches tabs. how, settings and buy_app first show
        // any loaded interstitial, and buy_app opens plain Settings.
        if (id == R.id.ad_1) {
            openAd();
        } else if (id == R.id.history) {
            viewPager.setCurrentItem(historyPage);
        } else if (id == R.id.how) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                openHow();
            } else {
                openHow();
            }
        } else if (id == R.id.settings) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                openSettings();
            } else {
                openSettings();
            }
        } else if (id == R.id.buy_app) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                openSettings();
            } else {
                openSettings();
            }
        }

        // The drawer closes after every item, unknown ids included.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openHow() {
        Intent i = new Intent(this, How.class);
        startActivity(i);
    }

    private void openSettings() {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

    private void openSettingsWithExtra() {
        Intent i = new Intent(this, Settings.class);
        i.putExtra("buy_action", true);
        startActivity(i);
    }

    /**
     * Tries the market: scheme first. If no app handles it, startActivity throws
     * ActivityNotFoundException and the web store page opens instead.
     */
    private void openAd() {
        String ad_package = getString(R.string.ad_package_name);
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad_package));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/details?id=" + ad_package;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }


}

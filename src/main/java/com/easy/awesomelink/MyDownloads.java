/*
 * Takes a video link, typed or pasted from the clipboard, and saves that video into a folder on
 * external storage. The download button calls processGetUrl, which either asks for write
 * permission or calls getUrl. getUrl passes the link to a FacebookExtractor, whose success
 * callback stores the real video address and extension in fields and starts DownloadOperation.
 * DownloadOperation streams the bytes into STORE_LOCATION, then clears the link box and asks the
 * host activity, which must be home, to show its history page. One ProgressDialog is shared by all
 * these steps, and the folder comes from the download_location preference, read in onCreateView
 * and again through setLocationPath.
 */
package com.easy.awesomelink;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brinelor.facebookvideodownloader.Settings;
import com.ixlevia.facebookurlextractor.FacebookExtractor;
import com.ixlevia.facebookurlextractor.FacebookFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class MyDownloads extends Fragment {

    Button pasteLink;
    public ProgressDialog dialog;
    Button download;
    EditText url;
    ClipboardManager clipboard;
    AlertDialog.Builder builder;
    private static final int EXTERNAL_STORAGE_REQUEST_PERMISSION = 432;
    public static int MAX_LENGTH = 20;
    private AdView mAdView;

    /**
     * Folder the video is written into. The file name is appended straight onto it, so the path
     * needs a trailing separator, as the default has. It stays null until onCreateView runs.
     */
    public String STORE_LOCATION = null;

    /**
     * Set by the extractor's success callback and read by DownloadOperation on its worker thread.
     * They stay empty until an extraction succeeds.
     */
    String selectedVideoUrl = "";
    String selectedVideoExt = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobileAds.initialize(getContext(), getString(R.string.admob_app_id));

        STORE_LOCATION = getCurrentDownloadLocation();

        View v = inflater.inflate(R.layout.fragment_my_downloads, container, false);


        pasteLink = v.findViewById(R.id.paste);
        url = v.findViewById(R.id.url);

        download = v.findViewById(R.id.download);

        mAdView = v.findViewById(R.id.adView);

        // Created once per view and shared by setLoading, hideLoading and DownloadOperation, which
        // all show or dismiss this same dialog.
        dialog = new ProgressDialog(getContext());

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processGetUrl();
            }
        });

        pasteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLinkFromClipBoard();
            }
        });


        clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);


        // Banner ads load only when the is_pro preference is false or missing.
        if (!isPro()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        return v;
    }

    /**
     * Reads is_pro from the default shared preferences; a missing key counts as false.
     */
    private boolean isPro() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean ispro = mPrefs.getBoolean("is_pro", false);
        if (ispro) {
            return true;
        }
        return false;
    }


    /**
     * Called from home.onResume. The path is re-read only after onCreateView has set it once;
     * while the field is still null, nothing is read.
     */
    public void setLocationPath() {
        if (STORE_LOCATION != null) {
            STORE_LOCATION = getCurrentDownloadLocation();
        }
    }


    /**
     * An empty or missing download_location gives the external storage root plus
     * /FbVideoDownloader/, so a root of /sdcard becomes /sdcard/FbVideoDownloader/. Any other
     * saved value is returned unchanged.
     */
    private String getCurrentDownloadLocation() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentPath = mPrefs.getString("download_location", "");
        if (currentPath.equals("")) {
            String defaultLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
            defaultLocation += "/FbVideoDownloader/";
            return defaultLocation;
        } else {
            return currentPath;
        }
    }

    /**
     * Shared by the download button and home's clipboard dialog. With write permission the
     * extraction starts at once; otherwise only the request is made, and
     * onRequestPermissionsResult carries on from there.
     */
    public void processGetUrl() {
        if (checkPermissions()) {
            getUrl();
        } else {
            askUserForPermission();
        }
    }

    private void openSettings() {
        Intent i = new Intent(getContext(), Settings.class);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_REQUEST_PERMISSION) {


            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On Android 6.0 and up, read access is also requested if it is missing. That
                // request reuses the same code, so its answer comes back through this method too,
                // and getUrl runs without waiting for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},EXTERNAL_STORAGE_REQUEST_PERMISSION);
                    }
                }
                getUrl();
            }else{
                Toast.makeText(getContext(),getString(R.string.allow_permission_alert_write),Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean checkPermissions() {
        // Below Android 6.0 permissions are granted at install time, so this returns true; from
        // 6.0 on only write access is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void askUserForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Requested through the fragment so the result reaches onRequestPermissionsResult here
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_PERMISSION);
            }
        }
    }

    /**
     * Puts the text of the first clipboard item into the link box. An exception, such as from an
     * empty clipboard with no primary clip, is swallowed and the box keeps its old text.
     */
    private void getLinkFromClipBoard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        try {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence x = item.getText();
            url.setText(x);
        } catch (Exception e) {

        }
    }

    /**
     * Called by home from its clipboard listener and dialog. The null check covers calls made
     * before onCreateView has found the box.
     */
    public void setText(String text) {
        if (url != null) {
            url.setText(text);
        }
    }

    //Get downloadable URL
    public void getUrl() {
        // A blank box skips extraction and shows only the no_url toast; text made only of spaces
        // still counts as a link.
        if (!url.getText().toString().equals("")) {
            setLoading();
            // The loading dialog stays up after a successful extraction; DownloadOperation swaps
            // its message and closes it. On failure only the dialog is closed. Once the fragment
            // has left its screen, neither goes on.
            FacebookExtractor fbExt = new FacebookExtractor() {
                @Override
                protected void onExtractionComplete(FacebookFile file) {
                    if (!isAdded()) {
                        return;
                    }

                    // Stored in fields because DownloadOperation reads them directly; the argument
                    // passed to execute is never read.
                    selectedVideoUrl = file.getUrl();
                    selectedVideoExt = file.getExt();

                    //do the download
                    new DownloadOperation().execute("");
                }

                @Override
                protected void onExtractionFail(String error) {
                    hideLoading();
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(), getString(R.string.failed_download), Toast.LENGTH_LONG).show();
                }
            };

            // Extraction starts here; its result arrives later through one of the two callbacks
            // above.
            fbExt.Extractor(getContext(), url.getText().toString());
        } else {
            Toast.makeText(getContext(), getString(R.string.no_url), Toast.LENGTH_LONG).show();
        }
    }

    private void setLoading() {
        dialog.setMessage(getString(R.string.getting_information));
        // Not cancelable, so Back can't close the dialog while extraction or download runs.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideLoading() {
        dialog.dismiss();
    }

    public void showDownloadError() {
        Toast.makeText(getContext(), getString(R.string.error_download), Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads selectedVideoUrl into STORE_LOCATION off the main thread. onPostExecute always
     * hides the dialog; it opens history unless the download failed (null), which it reports.
     */
    public class DownloadOperation extends AsyncTask<String, Void, String> {

        /**
         * Connect timeout is 5000 ms and read timeout 30000 ms. The read timeout limits each wait
         * for data, not the whole download.
         */
        private final int TIMEOUT_CONNECTION = 5000;//5sec
        private final int TIMEOUT_SOCKET = 30000;//30sec
        private String TAG = "TAG";

        @Override
        protected String doInBackground(String... params) {

            File video = null;
            try {

                URL url = new URL(selectedVideoUrl);//Create Download URl
                URLConnection c = url.openConnection();//Open Url Connection

                c.setReadTimeout(TIMEOUT_SOCKET);//Set Read Time Out
                c.setConnectTimeout(TIMEOUT_CONNECTION);//Set Connect Time Out
                //Make sure the download directory exists
                File file = new File(STORE_LOCATION);
                boolean success = true;
                // mkdirs also creates missing parent folders. success stays true when the folder
                // already exists.
                if (!file.exists()) {
                    success = file.mkdirs();
                }

                if (success) {
                    InputStream in = c.getInputStream();//Get InputStream for connection
                    final BufferedInputStream bufferinstream = new BufferedInputStream(in, 5 * 1024); //Read Byte to buffer

                    // The name is the time in whole seconds: at 98765432100 ms the file becomes
                    // STORE_LOCATION + 98765432 + "." + the extension.
                    String m_timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

                    // video is set just before the output stream opens, so the cleanup below
                    // deletes only the file this run created.
                    video = new File(STORE_LOCATION + m_timeStamp + "." + selectedVideoExt);
                    FileOutputStream fos = new FileOutputStream(video); //Write In FileOutputStream
                    byte[] buffer = new byte[5 * 1024]; //Set buffer type
                    int len = 0;//init length
                    // read returns -1 at end of stream. Each pass writes only the len bytes
                    // actually read, which can be fewer than 5 KB.
                    while ((len = bufferinstream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);//Write new file
                    }

                    //Close all connection after doing task
                    fos.flush();
                    fos.close();
                    bufferinstream.close();

                    Log.i("VIDEO_STATUS", "Download completed");

                } else {
                    // doInBackground runs off the main thread, so the toast is posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showDownloadError();
                        }
                    });

                }
                // Any non-null value marks success for onPostExecute.
                return "Executed";

            } catch (MalformedURLException e) {
                // Errors are logged, the partly written file is removed and null tells
                // onPostExecute that the download failed.
                Log.i(TAG, e.toString());
            } catch (FileNotFoundException e) {
                Log.i(TAG, e.toString());
            } catch (IOException e) {
                Log.i(TAG, e.toString());
            }
            if (video != null) {
                video.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed even when the fragment has already left; an exception
                // from that is ignored.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                }
            } catch (Exception e) {

            }

            // Nothing is left to update once the fragment has left its screen.
            if (!isAdded()) {
                return;
            }
            // A failed download keeps the link in the box to try again.
            if (result == null) {
                showDownloadError();
                return;
            }

            //Clear the url box
            url.setText("");
            // Switches home's pager to the history page; home's page listener then reloads the
            // listing when the page changes.
            openHistory();
        }


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground: the dialog from setLoading is shown
            // again with the downloading message.
            dialog.dismiss();
            dialog.setMessage(getString(R.string.downloading_video));
            dialog.show();


        }
    }

    public static String random() {
        Random generator = new Random();
        return String.valueOf(generator.nextInt(700000001) + 100000000);
    }

    /**
     * Casts the host activity to home, so this fragment works only inside that activity.
     */
    private void openHistory() {
        home h = (home) getActivity();
        h.openHistory();
    }
}

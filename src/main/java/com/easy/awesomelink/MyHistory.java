/*
 * Lists the files saved in the download folder. getHistory shows a spinner and, after a one-second
 * delay on the main thread, getGallery collects the plain files found directly in STORE_LOCATION.
 * processGallery then either fills the RecyclerView with a new HistoryAdapter or shows the
 * no-items message. home calls getHistory whenever its history tab is selected and setLocationPath
 * on resume, so the listing follows the current download_location preference. Without read
 * permission on Android 6.0 and up, only the message appears.
 */
package com.easy.awesomelink;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easy.awesomelink.Adapters.HistoryAdapter;

import java.io.File;
import java.util.ArrayList;

public class MyHistory extends Fragment {

    ArrayList<File> historyItems;
    HistoryAdapter historyAdapter;
    private String STORE_LOCATION;

    ProgressBar loading;
    TextView info;
    RecyclerView dataRecycle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_history, container, false);
        loading = v.findViewById(R.id.loading);
        info = v.findViewById(R.id.info);
        dataRecycle = v.findViewById(R.id.data);

        STORE_LOCATION = getCurrentDownloadLocation();

        getHistory();
        return v;

    }

    /**
     * Same rule as in MyDownloads: the path is re-read only after onCreateView has set it once.
     */
    public void setLocationPath() {
        if (STORE_LOCATION != null) {
            STORE_LOCATION = getCurrentDownloadLocation();
        }
    }


    /**
     * Must give the same folder as MyDownloads so that saved files show up here. An empty
     * preference yields /FbVideoDownloader/ under external storage.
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


    public void getHistory() {
        if (checkPermissions()) {
            // The null checks cover calls from home before this view exists. info is taken to be
            // set whenever dataRecycle is.
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }

            if (dataRecycle != null) {
                dataRecycle.setVisibility(View.GONE);
                info.setVisibility(View.INVISIBLE);
            }

            // The listing runs on the main thread one second later while the spinner is visible,
            // unless the fragment has left its screen by then.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        getGallery();
                    }
                }
            }, 1000);
        } else {
            showInfo(getString(R.string.no_gallery_items));
        }


    }

    public void getGallery() {

        // Rebuilt on every call, so files deleted since the last listing drop out.
        historyItems = new ArrayList<>();

        File f = new File(STORE_LOCATION);
        // A missing folder, or a plain file at that path, leaves the list empty and leads to the
        // no-items message. listFiles can still return null, for example on an I/O error.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only files directly in the folder are listed; nothing inside sub-folders is
                    // reached.
                    if (file.isDirectory()) {
                        //Sub-directories are skipped
                    } else {
                        if (!historyItems.contains(file)) {
                            historyItems.add(file);
                        }
                    }

                }
            }
            processGallery();
        } else {
            processGallery();
        }


    }

    private void processGallery() {
        if (historyItems.size() == 0) {
            showInfo(getString(R.string.no_gallery_items));
        } else {
            // A fresh layout manager and adapter are made on each listing rather than updating the
            // old adapter.
            dataRecycle.setLayoutManager(new LinearLayoutManager(getContext()));
            historyAdapter = new HistoryAdapter(getContext(), historyItems, getActivity());
            dataRecycle.setAdapter(historyAdapter);
            loading.setVisibility(View.GONE);
            dataRecycle.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
        }
    }

    private void showInfo(String message) {
        loading.setVisibility(View.GONE);
        info.setText(message);
        info.setVisibility(View.VISIBLE);
    }

    /**
     * Only read permission matters here; below Android 6.0 it is granted at install time.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}

/*
 * Fragment version of the downloaded-videos list: it scans the shared download folder and shows
 * each plain file as a row through HistoryAdapter, or shows an empty message. onCreateView checks
 * read permission, shows the progress bar and posts the scan one second later. getGallery then
 * collects the files, and processGallery replaces the progress bar with the list or with the
 * message. Without permission the message appears at once.
 */
package com.brinelor.facebookvideodownloader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easy.link.R;
import com.brinelor.facebookvideodownloader.Adapters.HistoryAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyHistory extends Fragment {

    RecyclerView dataRecycle;
    HistoryAdapter historyAdapter;
    /**
     * MyDownloads saves into this same folder, so a new download appears the next time this view
     * is created.
     */
    private static final String STORE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FbVideoDownloader/";
    ArrayList<File> historyItems;
    TextView info;
    ProgressBar loading;

    public MyHistory() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_history, container, false);

        loading = view.findViewById(R.id.loading);
        info = view.findViewById(R.id.info);
        dataRecycle = view.findViewById(R.id.data);

        if(checkPermissions()){
            loading.setVisibility(View.VISIBLE);
            dataRecycle.setVisibility(View.GONE);
            // The scan is posted to the main thread one second later, and the progress bar shows
            // until it finishes; a fragment that has left its screen by then skips it.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // isAdded protects processGallery's getContext and getActivity calls, which
                    // return null once the fragment is detached.
                    if(isAdded()){
                        getGallery();
                    }
                }
            }; handler.postDelayed(r, 1000);
        }else {
            showInfo(getString(R.string.no_gallery_items));
        }

        return view;
    }

    public void getGallery(){
        historyItems = new ArrayList<>();
        File root = new File(STORE_LOCATION);
        if(root.isDirectory()){
            // Subfolders are skipped, and the contains check keeps each File only once; the order
            // is whatever listFiles returns.
            for (File file : root.listFiles()){
                if(!file.isDirectory()){
                    if(!historyItems.contains(file)){
                        historyItems.add(file);
                    }
                }
            }
            // Both branches call processGallery, so a missing folder ends in the same empty
            // message as an empty one.
            processGallery();
        }else {
            processGallery();
        }
    }

    private void processGallery(){
        if(historyItems.size() == 0){
            showInfo(getString(R.string.no_gallery_items));
        }else {
            dataRecycle.setLayoutManager(new LinearLayoutManager(getContext()));
            // The hosting activity starts the video viewer and the share chooser.
            historyAdapter = new HistoryAdapter(getContext(), historyItems, getActivity());
            dataRecycle.setAdapter(historyAdapter);
            loading.setVisibility(View.GONE);
            dataRecycle.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
        }
    }

    private void showInfo(String message){
        loading.setVisibility(View.GONE);
        info.setText(message);
        info.setVisibility(View.VISIBLE);
    }

    /**
     * Before Android M this returns true without checking; from M on it returns true only when
     * READ_EXTERNAL_STORAGE is granted. It never requests the permission.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }
}

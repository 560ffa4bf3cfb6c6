/*
 * Lists the files saved in the app's download folder on external storage as a scrollable list of
 * video rows. onCreate checks read-storage permission; when it is granted, onCreate shows the
 * progress bar and schedules getGallery for one second later. getGallery scans the folder, and
 * processGallery then either installs a HistoryAdapter over the files or shows the empty message.
 * Without permission the same empty message appears straight away and no scan runs.
 */
package com.brinelor.facebookvideodownloader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easy.link.R;
import com.brinelor.facebookvideodownloader.Adapters.HistoryAdapter;

import java.io.File;
import java.util.ArrayList;

public class History extends AppCompatActivity {

    RecyclerView dataRecycle;
    HistoryAdapter historyAdapter;
    /**
     * MyDownloads saves into the same folder, so finished downloads show up here on the next scan;
     * the trailing slash lets a file name be appended directly.
     */
    private static final String STORE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FbVideoDownloader/";
    ArrayList<File> historyItems;
    TextView info;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        loading = findViewById(R.id.loading);
        info = findViewById(R.id.info);
        dataRecycle = findViewById(R.id.data);

        if(checkPermissions()){
            loading.setVisibility(View.VISIBLE);
            dataRecycle.setVisibility(View.GONE);
            // This Handler is bound to the main thread's looper, so getGallery and its view
            // updates run on the UI thread after the 1000 ms delay, while the progress bar is
            // visible.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getGallery();
                }
            }; handler.postDelayed(r, 1000);
        }else {
            showInfo(getString(R.string.no_gallery_items));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void getGallery(){
        historyItems = new ArrayList<>();
        File root = new File(STORE_LOCATION);
        // A missing folder, or a path that is not a directory, leaves the list empty, and
        // processGallery then shows the empty message.
        if(root.isDirectory()){
            for (File file : root.listFiles()){
                // Subfolders are skipped, so only plain files become rows, in the order listFiles
                // returns them.
                if(!file.isDirectory()){
                    if(!historyItems.contains(file)){
                        historyItems.add(file);
                    }
                }
            }
            processGallery();
        }else {
            processGallery();
        }
    }

    private void processGallery(){
        // For an empty list the progress bar is hidden and the message shown; the list view stays
        // hidden as onCreate left it.
        if(historyItems.size() == 0){
            showInfo(getString(R.string.no_gallery_items));
        }else {
            dataRecycle.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            // The application context gives the file addresses; this activity starts the player
            // and the share chooser.
            historyAdapter = new HistoryAdapter(getApplicationContext(), historyItems, this);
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
     * Below Android M, permissions are granted at install, so this returns true; from M on it
     * returns true only when READ_EXTERNAL_STORAGE is granted. It never requests the permission
     * itself.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }
}

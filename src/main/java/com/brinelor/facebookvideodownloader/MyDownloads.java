/*
 * Fragment that takes a video page link, resolves it to a direct video file and saves that file to
 * external storage. The download button, or Yes in the auto-detect dialog, checks write permission
 * and calls getUrl. getUrl shows a blocking progress dialog and passes the link to a
 * FacebookExtractor. On success the extractor stores the video URL and extension in fields and
 * starts DownloadOperation, which streams the file into the shared folder and then opens History.
 * A clipboard listener, added through addListener unless disabled in preferences, fills the field
 * when a valid URL is copied and offers to download it.
 */
package com.brinelor.facebookvideodownloader;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevia.facebookurlextractor.FacebookExtractor;
import com.ixlevia.facebookurlextractor.FacebookFile;
import com.easy.link.R;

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

/**
 * A simple {@link Fragment} subclass.
 */
public class MyDownloads extends Fragment {

    EditText url;
    Button download, pasteLink;
    private static final int EXTERNAL_STORAGE_REQUEST_PERMISSION = 432;
    /**
     * Set by the extractor callback and read by DownloadOperation. Both start empty.
     */
    String selectedVideoUrl = "", selectedVideoExt = "";
    private static final String STORE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath()+"/FbVideoDownloader/";
    public static int MAX_LENGTH = 20;
    public ProgressDialog dialog;
    ClipboardManager clipboard;

    // auto link detector
    AlertDialog.Builder builder;
    /**
     * Runs on every clipboard change while it is registered. On a valid URL it unregisters itself
     * first, so later copies are ignored until addListener is called again.
     */
    ClipboardManager.OnPrimaryClipChangedListener mPrimaryChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
            // non-text clips have no text to check
            if(clipText == null){
                return;
            }
            String copiedLink = clipText.toString();
            if(URLUtil.isValidUrl(copiedLink)){
                clipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
                url.setText(copiedLink);
                detectedUrlDialog();
                regainFocus();
            }
        }
    };

    public MyDownloads() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_downloads, container, false);
        pasteLink = view.findViewById(R.id.paste);
        url = view.findViewById(R.id.url);
        download = view.findViewById(R.id.download);
        // One dialog instance serves both the getting-information and the downloading stages; only
        // its message is swapped between them.
        dialog = new ProgressDialog(getContext());

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermissions()){
                    getUrl();
                }else {
                    askUserForPermission();
                }
            }
        });

        pasteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLinkFromClipBoard();
            }
        });

        // This field is used by the add and remove listener calls; getLinkFromClipBoard fetches
        // its own manager.
        clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        return view;
    }

    /**
     * Must only run after onCreateView, because clipboard is assigned there; the same holds for
     * addListener.
     */
    public void removeListener(){
        clipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
    }

    public void addListener(){
        if(!isAutoDownloadDisabled()){
            clipboard.addPrimaryClipChangedListener(mPrimaryChangeListener);
        }
    }

    /**
     * Reads the disable_auto_download preference, which defaults to false, so clipboard detection
     * is on unless the user turned it off.
     */
    private boolean isAutoDownloadDisabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPref.getBoolean("disable_auto_download", false)) {
            return true;
        }

        return false;
    }

    /**
     * The builder, with its message and buttons, is made on the first call only. Later calls show
     * the same builder, so the listener created on those calls is never attached and the first one
     * keeps handling the buttons. Yes runs the same permission check as the download button; No
     * clears the field.
     */
    private void detectedUrlDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if(checkPermissions()){
                            getUrl();
                        }else {
                            askUserForPermission();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        url.setText("");
                        break;
                }
            }
        };

        if (builder == null) {
            builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.auto_detect_description))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else {
            builder.show();
        }
    }

    private void regainFocus(){
        Intent settings = new Intent(getContext(), Settings.class);
        settings.putExtra("go_home", true);
        startActivity(settings);
    }

    private void openSettings(){
        Intent settings = new Intent(getContext(), Settings.class);
        startActivity(settings);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case EXTERNAL_STORAGE_REQUEST_PERMISSION:
                // When granted on M or later, it also requests READ_EXTERNAL_STORAGE if that is
                // missing, then calls getUrl at once without waiting for the second answer. A
                // refusal, or an empty grantResults from a cancelled request, shows the toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_PERMISSION);
                        }
                    }
                    getUrl();
                }else {
                    Toast.makeText(getContext(), getString(R.string.allow_permission_alert_write), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; before Android M it counts as granted at install.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * The request goes through the hosting activity. Nothing is requested before M or when the
     * permission is already granted.
     */
    private void askUserForPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_PERMISSION);
            }
        }
    }

    /**
     * With an empty clipboard getPrimaryClip returns null and the resulting exception is
     * swallowed, so the field keeps its text. A clip with no text passes null, which an EditText
     * shows as empty.
     */
    private void getLinkFromClipBoard(){
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        try{
            CharSequence pasteData = clipboard.getPrimaryClip().getItemAt(0).getText();
            url.setText(pasteData);
        }catch (Exception e){

        }
    }

    private void getUrl(){
        // Only an empty field is rejected here; any other text goes to the extractor, and its
        // callbacks decide what happens next.
        if(!url.getText().toString().equals("")){
            setLoading();
            FacebookExtractor ext = new FacebookExtractor() {
                @Override
                protected void onExtractionComplete(FacebookFile facebookFile) {
                    // The URL and extension are kept in fields because DownloadOperation reads
                    // them in doInBackground; the "" passed to execute is never read.
                    selectedVideoUrl = facebookFile.getUrl();
                    selectedVideoExt = facebookFile.getExt();
                    new DownloadOperation().execute("");
                }

                @Override
                protected void onExtractionFail(String message) {
                    // Closes the dialog opened by setLoading before the failure toast appears.
                    hideLoading();
                    Toast.makeText(getContext(), getString(R.string.failed_download), Toast.LENGTH_LONG).show();
                }
            };

            ext.Extractor(getContext(), url.getText().toString());
        }else {
            Toast.makeText(getContext(), getString(R.string.no_url), Toast.LENGTH_LONG).show();
        }
    }

    private void setLoading(){
        dialog.setMessage(getString(R.string.getting_information));
        // Because it is not cancelable, the dialog stays up until the extractor fails or
        // DownloadOperation finishes.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideLoading(){
        dialog.dismiss();
    }

    /**
     * Downloads selectedVideoUrl into STORE_LOCATION. Errors are logged, remove the partly written
     * file and return null, so onPostExecute reports them instead of clearing the field and
     * opening History.
     */
    public class DownloadOperation extends AsyncTask<String, Void, String> {

        private final int TIMEOUT_CONNECTION = 5000;//5sec
        private final int TIMEOUT_SOCKET = 30000;//30sec

        private String TAG = "TAG";

        @Override
        protected void onPreExecute() {
            // Dismissing and then showing again redisplays the same dialog with the downloading
            // message.
            dialog.dismiss();
            dialog.setMessage(getString(R.string.downloading_video));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            File video = null;
            try {

                // A malformed or empty selectedVideoUrl throws MalformedURLException here, before
                // any file exists, so video stays null and nothing is deleted.
                URL url = new URL(selectedVideoUrl);
                URLConnection ucon = url.openConnection();
                // The read timeout limits each blocking read, not the whole transfer, so a slow
                // but steady download is not cut off.
                ucon.setReadTimeout(TIMEOUT_SOCKET);
                ucon.setConnectTimeout(TIMEOUT_CONNECTION);

                File direct = new File(STORE_LOCATION);

                // Creates the folder on first use. If it cannot be made, the error toast is posted
                // to the main thread, because this method runs on a worker thread.
                if (!direct.exists() && !direct.mkdirs()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDownloadError();
                        }
                    });
                    return "Executed";
                }

                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

                // The name is seconds since the epoch: 1234567890123 ms gives "1234567890", and
                // with ext "mp4" the file is 1234567890.mp4 in the folder. Two downloads in the
                // same second map to one path, and FileOutputStream overwrites it.
                String name = String.valueOf(System.currentTimeMillis() / 1000);

                video = new File(STORE_LOCATION+name+"."+selectedVideoExt);
                FileOutputStream fos = new FileOutputStream(video);

                byte[] buffer = new byte[5 * 1024];
                int len1 = 0;
                // Copies in 5 KB chunks until read returns -1 at the end of the stream; only len1
                // bytes are written, since the last chunk is usually shorter than the buffer.
                while ((len1 = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.flush();
                fos.close();
                bis.close();
                return "Executed";

            } catch (MalformedURLException e) {
                Log.i(TAG, e.toString());
            }catch (FileNotFoundException e){
                Log.i(TAG, e.toString());
            }catch (IOException e) {
                Log.i(TAG, e.toString());
            }
            // video is set just before the output stream opens, so a failure after that point
            // deletes whatever was written; if the file was never created, delete just returns
            // false.
            if (video != null) {
                video.delete();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result == null) {
                showDownloadError();
                return;
            }
            // A successful download clears the link and shows the saved list.
            url.setText("");
            openHistory();
        }

    }

    public void showDownloadError(){
        Toast.makeText(getContext(), getString(R.string.error_download), Toast.LENGTH_LONG).show();
    }

    /**
     * nextInt(700000001) yields 0 to 700000000, so the result runs from 100000000 to 800000000
     * inclusive and always has nine digits. A new Random is created on each call.
     */
    public static String random() {
        Random generator = new Random();
        int randomNumber = generator.nextInt(700000001) + 100000000;
        return String.valueOf(randomNumber);
    }

    private void openHistory(){
        Intent history = new Intent(getContext(), History.class);
        startActivity(history);
    }
}

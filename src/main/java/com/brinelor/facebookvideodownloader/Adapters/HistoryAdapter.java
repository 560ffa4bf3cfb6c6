/*
 * Shows a list of video files as RecyclerView rows, each with a generated thumbnail and the file
 * name, and turns taps on a row into intents for other apps. onCreateViewHolder inflates a row and
 * caches its views in MyViewHolder. onBindViewHolder reads the File at that position and wires the
 * row to openVideo and the share icon to shareVideo. Both methods build a FileProvider content URI
 * with a read grant and start the intent from the held Activity.
 */
package com.brinelor.facebookvideodownloader.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easy.link.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor stores this list as given, without copying it; getItemCount and
     * onBindViewHolder both read it, so the caller must notify the adapter after changing it.
     */
    private ArrayList<File> list;
    /**
     * Used only to start activities; context is used for FileProvider URIs and string lookups.
     */
    private Activity act;
    private static final String STORE_LOCATION= Environment.getExternalStorageDirectory().getAbsolutePath()+"/.FbVideoDownloader/";


    public HistoryAdapter(Context c,ArrayList<File> l,Activity act)
    {
        this.context=c;
        this.list=l;
        this.act=act;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item,parent,false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final File f=list.get(position);
        MyViewHolder myViewHolder=(MyViewHolder)holder;
        // A row whose file no longer exists is bound without setting its thumbnail, name or click
        // listeners.
        if(f.exists()) {
            // createVideoThumbnail decodes a frame synchronously on the UI thread and returns null
            // when it cannot, which leaves the ImageView empty.
            Bitmap thumb=ThumbnailUtils.createVideoThumbnail(f.getPath(),MediaStore.Images.Thumbnails.MINI_KIND);
            myViewHolder.thumb.setImageBitmap(thumb);
            myViewHolder.name.setText(f.getName());
            // f is final so that each listener captures the file for this position.
            myViewHolder.video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVideo(f);
                }
            });
            myViewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     shareVideo(f);
                }
            });

        }



    }

    private void openVideo(File f)
    {
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose configured paths contain f.
        Uri uri=FileProvider.getUriForFile(context,"com.easy.link.provider",f);
        Intent i=new Intent(Intent.ACTION_VIEW, uri);
        // setDataAndType replaces the data set in the constructor and fixes the MIME type as
        // video/mp4, whatever the file's extension.
        i.setDataAndType(uri, "video/mp4");
        // Without this grant the receiving player could not read the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(i);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb,share;
        TextView name;
        LinearLayout video;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb=itemView.findViewById(R.id.videoThumb);
            name=itemView.findViewById(R.id.videoName);
            video=itemView.findViewById(R.id.video);
            share=itemView.findViewById(R.id.share);
        }
    }

    private void shareVideo(File f)
    {
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("video/*");
            if (f != null) {
                intentShareFile.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(context,
                                "com.easy.link.provider",
                                f));
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lists every app that accepts a video stream, and the title comes
                // from the share_video string.
                act.startActivity(Intent.createChooser(intentShareFile, context.getString(R.string.share_video)));
            }
    }


    /**
     * Copies f into destination under the same name and returns the new File. An IOException is
     * logged and null is returned instead, so callers must handle null.
     */
    public File copyToLocal(File f, File destination) throws IOException
    {
        File new_file=null;
        try {
            FileUtils.copyFileToDirectory(f,destination);
            new_file=new File(destination,f.getName());
        }catch (IOException e)
        {
            Log.i("saving video",e.toString());
        }
        return new_file;
    }
}

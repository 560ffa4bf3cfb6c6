/*
 * Adapter that turns a list of saved video files into RecyclerView rows, each with a thumbnail,
 * the file name and a share button. onBindViewHolder builds the thumbnail and wires the clicks:
 * the thumbnail and the name open the file in a video player, and the share button opens a share
 * chooser. Both hand the file to other apps as a FileProvider content URI with read permission
 * granted. The list is the caller's own ArrayList, held by reference.
 */
package com.easy.awesomelink.Adapters;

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
import android.widget.TextView;

import com.easy.awesomelink.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * context builds the FileProvider URIs and starts the share chooser; act starts the player.
     */
    private Context context;
    private ArrayList<File> list;
    private Activity act;
    private static final String STORE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.FbVideoDownloader/";

    public HistoryAdapter(Context context, ArrayList<File> list, Activity act) {
        this.context = context;
        this.list = list;
        this.act = act;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final File file = list.get(position);
        final MyViewHolder myViewHolder = (MyViewHolder)holder;
        // When the file no longer exists, nothing is set on the holder for this position.
        if(file.exists()){
            // createVideoThumbnail decodes a frame from the file and may return null for an
            // unreadable video, which leaves the image view empty.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
            myViewHolder.thumb.setImageBitmap(bitmap);
            myViewHolder.name.setText(file.getName());
            // video and name both come from R.id.videoName, so they are one TextView, and this
            // listener makes the file name tappable.
            myViewHolder.video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(file);
                }
            });

            myViewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareVideo(file);
                }
            });

            myViewHolder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(file);
                }
            });
        }
    }

    private void openVideo(File file) {
        // The data is the file's content URI, readable by the player as in shareVideo. The type is
        // always video/mp4, whatever the file's extension.
        Uri uri = FileProvider.getUriForFile(context, "com.easy.link.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView thumb, share;
        TextView name, video;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.videoThumb);
            name = itemView.findViewById(R.id.videoName);
            video = itemView.findViewById(R.id.videoName);
            share = itemView.findViewById(R.id.share);
        }
    }

    private void shareVideo(File file){
        Intent videoshare = new Intent(Intent.ACTION_SEND);
        videoshare.setType("video/*");
        if(file!=null){
            // getUriForFile throws IllegalArgumentException unless the file lies under a path
            // configured for the provider with this authority; openVideo uses the same authority.
            Uri uri = FileProvider.getUriForFile(context, "com.easy.link.provider", file);
            videoshare.putExtra(Intent.EXTRA_STREAM, uri);
            videoshare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(videoshare, context.getString(R.string.share_video)));
        }
    }

    /**
     * The returned path is the copy in dirToSave. An IOException from the copy is logged and null
     * is returned.
     */
    public File copyToLocal(File source, File dirToSave) throws IOException {
        File storePath = null;
        try {
            // copyFileToDirectory keeps the source's name inside dirToSave, which is why the
            // result is rebuilt from dirToSave and that name.
            FileUtils.copyFileToDirectory(source, dirToSave);
            storePath = new File(dirToSave, source.getName());
        } catch (IOException e) {
            Log.i("saving video", e.toString());
        }
        return storePath;
    }
}

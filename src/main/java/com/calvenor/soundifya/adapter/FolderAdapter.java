package com.calvenor.soundifya.adapter;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.FileNode;
import com.calvenor.soundifya.utils.SortedArrayList;

import java.util.ArrayList;

/**
 * Lists one folder level as a header row at position 0 followed by the folder's children, so child
 * i sits at adapter position i+1. items and instance are static so enterFolder and exitFolder act
 * on the most recently constructed adapter.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> implements FastScrollRecyclerView.SectionedAdapter{

    public static SortedArrayList items;
    static HomeActivity homeActivity;
    public static FolderAdapter instance;
    LayoutInflater inflater;
    Context context;
    ArrayList<Integer> cachedTrackIds;
    FileNode currentFolder, cachedParent;

    public FolderAdapter(Context ctx, LayoutInflater inflater, HomeActivity activity){
        instance = this;
        this.context = ctx;
        this.inflater = inflater;
        FolderAdapter.homeActivity = activity;

        // A non-null GlobalApp.currentFolder reopens the folder last navigated into. Otherwise the
        // list starts from folderTree's children with no current folder.
        if(GlobalApp.currentFolder!=null){
            items = GlobalApp.currentFolder.getChildren();
            currentFolder = GlobalApp.currentFolder;
        }
        else{
            items = GlobalApp.folderTree.getRootChildren();
            currentFolder = null;
        }
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder{

        CardView card;
        TextView title, subtitle;
        SimpleDraweeView cover;
        RelativeLayout foreground;

        public FolderViewHolder(View itemView) {
            super(itemView);

            card = (CardView)itemView.findViewById(R.id.listview_root);
            card.setCardElevation((float) (GlobalApp.longSide*0.003));
            // Returns false so the long click is not consumed. The press animator is only
            // installed on API 21+, from the first long press on.
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(Build.VERSION.SDK_INT>=21) {
                        StateListAnimator sla = new StateListAnimator();
                        sla.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 15));
                        sla.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 15));
                        sla.addState(new int[]{},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 0));
                        card.setStateListAnimator(sla);
                    }
                    return false;
                }
            });
            foreground = (RelativeLayout)itemView.findViewById(R.id.foreground_listview);

            title = (TextView)itemView.findViewById(R.id.artisttitle);
            subtitle = (TextView)itemView.findViewById(R.id.artisttracks);
            title.setTypeface(homeActivity.plainTypeface);
            subtitle.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);
            cover = (SimpleDraweeView)itemView.findViewById(R.id.artistcover);

        }
    }

    /**
     * position is an index into items, not an adapter position, so callers subtract 1 for the
     * header row. currentFolder must be set before items is read from it.
     */
    public static void enterFolder(int position){
        // folderDepth is what exitFolder and the header row check
        // before going up.
        GlobalApp.folderDepth++;
        instance.currentFolder = items.get(position);
        items = instance.currentFolder.getChildren();
        // Storing the folder in GlobalApp.currentFolder lets a newly built adapter reopen at this
        // level.
        GlobalApp.currentFolder = instance.currentFolder;
        instance.notifyDataSetChanged();
    }

    /**
     * Callers only call this when folderDepth > 0, so currentFolder has a parent to return to.
     */
    public static void exitFolder(){
        GlobalApp.folderDepth--;
        instance.currentFolder = instance.currentFolder.getParent();
        items = instance.currentFolder.getChildren();
        GlobalApp.currentFolder = instance.currentFolder;
        instance.notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View vi;
        vi = inflater.inflate(R.layout.artist_listview_item, parent, false);
        FolderViewHolder holder = new FolderViewHolder(vi);
        return holder;
    }

    /**
     * Always one more than the number of children, so an empty folder still shows the header row.
     */
    @Override
    public int getItemCount() {
        return items.size()+1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final FolderViewHolder holder, final int position) {

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.card.getLayoutParams();
        // Margins are reset on every bind because holders are recycled. With longSide 1920 the
        // first row gets (int)(0.02*1920) = 38px on top, and with shortSide 1080 each side gets
        // 27px.
        if(position==0)
            params.topMargin = (int)(0.02*GlobalApp.longSide);
        else
            params.topMargin = 0;
        params.leftMargin = (int)(GlobalApp.shortSide*0.025);
        params.rightMargin = (int)(GlobalApp.shortSide*0.025);
        // The last row's bottom margin is twice trackChangerLayout's height, so that row can
        // scroll clear of it.
        if(position==getItemCount()-1){
            params.bottomMargin = ((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout
                    .getLayoutParams()).height*2;
        }
        else
            params.bottomMargin = 0;
        holder.card.setLayoutParams(params);
        holder.card.setRadius(0f);

        if(position>0){

            FileNode node = items.get(position-1);

            if(node.isSong()) {

                holder.foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time,
                        // because rows can move after binding.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        Log.i("FolderAdapter", "list clicked " + position);

                        // isPreparing blocks a second tap from starting playback again while one
                        // is already being prepared.
                        if(!GlobalApp.isPreparing){
                            GlobalApp.isPreparing = true;
                            cachedTrackIds = getTrackIds();
                            GlobalApp.isPlaybackReady = false;
                            // The playlist is a copy, so later changes to cachedTrackIds do not
                            // alter it.
                            GlobalApp.playlistIndices = new ArrayList<>(cachedTrackIds);

                            // A song node's track index is used as its index into GlobalApp.audioList,
                            // the same value getTrackIds collects for the playlist.
                            int clusterPosition = items.get(position-1).getTrackIndex();
                            int songPosition = position-1;
                            try{
                                GlobalApp.lastPlayedIndex = songPosition - FolderAdapter.instance.currentFolder.countFolders();
                            }catch(NullPointerException n){
                                songPosition = position - 1;
                                GlobalApp.lastPlayedIndex = songPosition - GlobalApp.folderTree.getCollapsedRoot().countFolders();
                            }
                            homeActivity.currentTrack
                                    = GlobalApp.audioList.get(clusterPosition);
                            Log.i("FolderAdapter", "path "+homeActivity.currentTrack.getDataPath());
                            GlobalApp.currentTrack = homeActivity.currentTrack;
                            Intent i = new Intent(homeActivity, PlayerActivity.class);

                            homeActivity.startActivity(i);
                        }
                    }
                });

                AudioModel song = node.getAudioModel();

                holder.title.setText(song.getTitle());
                holder.subtitle.setText(song.getArtist());
                //For Fresco
                holder.cover.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.2);
                holder.cover.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.2);
                holder.cover.setPadding(0, 0, 0, 0);
                Uri coverUri = song.getAlbumArtUri();
                // A song without a content URI falls back to a res: URI for the placeholder
                // drawable, so Fresco always has a source.
                if (coverUri == null) {
                    coverUri = new Uri.Builder().scheme("res")
                            .path(String.valueOf(R.drawable.music_note_gray))
                            .build();
                }
                // The decode size is 14% of the short side on API 21+ and 12% below. With
                // shortSide 1080 that is 151px versus 129px.
                int px;
                if (Build.VERSION.SDK_INT >= 21)
                    px = (int) (GlobalApp.shortSide * 0.14);
                else
                    px = (int) (GlobalApp.shortSide * 0.12);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource((coverUri))
                        .setResizeOptions(new ResizeOptions(px, px))
                        .build();
                PipelineDraweeController controller = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.cover.getController()))
                        .setImageRequest(request))
                        .build();
                holder.cover.setController(controller);
                GenericDraweeHierarchy hierarchy = holder.cover.getHierarchy();
                hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
                hierarchy.setFadeDuration(200);
            }
            else{
                holder.foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        Log.i("FolderAdapter", "list clicked " + position);
                        enterFolder(position-1);
                    }
                });
                holder.title.setText(node.getName());
                int size = node.getSongCount();
                String tracks = " Tracks";
                if(size<=1)
                    tracks = " Track";
                holder.subtitle.setText(size+tracks);
                //For Fresco
                int px = (int)(0.038*GlobalApp.shortSide);
                holder.cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
                holder.cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
                // The 3.8% padding shrinks the icon inside the 20% box. With shortSide 1080 the
                // box is 216px, the padding is 41px per side, and the icon area is 134px.
                holder.cover.setPadding(px, px, px, px);
                holder.cover.setImageResource(R.drawable.ic_folder_black_24dp);
            }
        }
        else{

            // The header names the current folder only when below the top level. Otherwise it
            // shows the root label.
            if(GlobalApp.folderDepth > 0 && currentFolder!=null) {
                holder.title.setText("..." + currentFolder.getName());
                holder.subtitle.setText(currentFolder.getPath());
            }
            else{
                holder.title.setText("Root Folder");
                holder.subtitle.setText(GlobalApp.folderTree.getCollapsedRoot().getPath());
            }

            holder.foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    Log.i("FolderAdapter", "list clicked " + position);
                    // At the top level the header row ignores clicks.
                    if(GlobalApp.folderDepth>0)
                        exitFolder();
                }
            });

            //For Fresco
            int px = (int)(0.052*GlobalApp.shortSide);
            holder.cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            holder.cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
            // The 5.2% padding gives the back arrow a smaller area than the folder icon. With
            // shortSide 1080 that is 56px per side, leaving 104px.
            holder.cover.setPadding(px, px, px, px);
            holder.cover.setImageResource(R.drawable.ic_subdirectory_arrow_left_black_24dp);
        }
    }

    /**
     * The fast-scroll label is the first character of the row's name. The header row gets "#", a
     * leading digit gives "#", and an empty name throws inside the try and gives "0".
     */
    @NonNull
    @Override
    public String getSectionName(int position) {

        String name = "#";
        if(position>0){
            FileNode node = items.get(position-1);

            if(node.isSong()) {
                name = items.get(position-1).getName();
            }
            else{
                name = node.getName();
            }
            try {
                name = String.valueOf(name.charAt(0));
                if(TextUtils.isDigitsOnly(name))
                    name = "#";
            }catch(Exception e){
                name = "0";
            }
        }
        return name;
    }

    /**
     * Collects the track index of every song child in list order, skipping folders. The result is reused
     * while the folder matches the one from the previous call.
     */
    public ArrayList<Integer> getTrackIds(){

        ArrayList<Integer> list;
        if(cachedParent==null || !currentFolder.equals(cachedParent)) {
            list = new ArrayList<>();
            for (int i=0; i<items.size(); i++){
                FileNode node = items.get(i);
                int depth;
                if(node.isSong()){

                    depth = node.getTrackIndex();
                    list.add(depth);
                }
            }
        }else{
            list = cachedTrackIds;
        }
        // Updated after every call so the next call can tell whether the folder changed.
        cachedParent = currentFolder;
        return list;
    }

    /**
     * Does nothing at the top level, so going back never asks the top folder for a parent.
     */
    public void handleBackPress(){
        if(GlobalApp.folderDepth > 0)
            exitFolder();
    }
}

/*
 * Lists the play queue as indices into GlobalApp.audioList. The user can tap an entry to play it
 * or drag entries to reorder them. A tap publishes this adapter's list and the tapped index to
 * GlobalApp, then opens PlayerActivity. A drag calls onItemMove for each step, which reorders the
 * local list, and then onMoveFinished. onMoveFinished copies the new order into
 * GlobalApp.playlistIndices and the track changer adapter, and moves the track pager so it stays
 * on the same track. homeActivity and instance are static and hold the most recently constructed
 * adapter's values.
 */
package com.calvenor.soundifya.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.utils.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class NowPlayingAdapter extends RecyclerView.Adapter<NowPlayingAdapter.NowPlayingViewHolder> implements ItemTouchAdapter
{
    /**
     * Each entry indexes GlobalApp.audioList, and the list order is the play order.
     */
    ArrayList<Integer> playlist;
    LayoutInflater inflater;
    static HomeActivity homeActivity;
    Context context;

    public static class NowPlayingViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView artistView;
        SimpleDraweeView coverView;
        FrameLayout rootLayout;
        RelativeLayout foreground;
        public NowPlayingViewHolder(View v)
        {
            super(v);
            foreground = (RelativeLayout)  v.findViewById(R.id.foreground_listview);
            foreground.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The layout position serves as the queue index, matching the order currently
                    // drawn.
                    int index = getLayoutPosition();
                    Log.i("NowPlayingAdptr","list clicked "+index);
                    // Taps are ignored while a track is preparing. isPreparing is set here, so it
                    // has to be cleared elsewhere before another tap can start playback.
                    if(!GlobalApp.isPreparing)
                    {
                        GlobalApp.isPlaybackReady = false;
                        // Shares the same list object rather than a copy. Drags made after this
                        // reorder GlobalApp.playlistIndices too, until onMoveFinished replaces it
                        // with a copy.
                        GlobalApp.playlistIndices = instance.playlist;
                        GlobalApp.isPreparing = true;
                        GlobalApp.lastPlayedIndex = index;
                        // Two-step lookup from queue position to audioList index to track. If
                        // queue position 2 holds 17, audioList.get(17) is played.
                        int indexToPlay = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        AudioModel track = GlobalApp.audioList.get(indexToPlay);
                        if(GlobalApp.homeActivity!=null)
                        {
                            GlobalApp.homeActivity.currentTrack = track;
                            Log.i("NowPlayingAdptr","path "+GlobalApp.homeActivity.currentTrack.getDataPath());
                        }
                        GlobalApp.currentTrack = track;
                        Intent playerIntent = new Intent(homeActivity, PlayerActivity.class);
                        homeActivity.startActivity(playerIntent);
                    }
                }
            });
            rootLayout = (FrameLayout) v.findViewById(R.id.listview_root);
            titleView = (TextView) v.findViewById(R.id.songtitle);
            artistView = (TextView) v.findViewById(R.id.songalbum);
            titleView.setTypeface(homeActivity.plainTypeface);
            artistView.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);
            coverView = (SimpleDraweeView) v.findViewById(R.id.songcover);
            // The cover view is a square 20% of the short side, while the bound image is decoded
            // smaller.
            coverView.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            coverView.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
        }
    }
    /**
     * Static and set by each constructor. Holders read the playlist through it when clicked.
     */
    static NowPlayingAdapter instance;
    public NowPlayingAdapter(Context context, ArrayList<Integer> playlist, LayoutInflater inflater, HomeActivity activity)
    {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        this.playlist = new ArrayList<>(playlist);
        this.inflater = inflater;
        homeActivity = activity;
        instance = this;
    }


    @Override
    public NowPlayingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = inflater.inflate(R.layout.now_playing_item, parent, false);
        return new NowPlayingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NowPlayingViewHolder nowPlayingHolder, int position)
    {
        int indexToPlay = playlist.get(position);
        AudioModel audio = GlobalApp.audioList.get(indexToPlay);
        nowPlayingHolder.titleView.setText(audio.getTitle());
        // The second line shows the artist, not the album.
        nowPlayingHolder.artistView.setText(audio.getArtist());
        Uri artUri = audio.getAlbumArtUri();
        // Missing art falls back to a res: URI of the bundled music note drawable.
        if(artUri == null)
            artUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.music_note_gray)).build();
        int width,height;
        // The decode size is 14% of the short side from API 21 and 12% before, for example 1080 *
        // 0.14 = 151.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            width = (int)(GlobalApp.shortSide*0.14);
        else
            width = (int)(GlobalApp.shortSide*0.12);
        height = width;
        ImageRequest requestArt = ImageRequestBuilder.newBuilderWithSource(artUri).setResizeOptions(new ResizeOptions(width,height)).build();
        com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setOldController(nowPlayingHolder.coverView.getController()).setImageRequest(requestArt).build();
        nowPlayingHolder.coverView.setController(controller);
        GenericDraweeHierarchy hierarchy = nowPlayingHolder.coverView.getHierarchy();
        hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
        hierarchy.setFadeDuration(200);
    }

    @Override
    public int getItemCount()
    {
        return playlist.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }




    /**
     * Moves one entry from fromPosition to toPosition by adjacent swaps, shifting the entries
     * between them by one. Moving 0 to 2 in [a, b, c, d] gives [b, a, c, d], then [b, c, a, d].
     * The copies in GlobalApp and the track changer are refreshed in onMoveFinished.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        if (fromPosition < toPosition)
            for (int i = fromPosition; i < toPosition; i++) Collections.swap(playlist, i, i + 1);
        else
            for (int i = fromPosition; i > toPosition; i--) Collections.swap(playlist, i, i - 1);
        notifyItemMoved(fromPosition, toPosition);
        // true reports the move as accepted.
        return true;
    }

    @Override
    public void onMoveFinished(int fromPosition, int toPosition)
    {
        ///// Track Changer Animation
        CoordinatorLayout.LayoutParams changerParams = (CoordinatorLayout.LayoutParams) GlobalApp.homeActivity.trackChangerLayout.getLayoutParams();
        // When the track changer sits exactly its own height down, it is animated back: to minus
        // the status bar height from API 21, and to 0 before.
        if(GlobalApp.homeActivity.trackChangerLayout.getTranslationY() == changerParams.height)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                GlobalApp.homeActivity.trackChangerLayout.animate().translationY(-GlobalApp.statusBarHeight).setDuration(200);
            else
                GlobalApp.homeActivity.trackChangerLayout.animate().translationY(0).setDuration(200);

        }
        // GlobalApp and the track changer each get their own copy, so later drags leave them
        // unchanged until the next onMoveFinished.
        GlobalApp.playlistIndices = new ArrayList<>(playlist);
        GlobalApp.homeActivity.trackChangerAdapter.trackIds = new ArrayList<>(GlobalApp.playlistIndices);
        GlobalApp.homeActivity.trackChangerAdapter.notifyDataSetChanged();
        // Keeps the pager on the same track and mirrors the result into startPosition and
        // lastPlayedIndex. With the current item at 3, moving 1 to 4 shifts it back to 2, and
        // moving 5 to 1 shifts it forward to 4. Moving 3 itself to 6 follows it to 6. Moves wholly
        // before or wholly after the current item leave it unchanged.
        int startPos = GlobalApp.homeActivity.trackPager.getCurrentItem();
        if (fromPosition < startPos && toPosition >= startPos)
        {
            GlobalApp.homeActivity.startPosition = --startPos;
            GlobalApp.homeActivity.trackPager.setCurrentItem(startPos);
            GlobalApp.lastPlayedIndex = startPos;
        }
        else if(fromPosition > startPos && toPosition <= startPos)
        {
            GlobalApp.homeActivity.startPosition = ++startPos;
            GlobalApp.homeActivity.trackPager.setCurrentItem(startPos);
            GlobalApp.lastPlayedIndex = startPos;
        }
        else if(fromPosition == startPos)
        {
            GlobalApp.homeActivity.startPosition = toPosition;
            GlobalApp.homeActivity.trackPager.setCurrentItem(toPosition);
            GlobalApp.lastPlayedIndex = toPosition;
        }
    }

    /**
     * Drops the local order, reloads a copy of GlobalApp.playlistIndices and rebinds every row.
     */
    public void resetPlaylist()
    {
        playlist = new ArrayList<>(GlobalApp.playlistIndices);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy. Changing it changes the data behind the adapter without
     * any notify call.
     */
    public ArrayList<Integer> getPlaylist()
    {
        return playlist;
    }
}

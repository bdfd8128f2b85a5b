package com.calvenor.soundifya.adapter;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.ArtistAlbumModel;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.transition.BounceVisibility;

import java.util.ArrayList;

/**
 * Binds two kinds of list. An "index" list holds positions into GlobalApp.audioList and may have
 * ad slots between tracks. An "artist" list holds ArtistAlbumModel rows and never has ad slots.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    LayoutInflater inflater;
    Context context;
    static HomeActivity homeActivity;
    int adViewType = 0;
    int trackViewType = 1;
    int adInterval = 10;
    int baseCount = 8;
    int adCount = 0;
    boolean showAllTracks = true;
    ArrayList<Integer> indexes;
    ArrayList<ArtistAlbumModel> albums;
    ArrayList<Integer> hiddenAdPositions;
    String listType;
    /**
     * Every completed constructor overwrites currentAdapter, and also the static homeActivity. A
     * TrackViewHolder acts through the adapter that created it and that adapter's detailFragment.
     */
    static TrackListAdapter currentAdapter;
    TrackDetailFragment detailFragment;

    public TrackListAdapter(Context context, LayoutInflater inflater, HomeActivity homeActivity, ArrayList<ArtistAlbumModel> lst, TrackDetailFragment fragment) {
        this.context = context;
        listType = "artist";
        albums = lst;
        this.inflater = inflater;
        this.homeActivity = homeActivity;
        currentAdapter = this;
        detailFragment = fragment;
    }
    public TrackListAdapter(Context context, ArrayList<Integer> lst, LayoutInflater inflater, HomeActivity homeActivity) {
        this.context = context;
        listType = "index";
        // Copied, so later changes to the caller's list do not reach this adapter.
        indexes = new ArrayList<>(lst);

        if(lst.size() > 0) {

            // This must run before computeAdCount, which divides by adInterval, and the clamp
            // below keeps that divisor at least 1. For example, 100 tracks give an interval of 12
            // and 100 / 12 = 8 ads.
            adInterval = computeInterval();
            if(adInterval < 1) adInterval = 1;
            adCount = computeAdCount();
            if (adCount < 1) adCount = 1;
            // Overrides the values just computed: no ad slots and an interval of 1. As a result
            // getItemCount equals the track count and toDataIndex returns positions unchanged.
            if (showAllTracks) {
                adCount = 0;
                adInterval = 1;
            }
            // Only a non-empty list assigns these fields and registers this adapter as
            // currentAdapter.
            hiddenAdPositions = new ArrayList<>();
            this.inflater = inflater;
            this.homeActivity = homeActivity;
            currentAdapter = this;

        }
        else {
            // For an empty list, leaves the screen and reports that nothing was found.
            if(homeActivity!=null) {
                homeActivity.onBackPressed();
                Toast.makeText(homeActivity.getApplicationContext(), "No Data Found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Number of tracks between two ad slots
    private int computeInterval(){
        if(indexes.size() > baseCount){
            // The interval only grows past baseCount once the list holds more than baseCount
            // squared items. Sizes of 100, 40 and 5 give intervals of 12, 8 and 5.
            return (indexes.size()/baseCount > baseCount ?(indexes.size()/baseCount) : baseCount);
        }
        else {
            return indexes.size();
        }
    }

    public int computeAdCount(){
        return indexes.size()/adInterval;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder=null;
        // Index lists pick a layout by view type. Artist lists always use the artist layout and
        // ignore viewType.
        if(listType.equalsIgnoreCase("index")) {
            if (viewType == trackViewType) {
                View v = inflater.inflate(R.layout.track_listview_item, parent, false);
                holder = new TrackViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.track_listview_ad_item, parent, false);
                holder = new AdViewHolder(v);
            }
        }
        else {
            View v = inflater.inflate(R.layout.track_listview_item_artist, parent, false);
            holder = new TrackViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is never an ad. Otherwise every multiple of adInterval is an ad slot, so with
        // adInterval 12, positions 12 and 24 are ads.
        return showAllTracks ? trackViewType : position != 0 && position % adInterval == 0 ? adViewType : trackViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(listType.equalsIgnoreCase("index")) {
            if (holder instanceof TrackViewHolder) {
                RecyclerView.LayoutParams r = (RecyclerView.LayoutParams) ((TrackViewHolder) holder).card.getLayoutParams();
                // Every margin is written in both branches because holders are recycled and would
                // otherwise keep the previous item's margins.
                if(position == 0){
                    r.topMargin = (int) (GlobalApp.longSide * 0.02);
                }
                else
                    r.topMargin = 0;

                r.leftMargin = (int) (GlobalApp.shortSide * 0.025);
                r.rightMargin = (int) (GlobalApp.shortSide * 0.025);
                if (position == getItemCount() - 1) {
                    // The last row gets a bottom margin of twice trackChangerLayout's height, so
                    // the list ends clear of that layout.
                    r.bottomMargin = 2 * ((CoordinatorLayout.LayoutParams) homeActivity.trackChangerLayout.getLayoutParams()).height;
                } else r.bottomMargin = 0;
                ((TrackViewHolder) holder).card.setLayoutParams(r);

                ((TrackViewHolder)holder).card.setRadius(0);

                // Runs after the margin block above and overwrites its topMargin. The first track
                // therefore ends with a top margin of 7% of the long side, not 2%.
                int actualPos = toDataIndex(position);
                if(actualPos == 0) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)((TrackViewHolder) holder).card.getLayoutParams();
                    params.topMargin = (int)(GlobalApp.longSide * 0.07);
                    ((TrackViewHolder) holder).card.setLayoutParams(params);
                }
                else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)((TrackViewHolder) holder).card.getLayoutParams();
                    params.topMargin = 0;
                    ((TrackViewHolder) holder).card.setLayoutParams(params);
                }
                int playlistIndex = indexes.get(actualPos);

                AudioModel audio = GlobalApp.audioList.get(playlistIndex);
                ((TrackViewHolder) holder).title.setText(audio.getTitle());
                ((TrackViewHolder) holder).album.setText(audio.getAlbum());
                Uri uri = audio.getAlbumArtUri();
                // Tracks without art load the gray note drawable through a res: URI, so the same
                // image request serves both cases.
                if (uri == null) {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.music_note_gray))
                            .build();
                }
                int size;
                // Requested image size in pixels: 14% of the short side from Lollipop on, 12%
                // before. A 1080 px short side gives 151 or 129.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) size = (int) (GlobalApp.shortSide * 0.14);
                else size = (int) (GlobalApp.shortSide * 0.12);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(size, size))
                        .build();
                com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setOldController(((TrackViewHolder) holder).cover.getController()))
                        .setImageRequest(request)).build();
                ((TrackViewHolder) holder).cover.setController(controller);
                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = ((TrackViewHolder) holder).cover.getHierarchy();
                hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
                hierarchy.setFadeDuration(200);
            } else if (holder instanceof AdViewHolder) {
                RecyclerView.LayoutParams r = (RecyclerView.LayoutParams) ((AdViewHolder) holder).adRoot.getLayoutParams();
                if (position == getItemCount() - 1) {
                    r.bottomMargin = 2 * ((CoordinatorLayout.LayoutParams) homeActivity.trackChangerLayout.getLayoutParams()).height;
                } else r.bottomMargin = 0;
                ((AdViewHolder) holder).adRoot.setLayoutParams(r);
                // An ad is bound only when one is available and this position has not been hidden.
                // A hidden slot fades out and collapses to zero size. A slot with no ad is
                // collapsed and made transparent at once, so a recycled ad row takes no space.
                if (GlobalApp.adLoader != null && GlobalApp.adLoader.isLoaded() && hiddenAdPositions != null && !hiddenAdPositions.contains(position)) {
                    com.facebook.ads.NativeAd nativeAd = GlobalApp.adLoader.nextNativeAd();
                    String adTitle = nativeAd.getAdTitle();
                    nativeAd.getAdCoverImage();
                    com.facebook.ads.NativeAd.Image promotedImage = nativeAd.getAdIcon();
                    nativeAd.getAdSocialContext();
                    String callToAction = nativeAd.getAdCallToAction();
                    String adBody = nativeAd.getAdBody();
                    nativeAd.getAdStarRating();
                    ((AdViewHolder) holder).title.setText(adTitle);
                    ((AdViewHolder) holder).album.setText(adBody);
                    ((AdViewHolder) holder).installButton.setText(callToAction);
                    int size;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) size = (int) (GlobalApp.shortSide * 0.14);
                    else size = (int) (GlobalApp.shortSide * 0.12);
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(promotedImage.getUrl()))
                            .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(size, size))
                            .build();
                    com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                            .setOldController(((AdViewHolder) holder).cover.getController()))
                            .setImageRequest(request)).build();
                    ((AdViewHolder) holder).cover.setController(controller);
                    ((AdViewHolder) holder).cover.getHierarchy().setFadeDuration(200);
                    ((AdViewHolder) holder).adRoot.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((AdViewHolder) holder).adRoot.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((AdViewHolder) holder).adRoot.animate().alpha(1).setDuration(300);
                    nativeAd.unregisterView();
                    nativeAd.registerViewForInteraction(((AdViewHolder) holder).adRoot);
                } else if (hiddenAdPositions != null && hiddenAdPositions.contains(position)) {
                    ((AdViewHolder) holder).adRoot.animate().alpha(0).setDuration(300);

                    ((AdViewHolder) holder).adRoot.getLayoutParams().height = 0;
                    ((AdViewHolder) holder).adRoot.getLayoutParams().width = 0;
                } else {
                    ((AdViewHolder) holder).adRoot.getLayoutParams().height = 0;
                    ((AdViewHolder) holder).adRoot.getLayoutParams().width = 0;
                    ((AdViewHolder) holder).adRoot.setAlpha(0);
                }
            }
        }
        else {
            RecyclerView.LayoutParams r = (RecyclerView.LayoutParams) ((TrackViewHolder) holder).card.getLayoutParams();
            if(position == 0){
                r.topMargin = (int) (GlobalApp.longSide * 0.02);
            }
            else
                r.topMargin = 0;

            r.leftMargin = (int) (GlobalApp.shortSide * 0.025);
            r.rightMargin = (int) (GlobalApp.shortSide * 0.025);
            if (position == getItemCount() - 1) {
                r.bottomMargin = 2 * ((CoordinatorLayout.LayoutParams) homeActivity.trackChangerLayout.getLayoutParams()).height;
            } else r.bottomMargin = 0;
            ((TrackViewHolder) holder).card.setLayoutParams(r);

            ((TrackViewHolder)holder).card.setRadius(0);

            if(position == 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)((TrackViewHolder) holder).card.getLayoutParams();
                params.topMargin = (int)(GlobalApp.longSide * 0.07);
                ((TrackViewHolder) holder).card.setLayoutParams(params);
            }
            else {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)((TrackViewHolder) holder).card.getLayoutParams();
                params.topMargin = 0;
                ((TrackViewHolder) holder).card.setLayoutParams(params);
            }
            ArtistAlbumModel model = albums.get(position);
            ((TrackViewHolder) holder).title.setText(model.getTitle());
            // Counts of 0 and 1 both use the singular.
            String trackStr = model.getTrackCount()>1 ? " Tracks" : " Track";
            ((TrackViewHolder) holder).album.setText(model.getTrackCount() +trackStr);
            Uri uri = model.getArtwork();
            if (uri == null) {
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.music_note_gray))
                        .build();
            }

            int size;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) size = (int) (GlobalApp.shortSide * 0.14);
            else size = (int) (GlobalApp.shortSide * 0.12);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(size, size))
                    .build();
            com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setOldController(((TrackViewHolder) holder).cover.getController()))
                    .setImageRequest(request)).build();
            ((TrackViewHolder) holder).cover.setController(controller);
            com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = ((TrackViewHolder) holder).cover.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
            hierarchy.setFadeDuration(200);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Index lists count ad slots on top of the tracks.
        return listType.equalsIgnoreCase("index") ? indexes.size() + adCount : albums.size();
    }

    /**
     * Rebinds every multiple of adInterval, which covers all ad slots (and position 0), so they
     * can show an ad that has become available.
     */
    public void refreshAds() {
        for (int i = 0; i < getItemCount(); i++) {
            if (i % adInterval == 0) notifyItemChanged(i);
        }
    }

    /**
     * The position stays hidden for the adapter's lifetime, and the rebind collapses the slot.
     */
    public void hideAd(int position) {
        hiddenAdPositions.add(position);
        notifyItemChanged(position);
    }

    // Maps an adapter position to an index in the data list, skipping ad slots
    public int toDataIndex(int position) {
        // Subtracts one for each ad slot at or before the position. With adInterval 12, position
        // 13 maps to data index 12. While showAllTracks is set, this returns the position
        // unchanged.
        return !showAllTracks ? position < adInterval ? position : position - (position / adInterval) : position;
    }

    /**
     * Copies GlobalApp.playlistIndices, so later changes there are not seen until this is called
     * again.
     */
    public void reloadIndexes() {
        indexes = new ArrayList<>(GlobalApp.playlistIndices);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Returns the first character of the title or name, or "#" when that character is a digit.
        // Returns "0" when the lookup throws, for example on an empty title or an out-of-range
        // position.
        String s = "0";

        if(listType.equalsIgnoreCase("index")) {
            try {
                int index = indexes.get(position);
                s = String.valueOf(GlobalApp.audioList.get(index).getTitle().charAt(0));
                if (TextUtils.isDigitsOnly(s)) {
                    s = "#";
                }
            } catch (Exception e) {
                s = "0";
            }
        }
        else {
            try {
                s = String.valueOf(albums.get(position).getTitle().charAt(0));
                if (TextUtils.isDigitsOnly(s)) {
                    s = "#";
                }
            } catch (Exception e) {
                s = "0";
            }
        }
        return s;
    }

    public long getAlbumId(int position) {
        return albums.get(position).getAlbumId();
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adRoot;
        RelativeLayout foreground;
        TextView installButton;
        TextView title;
        TextView album;
        SimpleDraweeView cover;

        public AdViewHolder(View v) {
            super(v);
            adRoot = (FrameLayout) v.findViewById(R.id.listview_root);
            foreground = (RelativeLayout) v.findViewById(R.id.foreground_listview);
            installButton = (TextView) v.findViewById(R.id.install_now_ad_list);
            title = (TextView) v.findViewById(R.id.songtitle);
            album = (TextView) v.findViewById(R.id.songalbum);
            // A marquee-ellipsized TextView scrolls only while selected, so these are selected up
            // front.
            title.setSelected(true);
            album.setSelected(true);
            cover = (SimpleDraweeView) v.findViewById(R.id.songcover);
            cover.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.2);
            cover.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.2);
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        RelativeLayout foreground;
        TextView title;
        TextView album;
        SimpleDraweeView cover;

        public TrackViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.listview_root);
            card.setCardElevation((float) (GlobalApp.longSide * 0.003));
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // StateListAnimator and translationZ exist only from Lollipop. The animator is
                    // installed on the first long click. After that, the card lifts to 15 while
                    // pressed or focused and drops to 0 otherwise.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator sla = new StateListAnimator();

                        sla.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(),
                                        15));
                        sla.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(),
                                        15));
                        sla.addState(new int[]{},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(),
                                        0));

                        card.setStateListAnimator(sla);
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            foreground = (RelativeLayout) v.findViewById(R.id.foreground_listview);
            // The listType of the adapter creating this holder chooses the click behaviour.
            if(TrackListAdapter.this.listType.equalsIgnoreCase("index")) {
                foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = getAdapterPosition();
                        // Right after a data-set change the position is unknown until the next
                        // layout, and the tap is ignored.
                        if (index == RecyclerView.NO_POSITION) return;
                        int aapos = TrackListAdapter.this.toDataIndex(index);
                        Log.i("TrackDetailAdapter", "list clicked " + aapos);
                        // Taps are ignored while a track is preparing. isPreparing is set before
                        // PlayerActivity starts.
                        if (!GlobalApp.isPreparing) {
                            GlobalApp.isPlaybackReady = false;
                            // Hands over this adapter's list by reference. reloadIndexes swaps in
                            // a new list rather than editing this one, so the playlist passed to
                            // playback keeps its contents.
                            GlobalApp.playlistIndices = TrackListAdapter.this.indexes;
                            GlobalApp.isPreparing = true;
                            GlobalApp.lastPlayedIndex = aapos;
                            // lastPlayedIndex is a position in the playlist, and the entry stored
                            // there is the index into GlobalApp.audioList.
                            int playIndex = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                            AudioModel audio = GlobalApp.audioList.get(playIndex);

                            if (GlobalApp.homeActivity != null) {
                                GlobalApp.homeActivity.currentTrack = audio;
                                Log.i("TrackDetailAdapter", "path " + GlobalApp.homeActivity.currentTrack.getDataPath());
                            }
                            GlobalApp.currentTrack = audio;
                            Intent intent = new Intent(homeActivity, PlayerActivity.class);
                            homeActivity.startActivity(intent);
                        }
                    }
                });
            }
            else {
                foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = getAdapterPosition();
                        if (index == RecyclerView.NO_POSITION) return;
                        // Artist lists have no ad slots, so while showAllTracks is set this is the
                        // album position.
                        int aapos = TrackListAdapter.this.toDataIndex(index);
                        Log.i("TrackDetailAdapter", "list clicked " + aapos);

                        // Set before addToBackStack below, which uses it as the back-stack entry
                        // name.
                        GlobalApp.detailType = "ArtistTwo";
                        FragmentTransaction transaction = homeActivity.getSupportFragmentManager().beginTransaction();
                        TrackDetailFragment fragment = new TrackDetailFragment();
                        // From Lollipop on, the fragments' own transitions animate the swap. The
                        // outgoing detailFragment gets a reenter transition for when the back
                        // stack returns to it. Older versions use custom animations instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            detailFragment.setExitTransition(null);
                            detailFragment.setEnterTransition(null);
                            detailFragment.setReenterTransition(new BounceVisibility());

                            fragment.setEnterTransition(new ZoomVisibility());
                            fragment.setExitTransition(null);
                            fragment.setReenterTransition(null);
                            fragment.setReturnTransition(null);
                        } else {
                            transaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
                        }
                        Bundle args = new Bundle();
                        // The new fragment takes the current fragment's clusterIndex and the
                        // clicked album position.
                        args.putInt("clusterIndex", detailFragment.clusterIndex);
                        args.putInt("aapos", aapos);
                        fragment.setArguments(args);
                        transaction.replace(R.id.homeContainer, fragment);
                        transaction.addToBackStack(GlobalApp.detailType);
                        transaction.commit();
                    }
                });
            }
            title = (TextView) v.findViewById(R.id.songtitle);
            album = (TextView) v.findViewById(R.id.songalbum);
            title.setTypeface(homeActivity.plainTypeface);
            album.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);
            cover = (SimpleDraweeView) v.findViewById(R.id.songcover);
            cover.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.2);
            cover.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.2);
        }
    }
}

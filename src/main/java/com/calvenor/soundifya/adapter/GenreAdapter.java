package com.calvenor.soundifya.adapter;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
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
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.GenreModel;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.transition.BounceVisibility;

import java.util.ArrayList;

/**
 * Lists genres, with ad rows optionally placed at every multiple of adInterval. With disableAds
 * set to true, every row is a genre.
 */
public class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter{

    ArrayList<GenreModel> genres;
    LayoutInflater inflater;
    Context context;
    static GenreAdapter instance;
    int adViewType = 0, trackViewType = 1;
    /**
     * These defaults are overwritten in the constructor. minChunkSize is the smallest spacing
     * between ads once there are more than that many genres.
     */
    int adInterval = 10, minChunkSize = 8, extraItemCount = 1;
    boolean disableAds = true;
    static HomeActivity activity;
    static HomeFragment fragment;
    ArrayList<Integer> dismissedAdPositions;

    public static class GenreViewHolder extends RecyclerView.ViewHolder{

        CardView card;
        TextView title, trackCount;
        SimpleDraweeView cover;
        RelativeLayout foreground;

        public GenreViewHolder(View itemView) {
            super(itemView);

            card = (CardView)itemView.findViewById(R.id.listview_root);
            card.setCardElevation((float) (GlobalApp.longSide*0.003));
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
            foreground = (RelativeLayout) itemView.findViewById(R.id.foreground_listview);
            foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row is turned into a genre index through the static instance,
                    // which is the most recently constructed adapter.
                    int position = getLayoutPosition();
                    int clusterPosition = instance.toGenreIndex(position);
                    Log.i("GenreAdapter", "list clicked " + clusterPosition);
                    GlobalApp.detailType = "Genre";
                    FragmentTransaction ft = activity.getSupportFragmentManager()
                            .beginTransaction();
                    TrackDetailFragment frag = new TrackDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("clusterIndex", clusterPosition);
                    // On API 21+ the cover is shared with the detail fragment. Below that,
                    // fragment animations are used instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        fragment.setSharedElementReturnTransition(TransitionInflater.from(activity)
                                .inflateTransition(R.transition.image_transition));
                        fragment.setExitTransition(new BounceVisibility());
                        frag.setSharedElementEnterTransition(TransitionInflater.from(activity)
                                .inflateTransition(R.transition.image_transition));
                        frag.setEnterTransition(new ZoomVisibility());
                        fragment.setEnterTransition(null);
                        frag.setExitTransition(null);
                        frag.setReenterTransition(null);
                        frag.setReturnTransition(null);
                    }
                    else{
                        ft.setCustomAnimations(R.anim.frag_open, 0,
                                R.anim.frag_open_reenter, 0);
                    }
                    frag.setArguments(bundle);
                    ft.replace(R.id.homeContainer, frag);
                    ft.addToBackStack(GlobalApp.detailType);
                    // The shared element name must match the transition name set on the cover in
                    // onBindViewHolder, or the shared transition has no target.
                    ft.addSharedElement(cover, "smallcoverGenre"+clusterPosition);
                    ft.commit();
                }
            });

            title = (TextView)itemView.findViewById(R.id.artisttitle);
            trackCount = (TextView)itemView.findViewById(R.id.artisttracks);
            title.setTypeface(activity.plainTypeface);
            trackCount.setTypeface(activity.boldTypeface, Typeface.BOLD);
            cover = (SimpleDraweeView)itemView.findViewById(R.id.artistcover);
            cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder{

        FrameLayout card;
        TextView title, album, installButton;
        SimpleDraweeView cover;

        public AdViewHolder(View itemView) {
            super(itemView);

            card = (FrameLayout)itemView.findViewById(R.id.listview_root);
            title = (TextView)itemView.findViewById(R.id.songtitle);
            album = (TextView)itemView.findViewById(R.id.songalbum);
            installButton = (TextView)itemView.findViewById(R.id.install_now_ad_list);
            // TextView marquee scrolling only runs while the view is selected.
            title.setSelected(true);
            album.setSelected(true);
            cover = (SimpleDraweeView)itemView.findViewById(R.id.songcover);
            cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
        }
    }

    /**
     * genres must be set before computeChunkSize and computeAdCount run, since both read its size.
     */
    public GenreAdapter(Context ctx, ArrayList<GenreModel> g, LayoutInflater inflater,
                        HomeActivity activity, HomeFragment fragment){
        this.context = ctx;
        this.genres = g;
        this.adInterval = computeChunkSize();
        // The clamp to 1 keeps the divisions by adInterval from dividing by zero when there are no
        // genres.
        if(adInterval<1)
            adInterval = 1;
        this.extraItemCount = computeAdCount();
        // With ads enabled, at least one ad slot is always counted, even for a short list.
        if(extraItemCount<1)
            extraItemCount = 1;
        // Disabling ads removes every extra row and sets the interval to 1, which getItemViewType
        // and toGenreIndex never use in that state.
        if(disableAds) {
            this.extraItemCount = 0;
            adInterval = 1;
        }
        dismissedAdPositions = new ArrayList<>();
        this.inflater = inflater;
        GenreAdapter.activity = activity;
        GenreAdapter.fragment = fragment;
        GenreAdapter.instance = this;
    }

    /**
     * Up to 8 genres the result is the genre count itself. From 9 to 71 it is 8, and from 72 on it
     * is size/8. For example, 20 gives 8 and 100 gives 12.
     */
    private int computeChunkSize(){
        int result = genres.size();
        if(genres.size()>minChunkSize){
            if(genres.size()/minChunkSize > minChunkSize){
                result = genres.size()/minChunkSize;
            }
            else{
                result = minChunkSize;
            }
        }
        return result;
    }

    /**
     * With 20 genres and an interval of 8 this gives 2 ad slots.
     */
    public int computeAdCount(){
        return genres.size()/adInterval;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vh, int viewType) {

        View vi;
        RecyclerView.ViewHolder holder;

        // Any view type other than trackViewType gets the ad layout.
        if(viewType == trackViewType) {
            vi = inflater.inflate(R.layout.artist_listview_item, vh, false);
            holder = new GenreViewHolder(vi);
        }
        else {
            vi = inflater.inflate(R.layout.track_listview_ad_item, vh, false);
            holder = new AdViewHolder(vi);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        if(vh.getItemViewType() == trackViewType){

            GenreViewHolder holder = (GenreViewHolder) vh;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.card.getLayoutParams();
            if(position==0)
                params.topMargin = (int)(0.02*GlobalApp.longSide);
            else
                params.topMargin = 0;
            params.leftMargin = (int)(GlobalApp.shortSide*0.025);
            params.rightMargin = (int)(GlobalApp.shortSide*0.025);
            if(position==getItemCount()-1){
                params.bottomMargin = ((CoordinatorLayout.LayoutParams)activity.trackChangerLayout
                        .getLayoutParams()).height*2;
            }
            else
                params.bottomMargin = 0;
            holder.card.setLayoutParams(params);
            holder.card.setRadius(0f);

            // The adapter position is converted to a genre index so the ad rows before it are
            // skipped.
            int clusterIndex = toGenreIndex(position);
            GenreModel genre = genres.get(clusterIndex);

            // The transition name is unique per genre so the shared element in the click handler
            // can find this cover.
            if(Build.VERSION.SDK_INT>=21)
                holder.cover.setTransitionName("smallcoverGenre"+clusterIndex);

            holder.title.setText(genre.getName());
            int size = genre.getSongCount();
            String tracks = " Tracks";
            if(size<=1)
                tracks = " Track";
            holder.trackCount.setText(size + tracks);
            //For Fresco
            Uri coverUri = findCoverUri(genre.getTrackIndices());
            // If none of the genre's songs has a content URI, the placeholder drawable is loaded
            // through a res: URI.
            if(coverUri==null){
                coverUri = new Uri.Builder().scheme("res")
                        .path(String.valueOf(R.drawable.music_note_gray))
                        .build();
            }
            int px;
            if(Build.VERSION.SDK_INT>=21)
                px= (int)(GlobalApp.shortSide*0.14);
            else
                px = (int)(GlobalApp.shortSide*0.12);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(coverUri)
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
        else if(vh.getItemViewType() == adViewType){ //default type: ad

            // An ad row has one of three states: shown when an ad is available and not dismissed,
            // fading out once dismissed, or collapsed to zero size so it leaves no gap.
            final AdViewHolder holder = (AdViewHolder)vh;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.card.getLayoutParams();
            if(position==getItemCount()-1){
                params.bottomMargin = ((CoordinatorLayout.LayoutParams)activity.trackChangerLayout
                        .getLayoutParams()).height*2;
            }
            else
                params.bottomMargin = 0;
            holder.card.setLayoutParams(params);

            if(GlobalApp.adLoader!=null && GlobalApp.adLoader.isLoaded()
                    && dismissedAdPositions!=null && !dismissedAdPositions.contains(position)){
                com.facebook.ads.NativeAd ad = GlobalApp.adLoader.nextNativeAd();

                String adTitle = ad.getAdTitle();
                ad.getAdCoverImage();
                com.facebook.ads.NativeAd.Image adIcon = ad.getAdIcon();
                ad.getAdSocialContext();
                String adCallToAction = ad.getAdCallToAction();
                String adSubtitle = ad.getAdBody();
                ad.getAdStarRating();

                holder.title.setText(adTitle);
                holder.album.setText(adSubtitle);
                holder.installButton.setText(adCallToAction);

                int px;
                if(Build.VERSION.SDK_INT>=21){
                    px = (int)(GlobalApp.shortSide*0.14);
                } else {
                    px = (int)(GlobalApp.shortSide*0.12);
                }
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(adIcon.getUrl()))
                        .setResizeOptions(new ResizeOptions(px, px))
                        .build();
                PipelineDraweeController controller = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.cover.getController()))
                        .setImageRequest(request))
                        .build();
                holder.cover.setController(controller);
                GenericDraweeHierarchy hierarchy = holder.cover.getHierarchy();
                hierarchy.setFadeDuration(200);

                // The row is restored to wrap_content because a recycled holder may still carry
                // the zero size set by a collapsed row.
                holder.card.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                holder.card.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                holder.card.animate().alpha(1f).setDuration(300);

                ad.unregisterView();

                ad.registerViewForInteraction(holder.card);
            } else if(dismissedAdPositions!=null && dismissedAdPositions.contains(position)){
                // A dismissed position fades out and collapses, and stays collapsed on every later
                // bind.
                holder.card.animate().alpha(0f).setDuration(300);
                holder.card.getLayoutParams().height = 0;
                holder.card.getLayoutParams().width = 0;
            } else {
                holder.card.getLayoutParams().height = 0;
                holder.card.getLayoutParams().width = 0;
                holder.card.setAlpha(0);
            }
        }
    }

    /**
     * Position 0 is never an ad. With an interval of 8, positions 8, 16 and so on are ads.
     */
    @Override
    public int getItemViewType(int position) {
        if(disableAds || (position == 0 || position%adInterval != 0))
            return trackViewType;
        else
            return adViewType;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The total is the genres plus the ad slots, which is 0 extra rows while ads are disabled.
     */
    @Override
    public int getItemCount() {
        return genres.size()+extraItemCount;
    }

    /**
     * Negative ids are skipped. The first song with a non-null content URI wins, and null comes
     * back for an empty list or when no song has one.
     */
    public Uri findCoverUri(ArrayList<Integer> songIds){
        Uri uri = null;

        for(int i=0; i<songIds.size(); i++){
            int index = songIds.get(i);
            if(index<0)
                continue;
            uri = GlobalApp.audioList.get(index).getAlbumArtUri();
            if(uri!=null)
                return uri;
        }

        return uri;
    }

    /**
     * Only the dismissed row is rebound, so that row is collapsed without redrawing the rest of
     * the list.
     */
    public void dismissAd(int position){

        dismissedAdPositions.add(position);
        notifyItemChanged(position);
    }

    /**
     * Removes the ad rows that come before position. With an interval of 8, position 9 maps to
     * genre 8 and position 17 maps to genre 15.
     */
    public int toGenreIndex(int position){
        int clusterIndex = position;
        if(!disableAds && position >= adInterval)
            clusterIndex = position-position/adInterval;
        return clusterIndex;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        String name;
        // A name starting with a digit gives "#". An empty name or a position outside genres
        // throws and gives "0".
        try {
            name = String.valueOf(genres.get(position).getName().charAt(0));
            if(TextUtils.isDigitsOnly(name))
                name = "#";
        }catch(Exception e){
            name = "0";
        }
        return name;
    }
}

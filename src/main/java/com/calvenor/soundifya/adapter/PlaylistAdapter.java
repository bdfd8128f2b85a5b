package com.calvenor.soundifya.adapter;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.PlaylistModel;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<PlaylistModel> playlists;
    LayoutInflater inflater;
    /**
     * PlaylistViewHolder is a static class and reads these two fields, so every holder uses the
     * activity and fragment passed to the most recently constructed adapter.
     */
    static HomeActivity homeActivity;
    static HomeFragment playlistsFragment;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PlaylistAdapter(Context c, ArrayList<PlaylistModel> p, LayoutInflater l, HomeActivity h, HomeFragment hf) {
        context = c;
        playlists = p;
        inflater = l;
        homeActivity = h;
        playlistsFragment = hf;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView tracksView;
        SimpleDraweeView coverView;
        CardView cardView;
        RelativeLayout foreground;

        public PlaylistViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.listview_root);
            // Elevation scales with the screen's long side; for example, 1920 * 0.003 gives 5.76.
            cardView.setCardElevation((float) (GlobalApp.longSide * 0.003));
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Each long press installs a new animator. It lifts the card to translationZ
                    // 15 while focused or pressed and returns it to 0 otherwise. This applies only
                    // from Lollipop on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator stateListAnimator = new StateListAnimator();
                        stateListAnimator.addState(new int[]{android.R.attr.state_focused}, ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 15));
                        stateListAnimator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 15));
                        stateListAnimator.addState(new int[]{}, ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 0));
                        cardView.setStateListAnimator(stateListAnimator);
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            foreground = (RelativeLayout) v.findViewById(R.id.foreground_listview);
            foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time. It serves both as the clusterIndex
                    // argument and as the suffix of the shared element name, which must match the
                    // transition name set in bindViewHolder.
                    int position = getLayoutPosition();
                    Log.i("PlaylistAdapter", "list clicked " + position);
                    // This is set before addToBackStack, which uses it as the back stack entry
                    // name.
                    GlobalApp.detailType = "Playlist";
                    FragmentTransaction transaction = homeActivity.getSupportFragmentManager().beginTransaction();
                    TrackDetailFragment playlistTracksFragment = new TrackDetailFragment();

                    Bundle args = new Bundle();
                    args.putInt("clusterIndex", position);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playlistsFragment.setSharedElementReturnTransition(TransitionInflater.from(homeActivity)
                                .inflateTransition(R.transition.image_transition));
                        playlistsFragment.setExitTransition(new BounceVisibility());
                        playlistTracksFragment.setSharedElementEnterTransition(TransitionInflater.from(homeActivity)
                                .inflateTransition(R.transition.image_transition));
                        playlistTracksFragment.setEnterTransition(new ZoomVisibility());
                        // The listing fragment is reused across clicks, so these calls clear
                        // transitions that may have been set on it or the detail fragment.
                        playlistsFragment.setEnterTransition(null);
                        playlistTracksFragment.setExitTransition(null);
                        playlistTracksFragment.setReenterTransition(null);
                        playlistTracksFragment.setReturnTransition(null);
                    }
                    else {
                        // Before Lollipop, only enter and pop-enter animations run. A 0 exit
                        // animation means none.
                        transaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
                    }
                    playlistTracksFragment.setArguments(args);
                    transaction.replace(R.id.homeContainer, playlistTracksFragment);
                    transaction.addToBackStack(GlobalApp.detailType);
                    transaction.addSharedElement(coverView, "smallcoverPlaylist" + position);
                    transaction.commit();
                }
            });

            titleView = (TextView) v.findViewById(R.id.artisttitle);
            tracksView = (TextView) v.findViewById(R.id.artisttracks);
            titleView.setTypeface(homeActivity.plainTypeface);
            tracksView.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);

            coverView = (SimpleDraweeView) v.findViewById(R.id.artistcover);
            // The cover is a square with sides of 20% of the short side; for example, 1080 gives
            // 216 px.
            coverView.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.2);
            coverView.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.2);
        }
    }

    // Create new views (invoked by the layout manager)
    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(R.layout.artist_listview_item, parent, false);
        PlaylistViewHolder vh = new PlaylistViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindViewHolder(PlaylistViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
        // Holders are recycled, so every margin is set on each bind. Otherwise a margin meant for
        // the first or last row would stay on a reused view.
        if (position == 0)
            layoutParams.topMargin = (int) (0.02 * GlobalApp.longSide);
        else
            layoutParams.topMargin = 0;
        layoutParams.leftMargin = (int) (0.025 * GlobalApp.shortSide);
        layoutParams.rightMargin = (int) (0.025 * GlobalApp.shortSide);
        // The last row gets a bottom margin of twice the height of trackChangerLayout.
        if (position == getItemCount() - 1)
            layoutParams.bottomMargin = ((CoordinatorLayout.LayoutParams) homeActivity.trackChangerLayout.getLayoutParams()).height * 2;
        else
            layoutParams.bottomMargin = 0;
        holder.cardView.setLayoutParams(layoutParams);
        holder.cardView.setRadius(0);

        PlaylistModel playlistModel = playlists.get(position);
        // When ads are shown, the Favorites row is collapsed to 0x0 and nothing else is bound for
        // it.
        if (GlobalApp.noFavorites && playlistModel.getName().equalsIgnoreCase("Favorites")) {
            Log.i("PlaylistAdapter", "hiding");
            holder.foreground.getLayoutParams().height = 0;
            holder.foreground.getLayoutParams().width = 0;
        } else {
            // This restores the size, because a recycled holder may still be collapsed from a
            // Favorites bind.
            holder.foreground.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.foreground.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.coverView.setTransitionName("smallcoverPlaylist" + position);
            holder.titleView.setText(playlistModel.getName());
            int playlistTracks;
            // Favorites takes its count from favoriteIndices. Other playlists use getTrackCount as
            // the count.
            if (playlistModel.getName().equalsIgnoreCase("Favorites"))
                playlistTracks = GlobalApp.favoriteIndices.size();
            else
                playlistTracks = playlistModel.getTrackCount();
            String tracksStr;
            // A count of 0 or 1 uses the singular, so 0 shows "0 Track".
            if (playlistTracks > 1)
                tracksStr = " Tracks";
            else
                tracksStr = " Track";
            holder.tracksView.setText("" + playlistTracks + tracksStr);

            Uri coverUri;
            if (playlistModel.getName().equalsIgnoreCase("Favorites"))
                coverUri = findCoverUri(GlobalApp.favoriteIndices);
            else
                coverUri = findCoverUri(playlistModel.getTrackIndices());
            // With no cover found, a local drawable resource URI is used instead.
            if (coverUri == null)
                coverUri = new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                        .path(String.valueOf(R.drawable.music_note_gray))
                        .build();

            int thumbWidth, thumbHeight;
            // The decode size is smaller than the 20% view, for example 151 px against 216 px when
            // the short side is 1080.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                thumbWidth = (int) (0.14 * GlobalApp.shortSide);
                thumbHeight = (int) (0.14 * GlobalApp.shortSide);
            } else {
                thumbWidth = (int) (0.12 * GlobalApp.shortSide);
                thumbHeight = (int) (0.12 * GlobalApp.shortSide);
            }
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(coverUri)
                    .setResizeOptions(new ResizeOptions(thumbWidth, thumbHeight))
                    .build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.coverView.getController())
                    .setImageRequest(request)
                    .build();
            holder.coverView.setController(controller);
            holder.coverView.getHierarchy().setFadeDuration(200);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * This returns the first non-null cover among non-negative ids, which are used as indexes into
     * audioList. It returns null for an empty list or when no track has a cover.
     */
    public Uri findCoverUri(ArrayList<Integer> trackList) {    //Find a cover uri from the list of track ids. Search until found

        Uri coverUri = null;
        for (int i = 0; i < trackList.size(); i++) {
            int index = trackList.get(i);
            if (index >= 0) {
                coverUri = GlobalApp.audioList.get(index).getAlbumArtUri();
                if (coverUri != null)
                    break;
            }
        }
        return coverUri;
    }

    /**
     * This does the same as showFavorites. It rebinds every row, and bindViewHolder reads
     * GlobalApp.noFavorites at that point to decide whether Favorites is collapsed.
     */
    public void hideFavorites() {
        Log.i("PlaylistAdapter", "hide fav");
        for (int i = 0; i < getItemCount(); i++)
            notifyItemChanged(i);
    }

    /**
     * This rebinds every row, and the visibility of Favorites follows GlobalApp.noFavorites at rebind
     * time.
     */
    public void showFavorites() {
        Log.i("PlaylistAdapter", "show fav");
        for (int i = 0; i < getItemCount(); i++)
            notifyItemChanged(i);
    }

}

/*
 * Adapts a list of audio tracks to a RecyclerView of song cards, with fast-scroll section letters.
 * Ad rows can be interleaved at a fixed interval, but ads are switched off, so every row is a
 * song. Ad interval, ad count, view type and position mapping all share the interval and count
 * fields, which the constructor sets. Song holders reach the hosting activity and the latest
 * adapter through static fields that the constructor assigns. Tapping a card records the playlist
 * and current track in GlobalApp globals, then starts the player screen.
 */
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.model.AudioModel;

import java.util.ArrayList;

public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        FastScrollRecyclerView.SectionedAdapter {

    Context context;
    // Dataset resource
    ArrayList<AudioModel> songs;
    /**
     * Positions passed to addSelectedPosition; nothing in this class reads them back.
     */
    ArrayList<Integer> selectedPositions;

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    int adViewType = 0;
    int trackViewType = 1;
    int adInterval = 10;
    /**
     * Static so the static SongViewHolder can reach them; each new adapter overwrites both, so
     * holders always act on the most recently constructed adapter.
     */
    static HomeActivity activity;
    static SongsAdapter instance;
    /**
     * Lower bound for the ad interval once the list is longer than this.
     */
    int minInterval = 8;
    LayoutInflater inflater;
    int adCount = 1;
    /**
     * While true, the constructor forces adCount to 0 and adInterval to 1, so every position maps
     * straight to a song.
     */
    boolean noAds = true;
    /**
     * Identity index list, 0 to audioList size minus one, handed to GlobalApp as the playlist on
     * click.
     */
    ArrayList<Integer> songIndices;

    public SongsAdapter(Context context, ArrayList<AudioModel> songs, LayoutInflater inflater, HomeActivity activity) {
        this.context = context;
        // The list is copied before computeInterval and computeAdCount run, because both read
        // songs.
        this.songs = new ArrayList<>(songs);

        adInterval = computeInterval();
        // An empty list gives an interval of 0; clamping to 1 keeps computeAdCount and
        // getItemViewType from dividing by zero.
        if (adInterval < 1) adInterval = 1;
        adCount = computeAdCount();
        if (adCount < 1) adCount = 1;
        if (noAds) {
            adCount = 0;
            adInterval = 1;
        }

        selectedPositions = new ArrayList<>();
        this.inflater = inflater;
        // Assigned before any view holder is created, since SongViewHolder's constructor reads
        // activity's typefaces.
        SongsAdapter.activity = activity;
        instance = this;
        songIndices = createIndexList();
    }

    /**
     * Picks songs/8 when that exceeds 8, otherwise 8, or the list size for short lists. For
     * example, 100 songs gives 12, 40 songs gives 8, and 5 songs gives 5.
     */
    private int computeInterval() {
        return songs.size() > minInterval ? (songs.size() / minInterval > minInterval ? songs.size() / minInterval : minInterval) : songs.size();
    }

    /**
     * Number of ad rows: songs divided by the interval, e.g. 100 / 12 = 8.
     */
    public int computeAdCount() {
        return songs.size() / adInterval;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == trackViewType) {
            View mainView = inflater.inflate(R.layout.track_listview_item, parent, false);
            holder = new SongViewHolder(mainView);
        } else {
            View adView = inflater.inflate(R.layout.track_listview_ad_item_google, parent, false);
            holder = new AdViewHolder(adView);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // With ads on, every nonzero multiple of adInterval is an ad slot. With interval 10, that
        // is positions 10, 20, and so on.
        if (noAds)
            return trackViewType;
        else
            return (position != 0) && (position % adInterval) == 0 ? adViewType : trackViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SongViewHolder) {

            SongViewHolder songHolder = (SongViewHolder) holder;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) songHolder.cardView.getLayoutParams();
            // Only the first card gets a top gap, 2% of the long screen side.
            if (position == 0) {
                lp.topMargin = (int) (0.02 * GlobalApp.longSide);
            } else {
                lp.topMargin = 0;
            }

            lp.leftMargin = (int) (GlobalApp.shortSide * 0.025);
            lp.rightMargin = (int) (GlobalApp.shortSide * 0.025);

            // The last card gets a bottom margin of twice the track changer's height, so it can
            // scroll clear of that bar.
            if (position == getItemCount() - 1) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.trackChangerLayout.getLayoutParams();
                lp.bottomMargin = params.height * 2;

            } else {
                lp.bottomMargin = 0;

            }
            songHolder.cardView.setLayoutParams(lp);
            songHolder.cardView.setRadius(0);

            int songPosition = toSongPosition(position);

            // Guards against a position beyond the song copy, for example when the count includes
            // ad rows.
            if (songPosition < songs.size()) {

                AudioModel song = songs.get(songPosition);

                songHolder.titleView.setText(song.getTitle());
                songHolder.albumView.setText((song.getAlbum()));

                Uri uri = song.getAlbumArtUri();
                // Tracks without album art fall back to a drawable, addressed through Fresco's res
                // scheme by resource id.
                if (uri == null) {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.music_note_gray))
                            .build();
                }

                int imgSize;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgSize = (int) (GlobalApp.shortSide * 0.14);

                } else {
                    imgSize = (int) (GlobalApp.shortSide * 0.12);
                }

                // Decodes art at a small square size, 14% or 12% of the short side depending on
                // API level, into the small image cache, to limit memory per row.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setLocalThumbnailPreviewsEnabled(false)
                        .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                        .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(imgSize, imgSize))
                        .build();

                // Passing the old controller lets Fresco reuse it when a recycled row is rebound.
                com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setOldController(songHolder.coverView.getController())
                        .setImageRequest(request)
                        .build();

                songHolder.coverView.setController(controller);

                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = songHolder.coverView.getHierarchy();
                hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
                hierarchy.setFadeDuration(200);
            }
        }
        else if (holder instanceof AdViewHolder) {

            AdViewHolder adHolder = (AdViewHolder) holder;

            // ads are not shown: collapse the slot
            adHolder.rootLayout.getLayoutParams().height = 0;
            adHolder.rootLayout.getLayoutParams().width = 0;
            adHolder.rootLayout.setAlpha(0);

        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows shift.
        return position;
    }

    @Override
    public int getItemCount() {
        // Total rows are songs plus interleaved ad slots; with ads off this equals songs.size().
        return songs.size() + adCount;
    }


    public static class SongViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        RelativeLayout foreground;
        TextView titleView, albumView;
        SimpleDraweeView coverView;

        public SongViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.listview_root);
            cardView.setCardElevation((float) (GlobalApp.longSide * 0.003));

            // On API 21+, a long press installs a state animator that lifts the card to
            // translationZ 15 when pressed or focused. Returning false leaves the long click
            // unconsumed.
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator sla = new StateListAnimator();
                        sla.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 15));
                        sla.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 15));
                        sla.addState(new int[]{},
                                ObjectAnimator.ofObject(v, "translationZ", new FloatEvaluator(), 0));
                        cardView.setStateListAnimator(sla);
                    }
                    return false;
                }
            });
            foreground = (RelativeLayout) itemView.findViewById(R.id.foreground_listview);
            foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the row is being removed or rebound; the click
                    // is then ignored.
                    final int clickPosition = getAdapterPosition();
                    if (clickPosition == RecyclerView.NO_POSITION) return;
                    final int pos =
                            SongsAdapter.instance.toSongPosition(clickPosition);

                    Log.i("SongsAdapter", "list clicked " + pos);

                    // isPreparing blocks a second tap from starting playback again until
                    // preparation clears the flag elsewhere.
                    if (!GlobalApp.isPreparing) {

                        GlobalApp.isPlaybackReady = false;
                        GlobalApp.playlistIndices = instance.songIndices;
                        GlobalApp.isPreparing = true;

                        GlobalApp.lastPlayedIndex = pos;

                        // The adapter row is turned into a song position, which is then used as an
                        // index into the identity playlist to pick the track from
                        // GlobalApp.audioList.
                        int index = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        activity.currentTrack = GlobalApp.audioList.get(index);

                        Log.i("SongsAdapter", "path " + activity.currentTrack.getDataPath());

                        GlobalApp.currentTrack = activity.currentTrack;

                        final Intent intent = new Intent(activity, PlayerActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });

            titleView = (TextView) itemView.findViewById(R.id.songtitle);
            albumView = (TextView) itemView.findViewById(R.id.songalbum);
            titleView.setTypeface(activity.plainTypeface);
            albumView.setTypeface(activity.boldTypeface, Typeface.BOLD);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.songcover);
            // Cover is a square, 20% of the short screen side.
            coverView.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.2);
            coverView.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.2);
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout rootLayout;

        AdViewHolder(View view) {
            super(view);
            rootLayout = (FrameLayout) view.findViewById(R.id.listview_root);
        }
    }

    /**
     * Records the position and asks the RecyclerView to rebind that row.
     */
    public void addSelectedPosition(int pos) {
        selectedPositions.add(pos);
        notifyItemChanged(pos);
    }

    @Override
    @NonNull
    public String getSectionName(int pos) {
        String result = null;
        try {
            // Section label is the title's first character, or "#" when it is a digit. pos indexes
            // songs directly, which matches adapter positions while ads are off.
            result = String.valueOf(songs.get(pos).getTitle().charAt(0));
            if (TextUtils.isDigitsOnly(result)) {
                result = "#";
            }
        } catch (Exception e) {
            // An empty or null title, or an out-of-range position, lands here and labels the
            // section "0".
            result = "0";
        }

        return result;
    }

    public ArrayList<Integer> createIndexList() {
        ArrayList<Integer> array = new ArrayList<>();

        for (int i = 0; i < GlobalApp.audioList.size(); i++) {
            array.add(i);
        }

        return array;
    }

    public int toSongPosition(int position) {

        // Removes the ad rows before this position. With ads on and interval 10, row 25 gives 25 -
        // 25/10 = 23. With ads off, the row number is returned unchanged.
        return !noAds ? (position >= adInterval ? position - (position / adInterval) : position) : position;
    }


}

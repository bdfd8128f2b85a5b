/*
 * Feeds a RecyclerView with search results taken from GlobalApp's full audio, album and artist
 * lists. The results are laid out as three sections, each led by a heading row. filter rebuilds
 * the tracks, albums and artists lists by case-insensitive substring match. getItemViewType and
 * onBindViewHolder then map each adapter position back into one of those lists by subtracting the
 * rows that come before it. Binding sizes and spaces every card from GlobalApp.shortSide and
 * GlobalApp.longSide, and loads artwork through Fresco with a bundled drawable as fallback.
 * Tapping a track builds a one-track playlist in GlobalApp and starts PlayerActivity; tapping an
 * album or artist swaps a TrackDetailFragment into the home container.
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
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.home.SearchFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.AlbumModel;
import com.calvenor.soundifya.model.ArtistModel;
import com.calvenor.soundifya.model.AudioModel;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    LayoutInflater inflater;
    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder; only their being
     * distinct matters to the code here.
     */
    int trackViewType=0,albumViewType=1,artistViewType=2,headingViewType=3;
    private HomeActivity activity;
    private SearchFragment searchFragment;
    /**
     * Current search results, rebuilt by filter and emptied by clearResults; the adapter holds
     * GlobalApp's models in them rather than copies of the lists.
     */
    ArrayList<AudioModel> tracks;
    ArrayList<AlbumModel> albums;
    ArrayList<ArtistModel> artists;


    /**
     * The lists start empty, so until filter runs the adapter shows only the three heading rows,
     * each bound as GONE. The activity supplies typefaces, the fragment manager and the track
     * changer layout. The fragment supplies the search box whose keyboard the click handlers hide.
     */
    public HomeAdapter(Context context, LayoutInflater inflater, HomeActivity activity, SearchFragment searchFragment) {
        this.context = context;
        tracks = new ArrayList<>();
        albums = new ArrayList<>();
        artists = new ArrayList<>();
        this.activity = activity;
        this.searchFragment=searchFragment;
        this.inflater = inflater;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Any viewType other than track, album or heading falls through to the artist layout.
        if(viewType==trackViewType) {
            View linkView = inflater.inflate(R.layout.track_listview_item, parent, false);
            return new TrackHolder(linkView);
        } else if(viewType==albumViewType) {
            View linkView = inflater.inflate(R.layout.album_gridview_item, parent, false);
            return new AlbumHolder(linkView);
        } else if(viewType==headingViewType){
            View linkView = inflater.inflate(R.layout.search_heading, parent, false);
            return new HeadingHolder(linkView);
        } else {
            View linkView = inflater.inflate(R.layout.artist_listview_item, parent, false);
            return new ArtistHolder(linkView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on the position. It then turns the adapter
        // position into an index of the matching list, using the same offsets as getItemViewType.
        if(holder instanceof TrackHolder){
            final TrackHolder trackHolder = (TrackHolder) holder;
            RecyclerView.LayoutParams lParams = (RecyclerView.LayoutParams) trackHolder.card.getLayoutParams();
            // Position 1 is the first track, directly under the TRACKS heading, so only that row
            // gets a top gap of 2% of the long side.
            if(position==1)
                lParams.topMargin=(int)(GlobalApp.longSide * 0.02);
            else
                lParams.topMargin=0;
            lParams.leftMargin = (int) (GlobalApp.shortSide * 0.025);
            lParams.rightMargin = (int) (GlobalApp.shortSide * 0.025);
            trackHolder.card.setLayoutParams(lParams);
            trackHolder.card.setRadius(0);

            // Subtracting 1 skips the heading at position 0, so position 1 reads tracks[0].
            AudioModel current = tracks.get(position - 1);
            trackHolder.title.setText(current.getTitle());
            trackHolder.album.setText(current.getAlbum());

            Uri uri = current.getAlbumArtUri();
            // A missing album art URI is replaced by a res: URI whose path is the drawable's
            // resource id, which Fresco loads from the app's resources; the same music note also
            // serves as the placeholder below.
            if(uri==null){
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.music_note_gray))
                        .build();
            }

            // The decode size is 14% of the short side from Lollipop on and 12% before that. On a
            // 1080-pixel short side this gives 151 or 129 pixels square, and ResizeOptions
            // downsamples the bitmap to about that size.
            int coverSize;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                coverSize = (int)(GlobalApp.shortSide*.14);
            else
                coverSize = (int)(GlobalApp.shortSide*.12);
            ImageRequest request= ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(coverSize, coverSize)).build();
            // Handing over the recycled view's old controller lets Fresco reuse it where it can,
            // instead of always building a new one.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(trackHolder.cover.getController()).setImageRequest(request).build();
            trackHolder.cover.setController(controller);
            // The placeholder and the 200 ms fade are set on the view's hierarchy, which stays
            // with the view across rebinds.
            GenericDraweeHierarchy hierarchy =  trackHolder.cover.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
            hierarchy.setFadeDuration(200);
        }else if(holder instanceof AlbumHolder){
            // Albums start after heading 0, every track and the ALBUMS heading, hence
            // tracks.size() + 2; with 2 tracks, position 4 is album 0.
            final int cPosition = position - tracks.size() - 2;
            final AlbumHolder albumHolder = (AlbumHolder) holder;
            RecyclerView.LayoutParams lParams = (RecyclerView.LayoutParams) albumHolder.card.getLayoutParams();
            // Each album cover's transition name comes from its index in the filtered list;
            // transition names exist only from Lollipop on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                String name = "smallcoverAlbum"+cPosition;
                albumHolder.cover.setTransitionName(name);
            }
            // Even indices get 3.5% of the short side on the left and 1.5% on the right, and odd
            // indices get the mirror image. In both branches albums 0 and 1 sit flush under the
            // heading, while later ones get a 2% top gap.
            if(cPosition%2==0){
                lParams.leftMargin = (int) (GlobalApp.shortSide * 0.035);
                lParams.rightMargin = (int) (GlobalApp.shortSide * 0.015);
                if (cPosition == 0 || cPosition == 1)
                    lParams.topMargin = 0;
                else lParams.topMargin = (int) ((GlobalApp.longSide * 0.02));
            }
            else{
                lParams.leftMargin = (int)(GlobalApp.shortSide * 0.015);
                lParams.rightMargin = (int)(GlobalApp.shortSide * 0.035);
                if (cPosition == 0 || cPosition == 1)
                    lParams.topMargin = 0;
                else lParams.topMargin = (int) ((GlobalApp.longSide * 0.02));
            }
            // Every album card gets a 2% bottom gap, whatever its column parity.
            lParams.bottomMargin = (int)(GlobalApp.longSide*0.02);
            albumHolder.card.setLayoutParams(lParams);

            AlbumModel current = albums.get(cPosition);
            albumHolder.title.setText(current.getTitle());

            int coverSize;
            albumHolder.subtitle.setText(current.getArtist());

            Uri uri = current.getAlbumArtUri();
            if(uri==null){
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.no_cover_art_square))
                        .build();
            }

            GenericDraweeHierarchy hierarchy =  albumHolder.cover.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.no_cover_art_square);
            // Below Lollipop the cover is decoded at 24% of the short side. Its top-left and
            // top-right corners are rounded to the card's radius, leaving the bottom corners
            // square. From Lollipop on it is decoded at 30% and no rounding is set here.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                coverSize = (int) (GlobalApp.shortSide * .24);
                RoundingParams roundingParams = new RoundingParams();
                float radius = albumHolder.card.getRadius();
                roundingParams.setCornersRadii(radius,radius,0,0);
                hierarchy.setRoundingParams(roundingParams);
            }
            else
                coverSize = (int)(GlobalApp.shortSide*.3);
            ImageRequest request= ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(coverSize, coverSize)).build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(albumHolder.cover.getController()).setImageRequest(request).build();
            albumHolder.cover.setController(controller);
        }
        else if(holder instanceof ArtistHolder){
            // Artists follow three headings plus all tracks and albums. With 2 tracks and 3
            // albums, position 8 is artist 0, and 8 is also the last position, so that row gets
            // the bottom margin below.
            final int cPosition = position-tracks.size()-albums.size()-3;
            final ArtistHolder artistHolder = (ArtistHolder) holder;
            RecyclerView.LayoutParams lParams = (RecyclerView.LayoutParams) artistHolder.card.getLayoutParams();
            // Only the first artist gets a 2% top gap under the ARTISTS heading.
            if(cPosition==0)
                lParams.topMargin=(int)(GlobalApp.longSide * 0.02);
            else
                lParams.topMargin=0;
            lParams.leftMargin = (int) (GlobalApp.shortSide * 0.025);
            lParams.rightMargin = (int) (GlobalApp.shortSide * 0.025);
            // This is the last adapter position, getItemCount() - 1. It gets a bottom margin of
            // twice the track changer's height.
            if(position==(tracks.size()+albums.size()+3+artists.size()-1)) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.trackChangerLayout.getLayoutParams();
                lParams.bottomMargin = params.height * 2;
            } else{
                lParams.bottomMargin=0;
            }
            artistHolder.card.setLayoutParams(lParams);
            artistHolder.card.setRadius(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                String name = "smallcoverArtist"+cPosition;
                artistHolder.cover.setTransitionName(name);
            }

            ArtistModel current = artists.get(cPosition);
            artistHolder.title.setText(current.getName());

            // Both counts are stored as strings and parsed on every bind, so each must hold a
            // decimal integer or Integer.parseInt throws NumberFormatException.
            int albumCount = Integer.parseInt(current.getAlbumCount());
            int trackCount = Integer.parseInt(current.getTrackCount());
            // The plural is used only for counts above 1, so 0 reads as singular. For example, 3
            // albums and 1 track give "3 Albums 1 Track", and 0 tracks give "0 Track".
            String albumT = " Album ";
            if(albumCount>1)
                albumT = " Albums ";
            String trackT = " Track";
            if(trackCount>1)
                trackT = " Tracks";
            // Artists with an album count other than 0 or 1 open the detail screen as type Artist;
            // those with 0 or 1 open it as ArtistOne. Apart from that string the two listeners do
            // the same work. A listener is set on every bind, replacing the old one, because a
            // recycled holder may now show an artist of the other kind.
            if(albumCount != 1 && albumCount != 0) {
                artistHolder.foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the tap happens, not taken from cPosition, so
                        // the tap still maps to the right artist after a later filter. NO_POSITION
                        // means the row is gone or the data changed without a new layout yet, and
                        // the tap is dropped.
                        if (artistHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        int position = artistHolder.getAdapterPosition()-tracks.size()-albums.size()-3;
                        // The artist's own index, not its place in the filtered list, is passed to
                        // the detail fragment as clusterIndex and used in the shared-element name.
                        int artistIndex = artists.get(position).getIndex();
                        // Hides the soft keyboard raised by the search box before the fragment
                        // swap.
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchFragment.searchEditText.getWindowToken(),
                                0);
                        Log.i("ArtistAdapter", "list clicked " + artistIndex);
                        // Set before the transaction because it also names the back-stack entry
                        // below.
                        GlobalApp.detailType = "Artist";
                        FragmentManager manager = activity.getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        TrackDetailFragment fragment = new TrackDetailFragment();
                        // From Lollipop on, the cover travels as a shared element: the detail
                        // fragment zooms in through ZoomVisibility, and the search fragment comes
                        // back through BounceVisibility. Earlier versions get plain enter and
                        // pop-enter animations, where 0 means no exit animation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            searchFragment.setSharedElementReturnTransition(TransitionInflater.from(
                                    activity).inflateTransition(R.transition.image_transition));
                            searchFragment.setExitTransition(null);
                            searchFragment.setEnterTransition(null);
                            searchFragment.setReenterTransition(new BounceVisibility());
                            fragment.setSharedElementEnterTransition(TransitionInflater.from(
                                    activity).inflateTransition(R.transition.image_transition));
                            fragment.setEnterTransition(new ZoomVisibility());
                            fragment.setExitTransition(null);
                            fragment.setReenterTransition(null);
                            fragment.setReturnTransition(null);
                        } else{
                            ft.setCustomAnimations(R.anim.frag_open, 0,
                                    R.anim.frag_open_reenter, 0);
                        }
                        Bundle args = new Bundle();
                        args.putInt("clusterIndex",artistIndex);
                        fragment.setArguments(args);
                        // replace takes the search fragment out of homeContainer, and
                        // addToBackStack lets Back restore it.
                        ft.replace(R.id.homeContainer, fragment);
                        ft.addToBackStack(GlobalApp.detailType);
                        ft.addSharedElement(artistHolder.cover,"smallcoverArtist"+artistIndex);
                        ft.commit();
                    }
                });
            } else{
                artistHolder.foreground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (artistHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Same lookup as the listener above; only the detailType string differs.
                        int position = artistHolder.getAdapterPosition()-tracks.size()-albums.size()-3;
                        int artistIndex = artists.get(position).getIndex();
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchFragment.searchEditText.getWindowToken(),
                                0);
                        Log.i("ArtistAdapter", "list clicked " + artistIndex);
                        GlobalApp.detailType = "ArtistOne";
                        FragmentManager manager = activity.getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        TrackDetailFragment fragment = new TrackDetailFragment();
                        Bundle args = new Bundle();
                        args.putInt("clusterIndex",artistIndex);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            searchFragment.setSharedElementReturnTransition(TransitionInflater.from(
                                    activity).inflateTransition(R.transition.image_transition));
                            searchFragment.setExitTransition(null);
                            searchFragment.setEnterTransition(null);
                            searchFragment.setReenterTransition(new BounceVisibility());
                            fragment.setSharedElementEnterTransition(TransitionInflater.from(
                                    activity).inflateTransition(R.transition.image_transition));
                            fragment.setEnterTransition(new ZoomVisibility());
                            fragment.setExitTransition(null);
                            fragment.setReenterTransition(null);
                            fragment.setReturnTransition(null);
                        } else
                            ft.setCustomAnimations(R.anim.frag_open, 0,
                                    R.anim.frag_open_reenter, 0);
                        fragment.setArguments(args);
                        ft.replace(R.id.homeContainer, fragment);
                        ft.addToBackStack(GlobalApp.detailType);
                        ft.addSharedElement(artistHolder.cover,"smallcoverArtist"+artistIndex);
                        ft.commit();
                    }
                });
            }

            artistHolder.trackCount.setText(albumCount+albumT+trackCount+trackT);
            // Artists without artwork fall back to the same music-note resource URI used for
            // tracks.
            Uri uri = artists.get(cPosition).getArtwork();
            if(uri==null){
                uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.music_note_gray))
                        .build();
            }

            // Same decode sizes as track covers: 14% of the short side from Lollipop on, 12%
            // before.
            int coverSize;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                coverSize = (int)(GlobalApp.shortSide*.14);
            else{
                coverSize = (int)(GlobalApp.shortSide*.12);
            }
            ImageRequest req = ImageRequestBuilder.newBuilderWithSource(uri).
                    setResizeOptions(new ResizeOptions(coverSize, coverSize)).build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(artistHolder.cover.getController()).setImageRequest(req).build();
            artistHolder.cover.setController(controller);
            GenericDraweeHierarchy hierarchy =  artistHolder.cover.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
            hierarchy.setFadeDuration(200);
        } else if(holder instanceof HeadingHolder){
            HeadingHolder headingHolder = (HeadingHolder) holder;
            // The heading's margins, 4% of the long side above and 3% below, go on the TextView
            // inside its RelativeLayout parent.
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) headingHolder.heading.getLayoutParams();
            lParams.topMargin=(int)(GlobalApp.longSide * 0.04);
            lParams.bottomMargin=(int)(GlobalApp.longSide * 0.03);
            headingHolder.heading.setLayoutParams(lParams);
            // All three heading rows always exist, even for empty sections. A heading is shown
            // only when its section has rows; otherwise it is set to GONE, so with no tracks
            // position 0 collapses. Visibility is set on every bind because a recycled holder may
            // have been hidden for another section.
            if(position==0&&tracks.size()>0){
                headingHolder.heading.setVisibility(View.VISIBLE);
                headingHolder.heading.setText("TRACKS");
            } else if(position==tracks.size()+1&&albums.size()>0){
                headingHolder.heading.setVisibility(View.VISIBLE);
                headingHolder.heading.setText("ALBUMS");
            } else if(position==tracks.size()+albums.size()+2&&artists.size()>0){
                headingHolder.heading.setVisibility(View.VISIBLE);
                headingHolder.heading.setText("ARTISTS");
            } else{
                headingHolder.heading.setVisibility(View.GONE);
            }
        }
    }

    // Layout: heading, tracks, heading, albums, heading, artists.
    @Override
    public int getItemViewType(int position) {
        // With 2 tracks, 3 albums and 1 artist, the rows are: 0 heading, 1 to 2 tracks, 3 heading,
        // 4 to 6 albums, 7 heading, 8 artist. Everything at or past tracks.size() + albums.size()
        // + 2 falls to the last branch, which getItemCount bounds.
        if(position<tracks.size()+1)
            if(position==0)
                return headingViewType;
            else
                return trackViewType;
        else if(position>=tracks.size()+1&&position<tracks.size()+albums.size()+2)
            if(position==tracks.size()+1)
                return headingViewType;
            else
                return albumViewType;
        else
            if(position==tracks.size()+albums.size()+2)
                return headingViewType;
            else
                return artistViewType;
    }

    @Override
    public int getItemCount() {
        // The three heading rows are always counted, so the count is never below 3, even when
        // every list is empty.
        return tracks.size()+albums.size()+artists.size()+3;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes whenever filtering shifts it.
        return position;
    }

    /**
     * Filtering runs as a chain: filterTracks, then filterAlbums, then filterArtists. Only
     * filterArtists calls notifyDataSetChanged. An empty query refills all three lists in full.
     */
    public void filter(String query) {
        // query must not be null, because each step calls isEmpty on it.
        filterTracks(query);
    }

    private void filterArtists(String query) {
        // Each step clears its list first, so results never pile up across queries.
        artists.clear();
        if (query.isEmpty()) {
            artists.addAll(GlobalApp.artistList);
        } else {
            // Both sides are lowercased with the default locale, which makes the match
            // case-insensitive; for example, query "LO" becomes "lo" and matches the name
            // "Yellow".
            query = query.toLowerCase();
            for (int index = 0; index < GlobalApp.artistList.size(); index++) {
                final ArtistModel element = GlobalApp.artistList.get(index);
                if (element.getName().toLowerCase().contains(query)) {
                    artists.add(element);
                }
            }
        }
        // This one call, at the end of the chain, redraws every row once all three lists are
        // rebuilt. Section positions depend on every list's size, so a change in the track count
        // moves every album and artist row.
        notifyDataSetChanged();
    }

    private void filterAlbums(String query) {
        albums.clear();
        if (query.isEmpty()) {
            albums.addAll(GlobalApp.albumList);
        } else {
            query = query.toLowerCase();
            for (int index = 0; index < GlobalApp.albumList.size(); index++) {
                final AlbumModel element = GlobalApp.albumList.get(index);
                // Albums match on title only, not on the artist shown as their subtitle.
                if (element.getTitle().toLowerCase().contains(query)) {
                    albums.add(element);
                }
            }
        }
        filterArtists(query);
    }

    private void filterTracks(String query) {
        tracks.clear();
        if (query.isEmpty()) {
            tracks.addAll(GlobalApp.audioList);
        } else {
            query = query.toLowerCase();
            // The loop walks a copy of GlobalApp.audioList, so its length is fixed when the copy
            // is made.
            ArrayList<AudioModel> models = new ArrayList<>(GlobalApp.audioList);
            for (int index = 0; index < models.size(); index++) {
                final AudioModel element = models.get(index);
                // Tracks match on title only; the album name shown on the row is not searched.
                if (element.getTitle().toLowerCase().contains(query)) {
                    tracks.add(element);
                }
            }
        }
        // Albums are filtered next, and through them artists. A non-empty query is passed on
        // already lowercased.
        filterAlbums(query);

    }

    /**
     * Leaves only the three heading rows, each bound as GONE. Unlike filter with an empty query,
     * it does not refill anything from GlobalApp.
     */
    public void clearResults() {
        tracks.clear();
        albums.clear();
        artists.clear();
        notifyDataSetChanged();
    }

    /**
     * Shows a section title in the activity's regular typeface, made bold; the typeface is applied
     * once per inflated view.
     */
    private class HeadingHolder extends RecyclerView.ViewHolder{
        TextView heading;

        HeadingHolder(View itemView) {
            super(itemView);
            heading = (TextView) itemView.findViewById(R.id.heading_search);
            heading.setTypeface(activity.regularTypeface, Typeface.BOLD);
        }
    }

    /**
     * Setup done once per inflated view: elevation, fonts, a fixed cover size and the long-press
     * animator. The click listener is attached in onBindViewHolder instead, because its detail
     * type depends on the bound artist.
     */
    private class ArtistHolder extends RecyclerView.ViewHolder{
        TextView title,trackCount;
        SimpleDraweeView cover;
        RelativeLayout foreground;
        CardView card;

        ArtistHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.listview_root);
            // Elevation scales with the screen: 0.3% of the long side, or 5.76 pixels when the
            // long side is 1920.
            card.setCardElevation((float) (GlobalApp.longSide * 0.003));
            // The first long press installs, from Lollipop on, a StateListAnimator that lifts the
            // card's translationZ to 15 when focused or pressed and animates it back to 0
            // otherwise. States are matched in order, so the empty catch-all set has to come last.
            // Returning false leaves the long press unhandled by this listener.
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator stateListAnimator = new StateListAnimator();
                        stateListAnimator.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        0));
                        card.setStateListAnimator(stateListAnimator);
                    }
                    return false;
                }
            });

            foreground = (RelativeLayout) itemView.findViewById(R.id.foreground_listview);
            title = (TextView) itemView.findViewById(R.id.artisttitle);
            trackCount = (TextView) itemView.findViewById(R.id.artisttracks);
            title.setSelected(true);
            trackCount.setSelected(true);
            title.setTypeface(activity.plainTypeface);
            trackCount.setTypeface(activity.boldTypeface, Typeface.BOLD);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.artistcover);
            // The cover view is fixed at 20% of the short side, square. That is larger than the 12
            // to 14% decode size requested in onBindViewHolder.
            cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
        }
    }

    /**
     * Unlike ArtistHolder, its click listener is attached once here, because it looks up the track
     * from the list at tap time.
     */
    private class TrackHolder extends RecyclerView.ViewHolder{
        TextView title,album;
        SimpleDraweeView cover;
        RelativeLayout foreground;
        CardView card;

        TrackHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.listview_root);
            card.setCardElevation((float) (GlobalApp.longSide * 0.003));
            // The same focused and pressed lift as the artist cards, installed on the first long
            // press.
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator stateListAnimator = new StateListAnimator();
                        stateListAnimator.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        0));
                        card.setStateListAnimator(stateListAnimator);
                    }
                    return false;
                }
            });

            foreground = (RelativeLayout) itemView.findViewById(R.id.foreground_listview);
            foreground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row 1 is tracks[0], so 1 is subtracted for the heading; taps on a row at
                    // NO_POSITION are dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    int position = getAdapterPosition()-1;
                    Log.i("SongsAdapter", "list clicked " + position);
                    // Taps are ignored while GlobalApp.isPreparing is true. An accepted tap sets
                    // it, so further taps do nothing until the flag is false again.
                    if(!GlobalApp.isPreparing){
                        GlobalApp.isPlaybackReady = false;
                        int index = tracks.get(position).getIndex();
                        // Playback gets a fresh one-item playlist. playlistIndices holds the
                        // track's index into GlobalApp.audioList, and lastPlayedIndex 0 points at
                        // it, so audioIndex equals index and currentTrack is the tapped track.
                        GlobalApp.playlistIndices = new ArrayList<>();
                        GlobalApp.playlistIndices.add(index);
                        GlobalApp.isPreparing = true;
                        GlobalApp.lastPlayedIndex = 0;
                        int audioIndex = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);
                        activity.currentTrack = GlobalApp.audioList.get(audioIndex);
                        Log.i("SongsAdapter", "path "+activity.currentTrack.getDataPath());
                        // The activity's currentTrack and GlobalApp's currentTrack refer to the
                        // same model before PlayerActivity starts.
                        GlobalApp.currentTrack = activity.currentTrack;
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchFragment.searchEditText.getWindowToken(),
                                0);
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });

            title = (TextView) itemView.findViewById(R.id.songtitle);
            album = (TextView) itemView.findViewById(R.id.songalbum);
            title.setTypeface(activity.plainTypeface);
            album.setTypeface(activity.boldTypeface, Typeface.BOLD);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.songcover);
            cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.2);
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.2);
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder{
        TextView title,subtitle;
        SimpleDraweeView cover;
        CardView card;

        /**
         * Click listener, long-press animator and cover height are set once per view. Elevation is
         * a fixed 8 pixels rather than scaled like the list cards.
         */
        AlbumHolder(View itemView) {
            super(itemView);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.grid_cover_art);
            title = (TextView) itemView.findViewById(R.id.grid_title);
            subtitle = (TextView) itemView.findViewById(R.id.grid_subtitle);
            card = (CardView) itemView.findViewById(R.id.gridview_root);
            card.setCardElevation(8);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Albums start after heading 0, the tracks and the ALBUMS heading, so
                    // tracks.size() + 2 is subtracted; as with artists, the position is read at
                    // tap time.
                    int position = getAdapterPosition()-tracks.size()-2;
                    int albumIndex = albums.get(position).getIndex();
                    // Every album tap uses Album as the detail type, which also names the
                    // back-stack entry.
                    GlobalApp.detailType="Album";
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchFragment.searchEditText.getWindowToken(),
                            0);
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    TrackDetailFragment fragment = new TrackDetailFragment();
                    Bundle args = new Bundle();
                    args.putInt("clusterIndex",albumIndex);
                    // The same transition setup as artist taps: the shared cover from Lollipop on,
                    // custom fragment animations before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        searchFragment.setSharedElementReturnTransition(TransitionInflater.from(
                                activity).inflateTransition(R.transition.image_transition));
                        searchFragment.setExitTransition(null);
                        searchFragment.setEnterTransition(null);
                        searchFragment.setReenterTransition(new BounceVisibility());
                        fragment.setSharedElementEnterTransition(TransitionInflater.from(
                                activity).inflateTransition(R.transition.image_transition));
                        fragment.setEnterTransition(new ZoomVisibility());
                        fragment.setExitTransition(null);
                        fragment.setReenterTransition(null);
                        fragment.setReturnTransition(null);
                    } else
                        ft.setCustomAnimations(R.anim.frag_open, 0,
                                R.anim.frag_open_reenter, 0);
                    fragment.setArguments(args);
                    ft.replace(R.id.homeContainer, fragment);
                    ft.addToBackStack(GlobalApp.detailType);
                    ft.addSharedElement(cover,"smallcoverAlbum"+albumIndex);
                    // Unlike commit, used by the artist rows, commitAllowingStateLoss does not
                    // throw if the activity has already saved its state. The transaction can then
                    // be lost if that state is restored.
                    ft.commitAllowingStateLoss();
                }
            });
            // The same focused and pressed lift as the list cards, set on the album card at its
            // first long press.
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        StateListAnimator stateListAnimator = new StateListAnimator();
                        stateListAnimator.addState(new int[]{android.R.attr.state_focused},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{android.R.attr.state_pressed},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        15));
                        stateListAnimator.addState(new int[]{},
                                ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(),
                                        0));
                        card.setStateListAnimator(stateListAnimator);
                    }
                    return false;
                }
            });
            // Only the cover's height is fixed here, at half the short side; its width is left as
            // the layout sets it.
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*.5);
        }
    }
}

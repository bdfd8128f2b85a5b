package com.calvenor.soundifya.adapter;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.AlbumModel;

import java.util.ArrayList;

/**
 * Shows album cards and, when adCount is nonzero, an ad card at every spanCount-th position after
 * the first. getItemCount is albums.size() + adCount, and the position-to-album mapping assumes
 * each ad takes one of those extra positions.
 */
public class AlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter
{
    private ArrayList<AlbumModel> albums;
    static HomeFragment fragment;
    int adViewType = 0;
    int albumViewType = 1;
    static HomeActivity homeActivity;
    LayoutInflater inflater;
    /**
     * Static, so the view holders read spanCount and adCount from the most recently built adapter,
     * not from the one that created them.
     */
    static AlbumGridAdapter instance;
    /**
     * Interval between ad slots, not the number of grid columns. The constructor replaces this
     * default.
     */
    int spanCount = 10;
    int minSpanCount = 8;
    int adCount = 0;
    public static class AlbumViewHolder extends RecyclerView.ViewHolder
    {
        SimpleDraweeView cover;
        TextView title;
        TextView subtitle;
        CardView root;

        public AlbumViewHolder(final View v)
        {
            super(v);
            cover = (SimpleDraweeView) v.findViewById(R.id.grid_cover_art);
            title = (TextView) v.findViewById(R.id.grid_title);
            subtitle = (TextView) v.findViewById(R.id.grid_subtitle);
            root = (CardView) v.findViewById(R.id.gridview_root);

            // Elevation scales with the screen. For example, a long side of 1920 gives 12.
            root.setCardElevation((float)(GlobalApp.longSide*0.00625));
            root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Maps the adapter position to an album index the same way onBindViewHolder
                    // does. For example, with spanCount 10, position 10 is an ad, position 11
                    // gives 11 - 1 = 10, and position 21 gives 21 - 2 = 19.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // Getting the cluster position w.r.t. the content of the recyclerview
                    if(instance.adCount != 0)
                        if(pos>=instance.spanCount)
                            pos -= pos/instance.spanCount;
                    // Must be set before addToBackStack, which names the entry from this value.
                    GlobalApp.detailType = "Album";
                    FragmentTransaction transaction = homeActivity.getSupportFragmentManager().beginTransaction();
                    TrackDetailFragment albumFrag = new TrackDetailFragment();
                    Bundle cluster = new Bundle();
                    cluster.putInt("clusterIndex", pos);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Shared element and visibility transitions between the grid and the album fragment
                        fragment.setSharedElementReturnTransition(TransitionInflater.from(homeActivity).inflateTransition(R.transition.image_transition));
                        fragment.setExitTransition(new BounceVisibility());
                        fragment.setEnterTransition(null);
                        albumFrag.setSharedElementEnterTransition(TransitionInflater.from(homeActivity).inflateTransition(R.transition.image_transition));
                        albumFrag.setEnterTransition(new ZoomVisibility());
                        albumFrag.setExitTransition(null);
                        albumFrag.setReenterTransition(null);
                        albumFrag.setReturnTransition(null);
                    }
                    else
                        transaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
                    albumFrag.setArguments(cluster);
                    transaction.replace(R.id.homeContainer, albumFrag);
                    transaction.addToBackStack(GlobalApp.detailType);
                    // This name must match the one onBindViewHolder gives the cover, built from
                    // the same mapped index, or the shared-element transition finds no match.
                    transaction.addSharedElement(cover, "smallcoverAlbum"+pos);
                    // Does not throw if the activity has already saved its state, but the
                    // transaction can then be lost on restore.
                    transaction.commitAllowingStateLoss();

                }
            });
            root.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        StateListAnimator sla = new StateListAnimator();
                        // The StateListAnimator uses the first state that matches, so the specific
                        // states come first and the empty set last. The empty set matches
                        // everything and drops translationZ back to 0.
                        sla.addState(new int[]{android.R.attr.state_focused}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 15));
                        sla.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 15));
                        sla.addState(new int[]{}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 0));
                        root.setStateListAnimator(sla);
                    }
                    // Returning false leaves the long press unconsumed, so the tap-up still
                    // delivers the click that opens the album.
                    return false;
                }
            });

            // The cover is half the short side tall. For example, 1080 gives 540.
            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.5);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder
    {
        SimpleDraweeView cover;
        TextView title;
        TextView subtitle;
        TextView installNowButton;
        CardView root;
        TextView adText;

        public AdViewHolder(View view)
        {
            super(view);
            cover = (SimpleDraweeView) view.findViewById(R.id.grid_cover_art);
            title = (TextView) view.findViewById(R.id.grid_title);
            subtitle = (TextView) view.findViewById(R.id.grid_subtitle);
            adText = (TextView) view.findViewById(R.id.ad_text_gridview);
            adText.setTypeface(homeActivity.regularTypeface);
            installNowButton = (TextView) view.findViewById(R.id.install_now_ad_grid);
            installNowButton.setTypeface(homeActivity.regularTypeface);
            // Text views must be selected for marquee scrolling to run, when their layout requests
            // it.
            installNowButton.setSelected(true); title.setSelected(true); subtitle.setSelected(true);
            root = (CardView) view.findViewById(R.id.gridview_root);
            root.setCardElevation(8);
            root.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        StateListAnimator sla = new StateListAnimator();
                        sla.addState(new int[]{android.R.attr.state_focused}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 15));
                        sla.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 15));
                        sla.addState(new int[]{}, ObjectAnimator.ofObject(view, "translationZ", new android.animation.FloatEvaluator(), 0));
                        root.setStateListAnimator(sla);
                    }
                    return false;
                }
            });

            cover.getLayoutParams().height = (int)(GlobalApp.shortSide*0.3);
            cover.getLayoutParams().width = (int)(GlobalApp.shortSide*0.3);
        }
    }

    public AlbumGridAdapter(Context context, ArrayList<AlbumModel> albums, LayoutInflater inflater, HomeActivity homeActivity, HomeFragment frag)
    {
        this.inflater = inflater;
        this.albums = albums;
        // Ad interval: albums.size() / 8 once that exceeds 8, otherwise 8, or the album count when
        // there are 8 or fewer. For example, 100 albums gives 12, 40 gives 8, and 5 gives 5.
        spanCount = computeSpanCount();
        // An empty list gives 0. Clamping to 1 avoids division and modulo by zero in
        // getItemViewType and onBindViewHolder.
        if(spanCount<1)
            spanCount = 1;
        this.homeActivity = homeActivity;
        AlbumGridAdapter.fragment = frag;
        instance = this;
    }


    private int computeSpanCount()
    {
        if(albums.size()>minSpanCount)
            return (albums.size()/minSpanCount)>minSpanCount ? (albums.size()/minSpanCount) : minSpanCount;
        else
            return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder gridItem;
        View view;
        if(viewType == albumViewType)
        {
            view = inflater.inflate(R.layout.album_gridview_item, parent, false);
            gridItem = new AlbumViewHolder(view);
        }
        else
        {
            view = inflater.inflate(R.layout.album_gridview_ad_item, parent, false);
            gridItem = new AdViewHolder(view);
        }
        return gridItem;
    }

    @Override
    public int getItemViewType(int position)
    {
        int whichViewToShow = albumViewType;
        // Position 0 is always an album. Other multiples of spanCount are ads only while adCount
        // is nonzero.
        if(position != 0)
            if(position % spanCount == 0)
                if(adCount != 0)
                    whichViewToShow = adViewType;
        return whichViewToShow;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        if(holder instanceof AlbumViewHolder)
        {
            AlbumViewHolder gridHolder = (AlbumViewHolder) holder;
            int index = position;
            if(adCount != 0)
                if(index<spanCount)
                    ;
                else
                    index -= position / spanCount;
            RecyclerView.LayoutParams margins = (RecyclerView.LayoutParams) gridHolder.root.getLayoutParams();
            if (Build.VERSION.SDK_INT >= 21)
                gridHolder.cover.setTransitionName("smallcoverAlbum"+index);
            // Even positions get the wider margin on the left and odd positions on the right. For
            // example, a short side of 1080 gives 37 and 16 pixels.
            if(position%2==0)
            {
                margins.leftMargin = (int)(GlobalApp.shortSide*0.035);
                margins.rightMargin = (int)(GlobalApp.shortSide*0.015);
                margins.topMargin = (int)(GlobalApp.longSide*0.02);
            }
            else
            {
                margins.leftMargin = (int)(GlobalApp.shortSide*0.015);
                margins.rightMargin = (int)(GlobalApp.shortSide*0.035);
                margins.topMargin = (int)(GlobalApp.longSide*0.02);
            }
            // The first two positions get double top margin.
            if(position == 1 || position == 0)
            {
                margins.topMargin = (int)(GlobalApp.longSide*0.04);
            }
            // Reset on every bind because holders are recycled and may still carry the enlarged
            // margin set below.
            margins.bottomMargin = (int) (GlobalApp.longSide * 0.02);
            // The final row holds the last two positions when the count is even and only the last
            // position when it is odd. That row gets a bottom margin of twice the track changer's
            // height.
            if(getItemCount()%2 == 0)
            {
                if(position == getItemCount()-1 || position == getItemCount()-2)
                {
                    margins.bottomMargin = (2*((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height);
                }
            }
            else
            {
                if(position == getItemCount()-1)
                {
                    margins.bottomMargin = (2*((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height);
                }
            }
            gridHolder.root.setLayoutParams(margins);
            AlbumModel currentCluster = albums.get(index);
            gridHolder.title.setText(currentCluster.getTitle());
            gridHolder.subtitle.setText(currentCluster.getArtist());
            Uri artUri = currentCluster.getAlbumArtUri();
            if (artUri == null)
                artUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.no_cover_art_square)).build();
            GenericDraweeHierarchy hierarchy = gridHolder.cover.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.no_cover_art_square);
            int w = 0;
            int h = 0;
            // Below API 21, CardView does not clip its content to its rounded corners. The cover
            // is rounded itself, on the two top corners with the card's radius, and is decoded
            // smaller.
            if (Build.VERSION.SDK_INT < 21)
            {
                w = (int)(GlobalApp.shortSide*0.24);
                RoundingParams roundingParams = new RoundingParams();
                float radius = gridHolder.root.getRadius();
                roundingParams.setCornersRadii(radius,radius,0F, 0F);
                hierarchy.setRoundingParams(roundingParams);
            }
            else
                w = (int)(GlobalApp.shortSide*0.3);
            // Square decode target. For example, a short side of 1080 gives 324x324 on API 21+ and
            // 259x259 below.
            h = w;
            ImageRequest requestArt = ImageRequestBuilder.newBuilderWithSource(artUri).setResizeOptions(new ResizeOptions(w,h)).setProgressiveRenderingEnabled(true).setRequestPriority(Priority.LOW).build();
            com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setOldController(gridHolder.cover.getController()).setImageRequest(requestArt).build();
            gridHolder.cover.setController(controller);

        }
        else if(holder instanceof AdViewHolder)
        {
            AdViewHolder adHolder = (AdViewHolder) holder;
            RecyclerView.LayoutParams margins = (RecyclerView.LayoutParams) adHolder.root.getLayoutParams();
            if(position%2==0)
            {
                margins.leftMargin = (int)(GlobalApp.shortSide*0.035);
                margins.rightMargin = (int)(GlobalApp.shortSide*0.015);
                margins.topMargin = (int)(GlobalApp.longSide*0.02);
            }
            else
            {
                margins.leftMargin = (int)(GlobalApp.shortSide*0.015);
                margins.rightMargin = (int)(GlobalApp.shortSide*0.035);
                margins.topMargin = (int)(GlobalApp.longSide*0.02);
            }
            if(getItemCount()%2 == 0)
            {
                if(position == getItemCount()-1 || position == getItemCount()-2)
                {
                    margins.bottomMargin = (2*((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height);
                }
            }
            else
            {
                if(position == getItemCount()-1)
                {
                    margins.bottomMargin = (2*((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height);
                }
            }
            adHolder.root.setLayoutParams(margins);
            // When no ad is loaded, ready or carrying an image, the card is collapsed to 0x0 and
            // made transparent so the slot takes no space.
            if(GlobalApp.adLoader != null)
                if(GlobalApp.adLoader.isLoaded())
                {
                    com.facebook.ads.NativeAd ad = GlobalApp.adLoader.nextNativeAd();
                    String adTitle = ad.getAdTitle(); ad.getAdCoverImage();
                    com.facebook.ads.NativeAd.Image adImage = ad.getAdIcon(); ad.getAdSocialContext();
                    String adInstallText = ad.getAdCallToAction(); String adSubtitle = ad.getAdBody();
                    ad.getAdStarRating();
                    if (adImage != null) {
                        adHolder.title.setText(adTitle); adHolder.subtitle.setText(adSubtitle);
                        adHolder.installNowButton.setText(adInstallText);
                        int adIconSize = (int) (GlobalApp.shortSide * 0.16);
                        ImageRequest adIcon = ImageRequestBuilder.newBuilderWithSource(Uri.parse(adImage.getUrl())).setResizeOptions(new ResizeOptions(adIconSize, adIconSize)).build();
                        com.facebook.drawee.backends.pipeline.PipelineDraweeController adIconCtrl = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setOldController(adHolder.cover.getController()).setImageRequest(adIcon).build();
                        adHolder.cover.setController(adIconCtrl);
                        adHolder.cover.getHierarchy().setFadeDuration(200);
                        // Restores the size, because a recycled holder may have been collapsed
                        // earlier. The card then fades in over 300 ms.
                        adHolder.root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT; adHolder.root.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        adHolder.root.animate().alpha(1.0f).setDuration(300);
                        ad.unregisterView();
                        ad.registerViewForInteraction(adHolder.root);

                    } else {
                        adHolder.root.getLayoutParams().height = 0; adHolder.root.getLayoutParams().width = 0;
                        adHolder.root.setAlpha(0.0f);
                    }
                }
                else
                {
                    adHolder.root.getLayoutParams().height = 0; adHolder.root.getLayoutParams().width = 0;
                    adHolder.root.setAlpha(0.0f);
                }
            else
            {
                adHolder.root.getLayoutParams().height = 0; adHolder.root.getLayoutParams().width = 0;
                adHolder.root.setAlpha(0.0f);
            }
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return albums.size() + adCount;
    }

    @NonNull
    @Override
    public String getSectionName(int position)
    {
        String text;
        try
        {
            // Section letter is the first character of the album title. Digits are grouped under
            // "#".
            text = String.valueOf(albums.get(position).getArtist().charAt(0));
            // Returning a '#' section for albums starting with numbers
            text = (TextUtils.isDigitsOnly(text)) ? "#" : text;
        }
        catch (Exception e)
        {
            // Any failure, such as a null or empty artist or an out-of-range position, falls back
            // to "0".
            text = "0";
        }
        return text;
    }
}

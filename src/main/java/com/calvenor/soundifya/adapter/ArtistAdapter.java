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
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.transition.BounceVisibility;
import com.calvenor.soundifya.transition.ZoomVisibility;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TrackDetailFragment;
import com.calvenor.soundifya.model.ArtistModel;

import java.util.ArrayList;

/**
 * Artist list that can place an ad row every adInterval positions, with fast-scroll sections by
 * first letter.
 */
public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

	Context context;
	ArrayList<ArtistModel> artists;
	LayoutInflater inflater;
	int adViewType = 0, artistViewType = 1;
	/**
	 * Static and replaced by each new adapter; the static holder classes read its typefaces, so it
	 * must be set before any holder is inflated.
	 */
	static HomeActivity homeActivity;
	ArrayList<Integer> hiddenPositions;
	HomeFragment hostFragment;
	int adInterval = 10, minClusterSize = 8, adCount = 1;
	
	boolean isSingleArtist = true;
	
	public ArtistAdapter(Context context, ArrayList<ArtistModel> artists, LayoutInflater inflater, HomeActivity activity, HomeFragment hostFragment){
		this.context = context;
		this.artists = artists;
		// Up to 8 artists gives their count, 9 to 71 gives 8, and 72 or more gives size / 8; for
		// example 5 gives 5, 40 gives 8 and 200 gives 25.
		adInterval = computeClusterSize();
		// An empty list yields 0; clamping to 1 keeps the division in getAdCount and the modulo in
		// getItemViewType from dividing by zero.
		if(adInterval < 1)
			adInterval = 1;
		
		// For example 40 artists / 8 gives 5 ad rows and 200 / 25 gives 8; the count is at least
		// 1.
		adCount = getAdCount();
		if(adCount < 1)
			adCount = 1;
		
		// isSingleArtist starts true; while it is, there are no ad rows and positions equal artist
		// indices.
		if(isSingleArtist){
			adCount = 0;
			adInterval = 1;
		}
		
		this.hiddenPositions = new ArrayList<>();
		this.inflater = inflater;
		this.homeActivity = activity;
		this.hostFragment = hostFragment;
	}
	
	private int computeClusterSize(){
		return (artists.size() > minClusterSize) ? (artists.size() / minClusterSize) > minClusterSize ? artists.size() / minClusterSize : minClusterSize : artists.size();
	}
	
	public int getAdCount(){
		return artists.size() / adInterval;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
		RecyclerView.ViewHolder holder = null;
		if(arg1 == artistViewType){
			View view = inflater.inflate(R.layout.artist_listview_item, parent, false);
			holder = new ArtistViewHolder(view);
		}
		else {
			View view = inflater.inflate(R.layout.track_listview_ad_item, parent, false);
			holder = new AdViewHolder(view);
		}
		
		return holder;
	}

	@Override
	public int getItemViewType(int position) {
		if(isSingleArtist){
			return artistViewType;
		}
		// Ads sit at nonzero multiples of adInterval; with 8 that is positions 8, 16, 24 and so
		// on.
		return (position != 0 && (position % adInterval) == 0) ? adViewType : artistViewType;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder vHolder, int position) {
		
		if (vHolder instanceof ArtistViewHolder){
			final ArtistViewHolder holder = (ArtistViewHolder) vHolder;
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.card.getLayoutParams();
			// Only the first card gets a top gap of 2% of the long side, for example 38 pixels on
			// 1920.
			if(position == 0){
				params.topMargin = (int) (0.02 * GlobalApp.longSide);
			}
			else{
				params.topMargin = 0;
			}
			params.leftMargin = (int) (0.025 * GlobalApp.shortSide);
			params.rightMargin = (int) (0.025 * GlobalApp.shortSide);
			if(position == getItemCount() - 1){
				// Twice the track changer height, so the last row can scroll clear of that bar; a
				// 56-pixel bar gives 112.
				params.bottomMargin = ((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height * 2;
			}
			else {
				params.bottomMargin = 0;
			}
			holder.card.setLayoutParams(params);
			holder.card.setRadius(0);
			
			int index = toArtistIndex(position);
			ArtistModel artist = artists.get(index);
			holder.title.setText(artist.getName());
			
			// Counts are parsed from getTrackCount() and getAlbumCount(); a non-numeric value throws
			// NumberFormatException here.
			int tracks = Integer.parseInt(artist.getTrackCount());
			// Plural only above one, so zero reads "0 Track" and "0 Album".
			String s = tracks > 1 ? " Tracks" : " Track";
			int albumCount = Integer.parseInt(artist.getAlbumCount());
			String albumString = albumCount > 1 ? " Albums " : " Album ";
			// Any count other than 0 or 1 opens the detail as "Artist" with transitions from API
			// 19; 0 or 1 uses "ArtistOne" with transitions only from API 21.
			if(albumCount != 1 && albumCount != 0) {
				holder.foreground.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Read at click time, since the row may have moved since it was bound.
						int pos = holder.getAdapterPosition();
						if (pos == RecyclerView.NO_POSITION) return;
						int i = toArtistIndex(pos);
						
						Log.i("ArtistAdapter", "list clicked " + i);
						GlobalApp.detailType = "Artist";
						FragmentTransaction fragmentTransaction = homeActivity.getSupportFragmentManager().beginTransaction();
						TrackDetailFragment detailFragment = new TrackDetailFragment();
						
						if(Build.VERSION.SDK_INT >= 21){
							hostFragment.setExitTransition(new BounceVisibility());
							detailFragment.setEnterTransition(new ZoomVisibility());
							hostFragment.setEnterTransition(null);
							detailFragment.setExitTransition(null);
							detailFragment.setReenterTransition(null);
							detailFragment.setReturnTransition(null);
						}
						else{
							fragmentTransaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
						}
						
						Bundle args = new Bundle();
						// The detail fragment receives the artist index, not the adapter position.
						args.putInt("clusterIndex", i);
						detailFragment.setArguments(args);
		
						fragmentTransaction.replace(R.id.homeContainer, detailFragment);
						fragmentTransaction.addToBackStack(GlobalApp.detailType);
						fragmentTransaction.commit();
					}
				});
			}
			else {
				holder.foreground.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = holder.getAdapterPosition();
						if (pos == RecyclerView.NO_POSITION) return;
						int i = toArtistIndex(pos);
						Log.i("ArtistAdapter", "list clicked " + i);
						GlobalApp.detailType = "ArtistOne";
						FragmentTransaction fragmentTransaction = homeActivity.getSupportFragmentManager().beginTransaction();
						TrackDetailFragment detailFragment = new TrackDetailFragment();
						Bundle args = new Bundle();
						args.putInt("clusterIndex", i);
						if (Build.VERSION.SDK_INT >= 21) {
							hostFragment.setExitTransition(new BounceVisibility());
							detailFragment.setEnterTransition(new ZoomVisibility());
							hostFragment.setEnterTransition(null);
							detailFragment.setExitTransition(null);
							detailFragment.setReenterTransition(null);
							detailFragment.setReturnTransition(null);
						} else {
							fragmentTransaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
						}

						detailFragment.setArguments(args);
						fragmentTransaction.replace(R.id.homeContainer, detailFragment);
						fragmentTransaction.addToBackStack(GlobalApp.detailType);
						fragmentTransaction.commit();
					}
				});
			}
			
			// For example "3 Albums 12 Tracks".
			holder.tracks.setText(albumCount + albumString + tracks + s);
			
			Uri thumbUri = artists.get(index).getArtwork();
			
			if(thumbUri == null){
				thumbUri = new Uri.Builder()
			    .scheme("res")
			    .path(String.valueOf(R.drawable.music_note_gray))
			    .build();
			}
			int dimension = 0;
			if(android.os.Build.VERSION.SDK_INT >= 21){
				dimension = (int) (0.14 * GlobalApp.shortSide);
			}
			else{
				dimension = (int) (0.12 * GlobalApp.shortSide);
			}
			ImageRequest request = ImageRequestBuilder
					.newBuilderWithSource(thumbUri)
					.setResizeOptions(new ResizeOptions(dimension, dimension))
					.build();
			
			com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
	                .setOldController(holder.cover.getController())
	                .setImageRequest(request)
	                .build();
			
			holder.cover.setController(controller);
			
			GenericDraweeHierarchy hierarchy = holder.cover.getHierarchy();
			hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
			hierarchy.setFadeDuration(200);
		}
		else if(vHolder instanceof AdViewHolder){
			AdViewHolder holder = (AdViewHolder)vHolder;
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.root.getLayoutParams();
			if(position == getItemCount() - 1){
				params.bottomMargin = ((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height * 2;
			}
			else {
				params.bottomMargin = 0;
			}
			holder.root.setLayoutParams(params);
			
			// An ad row is filled only when the ad object says it is ready and the position has
			// not been hidden.
			if(GlobalApp.adLoader != null && GlobalApp.adLoader.isLoaded() && hiddenPositions != null && !hiddenPositions.contains(position)){
				{
					com.facebook.ads.NativeAd nativeAd = GlobalApp.adLoader.nextNativeAd();
					String adTitle = nativeAd.getAdTitle();
		            nativeAd.getAdCoverImage();
		            com.facebook.ads.NativeAd.Image adIcon = nativeAd.getAdIcon();
		            nativeAd.getAdSocialContext();
		            String adCallToAction = nativeAd.getAdCallToAction();
		            String adBody = nativeAd.getAdBody();
		            nativeAd.getAdStarRating();
		            holder.title.setText(adTitle);
		            holder.album.setText(adBody);
		            holder.installButton.setText(adCallToAction);
	    			int dimension = 0;
	    			if(android.os.Build.VERSION.SDK_INT >= 21){
	    				dimension = (int) (0.16 * GlobalApp.shortSide);
	    			}
	    			else{
	    				dimension = (int) (0.14 * GlobalApp.shortSide);
	    			}
	    			ImageRequest request = ImageRequestBuilder
	    					.newBuilderWithSource(Uri.parse(adIcon.getUrl()))
	    					.setResizeOptions(new ResizeOptions(dimension, dimension))
	    					.build();
	    			
	    			com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
	    	                .setOldController(holder.cover.getController())
	    	                .setImageRequest(request)
	    	                .build();
	    			
	    			holder.cover.setController(controller);
	    			holder.cover.getHierarchy().setFadeDuration(200);
	    		    
	    			// A recycled ad row may have been collapsed to zero size, so its size is
	    			// restored here.
	    			holder.root.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			        holder.root.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			        holder.root.animate().alpha(1).setDuration(300);
			        nativeAd.unregisterView();
			        nativeAd.registerViewForInteraction(holder.root);
		            
				}
			}
			else if(hiddenPositions != null && hiddenPositions.contains(position)){
				holder.root.animate().alpha(0).setDuration(300);
				holder.root.getLayoutParams().height = 0;
		        holder.root.getLayoutParams().width = 0;
			}
			else {
				// With no ad to show, the row collapses at once without animation.
				holder.root.getLayoutParams().height = 0;
		        holder.root.getLayoutParams().width = 0;
		        holder.root.setAlpha(0);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@NonNull
	public String getSectionName(int position) {
		String name = null;
        try {
            // A leading digit gives "#"; any exception, such as an empty name, gives "0".
            name = String.valueOf(artists.get(position).getName().charAt(0));
            if(TextUtils.isDigitsOnly(name)){
            	name = "#";
            }
        } catch (Exception e) {
            name = "0";
        }
        return name;
	}
	
	@Override
	public int getItemCount() {
		// Rows are the artists plus the ad rows.
		return artists.size() + adCount;
	}
	
	public static class ArtistViewHolder extends RecyclerView.ViewHolder{
        TextView title, tracks;
        RelativeLayout foreground;
        SimpleDraweeView cover;
        CardView card;
        
		public ArtistViewHolder(View view) {
			super(view);
			card = (CardView)view.findViewById(R.id.listview_root);
			// Elevation is 0.3% of the long side, for example 5.76 on 1920.
			card.setCardElevation((float)(0.003 * GlobalApp.longSide));
			// On API 21+ a long press installs an animator that raises translationZ to 15 while
			// focused or pressed and returns it to 0 otherwise.
			card.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if(Build.VERSION.SDK_INT >= 21){
						StateListAnimator animator = new StateListAnimator();
						animator.addState(new int[]{android.R.attr.state_focused},
								ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 15));
						animator.addState(new int[]{android.R.attr.state_pressed},
								ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 15));
						animator.addState(new int[]{},
								ObjectAnimator.ofObject(view, "translationZ", new FloatEvaluator(), 0));
						card.setStateListAnimator(animator);
					}
					// Returns false, so the long click is not consumed.
					return false;
				}
			});
			foreground = (RelativeLayout)view.findViewById(R.id.foreground_listview);
			title = (TextView)view.findViewById(R.id.artisttitle);
			tracks = (TextView)view.findViewById(R.id.artisttracks);
			title.setSelected(true);
			tracks.setSelected(true);
			title.setTypeface(homeActivity.plainTypeface);
			tracks.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);
			cover = (SimpleDraweeView) view.findViewById(R.id.artistcover);
			cover.getLayoutParams().width = (int) (0.20 * GlobalApp.shortSide);
			cover.getLayoutParams().height = (int) (0.20 * GlobalApp.shortSide);
		}
	}
	
	public static class AdViewHolder extends RecyclerView.ViewHolder{
        TextView title, album, installButton;
        FrameLayout root;
        SimpleDraweeView cover;
        
		public AdViewHolder(View view) {
			super(view);
			root = (FrameLayout)view.findViewById(R.id.listview_root);
			title = (TextView)view.findViewById(R.id.songtitle);
			album = (TextView)view.findViewById(R.id.songalbum);
			installButton = (TextView)view.findViewById(R.id.install_now_ad_list);
			title.setSelected(true);
			album.setSelected(true);
			cover = (SimpleDraweeView) view.findViewById(R.id.songcover);
			cover.getLayoutParams().width = (int) (0.20 * GlobalApp.shortSide);
			cover.getLayoutParams().height = (int) (0.20 * GlobalApp.shortSide);
		}
	}
	
	/**
	 * Records the position and rebinds it, which collapses an ad row; repeated calls add
	 * duplicates.
	 */
	public void hideItem(int position){
		hiddenPositions.add(position);
		notifyItemChanged(position);
	}
	
	// Maps an adapter position to an artist index, skipping the ad slots
	public int toArtistIndex(int position){
		// With an interval of 8, position 9 maps to 9 - 1 = 8 and position 17 to 17 - 2 = 15.
		return (isSingleArtist) ? position : position >= adInterval ? position - (position / adInterval) : position; 
	}
}

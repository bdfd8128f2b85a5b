/*
 * Shows songs from the shared GlobalApp.audioList as checkable rows and records which rows the
 * user ticks. Adapter position p shows audioList.get(itemPositions.get(p)). Tapping a row toggles
 * its checkbox. The checkbox listener keeps selectedPositions in step and enables the activity's
 * detailFab only while at least one row is ticked. The constructor stores the activity in a static
 * field that the view holder reads for typefaces, so holders work only after an adapter exists.
 */
package com.calvenor.soundifya.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.calvenor.soundifya.model.AudioModel;

import java.util.ArrayList;

public class AddSongsAdapter extends RecyclerView.Adapter<AddSongsAdapter.AddSongsViewHolder> {

	Context context;
	LayoutInflater inflater;
	/**
	 * Static, so each new adapter replaces the activity and instance seen by every AddSongsAdapter
	 * and its holders.
	 */
	static HomeActivity homeActivity;
	static AddSongsAdapter instance;
	/**
	 * itemPositions holds audioList indices in display order; selectedPositions holds adapter
	 * positions of ticked rows, not audioList indices.
	 */
	ArrayList<Integer> itemPositions, selectedPositions;

	public AddSongsAdapter(Context context, ArrayList<Integer> positions, LayoutInflater inflater, HomeActivity activity){
		this.context = context;
		// The caller's list is copied, so later changes to it do not shift these rows.
		this.itemPositions = new ArrayList<Integer>(positions);
		this.selectedPositions = new ArrayList<>();
		this.inflater = inflater;
		this.homeActivity = activity;
		this.instance = this;
	}
	
	@Override
	public AddSongsViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
		View view = inflater.inflate(R.layout.add_songs_item, parent, false);
		AddSongsViewHolder holder = new AddSongsViewHolder(view);
		return holder;
	}
	
	@Override
	public void onBindViewHolder(final AddSongsViewHolder holder, final int position) {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.foreground.getLayoutParams();
		// Leave room below the last item for the track changer bar
		if(position == getItemCount() - 1){
			params.bottomMargin = ((CoordinatorLayout.LayoutParams)homeActivity.trackChangerLayout.getLayoutParams()).height * 2;
		}
		else {
			// Reset on every other row because holders are recycled and may still carry the last
			// row's margin.
			params.bottomMargin = 0;
		}
		
		holder.foreground.setLayoutParams(params);
		
		int pos = itemPositions.get(position);
		AudioModel audio = GlobalApp.audioList.get(pos);
		
		holder.title.setText(audio.getTitle());
		holder.artist.setText(audio.getArtist());
		
		Uri thumbUri = audio.getAlbumArtUri();
		
		// Songs without album art fall back to a res: URI naming the gray note drawable, so the
		// request below always has a source.
		if(thumbUri == null){
			thumbUri = new Uri.Builder()
		    .scheme("res")
		    .path(String.valueOf(R.drawable.music_note_gray))
		    .build();
		}
		// Decode size is a fraction of the screen's short side: on a 1080 px side this gives 151
		// px on Lollipop and later, and 129 px before.
		int dimension = 0;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			dimension = (int) (0.14 * GlobalApp.shortSide);
		}
		else{
			dimension = (int) (0.12 * GlobalApp.shortSide);
		}
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(thumbUri)
				.setResizeOptions(new ResizeOptions(dimension, dimension))
				.build();
		
		// Passing the recycled view's old controller lets Fresco reuse it instead of building a
		// fresh one on each bind.
		com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setOldController(holder.cover.getController())
                .setImageRequest(request)
                .build();
		
		holder.cover.setController(controller);
		
		GenericDraweeHierarchy hierarchy = holder.cover.getHierarchy();
		hierarchy.setPlaceholderImage(R.drawable.music_note_gray);
		hierarchy.setFadeDuration(200);
		// Restores the tick from selectedPositions, since a recycled checkbox may still show
		// another row's state.
		if(selectedPositions.contains(position))
			holder.checkBox.setChecked(true);
		else
			holder.checkBox.setChecked(false);
		
		holder.foreground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox fires its change listener, which does the bookkeeping.
				if(!holder.checkBox.isChecked()){
					holder.checkBox.setChecked(true);
				}
				else{
					holder.checkBox.setChecked(false);
				}
			}
		});
		
		holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the holder's current position at event time rather than the bound one, and
				// ignores events while the holder has none.
				int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) return;
				if(isChecked){
					if(!selectedPositions.contains(position)){
						selectedPositions.add(position);
					}
				}
				else{
					// Boxing matters here: remove(int) would remove by index, while
					// remove(Integer) removes the matching value.
					selectedPositions.remove(Integer.valueOf(position));
				}
				if(selectedPositions.isEmpty()){
					homeActivity.detailFab.setEnabled(false);
				}
				else{
					homeActivity.detailFab.setEnabled(true);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return itemPositions.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the live list, so callers see later ticks rather than a snapshot.
	 */
	public ArrayList<Integer> getSelectedPositions(){
		return selectedPositions;
	}
	
	public class AddSongsViewHolder extends RecyclerView.ViewHolder{
		CheckBox checkBox;
		RelativeLayout foreground;
        TextView title, artist;
        SimpleDraweeView cover;
        
		public AddSongsViewHolder(View view) {
			super(view);
			checkBox = (CheckBox)view.findViewById(R.id.add_songs_checkbox);
			foreground = (RelativeLayout)view.findViewById(R.id.foreground_listview);
			title = (TextView)view.findViewById(R.id.artisttitle);
			artist = (TextView)view.findViewById(R.id.artisttracks);
			title.setSelected(true);
			artist.setSelected(true);
			title.setTypeface(homeActivity.plainTypeface);
			artist.setTypeface(homeActivity.boldTypeface, Typeface.BOLD);
			cover = (SimpleDraweeView) view.findViewById(R.id.artistcover);
			// The cover view is 20% of the short side, e.g. 216 px on a 1080 px side, which is
			// larger than the decoded thumbnail.
			cover.getLayoutParams().width = (int) (0.20 * GlobalApp.shortSide);
			cover.getLayoutParams().height = (int) (0.20 * GlobalApp.shortSide);
		}
	}
}

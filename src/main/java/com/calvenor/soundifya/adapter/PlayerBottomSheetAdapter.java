/*
 * Drives the action list in the player's bottom sheet. The constructor builds an ordered list of
 * label and icon pairs, RecyclerView inflates one row per entry, and binding matches each label
 * string to a click handler. Most handlers dismiss player.bottomSheetDialog, then open a dialog,
 * start an activity or call back into PlayerActivity. These handlers read and write static
 * GlobalApp fields such as sensorConfig, shakeThreshold, currentTrack and audioList. The motion
 * sensing dialog adds or removes the shake sensitivity row at runtime and refreshes the list, so
 * the row count can change while the adapter is alive.
 */
package com.calvenor.soundifya.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.AudioTagActivity;
import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.model.AudioModel;
import com.calvenor.soundifya.model.LabelCount;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for PlayerActivity BottomSheet
 * Handles the logic for items viewed in PlayActivity BottomSheet.
 * Flexible Enough to accommodate any number of items
 * declared as {@link LabelCount} items of {@link #items}
 */
public class PlayerBottomSheetAdapter extends RecyclerView.Adapter<PlayerBottomSheetAdapter.ItemHolder> {
    /**
     * Ordered entries, where list index equals row position. Each label's text also serves as the
     * key that bindItemHolder matches to pick a click handler, so a label changed here must be
     * changed there too.
     */
    public ArrayList<LabelCount> items;
    LayoutInflater inflater;
    PlayerActivity player;
    String shareText;
    /**
     * Pending slider value that the sensitivity dialog's OK button turns into a threshold. It is
     * seeded from GlobalApp.shakeThreshold here and reset each time the dialog opens, so a value
     * left from a cancelled dialog is never applied later.
     */
    int sensitivity = GlobalApp.shakeThreshold;
    /**
     * Kept as a field so the same instance can be found by contains and remove and inserted again.
     * It sits in items only while GlobalApp.sensorConfig is "Shake".
     */
    LabelCount shakeItem;

    /**
     * Builds the nine fixed rows in display order. The shake row is added only when shake sensing
     * is already on, so the list starts with either nine or ten entries.
     */
    public PlayerBottomSheetAdapter(PlayerActivity activity) {
        this.player = activity;
        this.inflater = activity.getLayoutInflater();
        items = new ArrayList<>();
        LabelCount autoTagItem = new LabelCount("Auto Tag", R.drawable.ic_autotag_small_black);
        items.add(autoTagItem);
        LabelCount configSensorItem = new LabelCount("Motion Sensing", R.drawable.ic_motion_sensing_24dp);
        items.add(configSensorItem);
        LabelCount equaliserItem = new LabelCount("Equalizer", R.drawable.ic_equalizer_black_24dp);
        items.add(equaliserItem);
        LabelCount playerThemeItem = new LabelCount("Player Theme", R.drawable.ic_theme_black_24dp);
        items.add(playerThemeItem);
        LabelCount shareItem = new LabelCount("Share", R.drawable.ic_share_black_24dp);
        items.add(shareItem);
        LabelCount artistItem = new LabelCount("Go to Artist", R.drawable.ic_artist_black_24dp);
        items.add(artistItem);
        LabelCount albumItem = new LabelCount("Go to Album", R.drawable.ic_album_black_24dp);
        items.add(albumItem);
        LabelCount sleepTimerItem = new LabelCount("Sleep Timer", R.drawable.ic_sleep_black_24dp);
        items.add(sleepTimerItem);
        LabelCount setAsRingtoneItem = new LabelCount("Set As Ringtone", R.drawable.ic_audiotrack_gray_24dp);
        items.add(setAsRingtoneItem);
        shakeItem = new LabelCount("Adjust Shake Sensitivity", R.drawable.ic_sensitivity_black_24dp);
        if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
            // Index 2 places the row directly after Motion Sensing. The list then reads Auto Tag,
            // Motion Sensing, Adjust Shake Sensitivity, Equalizer and so on, and every later row
            // shifts down by one.
            items.add(2, shakeItem);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlayerBottomSheetAdapter.ItemHolder holder, int position) {
        bindItemHolder(holder, position);
    }


    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bottom_sheet_player_item, parent, false);
        ItemHolder holder = new ItemHolder(view);
        return holder;
    }


    /**
     * Label matching ignores case and covers each label the constructor creates, so a recycled
     * holder always gets its listener replaced with the one for its new row.
     */
    public void bindItemHolder(ItemHolder holder, int position) {
        final LabelCount labelCount = items.get(position);
        holder.title.setText(labelCount.getLabel());
        holder.title.setTypeface(player.secondaryTypeface, Typeface.BOLD);
        // In this list the count field of LabelCount holds a drawable resource id, not a number of
        // items.
        holder.icon.setImageResource(labelCount.getCount());
        if (labelCount.getLabel().equalsIgnoreCase("Auto Tag")) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    openAudioTag();
                }
            });
        }

        else if (labelCount.getLabel().equalsIgnoreCase("Motion Sensing")) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    showMotionSensingDialog();
                }
            });
        }

        else if(labelCount.getLabel().equalsIgnoreCase("Equalizer")){
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    openEqualizer();
                }
            });
        }

        else if(labelCount.getLabel().equalsIgnoreCase("Player Theme")){
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    showPlayerThemeDialog();
                }
            });
        }

        else if(labelCount.getLabel().equalsIgnoreCase("Share")){
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    shareSong();
                }
            });
        }

        else if(labelCount.getLabel().equalsIgnoreCase("Go to Artist")){
            // Unlike most branches, this one does not dismiss the sheet here. goToArtist dismisses
            // it only when the artist lookup fails, and goToAlbum below works the same way.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToArtist();
                }
            });
        }

        else if(labelCount.getLabel().equalsIgnoreCase("Go to Album")){
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToAlbum();
                }
            });
        }

        else if (labelCount.getLabel().equalsIgnoreCase("Sleep Timer")) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    player.showSleepTimerDialog();
                }
            });
        }
        else if (labelCount.getLabel().equalsIgnoreCase("Set As Ringtone")) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    // The PlayerActivity call comes first, then the adapter's setAsRingtone, which
                    // only shows the confirmation snackbar.
                    player.setAsRingtone();
                    setAsRingtone();
                }
            });
        }

        else if (labelCount.getLabel().equalsIgnoreCase("Adjust Shake Sensitivity")) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.bottomSheetDialog.dismiss();
                    showSensitivityDialog();
                }
            });
        }
    }

    /**
     * Shows a dialog with a 0..40 slider whose value is inverted into GlobalApp.shakeThreshold
     * when OK is pressed. The view is inflated without a parent because AlertDialog attaches it.
     */
    private void showSensitivityDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) player.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sensitiveView = layoutInflater.inflate(R.layout.sensitive_seekbar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(player, R.style.AlertDialogTheme)
                .setView(sensitiveView);
        builder.setTitle("Adjust Shake Senstivity");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The stored value runs opposite to the slider, so a higher setting gives a lower
                // GlobalApp.shakeThreshold: progress 25 stores 40 - 25 = 15. Only the OK button
                // writes it back; closing the dialog any other way keeps the old value.
                GlobalApp.shakeThreshold = 40 - sensitivity;
                dialog.dismiss();
            }
        });
        builder.create().show();
        // The seek bar is looked up after the dialog is shown. It comes from the inflated
        // sensitiveView, so the lookup does not depend on the dialog's own view tree.
        AppCompatSeekBar seekBar = (AppCompatSeekBar) sensitiveView.findViewById(R.id.sensitive_seekbar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        // Sets the top margin to 5% of the screen's long side. A longSide of 1920 gives a margin
        // of 96 pixels.
        layoutParams.topMargin = (int) (.05 * GlobalApp.longSide);
        seekBar.setLayoutParams(layoutParams);
        // Progress is set before setMax(40), and setMax then clamps it into 0..40. With
        // shakeThreshold at 30 the bar starts at 10.
        seekBar.setProgress(40 - GlobalApp.shakeThreshold);
        // keep the pending value in step with the shown progress
        sensitivity = 40 - GlobalApp.shakeThreshold;
        seekBar.setMax(40);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change updates the pending value, including changes made by code,
                // so sensitivity always matches the bar when OK is pressed.
                sensitivity = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Choice 0 turns colorFeel on and reapplies the theme color. Choice 1 turns it off and
     * restores the default background. The flag is set before the player call in each branch.
     */
    private void showPlayerThemeDialog() {
        CharSequence choices[] = new CharSequence[]{"ColorFeel Theme", "Dark Theme"};

        AlertDialog.Builder builder = new AlertDialog.Builder(player, R.style.AlertDialogTheme);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    GlobalApp.colorFeel = true;
                    player.applyThemeColor();
                } else if (which == 1) {
                    GlobalApp.colorFeel = false;
                    player.applyDefaultBackground();
                }
                dialog.dismiss();
            }
        });
        builder.setTitle("Choose Player Theme");
        builder.show();
    }

    /**
     * Maps choice index 0, 1 or 2 to sensorConfig "Off", "Shake" or "Tilt" and registers or
     * unregisters the player's sensor to match. The shake sensitivity row is kept in the list only
     * for "Shake".
     */
    private void showMotionSensingDialog() {
        CharSequence choices[] = new CharSequence[]{"Off", "Shake To Forward Song", "Tilt back-forth to change Song"};
        AlertDialog.Builder builder = new AlertDialog.Builder(player, R.style.AlertDialogTheme);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    GlobalApp.sensorConfig = "Off";
                    player.unregisterSensor();
                    // The contains checks make each branch safe to repeat. Choosing Shake twice
                    // never inserts a second copy, and choosing Off twice never fails on a missing
                    // row.
                    if (items.contains(shakeItem)) {
                        items.remove(shakeItem);
                    }
                    // A full refresh is needed because inserting or removing at index 2 shifts the
                    // position of every later row.
                    notifyDataSetChanged();
                } else if (which == 1) {
                    GlobalApp.sensorConfig = "Shake";
                    player.registerSensor();
                    if (!items.contains(shakeItem)) {
                        items.add(2, shakeItem);
                    }
                    notifyDataSetChanged();
                } else if (which == 2) {
                    GlobalApp.sensorConfig = "Tilt";
                    player.registerSensor();
                    if (items.contains(shakeItem)) {
                        items.remove(shakeItem);
                    }
                    notifyDataSetChanged();
                }
                Log.i("MotionSenseFYA", "type " + GlobalApp.sensorConfig);
                dialog.dismiss();
            }
        });
        builder.setTitle("Configure Motion Sensing");
        builder.show();
    }

    @Override
    public int getItemCount() {
        // Returns 9 or 10, depending on whether the shake sensitivity row is currently in the
        // list.
        return items.size();
    }


    /**
     * Holds the three views of one row, looked up once when the row is inflated. The layout field
     * is the clickable container that bindItemHolder attaches listeners to.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        RelativeLayout layout;

        public ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_bottom_sheet_player);
            icon = itemView.findViewById(R.id.icon_bottom_sheet_player);
            layout = itemView.findViewById(R.id.bottom_sheet_player_layout);
        }
    }

    /**
     * Opens the tag editor for the last played track. It resolves the track's audioList index,
     * then does file work on a background thread, renaming an mpga file to mp3 if needed. It then
     * starts AudioTagActivity for supported extensions and shows the unsupported format dialog
     * otherwise.
     */
    public void openAudioTag() {
        // Nothing happens while the player is already showing its format dialog.
        if (!player.formatDialogShowing) {
            // A negative last played index is clamped to 0, so the first playlist slot is used.
            if (GlobalApp.lastPlayedIndex < 0) {
                GlobalApp.lastPlayedIndex = 0;
            }

            // playlistIndices maps a playlist slot to an index into GlobalApp.audioList. Only a
            // non-negative result goes on.
            final int position = GlobalApp.playlistIndices.get(GlobalApp.lastPlayedIndex);

            if (position >= 0) {
                // The rename, delete and media store work runs off the UI thread. UI work from
                // here goes through runOnUiThread, as in the unsupported branch below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Any metadata fetch or recognition still running is cancelled before the
                        // file is touched.
                        if (GlobalApp.metadataFetcher != null) {
                            GlobalApp.metadataFetcher.cancel();
                        }

                        if (GlobalApp.recognizer != null) {
                            GlobalApp.recognizer.cancel();
                        }

                        AudioModel audio = GlobalApp.audioList.get(position);

                        File fileToDelete = new File(audio.getDataPath());
                        // Splits only at the last dot, so "a.b.mpga" gives ["a.b", "mpga"]. A
                        // path without an extension gives an empty ext, which no supported
                        // format matches.
                        String[] audioExt = audio.getDataPath().split("\\.(?=[^\\.]+$)");
                        String ext = audioExt.length > 1 ? audioExt[1] : "";

                        // "mpga" files are renamed to ".mp3" before tagging
                        if (ext.equalsIgnoreCase("mpga")) {
                            ext = "mp3";
                            String name = audioExt[0];
                            File newFile = new File(name + ".mp3");
                            boolean renamed = fileToDelete.renameTo(newFile);
                            // A failed rename leaves the original file and its media store row in
                            // place.
                            if (renamed && fileToDelete.exists()) {
                                // After a successful rename the old path normally no longer
                                // exists, so this delete runs only if a file is still found there.
                                boolean deleteSuccess = fileToDelete.delete();
                                Log.i("PlayerBottomSheet", "delete file " + deleteSuccess);
                            }

                            Uri collection = Uri.parse("content://media/external/audio/media");
                            ContentResolver contentResolver = player.getContentResolver();

                            if (renamed) {
                                // The media store row removed is the one whose id belongs to
                                // GlobalApp.currentTrack, using the external audio collection URI
                                // above.
                                int deleteSuccess = contentResolver.delete(ContentUris.withAppendedId(collection, GlobalApp.currentTrack.getId()), null, null);
                                Log.i("PlayerBottomSheet", "delete after renaming " + deleteSuccess);
                            }
                            Log.i("PlayerBottomSheet", "rename " + renamed);
                            if (renamed) {

                                // The in-memory entry is pointed at the new path so the tag editor
                                // opens the renamed file.
                                audio.setDataPath(newFile.getAbsolutePath());
                                GlobalApp.audioList.set(position, audio);

                                // Scan requests go out for both paths, so the media scanner
                                // indexes the new file and the old path can drop out of its
                                // records.
                                player.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(newFile))
                                );
                                player.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(fileToDelete))
                                );
                            }

                        }

                        // The check uses the extension after any mpga-to-mp3 change. The tag
                        // activity receives the whole playlist index list and the audioList
                        // position.
                        if (player.supportedFormats.contains(ext)) {

                            Log.i("PlayerBottomSheet", "ext supported");
                            Intent intent = new Intent(player, AudioTagActivity.class);
                            intent.putIntegerArrayListExtra("ProvPlaylist", GlobalApp.playlistIndices);
                            intent.putExtra("position", position);
                            player.startActivity(intent);
                        } else {
                            Log.i("PlayerBottomSheet", "not supported " + ext);
                            // Dialogs must be shown on the UI thread, so the call is posted there
                            // from the worker thread.
                            player.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.showUnsupportedFormatDialog();
                                }
                            });
                        }

                    }
                }).start();
            }
        }
    }

    public void openEqualizer() {

        // The equalizer opens only when GlobalApp.equalizer exists. Otherwise a snackbar shows
        // the audio_fx_not_supported message.
        if (GlobalApp.equalizer != null) {
            Intent equalizerIntent = new Intent(player, EqualizerActivity.class);
            player.startActivity(equalizerIntent);
        } else {
            player.showSnackbar(player.getString(R.string.audio_fx_not_supported));
        }
    }

    /**
     * Builds a text that names the current track's title and artist and the app name, adds heart
     * characters, and ends with an install line built from the package name. It then sends the
     * text with the album art through a system chooser.
     */
    private void shareSong() {

        shareText = "I am listening to " + GlobalApp.currentTrack.getTitle() + " By " + GlobalApp.currentTrack.getArtist() + " on " +
                player.getResources().getString(R.string.app_name) + " Music Player and It's Awesome " + '\u2764' + '\u2764' + '\u2764'
                + "\nLoved It." + '\u2764' + '\u2764' + '\u2764' + "\nInstall Now" +
                "\nhttps://play.google.com/store/apps/details?id=" + player.getPackageName();

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The album art URI is attached as the stream, and the type is set to image/jpeg to match
        // it.
        shareIntent.putExtra(Intent.EXTRA_STREAM, GlobalApp.currentTrack.getAlbumArtUri());
        shareIntent.setType("image/jpeg");
        // Grants read access so the app chosen in the chooser can open the attached album art URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        player.startActivity(Intent.createChooser(shareIntent, "Share Music Via"));
    }


    /**
     * Looks up the current track's artist among the known artists and opens that artist's
     * fragment. If the lookup fails, it dismisses the sheet and shows a styled snackbar instead.
     */
    public void goToArtist() {

        // When detailType is "Artist", the player returns home instead of looking the artist
        // up.
        if (!GlobalApp.detailType.equalsIgnoreCase("Artist")) {
            final int position = GlobalApp.indexOfArtistId(GlobalApp.currentTrack.getArtistId());
            // Any result other than -9999 is used as the position to open. -9999 takes the
            // snackbar branch.
            if (position != -9999) {
                player.openArtistFragment(position);
            } else {
                player.bottomSheetDialog.dismiss();
                final Snackbar snackbar = Snackbar.make(player.coordinatorLayout, "Artist information not Available for " + GlobalApp.currentTrack.getTitle(), Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(player.getResources().getColor(R.color.snackred));
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(player.getResources().getColor(R.color.transparent_black_dark));

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
                params.anchorGravity = Gravity.BOTTOM;
                // The snackbar is anchored to the bottom of toolbar2 inside the coordinator layout
                // instead of sitting at its default place.
                params.setAnchorId(R.id.toolbar2);
                snackBarView.setLayoutParams(params);
                snackbar.show();
            }
        } else {
            player.returnToHome();
        }
    }


    /**
     * Shows only the confirmation snackbar, styled and anchored like the lookup failure snackbars.
     * It does not change the ringtone itself, because the Set As Ringtone click calls
     * player.setAsRingtone() before this.
     */
    public void setAsRingtone() {

        final Snackbar snackbar = Snackbar.make(player.coordinatorLayout, "Phone Ringtone Set To : " + GlobalApp.currentTrack.getTitle(), Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(player.getResources().getColor(R.color.snackred));
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(player.getResources().getColor(R.color.transparent_black_dark));

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
        params.anchorGravity = Gravity.BOTTOM;
        params.setAnchorId(R.id.toolbar2);
        snackBarView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Works like goToArtist, using album ids and the album fragment. -9999 from indexOfAlbumId
     * again leads to the snackbar branch.
     */
    public void goToAlbum() {
        // When detailType is "Album", the player returns home instead of looking the album up.
        if (!GlobalApp.detailType.equalsIgnoreCase("Album")) {
            final int position = GlobalApp.indexOfAlbumId(GlobalApp.currentTrack.getAlbumId());
            if (position != -9999) {
                player.openAlbumFragment(position);
            } else {
                player.bottomSheetDialog.dismiss();
                final Snackbar snackbar = Snackbar.make(player.coordinatorLayout, "Album information not Available for " + GlobalApp.currentTrack.getTitle(), Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(player.getResources().getColor(R.color.snackred));
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(player.getResources().getColor(R.color.transparent_black_dark));

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
                params.anchorGravity = Gravity.BOTTOM;
                params.setAnchorId(R.id.toolbar2);
                snackBarView.setLayoutParams(params);
                snackbar.show();
            }
        } else {
            player.returnToHome();
        }
    }
}

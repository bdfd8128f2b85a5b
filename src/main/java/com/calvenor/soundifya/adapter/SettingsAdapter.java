package com.calvenor.soundifya.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.home.SettingsFragment;
import com.calvenor.soundifya.model.SettingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the settings list, mixing section headings and setting rows in one RecyclerView.
 * Which row shows what is fixed by position, not by data.
 */
public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    SettingsFragment callbacks;
    HomeActivity activity;
    LayoutInflater inflater;

    ArrayList<SettingItem> items;
    ArrayList<String> titles;

    int headingType = 0;
    int contentType = 1;

    /**
     * Builds the three headings and eight setting items once. Subtitles take the GlobalApp
     * settings as they are at construction; the theme and motion sensing dialogs replace their
     * item when a choice is made.
     */
    public SettingsAdapter(SettingsFragment callbacks, HomeActivity activity) {
        this.callbacks = callbacks;
        this.activity = activity;

        // Stays empty if the package lookup fails, so the row then reads just "Version ".
        String appVersion = "";

        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        inflater = activity.getLayoutInflater();

        titles = new ArrayList<>();
        items = new ArrayList<>();

        //Headings
        titles.add(activity.getString(R.string.audio_enhancements));
        titles.add(activity.getString(R.string.player_controls));
        titles.add(activity.getString(R.string.about));


        // colorFeel decides which theme name shows as the subtitle of the Player Theme row.
        String theme = GlobalApp.colorFeel ? activity.getString(R.string.colorfeel) : activity.getString(R.string.dark_theme);

        String sensingType = "Off";

        // GlobalApp.sensorConfig must not be null here. Matching ignores case. Any value other
        // than Tilt, Shake or Off leaves the subtitle as the literal "Off" instead of the
        // localized string.
        if(GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")){
            sensingType = activity.getString(R.string.tilt_back_forth);
        }
        else if(GlobalApp.sensorConfig.equalsIgnoreCase("Shake")){
            sensingType = activity.getString(R.string.shake_to_change);
        }
        else if(GlobalApp.sensorConfig.equalsIgnoreCase("Off")){
            sensingType = activity.getString(R.string.off);
        }

        //Audio Enhancements Section
        items.add(new SettingItem(activity.getString(R.string.equalizer), activity.getString(R.string.equalizer_desc), activity.getString(R.string.audio_enhancements)));

        //Player Controls Section
        items.add(new SettingItem("Player Theme", theme, activity.getString(R.string.player_controls)));
        items.add(new SettingItem("Motion Sensing", sensingType, activity.getString(R.string.player_controls)));
        items.add(new SettingItem("Music Lockscreen", activity.getString(R.string.lockscreen_pref), activity.getString(R.string.player_controls)));
        items.add(new SettingItem("ClearArt", activity.getString(R.string.fetch_cover), activity.getString(R.string.player_controls)));

        //About Section
        items.add(new SettingItem("Version " + appVersion, "", activity.getString(R.string.about)));
        items.add(new SettingItem("Open Source licenses", "", activity.getString(R.string.about)));
        items.add(new SettingItem("Privacy Policy", "", activity.getString(R.string.about)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Any view type other than contentType is inflated as a heading.
        if(viewType == contentType){
            View view = inflater.inflate(R.layout.content_settings, parent, false);
            holder = new ContentViewHolder(view);
        }
        else{
            View view = inflater.inflate(R.layout.settings_heading, parent, false);
            holder = new HeadingViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == headingType) {
            final HeadingViewHolder headingHolder = (HeadingViewHolder) holder;

            LinearLayout.LayoutParams headingParams = (LinearLayout.LayoutParams) headingHolder.headingView.getLayoutParams();

            if(position == 0) {
                // Margins scale with screen size in pixels. With a long side of 1920, the first
                // heading gets 0.050 × 1920 = 96 px above it, and later headings get 57 px (57.6
                // truncated by the cast).
                headingParams.topMargin = (int)(GlobalApp.longSide*0.050);
            }
            else {
                headingParams.topMargin = (int)(GlobalApp.longSide*0.030);
            }

            headingParams.bottomMargin = (int)(GlobalApp.longSide*0.025);

            // With a short side of 1080, 0.060 × 1080 = 64.8 truncates to 64 px on each side.
            // Content rows use the same inset so titles line up with headings.
            headingParams.leftMargin = (int)(GlobalApp.shortSide*0.060);
            headingParams.rightMargin = (int)(GlobalApp.shortSide*0.060);

            headingHolder.headingView.setLayoutParams(headingParams);

            // Heading text is chosen by the same fixed positions as getItemViewType. A heading at
            // any other position keeps whatever text its recycled holder last showed.
            if(position == 0) {
                headingHolder.headingView.setText(titles.get(0));
            }
            else if(position == 2) {
                headingHolder.headingView.setText(titles.get(1));
            }
            else if(position == 7) {
                headingHolder.headingView.setText(titles.get(2));
            }
        }
        else if(holder.getItemViewType() == contentType){
            final ContentViewHolder contentHolder = (ContentViewHolder) holder;

            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) contentHolder.titleView.getLayoutParams();

            titleParams.topMargin = (int)(GlobalApp.longSide*0.015);
            titleParams.bottomMargin = (int)(GlobalApp.longSide*0.005);

            titleParams.leftMargin = (int)(GlobalApp.shortSide*0.060);
            titleParams.rightMargin = (int)(GlobalApp.shortSide*0.060);

            contentHolder.titleView.setLayoutParams(titleParams);

            RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) contentHolder.subtitleView.getLayoutParams();

            subtitleParams.topMargin = (int)(GlobalApp.longSide*0.010);
            subtitleParams.bottomMargin = (int)(GlobalApp.longSide*0.010);

            subtitleParams.leftMargin = (int)(GlobalApp.shortSide*0.060);
            subtitleParams.rightMargin = (int)(GlobalApp.shortSide*0.060);

            contentHolder.subtitleView.setLayoutParams(subtitleParams);

            RelativeLayout.LayoutParams singleTitleParams = (RelativeLayout.LayoutParams) contentHolder.singleTitleView.getLayoutParams();

            singleTitleParams.topMargin = (int)(GlobalApp.longSide*0.020);
            singleTitleParams.bottomMargin = (int)(GlobalApp.longSide*0.020);

            singleTitleParams.leftMargin = (int)(GlobalApp.shortSide*0.060);
            singleTitleParams.rightMargin = (int)(GlobalApp.shortSide*0.060);

            contentHolder.singleTitleView.setLayoutParams(singleTitleParams);

            // A recycled holder may still carry the last row's bottom margin.
            ((RecyclerView.LayoutParams) contentHolder.rootLayout.getLayoutParams()).bottomMargin = 0;

            // Content positions map onto items by skipping the headings before them. Position 1 is
            // item 0, positions 3 to 6 are items 1 to 4, and positions 8 to 10 are items 5 to 7.
            if(position == 1){
                SettingItem item = items.get(0);

                contentHolder.titleView.setText(item.getTitle());
                contentHolder.subtitleView.setText(item.getSubtitle());

                // Holders are recycled between rows, so every bind sets the visibility of all
                // three text views and the switch instead of relying on the layout's defaults.
                contentHolder.singleTitleView.setVisibility(View.GONE);
                contentHolder.titleView.setVisibility(View.VISIBLE);
                contentHolder.subtitleView.setVisibility(View.VISIBLE);

                contentHolder.switchView.setVisibility(View.INVISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null preset reverb is taken to mean audio effects are unavailable. The
                        // equalizer screen opens only when it is set, and a toast is shown
                        // otherwise.
                        if(GlobalApp.equalizer != null){//equalizer supported
                            Intent intent = new Intent(activity, EqualizerActivity.class);
                            activity.startActivity(intent);
                        }
                        else{
                            Toast.makeText(activity, R.string.audio_fx_not_supported, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else if(position == 3){
                SettingItem item = items.get(1);

                contentHolder.titleView.setText(item.getTitle());
                contentHolder.subtitleView.setText(item.getSubtitle());

                contentHolder.switchView.setVisibility(View.GONE);
                contentHolder.singleTitleView.setVisibility(View.GONE);
                contentHolder.titleView.setVisibility(View.VISIBLE);
                contentHolder.subtitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        contentHolder.switchView.performClick();
                    }
                });

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choosePlayerTheme(contentHolder.subtitleView);
                    }
                });
            }
            else if(position == 4){
                SettingItem item = items.get(2);

                contentHolder.titleView.setText(item.getTitle());
                contentHolder.subtitleView.setText(item.getSubtitle());

                contentHolder.switchView.setVisibility(View.GONE);
                contentHolder.singleTitleView.setVisibility(View.GONE);
                contentHolder.titleView.setVisibility(View.VISIBLE);
                contentHolder.subtitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configureMotionSensing(contentHolder.subtitleView);
                    }
                });
            }
            else if(position == 5){
                SettingItem item = items.get(3);

                contentHolder.titleView.setText(item.getTitle());
                contentHolder.subtitleView.setText(item.getSubtitle());

                contentHolder.switchView.setVisibility(View.VISIBLE);
                contentHolder.singleTitleView.setVisibility(View.GONE);
                contentHolder.titleView.setVisibility(View.VISIBLE);
                contentHolder.subtitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping anywhere on the row toggles the switch, which fires its change
                        // listener.
                        contentHolder.switchView.performClick();
                    }
                });

                // The switch shows the current global value each time the row is bound. The
                // listener a recycled holder still carries from another row is dropped first, so
                // setChecked does not write that row's setting.
                contentHolder.switchView.setOnCheckedChangeListener(null);
                contentHolder.switchView.setChecked(GlobalApp.lockScreenControls);

                contentHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                        // The toggle only updates the in-memory global flag.
                        GlobalApp.lockScreenControls = state;
                    }
                });
            }
            else if(position == 6){
                SettingItem item = items.get(4);

                contentHolder.titleView.setText(item.getTitle());
                contentHolder.subtitleView.setText(item.getSubtitle());

                contentHolder.switchView.setVisibility(View.VISIBLE);
                contentHolder.singleTitleView.setVisibility(View.GONE);
                contentHolder.titleView.setVisibility(View.VISIBLE);
                contentHolder.subtitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        contentHolder.switchView.performClick();
                    }
                });

                contentHolder.switchView.setOnCheckedChangeListener(null);
                contentHolder.switchView.setChecked(GlobalApp.clearArt);

                contentHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                        GlobalApp.clearArt = state;
                    }
                });
            }
            else if(position == 8){
                SettingItem item = items.get(5);

                contentHolder.singleTitleView.setText(item.getTitle());
                contentHolder.switchView.setVisibility(View.INVISIBLE);
                contentHolder.titleView.setVisibility(View.GONE);
                contentHolder.subtitleView.setVisibility(View.GONE);
                contentHolder.singleTitleView.setVisibility(View.VISIBLE);

                // An empty listener still replaces the click action a recycled holder carried over
                // from another row, so tapping the version row does nothing.
                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            else if(position == 9){
                SettingItem item = items.get(6);

                contentHolder.singleTitleView.setText(item.getTitle());
                contentHolder.switchView.setVisibility(View.INVISIBLE);
                contentHolder.titleView.setVisibility(View.GONE);
                contentHolder.subtitleView.setVisibility(View.GONE);
                contentHolder.singleTitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLicenses();
                    }
                });
            }
            else if(position == 10){
                SettingItem item = items.get(7);

                contentHolder.singleTitleView.setText(item.getTitle());
                contentHolder.switchView.setVisibility(View.INVISIBLE);
                contentHolder.titleView.setVisibility(View.GONE);
                contentHolder.subtitleView.setVisibility(View.GONE);
                contentHolder.singleTitleView.setVisibility(View.VISIBLE);

                contentHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPrivacyPolicy();
                    }
                });

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) contentHolder.rootLayout.getLayoutParams();

                // Only the last row gets this bottom margin, leaving space after the list ends.
                layoutParams.bottomMargin = (int) (GlobalApp.longSide*0.060);

                contentHolder.rootLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Returns the asset's text read as UTF-8, with one <br> after every line. A missing or
     * unreadable file yields what was read so far, possibly nothing at all. Errors while closing
     * are ignored.
     */
    private String readAsset(String fileName) {
        StringBuilder buf = new StringBuilder();

        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName), "UTF-8"));

            String str;

            while ((str = in.readLine()) != null) {
                // Html.fromHtml collapses plain newlines, so each line ends with a <br> to keep
                // the file's line breaks.
                buf.append(str).append("<br>");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return buf.toString();
    }


    @Override
    public int getItemCount() {
        // Three headings plus eight items give eleven rows, at positions 0 to 10.
        return titles.size()+items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // Headings sit at positions 0, 2 and 7, and every other position is a content row. These
        // positions, the branches in onBindViewHolder and the order of items in the constructor
        // must change together, because a row finds its item only through its fixed position.
        if(position == 0 || position == 2 || position == 7) { //Showing Headings
            viewType = headingType;
        }
        else {
            viewType = contentType;
        }
        return viewType;
    }

    private class HeadingViewHolder extends RecyclerView.ViewHolder{
        TextView headingView;

        public HeadingViewHolder(View itemView) {
            super(itemView);
            headingView = (TextView) itemView.findViewById(R.id.heading_settings);

            // Headings use the activity's regular typeface in bold, while content text uses
            // plainTypeface.
            headingView.setTypeface(activity.regularTypeface, Typeface.BOLD);
        }
    }

    private class ContentViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView singleTitleView;
        TextView subtitleView;
        RelativeLayout rootLayout;
        SwitchCompat switchView;

        public ContentViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title_settings);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_settings);
            singleTitleView = (TextView) itemView.findViewById(R.id.single_title_settings);

            titleView.setTypeface(activity.plainTypeface);
            singleTitleView.setTypeface(activity.plainTypeface);
            subtitleView.setTypeface(activity.plainTypeface);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.content_settings_root);

            switchView = (SwitchCompat) itemView.findViewById(R.id.switch_settings);
        }
    }

    public void showLicenses() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        // Upper-casing with a fixed English locale keeps the title's letters the same under
        // locales with special casing rules.
        builder.setTitle("Open Source Licenses".toUpperCase(Locale.ENGLISH))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);

        final AlertDialog dialog = builder.create();

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The asset is read on a background thread. The dialog is then filled and shown
                // back on the UI thread, since views may only be touched there.
                final String t = readAsset("open-source-licenses.txt");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String linkColor = "#1565C0";
                        String html = "<html><head>\n<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />\n</head><body link=\""+ linkColor + "\">" +t+ "</body></html>";
                        dialog.setMessage(Html.fromHtml(html));
                        // The dialog's views exist only after show(), so the message view and the
                        // positive button are looked up after it. Before that they would be null.
                        dialog.show();

                        if(dialog.findViewById(android.R.id.message) != null){
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            Button buttonOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            buttonOK.setTypeface(activity.regularTypeface, Typeface.BOLD);
                            buttonOK.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                        }
                    }
                });
            }
        });

        thread.start();
    }


    public void showPrivacyPolicy() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        builder.setTitle("Privacy Policy".toUpperCase(Locale.ENGLISH))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);

        final AlertDialog dialog = builder.create();

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String t = readAsset("privacy-policy.txt");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String linkColor = "#1565C0";
                        String html = "<html><head>\n<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />\n</head><body link=\""+ linkColor + "\">" +t+ "</body></html>";
                        dialog.setMessage(Html.fromHtml(html));
                        dialog.show();

                        if(dialog.findViewById(android.R.id.message) != null){
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            Button buttonOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            buttonOK.setTypeface(activity.regularTypeface, Typeface.BOLD);
                            buttonOK.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                        }
                    }
                });
            }
        });

        thread.start();
    }

    private void configureMotionSensing(final TextView textView) {
        final CharSequence[] items = {"Off", "Shake To Forward Song", "Tilt back-forth to change Song"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog's item index decides the stored value: 0 is "Off", 1 is "Shake" and 2
                // is "Tilt". These strings must match what the constructor compares against.
                if(item == 0){
                    GlobalApp.sensorConfig = "Off";
                    textView.setText(R.string.off);
                }
                else if(item == 1){
                    GlobalApp.sensorConfig = "Shake";
                    textView.setText(R.string.shake_to_change);
                }
                else if(item == 2){
                    GlobalApp.sensorConfig = "Tilt";
                    textView.setText(R.string.tilt_back_forth);
                }

                SettingsAdapter.this.items.set(2, new SettingItem(SettingsAdapter.this.items.get(2).getTitle(), textView.getText().toString(), activity.getString(R.string.player_controls)));

                Log.i("MotionSenseFYA", "type " + GlobalApp.sensorConfig);

                dialog.dismiss();
            }
        });

        builder.setTitle("Configure Motion Sensing");
        builder.show();
    }

    private void choosePlayerTheme(final TextView textView) {
        final CharSequence[] items = {"ColorFeel Theme", "Dark Theme"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 selects ColorFeel and index 1 the dark theme, following the order of the
                // items array. The subtitle is updated directly on the tapped row, and in the item
                // that later binds of the row read.
                if(item == 0){
                    GlobalApp.colorFeel = true;

                    textView.setText(R.string.colorfeel);
                }
                else if(item == 1){
                    GlobalApp.colorFeel = false;

                    textView.setText(R.string.dark_theme);
                }
                SettingsAdapter.this.items.set(1, new SettingItem(SettingsAdapter.this.items.get(1).getTitle(), textView.getText().toString(), activity.getString(R.string.player_controls)));

                dialog.dismiss();
            }
        });

        builder.setTitle("Choose Player Theme");
        builder.show();
    }
}

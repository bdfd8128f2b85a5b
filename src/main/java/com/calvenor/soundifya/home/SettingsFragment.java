/*
 * Builds the settings screen. It hides the home activity's track changer below the screen, colours
 * the status bar with the dark primary colour, and fills a toolbar with a bold title and a back
 * button that leads to onBackPressed. The settings rows come from a SettingsAdapter shown in a
 * vertical RecyclerView.
 */
package com.calvenor.soundifya.home;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.adapter.SettingsAdapter;
import com.calvenor.soundifya.activity.HomeActivity;

public class SettingsFragment extends Fragment {
    TextView title;
    ImageView backButton;
    Toolbar toolbar;
    RecyclerView recyclerView;
    HomeActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                activity.trackChangerLayout.getLayoutParams();
        // Uses the same placement as the search screen: topMargin is longSide minus the bar height
        // plus the status bar height, so the bar's bottom lands at the long side plus that height.
        // The translation by its own height below then pushes the bar out of view.
        lp.topMargin = GlobalApp.longSide-lp.height + GlobalApp.statusBarHeight;
        activity.trackChangerLayout.setLayoutParams(lp);
        activity.trackChangerLayout.setTranslationY(lp.height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // setStatusBarColor needs API 21, so older devices keep their existing status bar
            // colour.
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        }
        View v = inflater.inflate(R.layout.settings_frag,container,false);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar_settings);
        title = (TextView) toolbar.findViewById(R.id.toolbarTitleSettings);
        title.setText(getString(R.string.settings));
        title.setTypeface(activity.regularTypeface,Typeface.BOLD);
        backButton = (ImageView) toolbar.findViewById(R.id.back_toolbar_settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        recyclerView = (RecyclerView) v.findViewById(R.id.settings_recyclerview);
        recyclerView.setHasFixedSize(true);
        // Vertical and not reversed, so the rows run top to bottom in adapter order.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        SettingsAdapter adapter = new SettingsAdapter(this,activity);
        recyclerView.setAdapter(adapter);
        return v;
    }
}

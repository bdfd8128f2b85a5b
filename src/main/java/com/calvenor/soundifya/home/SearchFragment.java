/*
 * Builds the search screen. It hides the home activity's track changer below the screen, sets the
 * status bar colour, and sets up a toolbar with a back button, a search field and a two-column
 * grid fed by HomeAdapter. Each edit lowercases the field's text and then either filters the
 * adapter or clears its results, so the grid follows the typing with no separate search step. The
 * back button and the keyboard's search key both hide the keyboard, and the back button then
 * leaves through onBackPressed.
 */
package com.calvenor.soundifya.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.adapter.HomeAdapter;
import com.calvenor.soundifya.activity.HomeActivity;

import java.util.Locale;

public class SearchFragment extends Fragment {

    HomeAdapter adapter;
    RecyclerView recyclerView;
    public EditText searchEditText;
    int spanSize = 2;
    /**
     * These view type codes are compared with adapter.getItemViewType in the span lookup, so they
     * must match the values HomeAdapter returns.
     */
    int typeTrack = 0;
    int typeAlbum = 1;
    int typeArtist = 2;
    int typeHeader = 3;
    Toolbar toolbar;
    ImageView backButton;

    private HomeActivity homeActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        homeActivity = (HomeActivity) getActivity();
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                homeActivity.trackChangerLayout.getLayoutParams();
        // Places the bar's top so that its bottom edge lands at longSide plus the status bar
        // height. With longSide 1920, a bar height of 160 and a 72 px status bar, topMargin is
        // 1832.
        lp.topMargin = GlobalApp.longSide-lp.height + GlobalApp.statusBarHeight;
        homeActivity.trackChangerLayout.setLayoutParams(lp);
        // Shifting the bar down by its own height moves it wholly below that spot, out of view.
        homeActivity.trackChangerLayout.setTranslationY(lp.height);

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();

            window.setStatusBarColor(getResources().getColor(R.color.med_white));

        }



        View v = inflater.inflate(R.layout.search_frag, container, false);
        setUpViews(v,inflater);
        return v;
    }

    private void setUpViews(View v, LayoutInflater inflater) {
        toolbar = (Toolbar) v.findViewById(R.id.toolbar_search);
        // The toolbar gets 10 % of the screen's long side, 192 px for 1920, and this is set before
        // the view is first laid out.
        toolbar.getLayoutParams().height = (int) (0.1*GlobalApp.longSide);
        backButton = (ImageView) v.findViewById(R.id.back_toolbar_search);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                homeActivity.onBackPressed();
            }
        });
        searchEditText = (EditText) v.findViewById(R.id.search_edittext);
        searchEditText.setTypeface(homeActivity.regularTypeface);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false and gets the
                // default handling. Filtering itself happens in the text watcher, not here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                   InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        recyclerView = (RecyclerView) v.findViewById(R.id.search_recyclerview);
        recyclerView.setHasFixedSize(true);
        // Two spans, so a span size of 2 fills a row and 1 takes half of it.
        final GridLayoutManager manager = new GridLayoutManager(getContext(),2);
        adapter = new HomeAdapter(getContext(),inflater,homeActivity,this);
        // This must come before setAdapter, because RecyclerView.Adapter rejects a change to
        // stable ids once an observer is registered.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // Albums take one of the two columns; headers, tracks and artists take a full row. For any
        // other type the value from the previous call is returned, because spanSize is a field.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                if (adapter.getItemViewType(position)==typeTrack){
                    spanSize = 2;
                } else if (adapter.getItemViewType(position)==typeAlbum) {
                    spanSize = 1;
                } else if (adapter.getItemViewType(position)==typeArtist) {
                    spanSize = 2;
                } else if (adapter.getItemViewType(position)==typeHeader) {
                    spanSize = 2;
                }
                return spanSize;
            }
        });
        recyclerView.setLayoutManager(manager);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                // A single character or an empty field clears the results; "ab" and anything
                // longer goes to filter.
                if (text.length()>1){
                    adapter.filter(text);
                } else {
                    adapter.clearResults();
                }
            }
        });
    }
}

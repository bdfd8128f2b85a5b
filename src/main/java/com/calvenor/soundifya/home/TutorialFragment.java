/*
 * Runs the onboarding tutorial inside the home activity as a pager of pageLimit (four) pages, with
 * skip and next buttons and a dot indicator. initViews sizes the pager and buttons from the screen
 * and attaches the adapter. The adapter then builds each page's image, caption and looping demo,
 * and keeps the demos in fields and pageZooms so that onDestroyView can stop them. Each page
 * change fades the background and system bar colours and moves the lit dot. Tapping a page's
 * caption opens a dialog that writes the chosen setting into GlobalApp's static fields.
 * finishTutorial cancels the fades, clears the tutorial flag and hands control back to the
 * activity.
 */
package com.calvenor.soundifya.home;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.transition.Fade;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.animation.FrameZoomAnimator;
import com.calvenor.soundifya.animation.NumberFlipAnimator;
import com.calvenor.soundifya.animation.TiltSensor;

import java.util.ArrayList;

public class TutorialFragment extends Fragment {

    /**
     * Set by casting the host in onCreateView. It is the context for every dialog and the target
     * of navigation in finishTutorial.
     */
    HomeActivity activity;
    ViewPager viewPager;
    LinearLayout dotsLayout;
    RelativeLayout bottomWrapper;
    RelativeLayout rootLayout;
    TextView skipButton;
    TextView nextButton;
    /**
     * Motion demos for page 1. Each field holds the latest demo of its kind, and showMotionDialog
     * stops the current one before it replaces a field.
     */
    NumberFlipAnimator shakeSensor;
    TiltSensor tiltSensor;
    FrameZoomAnimator noMotionSensor;
    // The zoom demos of pages 0, 2 and 3, stopped with the view as the motion demo is.
    private ArrayList<FrameZoomAnimator> pageZooms = new ArrayList<>();
    /**
     * The skip and next click listeners are attached to these containers, not to the skipButton
     * and nextButton labels.
     */
    RelativeLayout skipContainer;
    RelativeLayout nextContainer;

    /**
     * Copied from the adapter's count in setupDots. onPageSelected compares against it to detect
     * the last page.
     */
    private int dotCount;
    private ImageView[] dots;
    /**
     * Pixel size of the default display, read once in initViews. Every height, margin and decode
     * size below is a fraction of these two values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Hold the most recent fades from animateTheme, so the next page change or finishTutorial can
     * cancel them.
     */
    private ObjectAnimator backgroundAnimator;
    private ValueAnimator statusBarAnimator;

    /**
     * Loaded once in initViews and reused for the buttons and every page's text.
     */
    private Typeface boldTypeface;
    private Typeface bodyTypeface;

    /**
     * Serves as the page count returned by getCount, the pager's offscreen limit, and the upper
     * bound in goNext.
     */
    int pageLimit = 4;
    /**
     * Index of the page whose dot is currently lit. It starts at 0 to match the dot lit in
     * setupDots.
     */
    private int currentPage = 0;

    // Darkens each color channel to 90%
    public static int darken (int color) {
        // Each channel is scaled and then truncated. For example, rgb(200, 100, 50) becomes
        // rgb(180, 90, 45). Alpha is dropped, because Color.rgb returns an opaque colour.
        int red  = (int)(Color.red (color) * 0.9);
        int blue = (int)(Color.blue(color) * 0.9);
        int green = (int)(Color.green(color) * 0.9);

        return Color.rgb (red, green, blue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be a HomeActivity. Any other host throws
        // ClassCastException here.
        activity = (HomeActivity) getActivity();
        View rootView = inflater.inflate(R.layout.splash_tutorial, container, false);

        // The pager's selection listener fires only on changes, not for the initial page. So page
        // 0's status colour, and its darkened navigation colour, are applied here to match what
        // animateTheme sets for position 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.tut_home_status));
            activity.getWindow ().setNavigationBarColor (darken(getResources().getColor(R.color.tut_home_status)));
        }

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The demos run until stopped, and the sensor keeps its listener, so they end with the
        // view: when the tutorial is finished or the screen closes.
        if (shakeSensor != null) {
            shakeSensor.stop();
        }
        if (tiltSensor != null) {
            tiltSensor.stop();
        }
        if (noMotionSensor != null) {
            noMotionSensor.stop();
        }
        for (FrameZoomAnimator zoomAnimator : pageZooms) {
            zoomAnimator.stop();
        }
        pageZooms.clear();
    }

    private void initViews (View rootView) {
        // The default display's width and height are in pixels. They drive every size set later in
        // this class.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        boldTypeface = GlobalApp.loadTypeface("Soundifylight.otf", getContext());
        bodyTypeface = GlobalApp.loadTypeface("Lato-Regular_0.ttf", getContext());

        dotsLayout = (LinearLayout) rootView.findViewById(R.id.viewpager_indicator_tut);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.tut_root_one);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_tut);
        // With four pages and a limit of four, every page stays within range of the current one.
        // The pager therefore builds each page once and keeps it, so each page's demo is started
        // only once.
        viewPager.setOffscreenPageLimit(pageLimit);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                animateTheme(position);

                // currentPage still holds the previous index at this point, so the old dot is
                // cleared before currentPage is updated at the end of this method.
                dots[currentPage].setImageResource(R.drawable.viewpager_unselected_dot);
                dots[position].setImageResource(R.drawable.viewpager_selected_dot);

                // On the last page the next button finishes the tutorial
                if (position + 1 == dotCount) {
                    nextButton.setText(R.string.start);
                    // The next listener is replaced on every selection. Without this, the button
                    // would keep calling goNext on the last page, where goNext does nothing.
                    nextContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishTutorial();
                        }
                    });
                    skipContainer.setVisibility(View.GONE);
                } else {
                    skipContainer.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.next);
                    // When the user swipes back from the last page, this restores the skip button
                    // and the plain next behaviour.
                    nextContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goNext();
                        }
                    });
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // These fields are assigned after the page listener is registered. That is fine, because
        // the listener only runs on a later page change.
        skipContainer = (RelativeLayout) rootView.findViewById(R.id.skip_tut_container);
        nextContainer = (RelativeLayout) rootView.findViewById(R.id.next_tut_container);

        bottomWrapper = (RelativeLayout) rootView.findViewById(R.id.bottomWrapperTut);
        skipButton = (TextView) rootView.findViewById(R.id.skip_tut);
        nextButton = (TextView) rootView.findViewById(R.id.next_tut);

        skipButton.setTypeface(boldTypeface, Typeface.BOLD);
        nextButton.setTypeface(boldTypeface, Typeface.BOLD);

        // The pager gets 85% of the height and the bottom bar 15%, with the two button areas
        // slightly inside it. For a 1920 px screen that is 1632, 288 and 268 px.
        viewPager.getLayoutParams().height = (int) (screenHeight * 0.85);
        bottomWrapper.getLayoutParams().height = (int) (screenHeight * 0.15);
        skipContainer.getLayoutParams().height = (int) (screenHeight * 0.14);
        nextContainer.getLayoutParams().height = (int) (screenHeight * 0.14);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        viewPager.setAdapter(adapter);

        // Skip ends the tutorial at once from any page. onPageSelected hides it on the last page.
        skipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        nextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // Runs after the adapter is set so the dot count matches getCount. It must finish before
        // any page change, because onPageSelected indexes into dots.
        setupDots(adapter);
    }

    private void goNext () {
        // With pageLimit 4, the pager advances only from pages 0 to 2. On page 3 the check 3 < 3
        // fails and nothing happens.
        if (viewPager.getCurrentItem() < pageLimit -1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    // Fades the background and system bar colors to the page's colors
    private void animateTheme (int position) {
        // The start colour defaults to the home colour and is replaced below by the root's actual
        // background when that background is a plain colour.
        int from = getResources().getColor(R.color.tut_home);
        int to = getResources().getColor(R.color.tut_home);
        int statusTo = getResources().getColor(R.color.tut_home_status);

        // Positions outside 0 to 3 keep the home colours, because the target values are preset
        // before these checks.
        if (position == 0) {
            to = getResources().getColor(R.color.tut_home);
            statusTo = getResources().getColor(R.color.tut_home_status);
        } else if (position == 1) {
            to = getResources().getColor(R.color.tut_player);
            statusTo = getResources().getColor(R.color.tut_player_status);
        } else if (position == 2) {
            to = getResources().getColor(R.color.tut_sensor);
            statusTo = getResources().getColor(R.color.tut_sensor_status);
        } else if (position == 3) {
            to = getResources().getColor(R.color.tut_lock);
            statusTo = getResources().getColor(R.color.tut_lock_status);
        }

        // Reading the live background colour makes a fade that was cancelled mid-way continue from
        // the colour it reached, not jump back.
        Drawable backgroundDrawable = rootLayout.getBackground();
        if (backgroundDrawable instanceof ColorDrawable) {
            from = ((ColorDrawable) backgroundDrawable).getColor();
        }

        // A new animator is built on every page change. The running ones are cancelled first, so
        // the fields always hold the only fades running, which finishTutorial cancels.
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }
        if (statusBarAnimator != null) {
            statusBarAnimator.cancel();
        }
        // ObjectAnimator drives the "backgroundColor" property through rootLayout's
        // setBackgroundColor. ArgbEvaluator blends the two colours channel by channel.
        backgroundAnimator = ObjectAnimator.ofObject(rootLayout, "backgroundColor",
                new ArgbEvaluator(), from, to);

        // Both fades last 3000 ms, so quick swipes regularly cancel a fade before it ends.
        backgroundAnimator.setDuration(3000);
        backgroundAnimator.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status fade starts from whatever colour the status bar shows now, which may be a
            // value left by a cancelled fade.
            statusBarAnimator = ValueAnimator
                    .ofArgb(getActivity().getWindow().getStatusBarColor(), statusTo)
                    .setDuration(3000);
            statusBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The fade can outlive the fragment's attachment. Once it is detached
                        // getActivity returns null, and the update is skipped instead of throwing.
                        if (getActivity() != null) {
                            getActivity().getWindow().setStatusBarColor
                                    ((int) animator.getAnimatedValue());
                            // The navigation bar follows the status bar at 90% brightness on every
                            // frame, matching the pair set in onCreateView.
                            getActivity().getWindow ().setNavigationBarColor
                                    (darken((int) animator.getAnimatedValue()));
                        }
                    }
                }
            });

            statusBarAnimator.start();
        }
    }

    private void setupDots (TutorialPagerAdapter adapter) {
        // The dot count comes from the adapter, so it always equals pageLimit.
        dotCount = adapter.getCount();
        dots = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(getContext());
            dots[i].setImageResource(R.drawable.viewpager_unselected_dot);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER_VERTICAL;
            // Each dot gets 1.6% of the screen width on both sides. On a 1080 px screen that is 17
            // px, because 17.28 is truncated.
            params.setMargins((int) (screenWidth * 0.016), 0, (int) (screenWidth * 0.016), 0);

            dotsLayout.addView(dots[i], params);
        }

        // Only page 0's dot starts lit, because the pager opens on page 0 and onPageSelected does
        // not run for it.
        dots[0].setImageResource(R.drawable.viewpager_selected_dot);
    }

    /**
     * Builds the pages by position. Each page inflates the same layout and then customises its
     * image, caption, chooser label and demo for that position.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        public TutorialPagerAdapter() {

        }

        @Override
        public int getCount() {
            // Tied to pageLimit, so changing pageLimit changes the page count, the dots and the
            // goNext bound together.
            return pageLimit;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The view is inflated without a parent. It is attached to the pager by hand at the
            // end of this method.
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.tutorial_viewpager_item, null);

            RelativeLayout textLayout = (RelativeLayout) rootView.findViewById(R.id.tut_text_rel);

            final FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.tut_frame);
            final SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.tut_image);
            final TextView chooser = (TextView) rootView.findViewById(R.id.tut_chooser);
            RelativeLayout chooserContainer =
                    (RelativeLayout) rootView.findViewById(R.id.tut_chooser_container);

            chooser.setTypeface(bodyTypeface, Typeface.BOLD);

            TextView text = (TextView) rootView.findViewById(R.id.tut_text);
            text.setTypeface(boldTypeface);

            final TextView frameText = (TextView) rootView.findViewById(R.id.frame_text_tut);

            // Page 0 shows the splash image inside a zooming frame, with the chooser and frame
            // text hidden.
            if (position == 0) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                layoutParams.topMargin = (int) (screenHeight * 0.2);
                layoutParams.bottomMargin = (int) (screenHeight * 0.2);
                image.setLayoutParams(layoutParams);

                frameText.setVisibility(View.GONE);
                chooserContainer.setVisibility(View.GONE);

                // The "res" scheme with a resource id as the path is Fresco's form for loading a
                // bundled drawable.
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.soundifya_splash))
                        .build();

                // The image is a square 30% of the screen width. On a 1080 px screen that is 324
                // by 324 px.
                image.getLayoutParams().height = (int) (screenWidth * 0.3);
                image.getLayoutParams().width = (int) (screenWidth * 0.3);

                // The resize options let Fresco decode the bitmap at the display size rather than
                // at full resolution.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.3),
                                (int) (screenWidth * 0.3)))
                        .build();

                // Passing the old controller lets Fresco reuse it rather than build one from
                // scratch.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(image.getController())
                        .setImageRequest(request)
                        .build();

                image.setController(controller);

                GenericDraweeHierarchy hierarchy = image.getHierarchy();
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                hierarchy.setFadeDuration(200);

                // Registered in pageZooms so onDestroyView can stop it along with the motion
                // demos.
                FrameZoomAnimator zoomAnimator = new FrameZoomAnimator();
                zoomAnimator.start(frame);
                pageZooms.add(zoomAnimator);

                text.setText(R.string.all_new_soundifya);

            } else if (position == 1) {

                // Page 1 shows a phone icon together with a demo of the currently chosen motion
                // mode.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                layoutParams.topMargin = (int) (screenHeight * 0.2);
                layoutParams.bottomMargin = (int) (screenHeight * 0.2);
                image.setLayoutParams(layoutParams);

                image.getLayoutParams().height = (int) (screenWidth * 0.3);
                image.getLayoutParams().width = (int) (screenWidth * 0.3);

                image.setImageResource(R.drawable.ic_phone_iphone_black_24dp);

                // The mode string is matched case-insensitively. If it is none of Shake, Tilt or
                // Off, no demo starts and the chooser keeps the text from the layout.
                if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
                    shakeSensor = new NumberFlipAnimator();
                    shakeSensor.start(frame, frameText);
                    chooser.setText(R.string.shake_to_change);
                } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")) {

                    tiltSensor = new TiltSensor();
                    tiltSensor.start(frame, frameText);
                    chooser.setText(R.string.tilt_back_forth);
                } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Off")) {
                    noMotionSensor = new FrameZoomAnimator();
                    noMotionSensor.start(frame);
                    chooser.setText(R.string.off);
                }

                text.setText(R.string.configure_motion_sensing);
                // Tapping the caption area opens the motion dialog with this page's frame and
                // labels, so a new choice restarts the demo on the same page.
                textLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMotionDialog(frame, frameText, chooser);
                    }
                });
            } else if (position == 2) {

                // Pages 2 and 3 use a smaller top margin and a wider, taller image than pages 0
                // and 1.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                layoutParams.topMargin = (int) (screenHeight * 0.15);
                layoutParams.bottomMargin = (int) (screenHeight * 0.1);
                image.setLayoutParams(layoutParams);

                frameText.setVisibility(View.GONE);

                Uri uri;

                // The preview matches the current GlobalApp.colorFeel value. showThemeDialog swaps
                // it when the user changes the setting.
                if (GlobalApp.colorFeel) {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.colorfeel_theme))
                            .build();

                } else {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.dark_theme))
                            .build();
                }

                // The preview is 75% of the width by 35% of the height. On a 1080 by 1920 screen
                // that is 810 by 672 px.
                image.getLayoutParams().height = (int) (screenHeight * 0.35);
                image.getLayoutParams().width = (int) (screenWidth * 0.75);

                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.75), (int) (screenHeight * 0.35)))
                        .build();

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(image.getController())
                        .setImageRequest(request)
                        .build();

                image.setController(controller);

                GenericDraweeHierarchy hierarchy = image.getHierarchy();
                // All four corners are rounded with a 15 px radius.
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadii(15f, 15f, 15f, 15f);
                hierarchy.setRoundingParams(roundingParams);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                hierarchy.setFadeDuration(200);

                FrameZoomAnimator zoomAnimator = new FrameZoomAnimator();
                zoomAnimator.start(frame);
                pageZooms.add(zoomAnimator);

                text.setText(R.string.choose_player_theme);

                // The chooser label is set from the same flag as the image, so the two start in
                // agreement.
                if (GlobalApp.colorFeel == true) {
                    chooser.setText(R.string.colorfeel);
                } else {
                    chooser.setText(R.string.dark_theme);
                }

                // The dialog receives this page's image and label so it can update them in place.
                textLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showThemeDialog(image, chooser);
                    }
                });

            } else if (position == 3) {
                // Page 3 mirrors page 2, with GlobalApp.lockScreenControls choosing both the
                // preview and the label.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                layoutParams.topMargin = (int) (screenHeight * 0.15);
                layoutParams.bottomMargin = (int) (screenHeight * 0.1);
                image.setLayoutParams(layoutParams);

                frameText.setVisibility(View.GONE);

                Uri uri;

                // True shows the lockscreen-on preview, and false shows the lockscreen-off one.
                if (GlobalApp.lockScreenControls) {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.lockscreen_on))
                            .build();

                } else {
                    uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.lockscreen_off))
                            .build();
                }

                image.getLayoutParams().height = (int) (screenHeight * 0.35);
                image.getLayoutParams().width = (int) (screenWidth * 0.75);

                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.75), (int) (screenHeight * 0.35)))
                        .build();

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(image.getController())
                        .setImageRequest(request)
                        .build();

                image.setController(controller);

                GenericDraweeHierarchy hierarchy = image.getHierarchy();
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setCornersRadii(15f, 15f, 15f, 15f);
                hierarchy.setRoundingParams(roundingParams);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                hierarchy.setFadeDuration(200);

                FrameZoomAnimator zoomAnimator = new FrameZoomAnimator();
                zoomAnimator.start(frame);
                pageZooms.add(zoomAnimator);

                text.setText(R.string.show_player_lockscreen);

                if (GlobalApp.lockScreenControls == true) {
                    chooser.setText(R.string.lockscreen_on);
                } else {
                    chooser.setText(R.string.lockscreen_off);
                }

                // Tapping the caption lets the user flip the lockscreen setting.
                // showLockscreenDialog updates the preview and label.
                textLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLockscreenDialog(image, chooser);
                    }
                });
            }

            // The page is tagged with its position and inserted at index 0 of the pager.
            rootView.setTag(position);
            container.addView(rootView, 0);

            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached here. The demos started for the page keep their references
            // in the fragment's fields.
            container.removeView((View) object);
        }
    }

    private void showMotionDialog(final FrameLayout frame, final TextView text, final TextView chooser) {
        // The item order matters: index 0 maps to "Off", 1 to "Shake" and 2 to "Tilt", the same
        // strings instantiateItem checks.
        final CharSequence[] items = {"Off", "Shake To Forward Song", "Tilt back-forth to change Song"};
        // The activity, not the fragment, supplies the dialog context, themed with the app's alert
        // style.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Stop the running demo before starting the selected one
                if (item == 0) {

                    // The running demo is the one that matches the stored mode, so that demo is
                    // stopped before the mode changes.
                    if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
                        if (shakeSensor != null) {
                            shakeSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")) {
                        if (tiltSensor != null) {
                            tiltSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Off")) {
                        if (noMotionSensor != null) {
                            noMotionSensor.stop();
                        }
                    }

                    // The frame text is returned to zero horizontal offset before the zoom demo
                    // takes over the frame.
                    text.setTranslationX(0);
                    // The mode is written globally, so the rest of the app sees the new choice.
                    GlobalApp.sensorConfig = "Off";

                    // A new zoom animator replaces the field, so onDestroyView stops the demo that
                    // is now running.
                    noMotionSensor = new FrameZoomAnimator();
                    noMotionSensor.start(frame);

                    chooser.setText(R.string.off);
                } else if (item == 1) {

                    if (GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")) {
                        if (tiltSensor != null) {
                            tiltSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Off")) {
                        if (noMotionSensor != null) {
                            noMotionSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
                        if (shakeSensor != null) {
                            shakeSensor.stop();
                        }
                    }

                    // The mode is recorded before the new demo starts. A later dialog choice will
                    // then stop this shake demo.
                    GlobalApp.sensorConfig = "Shake";

                    // The flip demo animates both the frame and its text, unlike the zoom demo.
                    shakeSensor = new NumberFlipAnimator();
                    shakeSensor.start(frame, text);

                    chooser.setText(R.string.shake_to_change);
                } else if (item == 2) {

                    if (GlobalApp.sensorConfig.equalsIgnoreCase("Shake")) {
                        if (shakeSensor != null) {
                            shakeSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Off")) {
                        if (noMotionSensor != null) {
                            noMotionSensor.stop();
                        }
                    } else if (GlobalApp.sensorConfig.equalsIgnoreCase("Tilt")) {
                        if (tiltSensor != null) {
                            tiltSensor.stop();
                        }
                    }

                    // Like the other branches, the stored mode names the demo that a later choice
                    // must stop.
                    GlobalApp.sensorConfig = "Tilt";

                    tiltSensor = new TiltSensor();
                    tiltSensor.start(frame, text);

                    chooser.setText(R.string.tilt_back_forth);
                }

                // Logs the resulting mode. If the dialog closed without one of the three indices,
                // this is the unchanged mode.
                Log.i ("MotionSenseFYA", "type "+GlobalApp.sensorConfig);

                dialog.dismiss();
            }
        });

        builder.setTitle("Configure Motion Sensing");
        // Any exception from showing the dialog is printed, and the tutorial continues without the
        // dialog.
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showLockscreenDialog(final SimpleDraweeView image, final TextView chooser) {
        // Index 0 turns the lockscreen player off and index 1 turns it on.
        final CharSequence[] items = {"Lockscreen Player Off", "Lockscreen Player On"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    // The flag is stored globally and the label and preview are updated to match
                    // it.
                    GlobalApp.lockScreenControls = false;
                    chooser.setText(R.string.lockscreen_off);

                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.lockscreen_off))
                            .build();

                    // setImageURI swaps the drawee's image for the off preview.
                    image.setImageURI(uri);

                } else if (item == 1) {
                    GlobalApp.lockScreenControls = true;
                    chooser.setText(R.string.lockscreen_on);

                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.lockscreen_on))
                            .build();

                    image.setImageURI(uri);
                }

                dialog.dismiss();
            }
        });

        builder.setTitle("Configure Lockscreen Player");
        builder.show();
    }

    private void showThemeDialog(final SimpleDraweeView image, final TextView chooser) {
        // Index 0 selects ColorFeel and index 1 selects the dark theme, the same flag page 2
        // reads.
        final CharSequence[] items = {"ColorFeel Theme", "Dark Theme"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The flag is stored globally and the page 2 preview and label are updated to
                    // match it.
                    GlobalApp.colorFeel = true;
                    chooser.setText(R.string.colorfeel);

                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.colorfeel_theme))
                            .build();

                    // setImageURI replaces the preview with the ColorFeel theme image.
                    image.setImageURI(uri);

                } else if (item == 1) {
                    GlobalApp.colorFeel = false;
                    chooser.setText(R.string.dark_theme);

                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.dark_theme))
                            .build();

                    image.setImageURI(uri);
                }

                dialog.dismiss();
            }
        });

        builder.setTitle("Choose Player Theme");
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the tutorial. It notifies the app and clears the flag, stops the color fades so they no
     * longer repaint the system bars, then navigates. A pending sync goes to the track changer,
     * an initialized app goes home, and otherwise the activity's container is replaced with a SplashFragment.
     */
    public void finishTutorial () {

        // The null check lets the tutorial finish without touching the rate timer when no app
        // instance is set.
        if (GlobalApp.instance != null) {
            GlobalApp.instance.resetRateTimer();
        }

        // Cleared before navigating, so the tutorial is marked done no matter which screen
        // follows.
        GlobalApp.showTutorial = false;

        // Once cancelled, these fades stop rewriting the system bar colours and the background
        // after the tutorial has left the screen.
        if (statusBarAnimator != null) {
            statusBarAnimator.cancel();
        }

        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }

        // tutorialFromHome is consumed here: it is reset to false before the track changer is shown.
        if (!GlobalApp.tutorialFromHome) {

            // When the app is already initialized, the home screen is shown directly.
            if (GlobalApp.appInitialized) {
                activity.showHomeFragment();
            } else {
                FragmentTransaction fragmentTransaction =
                        activity.getSupportFragmentManager().beginTransaction();

                // The new splash fragment is stored on the activity so the activity keeps a
                // reference to it.
                activity.splashFragment = new SplashFragment();

                // On Lollipop and later the fragments fade. On older versions the transaction uses
                // custom animations instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.splashFragment.setExitTransition(new Fade());
                    activity.splashFragment.setEnterTransition(new Fade());
                } else {
                    // Only the enter and pop-enter animations are set. The exit slots are 0, so
                    // they have no animation.
                    fragmentTransaction.setCustomAnimations(R.anim.frag_open, 0, R.anim.frag_open_reenter, 0);
                }

                // The splash fragment takes this fragment's place in the home container.
                fragmentTransaction.replace(R.id.homeContainer, activity.splashFragment);

                fragmentTransaction.commit();
            }
        } else {
            GlobalApp.tutorialFromHome = false;
            activity.showTrackChanger();
        }
    }
}

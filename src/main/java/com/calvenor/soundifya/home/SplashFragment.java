/*
 * Builds the splash screen and runs its animations. onCreateView lets the layout draw behind
 * transparent system bars and sizes the logo, spinning disc, turntable frame and texts as
 * fractions of the screen size. It then loads the logo through Fresco at its on-screen size and
 * starts the gradient cycle, the disc spin and the logo zoom. Other code later calls either
 * showEmptyLibrary, which fades out the turntable and shows an empty-library message, or
 * startIntro. startIntro stops the gradient, fades the turntable, shows the feel_the_music string
 * and then has the home activity set up its track changer. Both reuse one text view and rely on
 * views and sizes stored in onCreateView.
 */
package com.calvenor.soundifya.home;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.animation.BackgroundCycler;
import com.calvenor.soundifya.animation.ImageZoomAnimator;
import com.calvenor.soundifya.animation.SpinPulseAnimator;

public class SplashFragment extends Fragment {


    HomeActivity homeActivity;
    ImageView discView;
    SimpleDraweeView logoView;
    /**
     * The display size in pixels is read once in onCreateView; showFeelTheMusic reuses the height
     * for its text margin.
     */
    public int screenWidth, screenHeight;
    RelativeLayout gradientLayout;
    private BackgroundCycler gradientAnimator;
    TextView emptyLibraryText;
    TextView appNameView;

    FrameLayout turntableFrame;
    /**
     * Starts false and turns true only through markFinished; it is public so other code can read
     * it.
     */
    public boolean finished = false;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        homeActivity = (HomeActivity) getActivity();

        View v= inflater.inflate(R.layout.splash_screen,container,false);
        // The translucent flags are added on API 19 alone. From 19 up, the stable fullscreen
        // layout lets content draw beneath the status bar, and from 21 the bars are coloured
        // transparent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = homeActivity.getWindow();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.setStatusBarColor(getResources().getColor(R.color.transparent));
                // setSystemUiVisibility replaces the previous value, so the stable and fullscreen
                // layout flags are set again with LAYOUT_HIDE_NAVIGATION.
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                w.setNavigationBarColor(getResources().getColor(R.color.transparent));
            }

        }

        gradientLayout = (RelativeLayout) v.findViewById(R.id.splash_grad);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // On a 1080 x 1920 display the logo is 216 px square with a 288 px top margin and the
        // turntable is 960 px high. The disc is 259 px square with a 384 px top margin.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        logoView = (SimpleDraweeView) v.findViewById(R.id.splash_logo);
        logoView.getLayoutParams().height = (int) (0.2*screenWidth);
        logoView.getLayoutParams().width = (int) (0.2*screenWidth);
        emptyLibraryText = (TextView) v.findViewById(R.id.empty_library_text);
        // These are the same params whose size was just set, so one setLayoutParams applies both
        // the size and the margin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        lp.topMargin = (int) (0.15*screenHeight);
        logoView.setLayoutParams(lp);

        turntableFrame = (FrameLayout) v.findViewById(R.id.turntableFrame);
        turntableFrame.getLayoutParams().height = (int) (0.5*screenHeight);
        discView = (ImageView) v.findViewById(R.id.disc_splash_screen);
        discView.getLayoutParams().height = (int) (0.24*screenWidth);
        discView.getLayoutParams().width = (int) (0.24*screenWidth);
        FrameLayout.LayoutParams flp =(FrameLayout.LayoutParams) discView.getLayoutParams();
        flp.topMargin = (int) (0.2*screenHeight);
        discView.setLayoutParams(flp);

        new SpinPulseAnimator().start(discView,SplashFragment.this);

        appNameView = (TextView) v.findViewById(R.id.text_logo_splash);

        appNameView.setText(getString(R.string.app_name));
        // The app name and the message below both use the activity's regular typeface in bold.
        appNameView.setTypeface(homeActivity.regularTypeface, Typeface.BOLD);
        RelativeLayout.LayoutParams textLP = (RelativeLayout.LayoutParams) appNameView.getLayoutParams();
        textLP.bottomMargin = (int) (0.1*screenHeight);
        appNameView.setLayoutParams(textLP);

        emptyLibraryText.setTypeface(homeActivity.regularTypeface,Typeface.BOLD);
        // showEmptyLibrary makes this view visible with this text; showFeelTheMusic later replaces
        // the text.
        emptyLibraryText.setText("Whoops! Seems like Song Library is Empty.\nAdd Some Songs and get back here");
        RelativeLayout.LayoutParams emptyText_lp = (RelativeLayout.LayoutParams) emptyLibraryText.getLayoutParams();
        emptyText_lp.topMargin = (int) (0.15*screenHeight);
        emptyText_lp.leftMargin = (int) (0.05*screenWidth);
        emptyText_lp.rightMargin = (int) (0.05*screenWidth);
        emptyLibraryText.setLayoutParams(emptyText_lp);

        // A res URI whose path is the drawable's resource id, which is the form Fresco uses for
        // app resources.
        Uri logoUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.soundifya_splash))
                .build();
        // The decode is resized to the logo's on-screen size, 20 % of the width, rather than the
        // drawable's full size.
        int logoSize = (int) (screenWidth*0.2);
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(logoUri)
                .setResizeOptions(new ResizeOptions(logoSize, logoSize))
                .build();
        DraweeController logoController = Fresco.newDraweeControllerBuilder()
                .setOldController(logoView.getController())
                .setImageRequest(request)
                .build();
        logoView.setController(logoController);

        int gradientArr[] = {R.drawable.gradient_3,R.drawable.gradient_2,R.drawable.gradient_1};
        gradientAnimator =
                new BackgroundCycler(gradientLayout,gradientArr);
        // Of the methods here, only startIntro stops this cycler.
        gradientAnimator.start();

        new ImageZoomAnimator().start(logoView);


        return v;
    }


    public void showEmptyLibrary() {
        // The null check covers a call made before onCreateView has built the views. The turntable
        // fades out over 1500 ms; then the message, with its alpha reset to 0 first, fades in over
        // 500 ms.
        if (turntableFrame!=null){
            System.out.println("Empty Library");
            turntableFrame.animate().alpha(0.0f).setDuration(1500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (emptyLibraryText!=null){
                        emptyLibraryText.setVisibility(View.VISIBLE);
                        emptyLibraryText.setAlpha(0.0f);
                        emptyLibraryText.animate().alpha(1.0f).setDuration(500);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public void markFinished(){
        finished = true;
    }
    /**
     * onCreateView must have run first, because gradientAnimator and the views are set there.
     */
    public void startIntro() {
        gradientAnimator.stop();
        showFeelTheMusic();

    }

    public void showFeelTheMusic() {
        // The turntable fades out over 250 ms, then the text view is reused. It gets new text, 30
        // sp size and a top margin of 25 % of the height (480 px on a 1920 px screen), and fades
        // in over 250 ms. Only when that fade ends does the home activity set up the track
        // changer.
        turntableFrame.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
             emptyLibraryText.setText(R.string.feel_the_music);
                emptyLibraryText.setAlpha(0.0f);
                RelativeLayout.LayoutParams txt_lp = (RelativeLayout.LayoutParams) emptyLibraryText.getLayoutParams();
                txt_lp.topMargin = (int) (0.25*screenHeight);
                emptyLibraryText.setLayoutParams(txt_lp);
                emptyLibraryText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                emptyLibraryText.setVisibility(View.VISIBLE);
                emptyLibraryText.animate().alpha(1.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        homeActivity.setupTrackChanger();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
}

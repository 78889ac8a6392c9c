/*
 * Shows the first-run screen, which waits behind a privacy policy dialog until the user accepts
 * it, then continues in startFillr. startFillr sends an intro analytics event and picks one route:
 * hand off to a browser, the PIN screen, signup, or the intro animation. The animation is a chain
 * of fade-ins over views numbered 0 to 10 by getView, each step started from the previous step's
 * listener. One second after the forward chain ends, a fade-out runs from 10 back to 0. The end of
 * the logo's fade-out opens the PIN or signup screen.
 */
package com.quatalor.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.BuildConfig;
import com.quatalor.R;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.BaseActivity;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.PrivacyPolicyDialog;

public class IntroActivity extends BaseActivity {

    ImageView logo;

    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textView5;

    LinearLayout txtBox1;
    LinearLayout txtBox2;
    LinearLayout txtBox3;
    LinearLayout txtBox4;
    LinearLayout txtBox5;
    /**
     * Set at the end of every intro fade, so a later call to startFillr skips the animation and
     * goes straight to signup.
     */
    private boolean hasShownIntro = false;

    private PrivacyPolicyDialog privacyPolicyDialog;

    @Override
    public void onInitView() {
        setContentView(R.layout.f_intro_animation_activity);
        logo = (ImageView) findViewById(R.id.f_intro_logo);

        textView1 = (TextView) findViewById(R.id.txt_1);
        textView2 = (TextView) findViewById(R.id.txt_2);
        textView3 = (TextView) findViewById(R.id.txt_3);
        textView4 = (TextView) findViewById(R.id.txt_4);
        textView5 = (TextView) findViewById(R.id.txt_5);

        txtBox1 = (LinearLayout) findViewById(R.id.txt_box_1);
        txtBox2 = (LinearLayout) findViewById(R.id.txt_box_2);
        txtBox3 = (LinearLayout) findViewById(R.id.txt_box_3);
        txtBox4 = (LinearLayout) findViewById(R.id.txt_box_4);
        txtBox5 = (LinearLayout) findViewById(R.id.txt_box_5);


        privacyPolicyDialog = new PrivacyPolicyDialog();

        // Until acceptance is stored, the dialog's listener decides whether startFillr runs at
        // all.
        if(!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this)){
            privacyPolicyDialog.showDialogForPrivacyPolicy(this, dialogClickListener);
        } else {
            startFillr();
        }
    }

    /**
     * Positive stores acceptance before continuing, so the dialog is not shown again on later
     * launches; negative closes the screen; any other button does nothing. Being a field
     * initializer, it exists before onInitView passes it to the dialog.
     */
    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    PrivacyPolicyDialog.markedPrivacyPolicyAsRead(IntroActivity.this);
                    dialog.dismiss();
                    startFillr();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };

    private void startFillr() {

        FontUtility font = FontUtility.getInstance();
        font.setCustomFont(IntroActivity.this, FontUtility.FONT_TYPE.KOHINOOR, true,textView1,textView2,textView3,textView4,textView5);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Intro Screen");
        event.setCategory("SIGN_UP");
        event.setAction("LOGIN");
        event.setLabel("Intro Screen");
        event.setAppVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsService analyticsService = FillrAnalyticsServiceBuilder.build();
        analyticsService.sendEvent(IntroActivity.this, event);

        // The browser check runs only when no PIN is set, because of short-circuit evaluation;
        // this matters because the check itself starts the browser.
        if(!preferenceStore.hasPinSetup() && checkIfLaunchingFromBrowser()){
            finish();
        } else if(preferenceStore.hasPinSetup()){
            startActivity(new Intent(IntroActivity.this,PinActivity.class));
            finish();
        } else if(hasShownIntro){
            startActivity(new Intent(IntroActivity.this,SignupActivity.class));
            finish();
        } else {
            processPreAnimation(logo,0,false);
        }
    }

    /**
     * Returns true only if a browser package name is known, that package is installed, and it has
     * a launch intent, which is then started. The analytics send and clipboard write happen before
     * the launch intent is checked for null, so they also run when false is returned.
     */
    private boolean checkIfLaunchingFromBrowser(){
        String browserPackageName = getBrowserName();
        if (browserPackageName != null){
            boolean hasBrowser = GeneralUtilities.isPackageInstalled(browserPackageName,this);
            if(hasBrowser){
                sendAnalytics();
                Intent i = getPackageManager().getLaunchIntentForPackage(browserPackageName);
                setClipboardData("com.quatalor.triggerautofill","com.quatalor.load.yes");
                if(i != null ){
                    startActivity(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a second copy of the intro event, tagged with the developer key, and only when that
     * key is non-blank. Any exception is reported to Bugsnag rather than stopping the browser
     * hand-off.
     */
    private void sendAnalytics(){
        try {
            String developerKey = getDeveloperKey();
            if (developerKey != null && !developerKey.trim().equals("")) {

                AnalyticsEvent event = new AnalyticsEvent();
                event.setScreen("Intro Screen");
                event.setCategory("SIGN_UP");
                event.setAction("LOGIN");
                event.setLabel("Intro Screen");
                event.setAppVersion(BuildConfig.VERSION_NAME);
                FillrAnalyticsService analyticsService = FillrAnalyticsServiceBuilder.build();
                analyticsService.setDevKey(developerKey);
                analyticsService.sendEvent(IntroActivity.this, event);
            }
        }catch (Exception e){
            Bugsnag.notify(e);
        }
    }

    /* Fade in / fade out animation for one intro view */
    private AlphaAnimation getAnimation(int index, boolean isInReverse, View view) {
        AlphaAnimation alphaAnimation;
        // Fading in makes the view visible first; fading out relies on the alpha kept by
        // setFillAfter.
        if (isInReverse) {
            alphaAnimation = new AlphaAnimation(1f, 0f);
        } else {
            view.setVisibility(View.VISIBLE);
            alphaAnimation = new AlphaAnimation(0f, 1f);
        }
        // The text views (6 to 10) fade in over 200 ms and the other views over 100 ms; on the way
        // out, only indexes 8 to 10 take 200 ms.
        if((index > 5 && !isInReverse)||(index >7 && isInReverse)){
            alphaAnimation.setDuration(200);
        }else{
            alphaAnimation.setDuration(100);
        }
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    private void processPreAnimation(final View view, final int index, final boolean isInReverse) {
        // 11 is one past the last view; it is reached when view 10 finishes fading in, so the
        // reverse pass is scheduled one second later.
        if (index == 11) {
            // The Handler is bound to the calling thread's looper; animation callbacks arrive on
            // the UI thread, so the runnable runs there.
            Handler myHandler = new Handler();
            myHandler.postDelayed(reverseAnimationRunnable, 1000);
        }

        // getView returns null outside 0 to 10; that null ends a chain, as at 11 going forward and
        // -1 going back.
        if (view != null) {
            AlphaAnimation alphaAnimation = getAnimation(index, isInReverse, view);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                boolean isOnStart = false;

                @Override
                public void onAnimationStart(Animation animation) {
                    // When box 5 starts, text view 6 starts with it, so the last box and the first
                    // text fade in together. isOnStart records this, so the end of box 5 does not
                    // start view 6 a second time.
                    if (index + 1 == 6 && !isInReverse) {
                        isOnStart = true;
                        processPreAnimation(getView(index + 1), index + 1, false);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hasShownIntro = true;
                    // The logo's fade-out is the last reverse step, so the intro finishes here by
                    // opening the PIN or signup screen.
                    if (index == 0 && isInReverse) {
                        if(preferenceStore.hasPinSetup()){
                            startActivity(new Intent(IntroActivity.this,PinActivity.class));
                            finish();
                        }else {
                            startActivity(new Intent(IntroActivity.this, SignupActivity.class));
                            finish();
                        }
                    }
                    if (isInReverse) {
                        // At index 0 this asks for view -1, which is null, so the reverse chain
                        // stops.
                        if (index >= 0) {
                            processPreAnimation(getView(index - 1), index - 1, true);
                        }
                    } else {
                        // Each fade-in starts the next one when it ends, unless it already started
                        // it on start. For example, 4 ends and starts 5; 5 starts and launches 6;
                        // 6 ends and starts 7.
                        if (!isOnStart) {
                            processPreAnimation(getView(index + 1), index + 1, false);
                        }
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(alphaAnimation);
        }

    }

    /**
     * Fixes the order of the animation: logo 0, boxes 1 to 5, text views 6 to 10. Any other index
     * yields null.
     */
    private View getView(int index) {
        View returnView = null;
        switch (index) {
            case 0:
                returnView = logo;
                break;
            case 1:
                returnView = txtBox1;
                break;
            case 2:
                returnView = txtBox2;
                break;
            case 3:
                returnView = txtBox3;
                break;
            case 4:
                returnView = txtBox4;
                break;
            case 5:
                returnView = txtBox5;
                break;
            case 6:
                returnView = textView1;
                break;
            case 7:
                returnView = textView2;
                break;
            case 8:
                returnView = textView3;
                break;
            case 9:
                returnView = textView4;
                break;
            case 10:
                returnView = textView5;
                break;
            default:
                break;
        }
        return returnView;
    }

    /**
     * Starts the reverse pass from the last view, 10, and works back down to the logo.
     */
    Runnable reverseAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            processPreAnimation(getView(10), 10, true);

        }
    };


}

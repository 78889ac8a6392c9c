/*
 * Drives a fixed progress animation on a group of progress bars held inside a given view.
 * initProgressbars looks up the child bars and passes two of them to startAnimation.
 * startAnimation runs a three-second ValueAnimator that pushes integer progress values into one
 * bar.
 */
package com.quatalor.embedded.browsersdk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quatalor.core.R;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class FEAnimations {

    private View mProgressbar;

    public FEAnimations(View progressbar){
        mProgressbar = progressbar;
    }

    public void initProgressbars(){
        // Only a LinearLayout container is searched for the child bars; any other view leaves
        // every bar untouched.
        if(mProgressbar instanceof LinearLayout) {
            final ProgressBar progbarOne = (ProgressBar) mProgressbar.findViewById(R.id.progbar_one);
            final ProgressBar progbar2 = (ProgressBar) mProgressbar.findViewById(R.id.progbar_two);
            final ProgressBar progbar3 = (ProgressBar) mProgressbar.findViewById(R.id.progbar_three);

            progbarOne.setProgress(0);
            progbarOne.setMax(100);

            startAnimation(progbarOne, 100, false);
            startAnimation(progbar3, 100, true);
        }
    }

    private void startAnimation(final ProgressBar progBar, int max, final boolean bothAnimations){
        ValueAnimator animation = new ValueAnimator();
        animation.setObjectValues(0, max);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();

                progBar.setProgress(animatedValue);
                // For the bar started with bothAnimations true, the bar turns indeterminate once
                // progress passes 50 and stays determinate at 50 or below.
                if(bothAnimations){
                    if(animatedValue > 50){
                        progBar.setIndeterminate(true);
                    }else {
                        progBar.setIndeterminate(false);
                    }
                }
            }
        });
        animation.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Interpolates from zero rather than from startValue, which gives the same result
                // here because every call starts at 0; for example, fraction 0.5 with max 100
                // gives 50.
                return Math.round((endValue-startValue) * fraction);
            }
        });
        animation.setDuration(3000);
        animation.start();
    }
}

/*
 * Computes the home dashboard figures and animates them into the given views. The figures are
 * profile completion as a percentage of the schema's fields, the count of stored form fills, and
 * the total characters of all filled values. setFormsFilledKeyStrokes and setProfileProgress only
 * query data and keep the views, so they can run off the UI thread. animateViews, called
 * afterwards on the UI thread, counts each view up from 0. The last figures live in static fields
 * shared by every instance, so views animate only when a figure changed since the previous run or
 * since resetCount.
 */
package com.quatalor.home;

import android.app.Activity;
import android.widget.TextView;

import com.quatalor.core.analytics.app.FillrHomeScreenAnalytics;
import com.quatalor.core.customviews.ArcProgress;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

public class DashboardCalculation {

    /**
     * Static, so these outlive each instance; a new instance compares against the figures the
     * previous one recorded.
     */
    private static int PROFILE_PROGRESS = 0,
            FORMS_FILLED = 0,
            KEYSTROKES_SAVED = 0;

    private Activity mActivity = null;
    private Schema mSchema = null;
    private ProfileStore mProfileStore = null;
    private ArcProgress mProgressBar = null;
    private TextView mTxtKeystrokes = null,
            mTxtFormsFilled = null;

    private FormPopHelper mFormPopHelper;
    /**
     * Set when any figure differs from its recorded value; animateViews clears it after one run.
     */
    private boolean shouldAnimate = false;

    public DashboardCalculation(Activity context, Schema schema, ProfileStore profileStore) {
        mActivity = context;
        mSchema = schema;
        mProfileStore = profileStore;

        // Each helper taken here is handed back by release(), which the home fragment calls from
        // onDestroy.
        mFormPopHelper = OpenHelperManager.getHelper(mActivity, FormPopHelper.class);
    }

    /**
     * Releases the database helper taken when this calculation was created.
     */
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    public synchronized int getProfileCompleteProg() {
        int retVal = 0;
        if (mSchema != null && mProfileStore != null) {
            int total = mSchema.getTotalCountFields();
            int profileFilledCount = mProfileStore.getProfileDataCount(mSchema);
            // Integer percentage, truncated: 12 of 40 fields gives 1200 / 40 = 30. Expects a
            // positive total.
            retVal = profileFilledCount * 100 / total;
        }
        return retVal;
    }

    /**
     * Set the progress
     *
     * @param progressBar
     */
    public synchronized void setProfileProgress(ArcProgress progressBar) {
        this.mProgressBar = progressBar;
        int prog = getProfileCompleteProg();
        // Caps at 100 in case the filled count exceeds the schema's total.
        if (prog >= 100) {
            prog = 100;
        }
        if (PROFILE_PROGRESS != prog) {
            shouldAnimate = true;
            PROFILE_PROGRESS = prog;
        }
    }

    public int getNumFormsFilled() {
        int retVal = 0;
        if (mFormPopHelper != null) {
            try {
                // Loads every stored FormPop and keeps only the count; on SQLException the trace
                // is printed and 0 is returned.
                List<FormPop> formPops = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
                retVal = formPops.size();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Set the number of forms and calculate keystrokes
     *
     * @param txtKeystrokes
     * @param txtFormsFilled
     */
    public void setFormsFilledKeyStrokes(TextView txtKeystrokes, TextView txtFormsFilled) throws SQLException {
        this.mTxtKeystrokes = txtKeystrokes;
        this.mTxtFormsFilled = txtFormsFilled;
        int formsFilledCount = 0,
                keystrokes = 0;
        // Unlike getNumFormsFilled, a SQLException here propagates to the caller.
        if (mFormPopHelper != null) {
            List<FormPop> formPops = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
            formsFilledCount = formPops.size();
            for (FormPop entry : formPops) {
                LinkedHashMap<String, String> values = entry.getFields(mActivity);
                if (values != null) {
                    for (Map.Entry<String, String> field : values.entrySet()) {
                        // Each value is reduced by Element.extractFieldValue and its length
                        // counted. For example, a form with values "Ann" and "Smith" adds 3 + 5 =
                        // 8, while null or empty values add nothing.
                        String value = Element.extractFieldValue(field.getValue());
                        if (value != null && value.length() > 0) {
                            keystrokes += value.length();
                        }
                    }
                }
            }
        }

        if (formsFilledCount != FORMS_FILLED) {
            FORMS_FILLED = formsFilledCount;
            shouldAnimate = true;
        }


        if (keystrokes != KEYSTROKES_SAVED) {
            KEYSTROKES_SAVED = keystrokes;
            shouldAnimate = true;
        }
    }

    /**
     * Start animating the views
     */
    public void animateViews() {
        // Relies on the set methods having run first so the views are stored; when nothing changed
        // since the last figures, no view animates.
        if (shouldAnimate) {
            startAnimation(mTxtFormsFilled, FORMS_FILLED);
            startAnimation(mTxtKeystrokes, KEYSTROKES_SAVED);
            startProgressAnimator(mProgressBar, PROFILE_PROGRESS);
            shouldAnimate = false;
        }
    }

    /**
     * Start animating the forms filled/keyst strokes
     *
     * @param textView
     * @param value
     */
    private void startAnimation(final TextView textView, int value) {
        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues(0, value);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textView.setText("" + valueAnimator.getAnimatedValue());
            }
        });

        anim.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // The animation always starts at 0, so this yields a rounded share of the target:
                // a target of 250 at fraction 0.5 gives 125.
                return Math.round((endValue - startValue) * fraction);
            }
        });

        anim.setDuration(1000);
        anim.start();
    }

    private void startProgressAnimator(final ArcProgress progressBar, int progress) {
        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues(0, progress);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is the evaluator's Integer, turned into text and parsed back
                // into an int for setProgress.
                progressBar.setProgress(Integer.valueOf("" + (valueAnimator.getAnimatedValue())));
            }
        });

        anim.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round((endValue - startValue) * fraction);
            }
        });

        anim.setDuration(1000);
        anim.start();
    }

    /**
     * Zeroes the shared figures so the next calculation treats any nonzero figure as changed and
     * animates it.
     */
    public static void resetCount() {
        PROFILE_PROGRESS = 0;
        FORMS_FILLED = 0;
        KEYSTROKES_SAVED = 0;
    }


    public synchronized void trackDashboardStats() {
        trackDashboardStats(true);
    }

    public synchronized void trackDashboardStats(boolean trackSuccess) {
        if(trackSuccess) {
            // An analytics event is sent only when trackSuccess is true; the no-argument form
            // always passes true.
            new FillrHomeScreenAnalytics(mActivity).sendEvent(0);
        }
    }

}

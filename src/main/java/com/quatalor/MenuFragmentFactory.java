/*
 * Maps a menu position to a new fragment instance and gives it a fixed tag, creating a fresh
 * fragment on every call.
 */
package com.quatalor;

import android.content.Context;

import com.quatalor.core.BaseFragment;
import com.quatalor.history.HistoryFragment;
import com.quatalor.home.FAProfileFragment;
import com.quatalor.infopages.AboutFragment;
import com.quatalor.infopages.FAQFragment;
import com.quatalor.infopages.FeedbackSupportFragment;
import com.quatalor.infopages.SecurityFragment;
import com.quatalor.sync.view.SyncFragment;

public class MenuFragmentFactory {

    private Context mContext;

    public MenuFragmentFactory(Context ctx) {
        mContext = ctx;
    }

    public BaseFragment getFragment(int pos) {
        BaseFragment retVal = null;
        // Positions 0 to 5 and 7 are handled; 6 and any other value match no case, so null is
        // returned and callers must check for it.
        switch (pos) {

            case 0:
                retVal = FAProfileFragment.newInstance();
                // Each case sets its own tag; position 1, for example, yields a HistoryFragment
                // tagged history_fragment.
                retVal.setFillrTag("home_fragment");
                break;
            case 1:
                retVal = HistoryFragment.newInstance();
                retVal.setFillrTag("history_fragment");
                break;
            case 2:
                retVal = AboutFragment.newInstance();
                retVal.setFillrTag("about_fragment");
                break;
            case 3:
                retVal = SecurityFragment.newInstance();
                retVal.setFillrTag("security_fragment");
                break;
            case 4:
                retVal = FAQFragment.newInstance();
                retVal.setFillrTag("faq_fragment");
                break;
            case 5:
                retVal = FeedbackSupportFragment.newInstance();
                retVal.setFillrTag("feedback_fragment");
                break;
            // This last case needs no break because it ends the switch.
            case 7:
                retVal = SyncFragment.newInstance();
                retVal.setFillrTag("sync_fragment");
        }
        return retVal;
    }
}

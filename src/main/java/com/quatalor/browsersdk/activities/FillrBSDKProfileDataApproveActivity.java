/*
 * Supplies the approval screen with a FillrAppFormApproveFragment whose arguments carry the flag
 * for starting the fill process. The tour dialog and menu profile image hooks are left empty.
 */
package com.quatalor.browsersdk.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.quatalor.browsersdk.fragments.FillrAppFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;

public class FillrBSDKProfileDataApproveActivity extends FillrBaseFormApproveActivity {

    @Override
    public FillrFormApproveFragment getApproveFragment(boolean processFillrApplication) {
        // Each call creates a new fragment, stores it in the inherited approveFragment field and
        // returns that same instance.
        approveFragment = new FillrAppFormApproveFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.quatalor.startfillrprocess", processFillrApplication);
        approveFragment.setArguments(args);
        return approveFragment;
    }

	@Override
	public void showTourDialog(final DialogInterface.OnDismissListener listener) {
		// No tour is shown here
	}

    @Override
    public void setMenuProfileImage() {
        // No menu profile image is shown here
    }
}

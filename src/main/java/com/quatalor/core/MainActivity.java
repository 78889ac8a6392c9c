/*
 * Hosts the app's main screen: a left drawer menu whose header shows the profile name and picture,
 * a fragment container with a back stack, a search action and share options. onInitView builds the
 * drawer, header and action bar, adds the home fragment on a fresh start and registers for
 * back-stack changes. onBackStackChanged then switches the nav button between menu and back and
 * recolours the action bar. onPause and onResume share static fields that record leaving and when
 * it happened, so a return that was not an in-app launch, or that follows more than two minutes
 * away, goes to PinActivity. Drawer taps are routed by position to sharing, PIN change, finishing
 * or a factory-built fragment.
 */
package com.quatalor.core;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quatalor.MenuFragmentFactory;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.FAProfileFragment;
import com.quatalor.home.HomeFragment;
import com.quatalor.home.SearchResultFragment;
import com.quatalor.home.adapter.FMenuListviewAdapter;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.quatalor.signup.PinActivity;

import java.util.Calendar;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * Serves as the fragments' host callback, the back-stack listener and the click listener for the
 * two header images.
 */
public class MainActivity extends BaseActionbarActivity implements
		BaseFragment.OnFillRFragmentListener, FragmentManager.OnBackStackChangedListener, View.OnClickListener {
	
	/**
	 * Bundle keys for the two static flags. onSaveInstanceState writes the same literal strings,
	 * while onRestoreInstanceState reads through these constants, so the values must stay equal.
	 */
	static final String LAUNCHED_IN_APP_ACTIVITY = "LAUNCHED_IN_APP_ACTIVITY";
	static final String IS_IN_BACKGROUND = "IS_IN_BACKGROUND";
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSIONT_WRITE_STORAGE = 0;
	private static final int LOCAL_SEARCH_ID = 2;
	/**
	 * 2*60*1000 = 120000 ms. onResume forces the PIN screen when the gap since the last onPause is
	 * larger than this.
	 */
	private static final int MAX_IDLE_TIME = 2*60*1000; //In milliseconds
	public static final String TAG = "app.example";
	private ActionBarDrawerToggle mDrawerToggle = null;
	/**
	 * Set just before this activity opens one of its own screens (camera, gallery, PIN), so
	 * onPause does not count that as leaving the app. onResume clears it on the normal path.
	 */
	public static boolean launchedInAppActivity = false;
	/**
	 * Set by onPause unless launchedInAppActivity is true; the next onResume then goes to
	 * PinActivity.
	 */
	public static boolean isInBackground = false;
	/**
	 * Wall-clock milliseconds of the last onPause, or -1 when none is pending. onResume consumes
	 * it and resets it.
	 */
	public static long inBackgroundTime = -1;
	/**
	 * Static, and refilled from resources on every onInitView; the drawer adapter reads it.
	 */
	private static String[] MENU_ITEMS = null;
	private CharSequence mDrawerTitle = null;
	private CharSequence mTitle = null;
	private ListView mListView = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Loaded once in onInitView; setMenuSubTitle reads the first and last name from it.
	 */
	private ProfileStore profile = null;
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	/**
	 * Draws the chosen profile picture into the header's two image views. It is replaced by a
	 * fresh instance when a gallery pick returns.
	 */
	private ProfileImageUtility profileImageUtility = null;
	private TextView txtFullname = null;
	private MenuItem searchItem = null;
	private ImageView mDropshadow = null;

	//dashboard
	private ImageView mPlaceHolder = null;
	private ImageView mDashboard = null;
	private DrawerLayout mDrawerLayout = null;

	@Override
	public void onInitView(Bundle savedInstanceState) {
		setContentView(com.quatalor.R.layout.f_activity_main);
		MENU_ITEMS = getResources().getStringArray(com.quatalor.R.array.left_menu_items);

		// A restored instance gets its fragments back from the fragment manager, so only a new one
		// adds the home fragment; the drawer, header and profile setup below runs for both.
		if (findViewById(com.quatalor.R.id.fragment_container) != null) {
			fragmentManager = getSupportFragmentManager();
			if (savedInstanceState == null) {
				// The tag "home_fragment" is what setUIElements and setProfileImageDashboard use
				// to find this fragment later.
				HomeFragment firstFragment = FAProfileFragment.newInstance();
				pushFragmentOntoStack(firstFragment, false, "home_fragment");
			}
			// Registering here makes every back-stack push or pop run onBackStackChanged, which
			// updates the nav icon and bar colour.
			if (fragmentManager != null)
				fragmentManager.addOnBackStackChangedListener(this);
		}

		//BIND ADAPTER TO DRAWER
		mListView = (ListView) findViewById(com.quatalor.R.id.left_drawer);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mMenuHeader = mInflater.inflate(com.quatalor.R.layout.f_menu_header, null);
		View mCustomAB = mInflater.inflate(com.quatalor.R.layout.f_layout_actionbar, null);
		FMenuListviewAdapter adapter = new FMenuListviewAdapter(this, MENU_ITEMS);
		// The header is added before setAdapter, so it takes list position 0 and moves every menu
		// row down by one; onMenuItemClicked subtracts that one.
		mListView.addHeaderView(mMenuHeader);
		setCustomActionBar(mCustomAB);

		mDrawerLayout = (DrawerLayout) findViewById(com.quatalor.R.id.drawer_layout);
		mDropshadow = (ImageView)findViewById(com.quatalor.R.id.fillr_dropshadow);
		mDrawerLayout.setFitsSystemWindows(true);
		
		//BIND COMPONENTS FROM HEADER
		mPlaceHolder = (ImageView)mMenuHeader.findViewById(com.quatalor.R.id.img_placeholders);
		mDashboard = (ImageView)mMenuHeader.findViewById(com.quatalor.R.id.f_dashboard_image);
		txtFullname = (TextView)mMenuHeader.findViewById(com.quatalor.R.id.txt_fullname);
		// Both header images open the same picture-action dialog in onClick.
		mPlaceHolder.setOnClickListener(this);
		mDashboard.setOnClickListener(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onMenuItemClicked);
		// The bar starts transparent to match the home fragment shown first; setActionbarColor
		// switches it later.
		mActionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		mActionbar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mTitle = mDrawerTitle = getTitle();
		// The profile must be loaded before setMenuSubTitle, at the end of this method, reads
		// names from it.
		profile = ProfileStore_.getInstance_(this);
		profile.load();

		// The SDK is initialised before the callback manager and ShareDialog, which rely on it,
		// are created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager =  CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, facebookCallbackListener);
		// Created only after mDashboard and mPlaceHolder are bound, since it draws into them.
		profileImageUtility = new ProfileImageUtility(this,mDashboard,mPlaceHolder,getAppPreferenceStore());
		setMenuSubTitle();
		setMenuProfileImage();
	}

	@Override
	public void setMenuProfileImage() {
		if(null != profileImageUtility){
			profileImageUtility.setIfPreviouslySelected();
		}
	}

	@Override
	public void onFillrFragmentAction(Bundle args) {

	}

	/**
	 * Only a HomeFragment gets the transparent bar; every other fragment gets the solid colour
	 * with a drop shadow.
	 */
	@Override
	public void setActionbarColor(BaseFragment frag) {
		if(frag instanceof HomeFragment){
			setActionbarColor(true);
		}else{
			setActionbarColor(false);
		}
	}

	@Override
	public void setLaunchedInAppActivity() {
		launchedInAppActivity = true;
	}

	@Override
	public boolean shouldShowSignUp() {
		return true;
	}

	/**
	 * The flags are static, so they live only as long as the process; writing them to the bundle
	 * lets a recreated process get them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("LAUNCHED_IN_APP_ACTIVITY", launchedInAppActivity);
		savedInstanceState.putBoolean("IS_IN_BACKGROUND", isInBackground);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		launchedInAppActivity = savedInstanceState.getBoolean(LAUNCHED_IN_APP_ACTIVITY);
		isInBackground = savedInstanceState.getBoolean(IS_IN_BACKGROUND);
	}

	/**
	 * Decides whether the user must re-enter the PIN. Example: paused at 1,000,000 ms and resumed
	 * at 1,130,000 ms gives a gap of 130,000, which is over 120,000. shouldLeaveApp is then true
	 * even if an in-app launch kept isInBackground false.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		boolean shouldLeaveApp = false;

		if (inBackgroundTime != -1){
			long pausedAt = inBackgroundTime;
			// Reset before comparing, so a later resume cannot reuse an old pause time.
			inBackgroundTime = -1;

			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			if (now - pausedAt > MAX_IDLE_TIME){
				shouldLeaveApp = true;
			} else {
				shouldLeaveApp = false;
			}
		}
		if (isInBackground || shouldLeaveApp){
			isInBackground = false;
			// Flagging an in-app launch first keeps the onPause that follows from marking the app
			// as backgrounded again.
			setLaunchedInAppActivity();
			startActivity(new Intent(this, PinActivity.class));
			// Finishing removes this unlocked screen, so pressing back on the PIN screen cannot
			// return to it.
			finish();
		} else {
			isInBackground = false;
			// Normal return path: both flags are cleared and the schema is reloaded on each
			// resume.
			launchedInAppActivity = false;
			Schema schema =
					Schema_.getInstance_(this);
			if (schema != null) {
				schema.loadSchema();
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		Calendar calendar = Calendar.getInstance();
		inBackgroundTime = calendar.getTimeInMillis();
		if (!launchedInAppActivity) {
			isInBackground = true;
		}
	}

	/**
	 * Replaces the container contents without adding a back-stack entry, so the entry count and
	 * nav icon stay as they are. A null fragment or tag is ignored. The bar colour is set before
	 * the commit, to suit the incoming fragment.
	 */
	@Override
	public void replaceFragment(BaseFragment fragment, String tag) {
		if(fragment != null && tag != null ){
			if(null != fragmentManager){
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(com.quatalor.R.id.fragment_container, fragment, tag);
				setActionbarColor(fragment);
				ft.commit();
			}
		}
	}

	/**
	 * Handles the nav button, whose icon setUIElements picks from the same count. With no entries
	 * it toggles the drawer; otherwise it pops one entry and hides the keyboard.
	 */
	@Override
	public void onMenuToggled() {
		int count = fragmentManager.getBackStackEntryCount();
		setMenuProfileImage();
		if (count == 0) {
			if (mDrawerLayout != null) {
				if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
					mDrawerLayout.closeDrawers();
				}else{
					mDrawerLayout.openDrawer(Gravity.START);
				}
			}
		} else if (count > 0){
			fragmentManager.popBackStack();
			GeneralUtilities.hideKeyboard(this);
		}
	}

	@Override
	public void showLogo() {
		if(null != txtTitle && null != imgLogo){
			txtTitle.setVisibility(View.GONE);
			imgLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the top entry's name as a fragment tag, so it only reaches fragments whose back-stack
	 * entry name equals their tag. The matching fragment, if it is a BaseFragment, is told that it
	 * is back on top.
	 */
	@Override
	public void onBackStackChanged() {
		if (fragmentManager != null) {
			int count = fragmentManager.getBackStackEntryCount();
			setUIElements(count);
			if (count > 0){
				FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
				if (entry != null){
					String tag = entry.getName();
					Fragment temp = fragmentManager.findFragmentByTag(tag);
					if ( temp instanceof BaseFragment){
						BaseFragment fragment = (BaseFragment) temp;
						fragment.onBackStackChanged();
					}
				}
			}
		}
	}

	/**
	 * With count 0 it shows the burger icon. If the home fragment is visible it also refreshes the
	 * dashboard, makes the bar transparent and shows the logo; otherwise the bar is solid. Any
	 * other count shows the back icon with a solid bar.
	 */
	private void setUIElements(int count) {

		if (count == 0) {
			imbButton.setImageResource(R.drawable.f_menu_buger);
			imbButton.setContentDescription(getString(R.string.f_menu));
			Fragment home = fragmentManager.findFragmentByTag("home_fragment");

			if(home instanceof HomeFragment && home.isVisible()){

				((HomeFragment) home).setDashboardData();
				setActionbarColor(true);
				showLogo();
			} else {
				setActionbarColor(false);
			}

		} else {
			imbButton.setImageResource(com.quatalor.R.drawable.f_back_button);
			imbButton.setContentDescription(getString(R.string.btn_back));
			setActionbarColor(false);
		}
	}

	/**
	 * Finishes this screen and opens PinActivity with the change-pin extra set to true.
	 */
	private void startChangePinActivity() {
		finish();
		Intent pin = new Intent(this,PinActivity.class);
		pin.putExtra("com.quatalor.change_pin", true);
		startActivity(pin);
	}

	private void shareOther(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(com.quatalor.R.string.share_message));
		sendIntent.setType("text/plain");

		// Checking resolveActivity first avoids an ActivityNotFoundException when no app accepts
		// text/plain; a toast is shown instead.
		if (sendIntent.resolveActivity(getPackageManager()) != null){
			startActivity(Intent.createChooser(sendIntent, getResources().getString(com.quatalor.R.string.share_dialog_title)));
		} else {
			Toast.makeText(this,"Sorry, could not perform request", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Option 0 shares to Facebook and option 1 uses the system chooser; any other index does
	 * nothing.
	 */
	public void shareFillr(){
		DialogUtil.showListviewDialog(this, getResources().getString(com.quatalor.R.string.share_with_title), getResources().getStringArray(com.quatalor.R.array.share_options), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which ){
				case 0:
					shareToFacebook();
					break;
				case 1:
					shareOther();
					break;
				}
			}

		});
	}

	private void shareToFacebook(){
		ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://app.example/"))
				.setContentTitle("Example App")
				.setContentDescription(getResources().getString(com.quatalor.R.string.share_with_description))
				.build();

		// The dialog is shown only when the installed SDK reports it can display link content and
		// the dialog was created in onInitView.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			if(shareDialog != null){
				shareDialog.show(shareLinkContent);
			}
		}
	}

	/**
	 * Asks the home fragment, if present, to redraw its own copy of the profile picture after the
	 * header image changes.
	 */
	private void setProfileImageDashboard(){
		BaseFragment frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag("home_fragment");
		if(frag instanceof HomeFragment){
			((HomeFragment)frag).setProfileImage();
		}
	}
	/**
	 * Request code 1 is a camera capture and 2 a gallery pick; only RESULT_OK is acted on. Any
	 * exception while applying the image is reported to Bugsnag instead of crashing the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try{
			// 1: picture taken with the camera, 2: picture picked from the gallery
			if (requestCode == 1 && resultCode == RESULT_OK) {
				if(profileImageUtility != null){
					profileImageUtility.setProfileImage();
					setProfileImageDashboard();
				}
			} else if (requestCode == 2 && resultCode == RESULT_OK) {
				if(profileImageUtility != null){
					// A new utility is built before setPickedImage; the dashboard is refreshed
					// only once the listener reports that loading has finished.
					profileImageUtility = new ProfileImageUtility(this,mDashboard,mPlaceHolder,getAppPreferenceStore());
					profileImageUtility.setPickedImage(data, new ProfileImageUtility.ProfileImageDownloadListener() {
						@Override
						public void onProfileImageDownloadComplete() {
							setProfileImageDashboard();
						}
					});
				}
			}
		}catch(Exception e){
			Bugsnag.notify(e);
		}
	}
	/**
	 * The header-image dialog offers take picture (0), pick picture (1) and delete (2). Options 0
	 * and 1 set the in-app launch flag, so returning from the camera or gallery does not force the
	 * PIN screen.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == com.quatalor.R.id.img_placeholders || v.getId() == com.quatalor.R.id.f_dashboard_image){
			DialogUtil.showListviewDialog(this, getResources().getString(com.quatalor.R.string.dashboard_action), getResources().getStringArray(com.quatalor.R.array.dashboard_action_options), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which ){
					case 0:
						setLaunchedInAppActivity();
						profileImageUtility.dispatchTakePictureIntent();
						break;
					case 1:
						setLaunchedInAppActivity();
						profileImageUtility.dispatchSelectPictureIntent();
						break;
					case 2:
						profileImageUtility.deleteImage();
						setProfileImageDashboard();
						break;
					default:
						dialog.dismiss();
						break;
					}
				}
			});
		}
	}

	/**
	 * Runs only while the screen is active (mbIsActive) and the header and profile exist. A
	 * missing name part becomes "", so first "Jo" with a null last name shows "Jo " and two nulls
	 * show a single space.
	 */
	@Override
	public void setMenuSubTitle() {
		if(mbIsActive && txtFullname != null && profile != null ){
			String firstName = profile.getData("PersonalDetails." + "FirstName");
			String lastName = profile.getData("PersonalDetails." + "LastName");
			if ( firstName == null){
				firstName = "";
			}
			if ( lastName == null){
				lastName = "";
			}
			txtFullname.setText(""+firstName+" "+lastName);
		}
	}

	/**
	 * The menu index is the list position minus the header. Index 6 shares, 8 changes the PIN, 9
	 * finishes the activity, and every other index asks the factory for a fragment. A null
	 * fragment shows nothing. The drawer is closed afterwards in each case.
	 */
	AdapterView.OnItemClickListener onMenuItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuFragmentFactory fragmentFactory = new MenuFragmentFactory(MainActivity.this);
			BaseFragment fragment = null;
			// the list header takes position 0
			int menuIndex = position-1;
			switch(menuIndex){
			case 6:
				shareFillr();
				break;
			case 8:
				startChangePinActivity();
				break;
			case 9:
				finish();
				break;
			default:
				fragment = fragmentFactory.getFragment(menuIndex);
				break;
			}

			if(fragment != null){
				replaceFragment(fragment, fragment.getFillrTag());
			}

			if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
				mDrawerLayout.closeDrawers();
			}
		}
	};

	FacebookCallback facebookCallbackListener  = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException e) {
		}
	};

	/**
	 * When the detailed profile fragment is added and visible and its isChildElementCollapsed()
	 * returns true, the back press is consumed. Otherwise default back handling runs.
	 */
	@Override
	public void onBackPressed(){
		BaseFragment frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag("profile_detailed_view_2");
		if(frag instanceof ProfileDetailedViewFragment){
			ProfileDetailedViewFragment detail = (ProfileDetailedViewFragment) frag;
			if (detail.isAdded() && detail.isVisible()){
				if (detail.isChildElementCollapsed()){
					return;
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * Transparent hides the drop shadow, and the solid status-bar colour shows it; both the main
	 * and stacked backgrounds are set together.
	 */
	public void setActionbarColor(boolean transparent){
		if(transparent){
			mActionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			mActionbar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			mDropshadow.setVisibility(View.GONE);
		}else{
			mActionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.quatalor.R.color.f_status_bar_bg))); 
			mActionbar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(com.quatalor.R.color.f_status_bar_bg)));
			mDropshadow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Three cases: if there is no search fragment, a new one is pushed with the query under
	 * "data". A visible one searches in place. An existing but hidden one is pushed back onto the
	 * stack.
	 */
	private void performSearch(String query){
		Bundle b = new Bundle();
		b.putString("data", query);
		Fragment fraggy = getSupportFragmentManager().findFragmentByTag("search_result_tag");
		if(fraggy == null){
			pushFragmentOntoStack(SearchResultFragment.newInstance(b), true, "search_result_tag");
		}else if(fraggy.isVisible()){
			if(fraggy instanceof SearchResultFragment){
				SearchResultFragment searchResultFragment = (SearchResultFragment) fraggy;
				searchResultFragment.searchElements(query);
			}
		}else{
			pushFragmentOntoStack((BaseFragment)fraggy, true, "search_result_tag");
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.quatalor.R.menu.options_menu, menu);
		searchItem = menu.findItem(com.quatalor.R.id.action_search);        
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		SearchView searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
			searchView.setMaxWidth(Integer.MAX_VALUE);
			
			SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
			searchAutoComplete.setHintTextColor(Color.WHITE);
			searchAutoComplete.setTextColor(Color.WHITE);
			
			ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
			if(searchCloseIcon != null) {
				searchCloseIcon.setImageResource(com.quatalor.R.drawable.f_menu_search_close);
			}

			ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
			if(searchIcon != null) {
				ViewGroup.LayoutParams params = searchIcon.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				searchIcon.setLayoutParams(params);
				searchIcon.setImageResource(R.drawable.f_search_icon);
			}
			
			ImageView searchMagIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
			if(searchMagIcon != null) {
				ViewGroup.LayoutParams params = searchMagIcon.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				searchMagIcon.setLayoutParams(params);
				searchMagIcon.setImageResource(R.drawable.f_search_icon);
			}
			
			ImageView voiceButton = (ImageView) searchView.findViewById(R.id.search_voice_btn);
			if(voiceButton != null) {
				ViewGroup.LayoutParams params = voiceButton.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				voiceButton.setLayoutParams(params);
				voiceButton.setImageResource(R.drawable.f_search_icon);
			}

			ImageView goButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
			if(goButton != null) {
				ViewGroup.LayoutParams params = goButton.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				goButton.setLayoutParams(params);
				goButton.setImageResource(R.drawable.f_search_icon);
			}
		}   
		
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					performSearch(s);
					// Returning false lets the SearchView also run its default submit handling
					// after performSearch.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					return false;
				}
			});
		}
		

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only request code 0 is handled. A toast appears when the write-storage permission is denied
	 * or when the result array is empty, as it is for a cancelled request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONT_WRITE_STORAGE: {
				if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					Toast.makeText(this,"Sorry, you need to grant us permission to use this feature", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}

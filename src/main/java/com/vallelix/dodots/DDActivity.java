/*
 * Main activity of a Cocos2d-x game. It loads the native library, builds helper modules for
 * assets, ads, local notifications and audio in onCreate, and forwards lifecycle callbacks to
 * them. s_activity exposes the running instance from the end of onCreate until onDestroy. The back
 * key sends the task to the background instead of finishing the activity.
 */
package com.vallelix.dodots;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.norvatra.lib.NorvatraCommon;
import com.fenrivex.lib.LLLocalNotificationsManager;
import com.fenrivex.lib.FenrivexCommon;
import com.fenrivex.srcmix.ads.admob.LLAdsNetworkAdmob;

import java.io.File;

import org.CocosDenshion.lib.CocosDenshionHelper;
import org.cocos2dx.lib.Cocos2dxActivity;

public class DDActivity extends Cocos2dxActivity{

    //#region static
	static {
		// The static initializer runs once, when the class loads, so the native game code is
		// present before onCreate starts the engine.
		System.loadLibrary("dodots_shared");
	}
    static final String TAG = "dodots::DDActivity";
    /**
     * Static handle to the live activity, set at the end of onCreate and cleared in onDestroy.
     */
    static DDActivity s_activity = null;
    //#endregion

    //#region member objects
    private NorvatraCommon mNorvatraCommon = null;
    private FenrivexCommon mFenrivexCommon = null;
    private LLAdsNetworkAdmob mAdListener = null;
    private LLLocalNotificationsManager mLocalNotificationsManager = null;
    //#endregion

    //#region OverRide Activity
	@Override
		protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //first, create the Saved Directory
        File downloadsDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, so creation is
        // skipped in that case.
        if (downloadsDir != null) {
            downloadsDir.mkdir();
        }

        //Init Mods
        mNorvatraCommon = new NorvatraCommon(this);
        mFenrivexCommon = new FenrivexCommon(this, getApplication().getPackageName(), true, true);
        CocosDenshionHelper.init(this);

        //Add Admob Views
        RelativeLayout adsHolder = new RelativeLayout(this);
        // Relies on super.onCreate having built the inherited frame layout; the holder is added
        // over the game view and the ad module draws into it.
        mFrameLayout.addView(adsHolder);
        mAdListener = new LLAdsNetworkAdmob(this, adsHolder);

        // save Activity Instance
        s_activity = this;

        // Local Notifications
        mLocalNotificationsManager = new LLLocalNotificationsManager(this, DDActivity.class, R.drawable.ic_launcher, getIntent());
	}

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The modules are released before super.onDestroy tears down the engine.
        mAdListener.onDestroy();
        mFenrivexCommon.onDestroy(); mFenrivexCommon = null;
        mNorvatraCommon.onDestroy(); mNorvatraCommon = null;
        mLocalNotificationsManager.onDestroy();
        s_activity = null;
        super.onDestroy();
    }

    /**
     * Ads are paused after the engine's own pause, while onResume resumes the engine first.
     */
    @Override
    public void onPause() {super.onPause();mAdListener.onPause();}

    @Override
    public void onResume() {
        super.onResume();
        mAdListener.onResume();
        mLocalNotificationsManager.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mLocalNotificationsManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded so that FenrivexCommon can act on it.
        mFenrivexCommon.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed onBackPressed");
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onBackPressed onBackPressed");

        // Defaults to true, which marks the event as consumed.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Moves the whole task to the background and keeps the activity alive; super is not
            // called, so the default back handling does not run for this key.
            moveTaskToBack(true);
            Log.d(TAG, "onBackPressed onBackPressed");
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
    //#endregion

}

/*
 * Base fragment for app screens: onCreate reads the is_tablet resource flag, onStart uses it to
 * lock the host activity to sensor portrait on phones or sensor landscape on tablets, and each
 * resume reports the page to AnalyticsHelper. Subclass layouts must contain layoutScreenTopBar and
 * layoutScreenContent views, because the show and hide animations and the view getters look them
 * up through getView(), so those calls only work once the view exists.
 */
package com.velnemex.telestar.ui.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.util.AnalyticsHelper;

public class ScreenFragment extends Fragment {
	
	protected boolean mStartAnimationEnabled;
	protected Handler mHandler = new Handler();
	
	public boolean mIsTablet;

	public ScreenFragment() {}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Read here so that onStart, which runs after onCreate, can pick the orientation from it.
    	mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    	mStartAnimationEnabled = true;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		if(!mIsTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance().trackPage(this);
	}
	
	 public MainActivity getMainActivity() {
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		return (MainActivity)getActivity();
	}
	 
	/**
	 * Slides the top bar up and the content down at the same time. The done callback is attached
	 * only to the top bar animation, so it runs when that animation ends, whatever state the
	 * content animation is in. A null done skips the listener.
	 */
	public void doHideAnimation(final Runnable done) {

		//Get
		View viewTopBar = getView().findViewById(R.id.layoutScreenTopBar);
		View viewContent = getView().findViewById(R.id.layoutScreenContent);
		
		//Animate
		Animation animationTopBar = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_hidetotop);
		Animation animationContent = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_hidetobottom);
		viewTopBar.startAnimation(animationTopBar);
		viewContent.startAnimation(animationContent);
		
		//Animation listener
		if(done != null) {
			animationTopBar.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					done.run();
				}
			});
		}
		
	}

	
	/**
	 * Same steps as doHideAnimation, using the show-from-top and show-from-bottom animations. Here
	 * too, done is tied only to the top bar animation.
	 */
	public void doShowAnimation(final Runnable done) {
		
		//Get
		View viewTopBar = getView().findViewById(R.id.layoutScreenTopBar);
		View viewContent = getView().findViewById(R.id.layoutScreenContent);
		
		//Animate
		Animation animationTopBar = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_showfromtop);
		Animation animationContent = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_showfrombottom);
		viewTopBar.startAnimation(animationTopBar);
		viewContent.startAnimation(animationContent);
		
		//Animation listener
		if(done != null) {
			animationTopBar.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					done.run();
				}
			});
		}
		
	}
	
	 public View getContentView() {
		return getView().findViewById(R.id.layoutScreenContent);
	}
	
	public View getTopBarView() {
		return getView().findViewById(R.id.layoutScreenTopBar);
	}
	
	/**
	 * Returns true if the back key is consumed by this screen
	 */
	public boolean onBackPressed() {
		// The default returns false so the host handles back itself; a subclass returns true when
		// it has handled the key.
		return false;
	}
	
}

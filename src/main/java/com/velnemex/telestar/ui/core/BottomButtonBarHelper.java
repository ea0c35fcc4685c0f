/*
 * Manages a bar of action buttons in a layout. It looks the buttons up once, gives each one the
 * bold face, hides them and sends their clicks to one listener. Visibility is set by a mask of
 * BUTTON_* flags, where the button at array index i is shown when bit 1<<i is set. If the layout
 * has no grid_comp view, nothing is looked up, and the setters only store the mask.
 */
package com.velnemex.telestar.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velnemex.telestar.R;

public class BottomButtonBarHelper implements View.OnClickListener {
	/**
	 * Single-bit flags to be combined into the mask for setButtonBarButtonsVisibility; each bit
	 * position must match the button's index in mAllButtons.
	 */
	public static final int BUTTON_RECORD = 1<<0;
	public static final int BUTTON_ALERT = 1<<1;
	public static final int BUTTON_REPLAY = 1<<2;
	public static final int BUTTON_VIEW_ON_DEVICE = 1<<3;
	public static final int BUTTON_VIEW_ON_TV = 1<<4;
	public static final int BUTTON_FACEBOOK = 1<<5;
	public static final int BUTTON_TWITTER = 1<<6;
	public static final int BUTTON_MAIL = 1<<7;
	public static final int BUTTON_PHOTOS = 1<<8;
	public static final int BUTTON_VIDEOS = 1<<9;
	public static final int BUTTON_INTERNET = 1<<10;
	public static final int BUTTON_SPIDEO = 1<<11;
	public static final int BUTTON_MORE_ON_TVSHOW = 1<<12;
	public static final int BUTTON_CASTING = 1<<13;
	public static final int BUTTON_NEXT_AIRINGS = 1<<14;
	public static final int BUTTON_FACEBOOK_LINK = 1<<15;
	public static final int BUTTON_WIKIPEDIA_LINK = 1<<16;
	public static final int BUTTON_ALL_EPISODES = 1<<17;
	/**
	 * Sets bits 0 to 19, which covers every button index from 0 to 17.
	 */
	public static final int BUTTON_ALL = 0xFFFFF;

	protected Button mBtnRecord;
	protected Button mBtnAlert;
	protected Button mBtnReplay;
	protected Button mBtnViewOnDevice;
	protected Button mBtnViewOnTV;
	protected Button mBtnFacebook;
	protected Button mBtnTwitter;
	protected Button mBtnMail;
	protected Button mBtnPhotos;
	protected Button mBtnVideos;
	protected Button mBtnNet;
	protected Button mBtnAllEpisodes;
	public Button mBtnSpideo;
	private Button mBtnMoreOnTvShow;
	private Button mBtnCasting;
	private Button mBtnNextAirings;
	private Button mBtnFacebookLink;
	private Button mBtnWikipediaLink;

	protected ProgressBar mProgressBarButtons;
	private Button[] mAllButtons;
	/**
	 * Last mask passed in, returned by getButtonBarButtonsVisibility.
	 */
	private int mButtonVisibility;
	
	private OnBottomButtonClickedListener listener;
	
	/**
	 * Every button uses this helper as its click listener, and the clicked view is forwarded so
	 * the listener can tell buttons apart by id.
	 */
	@Override
	public void onClick(View view) {
		if (listener != null) listener.onBottomButtonClicked(view);
	}
	
	public void setOnBottomButtonClickedListener(OnBottomButtonClickedListener listener) {
		this.listener = listener;
	}
	
	public BottomButtonBarHelper(ViewGroup root) {
		View v = root.findViewById(R.id.grid_comp);
		if (v != null) {
			mBtnAllEpisodes = (Button) root.findViewById(R.id.buttonEpisodes);
			mBtnRecord = (Button) root.findViewById(R.id.buttonRecord);
			mBtnAlert = (Button) root.findViewById(R.id.buttonAlert);
			mBtnReplay = (Button) root.findViewById(R.id.buttonReplay);
			mBtnViewOnDevice = (Button) root.findViewById(R.id.buttonViewOnDevice);
			mBtnViewOnTV = (Button) root.findViewById(R.id.buttonViewOnTV);
			mBtnFacebook = (Button) root.findViewById(R.id.buttonFacebook);
			mBtnTwitter = (Button) root.findViewById(R.id.buttonTwitter);
			mBtnMail = (Button) root.findViewById(R.id.buttonMail);
			mBtnPhotos = (Button) root.findViewById(R.id.buttonPhotos);	
			mBtnVideos = (Button) root.findViewById(R.id.buttonVideos);	
			mBtnNet = (Button) root.findViewById(R.id.buttonNet);
			mBtnSpideo = (Button) root.findViewById(R.id.buttonSpideo);
			mBtnMoreOnTvShow = (Button) root.findViewById(R.id.buttonMoreOnTvShow);
			mBtnCasting = (Button) root.findViewById(R.id.buttonCasting);
			mBtnNextAirings = (Button) root.findViewById(R.id.buttonNextAirings);
			mBtnFacebookLink = (Button) root.findViewById(R.id.buttonFacebookLink);
			mBtnWikipediaLink = (Button) root.findViewById(R.id.buttonWikipediaLink);
			
			mProgressBarButtons = (ProgressBar) root.findViewById(R.id.progressBarButtons);
			
			// index i in this array matches the bit 1<<i of the BUTTON_* flags
			mAllButtons = new Button[] { mBtnRecord, mBtnAlert, mBtnReplay, mBtnViewOnDevice, mBtnViewOnTV, 
					mBtnFacebook, mBtnTwitter, mBtnMail, mBtnPhotos, mBtnVideos, mBtnNet, mBtnSpideo, mBtnMoreOnTvShow,
					mBtnCasting, mBtnNextAirings, mBtnFacebookLink, mBtnWikipediaLink, mBtnAllEpisodes };		
			mButtonVisibility = 0;
			
			// A null entry would throw here, so every button id must exist in a layout that has
			// grid_comp; the progress bar is dereferenced the same way below.
			for (Button btn: mAllButtons) {
				FontManager.getInstance().setFont(btn, FontManager.FONT_HELVETICA_NEUE_BOLD);
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(this);
			}
			
			mProgressBarButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * With BUTTON_RECORD | BUTTON_MAIL (1 + 128 = 129), indices 0 and 7 become visible and the
	 * rest become gone; null entries are skipped.
	 */
	public void setButtonBarButtonsVisibility(int visibility) {	
		mButtonVisibility = visibility;
		if (mAllButtons != null) {
			for (int i=0; i<mAllButtons.length; i++) {
				int v = 1 << i;
				if (mAllButtons[i] != null) {
					if ((visibility & v) != 0)
						mAllButtons[i].setVisibility(View.VISIBLE);
					else
						mAllButtons[i].setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void setButtonBarProgressVisible(boolean visible) {
		if (mProgressBarButtons != null)
			mProgressBarButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public int getButtonBarButtonsVisibility() {
		return mButtonVisibility;
	}
	
	public interface OnBottomButtonClickedListener {
		public void onBottomButtonClicked(View view);
	}
}

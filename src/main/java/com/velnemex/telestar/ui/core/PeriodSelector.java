/*
 * Builds and drives a horizontal strip of ten period buttons, all keyed 0 to 9 in one sparse
 * array. Four fixed buttons come from the layout (now, next, tonight, last), and six buttons for
 * the following days are created in code. One selected index decides the colors that refresh
 * paints. Clicks go through onClick, which updates the index and notifies the registered listener.
 * setPage changes the index from code and scrolls the strip so the chosen button stays in view.
 */
package com.velnemex.telestar.ui.core;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velnemex.telestar.R;
import com.velnemex.telestar.util.TimeHelper;

import java.text.SimpleDateFormat;

public class PeriodSelector implements View.OnClickListener {
	private static final String	TAG							= "PeriodSelector";

	public static final int		NB_FUTURE_DAYS_DISPLAYED	= 6;
	/**
	 * Four fixed buttons plus six future days gives 10, so valid positions are 0 to 9 and setPage
	 * rejects anything outside that range.
	 */
	public static final int		NB_BUTTONS_DISPLAYED		= 4 + NB_FUTURE_DAYS_DISPLAYED;
	public static final int		NOW							= 0;
	public static final int		NEXT						= 1;
	public static final int		TONIGHT						= 2;
	public static final int		LAST						= 3;

	private SparseArray<Button>	mPeriodButton;
	private HorizontalScrollView hsv;
	private int					lightgray;
	private int					white;
	private int					selectedButton;
	private int default_page;
	private OnPeriodButtonClickedListener listener;

	public interface OnPeriodButtonClickedListener {
		public void onPeriodButtonClicked(int index);
	}

	public void setOnPeriodButtonClickedListener(OnPeriodButtonClickedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// indexOfValue returns the array index, which equals the position key because the keys run
		// contiguously from 0; clicking the button that is already selected returns early without
		// notifying.
		int temp = mPeriodButton.indexOfValue((Button) view);
		if (temp >= 0) {
			if (selectedButton == temp) {
				return;
			}
			selectedButton = temp;
		}
		else {
			Log.e(TAG, "Clicked button is unfindable");
			selectedButton = default_page;
		}
		// Colors are refreshed only together with the listener call; with no listener set,
		// selectedButton changes but the strip keeps its old colors.
		if (listener != null) {
			refresh();
			listener.onPeriodButtonClicked(selectedButton);
		}
	}
	
	public void setPage(int page) {
		if ((page >= 0) && (page < NB_BUTTONS_DISPLAYED) && (page!=selectedButton)) {
			// faire défiler la barre pour garder le bouton sélectionné visible
			if (((page-selectedButton)>0 && page>2) || ((page-selectedButton)<0 && page<NB_BUTTONS_DISPLAYED-2)) {
				// Scrolls by the distance in positions times the target button's width, but only
				// when moving right to a position above 2 or left to one below 8; from 0 to 5 it
				// scrolls right by five widths of button 5, while from 1 to 2 it does not scroll.
				hsv.smoothScrollBy((page-selectedButton)*mPeriodButton.get(page).getWidth(), 0);
			}
			selectedButton = page;
			refresh();
		}
	}

	public PeriodSelector(ViewGroup root, int start) {
		this.default_page = start;
		this.selectedButton = start;
		
		init(root);
		refresh();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void init(ViewGroup root) {
		ViewGroup viewGroupDayButtons = (ViewGroup) root.findViewById(R.id.periodSelector);
		LinearLayout buttonLayout = (LinearLayout) viewGroupDayButtons.findViewById(R.id.layoutDayButtonsFuture);
		SimpleDateFormat formatter = new SimpleDateFormat(root.getResources().getString(R.string.period_day_button_format));
		long day = TimeHelper.now();

		this.hsv = (HorizontalScrollView) viewGroupDayButtons.findViewById(R.id.horizontalScrollViewPeriodSelector);
		hsv.setHorizontalFadingEdgeEnabled( true );

		lightgray = root.getResources().getColor(R.color.gray_light);
		white = root.getResources().getColor(R.color.white);

		mPeriodButton = new SparseArray<Button>(NB_BUTTONS_DISPLAYED);

		Button mBtnNow = (Button) root.findViewById(R.id.buttonNow);

		FontManager.getInstance().setFont(mBtnNow, 2);
		mBtnNow.setVisibility(View.VISIBLE);
		mBtnNow.setOnClickListener(this);

		mPeriodButton.put(NOW, mBtnNow);

		Button mBtnNext = (Button) root.findViewById(R.id.buttonNext);

		FontManager.getInstance().setFont(mBtnNext, 2);
		mBtnNext.setVisibility(View.VISIBLE);
		mBtnNext.setOnClickListener(this);

		mPeriodButton.put(NEXT, mBtnNext);

		
		Button mBtnTonight = (Button) root.findViewById(R.id.buttonTonight);
		FontManager.getInstance().setFont(mBtnTonight, 2);
		mBtnTonight.setOnClickListener(this);

		
		Button mBtnLast = (Button) root.findViewById(R.id.buttonLateNight);
		FontManager.getInstance().setFont(mBtnLast, 2);
		mBtnLast.setOnClickListener(this);

		
		// retirer les boutons "Ce soir" et "Dernier cri" à partir de 21:00
		long now = TimeHelper.now();
		long currentDay21h = TimeHelper.startOfDay(now) + 75600; //21:00 du jour courant : 75600
		
		// 75600 seconds after the start of the day is 21:00; from then on the tonight and late
		// buttons are hidden and the selection is forced to NOW. Both buttons are still stored at
		// keys 2 and 3, so the later positions do not shift.
		if (now >= currentDay21h) {
			selectedButton = NOW;
			mBtnTonight.setVisibility(View.GONE);
			mBtnLast.setVisibility(View.GONE);
		} else {
			selectedButton = default_page;
			mBtnTonight.setVisibility(View.VISIBLE);
			mBtnLast.setVisibility(View.VISIBLE);
		}
		
		mPeriodButton.put(TONIGHT, mBtnTonight);
		mPeriodButton.put(LAST, mBtnLast);

		for (int i = 0; i < NB_FUTURE_DAYS_DISPLAYED; ++i) {
			// Each step adds one day of 86400 seconds, so the six buttons cover tomorrow through
			// six days ahead; the value is in seconds, hence the multiplication by 1000 for the
			// formatter.
			day += 86400;

			Button futureDays = new Button(root.getContext());
			futureDays.setOnClickListener(this);
			futureDays.setVisibility(View.VISIBLE);
			futureDays.setPadding(mBtnNow.getPaddingLeft(), 0, mBtnNow.getPaddingRight(), 0);
			futureDays.setText(formatter.format(day * 1000).toUpperCase() + "\nSOIR");
			// getTextSize returns pixels, and dividing by scaledDensity converts back to sp so the
			// new button matches the Now button under the user's font scale.
			futureDays.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBtnNow.getTextSize() / root.getResources().getDisplayMetrics().scaledDensity);
			FontManager.getInstance().setFont(futureDays, 2);

			mPeriodButton.put(i + 4, futureDays);
			buttonLayout.addView(futureDays);
		}

		refresh();

		// Animation for the button "Maintenant", "Ce Soir", "Dernier Cri"
		if (hsv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			// Slides the scroll view in from 1000 pixels to the right over one second; posting
			// through a Handler delays the start until the current message on this thread has
			// finished.
			final ObjectAnimator animation = ObjectAnimator.ofFloat(this.hsv, "translationX", 1000.0f, 0.0f);
			animation.setDuration(1000);

		    Handler mHandler = new Handler();  
		    mHandler.post(new Runnable() {

		        @Override
		        public void run() {
		            animation.start();
		        }
		      });  
	    }
	}

	private void refresh() {
		// Walks positions 0 to size-1 and paints the selected one light gray on white and every
		// other one white on light gray; positions with no button are skipped.
		for (int i = 0; i < mPeriodButton.size(); ++i) {
			if (mPeriodButton.get(i) != null) {
				if (i == selectedButton) {
					mPeriodButton.get(i).setTextColor(lightgray);
					mPeriodButton.get(i).setBackgroundColor(white);
				}
				else {
					mPeriodButton.get(i).setTextColor(white);
					mPeriodButton.get(i).setBackgroundColor(lightgray);
				}
			}
		}
	}
}

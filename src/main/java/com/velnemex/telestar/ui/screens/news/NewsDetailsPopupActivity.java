/*
 * Shows one news item from the intent extra as a popup, with a title, a header image or a
 * swipeable slide pager, a WebView body, a bottom share bar and an ad banner. onCreate builds all
 * views from the news and turns optional parts on or off, such as the pager and the bar buttons,
 * depending on which enclosures exist. On phones with more than one slide, onResume adds an
 * orientation listener: turning the device sideways opens the media gallery. onActivityResult
 * copies the page picked in the gallery back into the pager. The news field, the pager and
 * returnedToNews are shared by these callbacks.
 */
package com.velnemex.telestar.ui.screens.news;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.BottomButtonBarHelper;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.telestar.ui.popups.MediaGalerieActivity;
import com.velnemex.telestar.ui.popups.TwitterPopupMessage;
import com.velnemex.telestar.util.MailHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.facebook.Session;
import com.google.android.gms.location.LocationServices;
import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGFrame;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;

public class NewsDetailsPopupActivity extends PopupActivity implements BottomButtonBarHelper.OnBottomButtonClickedListener {

    private static final String TAG = "NewsDetailsPopupActivity";

    public static final String EXTRA_POPUP_NEWS = "news";

    // REQUEST CODES
    private static final int REQUEST_FACEBOOK_LOGIN = 1;
    private static final int REQUEST_MEDIAGALERIE_POS = 2;

    // ATTRIBUTES
    private ViewPager mDiaporamaPager;
    /**
     * Created only when the slide pager is used, so, like mDiaporamaPager, it stays null for news
     * with no slides or only one slide.
     */
    private ImagePagerAdapter mAdapter;
    private Button imgDiapoLeft;
    private Button imgDiapoRight;
    private TVNews news;
    private RelativeLayout layoutImgNews;
    private BottomButtonBarHelper mBottomButtonBarHelper;

    public WebView webview;
    public TextView titleNewsPage;
    public TextView newsTitle;
    public ProgressBar progressBar;
    public TVArtworkImageView imageNews;

    /**
     * Last orientation in degrees taken from the lookup table. It starts at 0, so a first reading
     * of portrait changes nothing and only a turn to 90 or 270 can open the gallery.
     */
    private int iOrientation;
    private OrientationEventListener myOrientationEventListener;

    /**
     * Allows the orientation listener to open the gallery. It is cleared each time the gallery is
     * started and set again in onResume or when the gallery returns a position, so one turn opens
     * at most one gallery.
     */
    private boolean returnedToNews;

    private SolteBexFactory solteBexBannerAdsFactory;
    private FrameLayout mBannerView;

    /**
     * The body HTML with images and the first iframe removed. sendEmail reuses it as the mail
     * text.
     */
    private String summaryWithoutImgVid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        news = (TVNews) getIntent().getSerializableExtra(EXTRA_POPUP_NEWS);

        // Every later step reads the news, so without a news extra the activity closes before the
        // layout is set.
        if (news == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_popup_news_detail);

        mBottomButtonBarHelper = new BottomButtonBarHelper((ViewGroup) findViewById(R.id.layoutBarButtonsNews));
        mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);

        webview = (WebView) findViewById(R.id.news_sommury);

        mBannerView = (FrameLayout)this.findViewById(R.id.banner);

        // buttons on top info
        ImageView imageButtonClose = (ImageView) this.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "imageButtonClose clicked");
                finish();
            }
        });

        newsTitle = (TextView) this.findViewById(R.id.newsTitle);
        FontManager.getInstance().setFont(this, R.id.newsTitle, 3);
        newsTitle.setText(news.getTitle() + " - " + news.getPubDate());

        titleNewsPage = (TextView) this.findViewById(R.id.titleNewsPage);
        FontManager.getInstance().setFont(this, R.id.titleNewsPage, 3);
        titleNewsPage.setText(news.getTitle());

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        layoutImgNews = (RelativeLayout) findViewById(R.id.layoutImgNews);
        imageNews = (TVArtworkImageView) this.findViewById(R.id.imgNewsPopup);
        imageNews.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
            @Override
            public void onImageUpdated(Bitmap bitmap) {
                // Sets the header height to a 16:9 ratio of its current width once the image has
                // loaded, e.g. a width of 320 gives a height of 180.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, layoutImgNews.getWidth() * 9 / 16);

                layoutImgNews.setLayoutParams(params);
                progressBar.setVisibility(View.GONE);

                // With a pager the single image only served as the loading step, so it is hidden
                // and the pager is shown in its place.
                if (mDiaporamaPager != null) {
                    imageNews.setVisibility(View.GONE);
                    mDiaporamaPager.setVisibility(View.VISIBLE);
                }
            }
        });
        // The enclosure image loads into the header, with R.drawable.no_data_img as the
        // placeholder.
        imageNews.setArtwork(TVArtwork.artwork(news.getEnclosureImg(), null), R.drawable.no_data_img);

        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setBlockNetworkImage(true);
        settings.setBlockNetworkImage(true);

        // Removes only self-closing tags such as <img src="x"/>. An img tag with no "/>" is kept.
        // A null body becomes an empty string.
        String summaryWithoutImg = news.getBody() != null ? news.getBody().replaceAll("<img[^>]*/>","") : "";
        final int start = summaryWithoutImg.indexOf("<iframe");
        final int end = summaryWithoutImg.indexOf("/iframe>") ;
        // Removes one iframe, from the first "<iframe" through the first "/iframe>". The + 8 skips
        // the 8 characters of "/iframe>". If no closing tag is found, end is -1 and the body is
        // kept whole.
        if (start >= 0 && start < end) {
            summaryWithoutImgVid = summaryWithoutImg.substring(0, start) + summaryWithoutImg.substring(end + 8, summaryWithoutImg.length());

            webview.loadDataWithBaseURL("file://android_asset/fonts/HelveticaNeueLTStd-Roman.otf", summaryWithoutImgVid, "text/html", "utf-8", null);
        } else {
            summaryWithoutImgVid = summaryWithoutImg;
            webview.loadDataWithBaseURL(null, summaryWithoutImg, "text/html", "utf-8", null);
        }


        // The pager is built only when there is no video, or the video ID is empty, and there are
        // at least two slides. A single slide stays in the plain header image.
        if ((news.getEnclosureVid() == null || "".equalsIgnoreCase(news.getEnclosureVid().getVideoID())) && news.getEnclosureDiapo() != null && news.getEnclosureDiapo().size() > 1 ) {
            mDiaporamaPager = (ViewPager) findViewById(R.id.viewPagerDiapo);
            // The page count is fixed when the adapter is built, so it assumes the slide list does
            // not change size later.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), news.getEnclosureDiapo().size());
            mDiaporamaPager.setAdapter(mAdapter);

            imgDiapoLeft  = (Button) findViewById(R.id.imgDiapoLeft);
            imgDiapoLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both arrow handlers check the bounds first, so taps on the first or last
                    // page do nothing.
                    if ((mDiaporamaPager.getCurrentItem() - 1) >= 0) {
                        mDiaporamaPager.setCurrentItem(mDiaporamaPager.getCurrentItem() - 1, true);
                    }
                }
            });
            // The pager opens on page 0, so the left arrow starts hidden until onPageSelected
            // shows it.
            imgDiapoLeft.setVisibility(View.GONE);

            imgDiapoRight = (Button) findViewById(R.id.imgDiapoRight);
            imgDiapoRight.setVisibility(View.VISIBLE);
            imgDiapoRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((mDiaporamaPager.getCurrentItem() + 1) < news.getEnclosureDiapo().size()) {
                        mDiaporamaPager.setCurrentItem(mDiaporamaPager.getCurrentItem() + 1, true);
                    }
                }
            });

            mDiaporamaPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Each arrow is hidden on the edge page it would leave from. With 3 slides,
                    // page 0 hides the left arrow, page 2 hides the right one and page 1 shows
                    // both.
                    if (position == 0) {
                        imgDiapoLeft.setVisibility(View.GONE);
                    } else {
                        imgDiapoLeft.setVisibility(View.VISIBLE);
                    }
                    if (position == (news.getEnclosureDiapo().size() -1 )) {
                        imgDiapoRight.setVisibility(View.GONE);
                    } else {
                        imgDiapoRight.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Bar button visibility is a bit mask. Four bits are always set, and two more are set only
        // when slides or a video exist.
        int visibility = mBottomButtonBarHelper.getButtonBarButtonsVisibility();
        visibility |= 0x20;
        visibility |= 0x40;
        visibility |= 0x80;
        visibility |= 0x400;

        if (news.getEnclosureDiapo() != null && news.getEnclosureDiapo().size() > 0) {
            visibility |= 0x100;
        }
        if (news.getEnclosureVid() != null) {
            visibility |= 0x200;
        }
        // On phones with a slide pager the screen stays in portrait, so a sideways turn reaches
        // the orientation listener instead of rotating this layout.
        if (!mIsTablet && mDiaporamaPager != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mBottomButtonBarHelper.setButtonBarButtonsVisibility(visibility);

        // Must run after setContentView, because the banner code reads mBannerView.
        initBannerView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The gallery-on-rotation feature is only added on phones with at least two slides. This
        // is checked on each resume, because onStop removes the listener.
        if (news.getEnclosureDiapo() != null && news.getEnclosureDiapo().size() > 1 && !mIsTablet) {

            returnedToNews = true;

            final Intent intent = new Intent(this, MediaGalerieActivity.class);
            // Turns off any earlier listener before a new one replaces it, so two listeners never
            // run at once.
            if (myOrientationEventListener != null) {
                myOrientationEventListener.disable();
            }
            myOrientationEventListener =
                    new OrientationEventListener (this, SensorManager.SENSOR_DELAY_NORMAL) {
                        @Override
                        public void onOrientationChanged(int iAngle) {
                            // maps each 15 degree step of the device angle to a screen orientation
                            int[] iLookup = {   0, 0, 0, 0,
                                    90, 90, 90, 90, 90,
                                    180, 180, 180, 180, 180, 180,
                                    270, 270, 270, 270, 270,
                                    0, 0, 0, 0 };
                            if(iAngle != ORIENTATION_UNKNOWN){
                                // iAngle is 0 to 359, so dividing by 15 gives an index from 0 to
                                // 23. For example, 100 gives index 6, which is 90, and 350 gives
                                // index 23, which is 0.
                                int iNewOrientation = iLookup[iAngle/15];
                                if(iOrientation != iNewOrientation){
                                    iOrientation = iNewOrientation;
                                    // Only a change into landscape opens the gallery, and only
                                    // while returnedToNews is true. Slides are passed with empty
                                    // captions here.
                                    if((iOrientation == 90 || iOrientation == 270) && news.getEnclosureDiapo() != null && returnedToNews)  {
                                        ArrayList<TVArtwork> list = new ArrayList<TVArtwork>();
                                        for (TVNews.PhotoDiapoNews s: news.getEnclosureDiapo()) {
                                            list.add(TVArtwork.artwork(s.getSrc(), ""));
                                        }

                                        // The gallery starts at the slide now shown in the pager,
                                        // or at 0 when there is no pager.
                                        intent.putExtra("extraMediaStart",  mDiaporamaPager != null ? mDiaporamaPager.getCurrentItem() : 0);
                                        intent.putExtra("extraRotationEnd", true);
                                        intent.putExtra("extraNews", news);
                                        intent.putExtra("extraMediaList", list);
                                        startActivityForResult(intent, REQUEST_MEDIAGALERIE_POS);

                                        // Stops more orientation changes from starting a second
                                        // gallery before this one returns.
                                        returnedToNews = false;
                                    }
                                }
                            }
                        }
                    };
            // On devices that cannot sense orientation the listener stays off, so the gallery only
            // opens from the photos button.
            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }
        }
        // Reads the news again from the intent before the screen-view event is sent with its
        // title.
        news = (TVNews) getIntent().getSerializableExtra(EXTRA_POPUP_NEWS);
        Bundle extraInfo = new Bundle();
        extraInfo.putString("titrenews", news.getTitle());
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_news), extraInfo);
    }

    @Override
    public void onBottomButtonClicked(View v) {

        Bundle extraInfo = new Bundle();

        // Every share action except photos and videos first records an analytics event carrying
        // the news title.
        switch (v.getId()) {
            case R.id.buttonFacebook:
                extraInfo.putString("titrenews", news.getTitle());
                CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_news_facebook), extraInfo);
                shareWithFacebook();
                break;

            case R.id.buttonTwitter:
                extraInfo.putString("titrenews", news.getTitle());
                CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_news_tweet), extraInfo);
                // The compose popup opens once the account lookup calls back, whatever the
                // isConnected value.
                TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback() {
                    @Override
                    public void run(boolean isConnected) {
                        final Intent intent = new Intent(NewsDetailsPopupActivity.this, TwitterPopupMessage.class);
                        intent.putExtra(TwitterPopupMessage.EXTRA_NEWS, news);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.buttonMail:
                extraInfo.putString("titrenews", news.getTitle());
                CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_news_courriel), extraInfo);
                sendEmail();
                break;
            case R.id.buttonPhotos:
                final Intent intent = new Intent(this, MediaGalerieActivity.class);
                // Opening the gallery by hand also stops rotation from opening it again until a
                // position comes back.
                returnedToNews = false;

                ArrayList<TVArtwork> list = new ArrayList<TVArtwork>();
                // Slides are sent with their captions. With no slides, only the header image is
                // sent. With neither, the break leaves the switch and no gallery opens.
                if (news.getEnclosureDiapo() != null && news.getEnclosureDiapo().size() > 0) {
                    for (TVNews.PhotoDiapoNews s: news.getEnclosureDiapo()) {
                        list.add(TVArtwork.artwork(s.getSrc(), s.getCaption()));
                    }
                    intent.putExtra("extraMediaStart",  mDiaporamaPager != null ? mDiaporamaPager.getCurrentItem() : 0);
                } else if (news.getEnclosureImg() != null){
                    list.add(TVArtwork.artwork(news.getEnclosureImg(), ""));
                } else {
                    break;
                }

                intent.putExtra("extraNews", news);
                intent.putExtra("extraMediaList", list);
                startActivityForResult(intent, REQUEST_MEDIAGALERIE_POS);
                break;
            case R.id.buttonVideos:
                Log.v(TAG, "news.getEnclosureVid() = " + news.getEnclosureVid());
                break;
            case R.id.buttonNet:
                extraInfo.putString("titrenews", news.getTitle());
                CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_news_net), extraInfo);
                try {
                    // A null link becomes an empty Uri. If no app can view it, the exception is
                    // logged and nothing else happens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink() != null ? news.getLink() : "")));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no activity to view link", e);
                }
                break;
            default: // Do Nothing
        }
    }

    private void sendEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        // The subject format string gets the app name and the news title as its two arguments.
        String subject = String.format(getString(R.string.mail_news_subject), getString(R.string.app_name), news.getTitle());
        // The cleaned body is turned from HTML into styled text for the mail.
        Spanned content = Html.fromHtml(summaryWithoutImgVid);

        Bitmap image = null;
        if (news.getEnclosureImg() != null) {
            // Attaches the bitmap shown in R.id.imgNewsPopup. Its drawable must be a BitmapDrawable or
            // the cast throws.
            TVArtworkImageView previewImageView = (TVArtworkImageView) findViewById(R.id.imgNewsPopup);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) previewImageView.getDrawable();
            image = bitmapDrawable.getBitmap();
        }

        MailHelper.sendMail(this, subject, content, image);
    }

    private void shareWithFacebook() {

        final Session session = Session.getActiveSession();
        // Posts straight away only with an opened session. Otherwise it asks for a login and tries
        // again in onActivityResult.
        if (session != null && session.isOpened()){
            final Bundle params = new Bundle();
            params.putString("message", getString(R.string.news_facebook_message));
            params.putString("name", news.getTitle());
            params.putString("caption", "www.tv-magazine.example");
            params.putString("link", news.getLink());
            publishFacebookStory(params);
        } else {
            final Intent intent = new Intent(this, FacebookLoginPopupActivity.class);
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FACEBOOK_LOGIN:
                // Only RESULT_FIRST_USER from the login popup starts a new share attempt. Any
                // other result drops the share.
                if (resultCode == RESULT_FIRST_USER) {
                    shareWithFacebook();
                }
                break;
            case REQUEST_MEDIAGALERIE_POS:
                // The pager follows the gallery only when a result intent exists and a pager was
                // built. If "position" is missing, the current page is kept. The flag is set
                // again, so a later turn can reopen the gallery.
                if (data != null && mDiaporamaPager != null) {
                    int pos = data.getIntExtra("position", mDiaporamaPager.getCurrentItem());
                    mDiaporamaPager.setCurrentItem(pos);
                    returnedToNews = true;
                }
                break;
            default: // Do Nothing
        }
    }


    /**
     * Builds one NewsImageDetailFragment per slide from the news slide list. Being a state
     * adapter, it may destroy pages that are off screen and build them again through getItem.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Reads the slide at the position each time, so the index must stay below the slide
            // count.
            return NewsImageDetailFragment.newInstance(news.getEnclosureDiapo().get(position).getSrc(), news.getEnclosureDiapo().get(position).getCaption());
        }
    }

    @Override
    public void onStop() {
        // Stops sensor updates while the activity is hidden and clears the field, so onResume
        // builds a new listener.
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
            myOrientationEventListener = null;
        }
        super.onStop();
    }

    /**
     * Sets up the banner request with a placement that depends on the device type. It waits for
     * the first layout pass so the banner container has a real width.
     */
    private void initBannerView() {
        solteBexBannerAdsFactory = new SolteBexFactory(this);
        if (mIsTablet) {
            solteBexBannerAdsFactory.setPlacementId("/TABLET_PLACEMENT_ID/banner");
        } else {
            solteBexBannerAdsFactory.setPlacementId("/PHONE_PLACEMENT_ID/banner");
        }
        // Passes 3 to the factory as the request timeout.
        solteBexBannerAdsFactory.setTimeOut(3);

        solteBexBannerAdsFactory.setBannerListener(new MNGBannerListener() {

            @Override
            public void bannerDidLoad(View view) {
                Log.v(TAG, "banner loaded");
                // On load the container is emptied before the new view is added, so only one
                // banner is shown. On failure the container is hidden.
                mBannerView.setVisibility(View.VISIBLE);
                mBannerView.removeAllViews();
                mBannerView.addView(view);
            }

            @Override
            public void bannerDidFail(Exception exception) {
                mBannerView.setVisibility(View.GONE);
                Log.e(TAG, "banner did fail :" + exception.toString());
            }
        });
        ViewTreeObserver vto = mBannerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Asks for a banner only when the factory is not busy. The ad settings, with the
                // last known location when one exists, are passed only if they are set.
                if (!solteBexBannerAdsFactory.isBusy()) {
                    // Converts the container width from pixels to density units, e.g. 1080 px at
                    // density 3 gives a 360-wide frame with a height of 53.
                    float scale = getResources().getDisplayMetrics().density;
                    if (mngPreference == null) {
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53));
                    } else {
                        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLocation != null) {
                            mngPreference.setLocation(mLocation);
                        }
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53), mngPreference);
                    }
                }
                // The listener removes itself after its first call, so layout passes only ever
                // request a banner once.
                ViewTreeObserver obs = mBannerView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }
}

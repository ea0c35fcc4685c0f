/*
 * Draws one program block in the guide and keeps its visible part readable while the grid scrolls.
 * setProgramAiring shows a no-data label or colours the block by time: past, running now, covering
 * tonight, or future. For airings longer than ten minutes it fills time, genre, duration, title,
 * summary and star rating. For airings of at least 52 minutes it adds a preview frame with a
 * rating image or artwork over a category placeholder. onLayout places the inner root against the
 * parent EPGView and fades it as the block slides off the left edge. It also narrows the preview
 * so the text stays in view. onLayout uses mRoot, which setProgramAiring looks up, so a cell must
 * be bound before it is laid out in an EPGView.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.DrawableHelper;
import com.velnemex.util.ui.epg.EPGView;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class EPGProgramCellView extends FrameLayout {
    private static final String TAG = "EPGProgramCellView";
    private Handler mHandler = new Handler();
    private TVProgramAiring mAiring;
    private boolean mIsTablet;
    /**
     * Inner view that onLayout measures and places by hand. setProgramAiring assigns it.
     */
    private ViewGroup mRoot;

    public EPGProgramCellView(Context context) {
        super(context);
        inflate(context, R.layout.view_epg_cell, this);
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);

        FontManager.getInstance().setFont(this, R.id.textViewTime, 3);
        FontManager.getInstance().setFont(this, R.id.textViewGenre, 0);
        FontManager.getInstance().setFont(this, R.id.textViewDuration, 0);
        FontManager.getInstance().setFont(this, R.id.textViewTitle, 2);
        FontManager.getInstance().setFont(this, R.id.textViewSummary, 0);
        FontManager.getInstance().setFont(this, R.id.textViewNoData, 2);

    }

    /**
     * A null airing marks a gap, so only the no-data label is shown. mAiring is kept because the
     * rating switch reads it.
     */
    public void setProgramAiring(TVProgramAiring airing) {
        mAiring = airing;

        mRoot = (ViewGroup) findViewById(R.id.root);
        TextView tvNoData = (TextView) findViewById(R.id.textViewNoData);
        ViewGroup layoutCell = (ViewGroup) findViewById(R.id.layoutCell);
        ViewGroup framePreview = (ViewGroup) findViewById(R.id.framePreview);
        ViewGroup frameContent = (ViewGroup) findViewById(R.id.frameContent);

        if (airing == null) {
            layoutCell.setVisibility(GONE);
            tvNoData.setVisibility(VISIBLE);
        } else {
            layoutCell.setVisibility(VISIBLE);
            tvNoData.setVisibility(GONE);
            TextView tvTime, tvGenre, tvDuration, tvTitle, tvSummary;
            ImageView ivRatting;
            TVArtworkImageView ivPreview;
            ProgressBar progress;

            long now = TimeHelper.now();
            long tonight = TimeHelper.tonight();

            // The checks run in this order: ended before now is past; spanning now is present;
            // spanning TimeHelper's tonight point is also present; anything else is future. Both
            // bounds are inclusive, so an airing ending exactly now counts as present.
            if (airing.start + airing.runtime < now) {
                layoutCell.setBackgroundResource(R.color.epg_past);
            } else if (airing.start <= now && now <= (airing.start + airing.runtime)) { //my program is currently running
                layoutCell.setBackgroundResource(R.color.epg_present);
            } else if (airing.start <= tonight && tonight <= airing.start + airing.runtime) { //my program covers tonight's time
                layoutCell.setBackgroundResource(R.color.epg_present);
            } else {
                layoutCell.setBackgroundResource(R.color.epg_futur);
            }
            // Runtime is in seconds. At 600 s or less, preview and content are hidden but keep
            // their space, so a 10-minute airing shows only its coloured background.
            if (airing.runtime <= 10 * 60) { // program too small to display
                framePreview.setVisibility(View.INVISIBLE);
                frameContent.setVisibility(View.INVISIBLE);
            } else {
                framePreview.setVisibility(VISIBLE);
                frameContent.setVisibility(View.VISIBLE);

                tvTime = (TextView) findViewById(R.id.textViewTime);
                tvGenre = (TextView) findViewById(R.id.textViewGenre);
                tvDuration = (TextView) findViewById(R.id.textViewDuration);
                tvTitle = (TextView) findViewById(R.id.textViewTitle);
                tvSummary = (TextView) findViewById(R.id.textViewSummary);
                ivRatting = (ImageView) findViewById(R.id.imageViewRatting);
                ivPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
                progress = (ProgressBar) findViewById(R.id.progressBar);

                // Times are seconds since the epoch, hence the multiplication by 1000. The pattern
                // renders a time such as 20h45 in the device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("HH'h'mm");
                tvTime.setText(formatter.format(new Date(airing.start * 1000L)));

                // The genre text is set only when the airing has a type.
                if (airing.type != null)
                    tvGenre.setText(airing.type.getGenre());

                // Integer division drops seconds, so a 5430 s runtime shows as 90min.
                tvDuration.setText(String.format("%dmin.", airing.runtime / 60));
                tvTitle.setText(airing.title);

                // The summary view may be absent from the inflated layout, so it is checked for
                // null.
                if (tvSummary != null) {
                    tvSummary.setText(airing.summary);
                }

                BitmapDrawable rate = null;
                // Only one, two or three stars map to an image. Any other rating hides the rating
                // view.
                switch (mAiring.editorialRating) {
                    case OneStar:
                        rate = ((BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate1));
                        break;
                    case TwoStars:
                        rate = ((BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate2));
                        break;
                    case ThreeStars:
                        rate = ((BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.rate3));
                        break;
                    default:
                        break;
                }
                if (rate != null) {
                    ivRatting.setImageDrawable(rate);
                    ivRatting.setVisibility(VISIBLE);
                } else {
                    ivRatting.setVisibility(GONE);
                }


                // The spinner stays hidden unless artwork is loaded further down.
                progress.setVisibility(View.INVISIBLE);


                // The preview frame needs a runtime of at least 3120 s (52 min). It also needs a
                // preview or a parental rating at or above SeizePlus. The rating check compares
                // enum positions, so it depends on the order of ParentalRating.
                if ((airing.runtime >= (52 * 60)) &&
                        (airing.preview != null
                                || airing.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.SeizePlus.ordinal())) {
                    framePreview.setVisibility(VISIBLE);

                    // A rating at or above DixhuitPlus gets the csa16 image. SeizePlus and above
                    // get it only when the type is marked censored. Every other airing goes on to
                    // load artwork.
                    if (airing.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.DixhuitPlus.ordinal()) {
                        ivPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.csa16));
                    } else if (airing.parentalRating.ordinal() >= TVProgramAiring.ParentalRating.SeizePlus.ordinal() && airing.type != null && airing.type.censored) {
                        ivPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.csa16));
                    } else {
                        // The generic placeholder is replaced only for the category ids listed
                        // below; any other id keeps it.
                        BitmapDrawable NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img);

                        // Placeholder image chosen by program category
                        if (airing.type != null) {
                            switch (airing.type.categoryId) {
                                case 1:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_film);
                                    break;
                                case 3:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_serie);
                                    break;
                                case 5:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_culture);
                                    break;
                                case 10:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_magazine);
                                    break;
                                case 11:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_jeunesse);
                                    break;
                                case 12:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_jeu);
                                    break;
                                case 13:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_musique);
                                    break;
                                case 14:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_divertissement);
                                    break;
                                case 19:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_sport);
                                    break;
                                case 21:
                                    NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_information);
                                    break;

                            }
                        }

                        ivPreview.setImageDrawable(NoDataImage);

                        // The spinner shows until the artwork view reports an updated image.
                        progress.setVisibility(View.VISIBLE);
                        ivPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
                            @Override
                            public void onImageUpdated(Bitmap data) {
                                progress.setVisibility(INVISIBLE);
                            }
                        });

                        // The placeholder bitmap is passed along with the preview. preview can be
                        // null here when the parental rating alone opened the frame.
                        ivPreview.setArtwork(airing.preview, NoDataImage.getBitmap());
                    }
                } else {
                    // An airing that does not qualify gets no preview frame at all.
                    framePreview.setVisibility(GONE);
                }


            }
        }
    }

    /**
     * The cell's bounds arrive in the parent's coordinates, and a negative l means the block
     * starts left of the parent's visible edge. The root is laid out by hand so its content starts
     * at that edge.
     */
    @TargetApi(11)
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (getParent() != null) {
            // The parent is cast to EPGView, so the cell must live only inside one.
            EPGView epgView = (EPGView) getParent();

            Rect cellRect = new Rect(l, t, r, b);
            Rect newCellRect;

            // Shifting by -l also shrinks the rect to the visible width. With l = -100 and r =
            // 300, the cell is 400 wide and newCellRect spans 100..400, a width of 300.
            if (cellRect.left < 0) {
                newCellRect = new Rect(-cellRect.left, 0, cellRect.width(), cellRect.height());
            } else {
                newCellRect = new Rect(0, 0, cellRect.width(), cellRect.height());
            }

            // The root takes the cell's full width, capped at the EPGView's width.
            Rect croppedCellRect = new Rect(0, 0, cellRect.width(), cellRect.height());

            if (croppedCellRect.width() > epgView.getWidth()) {
                croppedCellRect.right = epgView.getWidth();
            }

            int wspec = MeasureSpec.makeMeasureSpec(croppedCellRect.width(), MeasureSpec.EXACTLY);
            int hspec = MeasureSpec.makeMeasureSpec(croppedCellRect.height(), MeasureSpec.EXACTLY);


            mRoot.measure(wspec, hspec);
            // The root goes at the shift offset with the cropped size. In the example it sits at
            // 100..500 inside the 400-wide cell.
            mRoot.layout(newCellRect.left, newCellRect.top, newCellRect.left + croppedCellRect.width(), newCellRect.top + croppedCellRect.height());

            if (Build.VERSION.SDK_INT >= 11) {
                // Alpha is 2 × visible width / cropped width. Seeing 300 of 400 gives 1.5; the
                // value falls below 1 only when less than half the block is visible, as with 100
                // of 400, which gives 0.5. setAlpha needs API 11, hence the version check.
                float alpha = ((float) 2 * newCellRect.width()) / croppedCellRect.width();
                mRoot.setAlpha(alpha);
            }

            ViewGroup framePreview = (ViewGroup) findViewById(R.id.framePreview);
            ViewGroup frameContent = (ViewGroup) findViewById(R.id.frameContent);

            // Preview resizing applies only when both the preview and the content frames are
            // shown.
            if ((framePreview.getVisibility() == View.GONE) || (framePreview.getVisibility() == View.INVISIBLE)
                    || (frameContent.getVisibility() == View.INVISIBLE)) {
                return;
            }

            // These values are converted from dip to pixels: the full preview width (143 dip on
            // tablets, 82 on phones) and two 4 dip gaps.
            int w82 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mIsTablet ? 143 : 82, getContext().getResources().getDisplayMetrics());
            int w2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
            int w4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());

            // The preview loses the hidden width beyond w2. The result is floored at -w2 and
            // capped at w82. For a phone at density 1, with 40 of a 400-wide cell hidden: 82 −
            // (400 − 360 − 4) = 46. An unshifted cell gives more than 82, so it is capped at 82.
            int w = Math.max(-w2, (w82 - (croppedCellRect.width() - newCellRect.width() - w2)));

            if (w > w82) {
                w = w82;
            }

            // A negative w is clamped to zero width.
            wspec = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY);
            // The preview keeps its current height; only its width changes.
            hspec = MeasureSpec.makeMeasureSpec(framePreview.getHeight(), MeasureSpec.EXACTLY);
            framePreview.measure(wspec, hspec);
            framePreview.layout(framePreview.getLeft(), framePreview.getTop(), framePreview.getLeft() + Math.max(0, w), framePreview.getBottom());
            // The content keeps its width and follows the preview after both gaps, at 4 + 4 + w.
            // With w = -w2 it starts at w4, the same as if the preview had no width.
            frameContent.layout(w4 + w2 + w, frameContent.getTop(), w4 + w2 + w + frameContent.getWidth(), frameContent.getBottom());
        }
    }
}

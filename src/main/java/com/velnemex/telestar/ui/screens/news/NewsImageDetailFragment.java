/*
 * Shows one slide in the news pager: the image loaded from its address, its caption and a progress
 * spinner that hides once the image arrives. newInstance stores the address and caption as
 * arguments, onCreate reads them into fields, and onCreateView binds them to the inflated views.
 */
package com.velnemex.telestar.ui.screens.news;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.ui.components.TVArtworkImageView;

public class NewsImageDetailFragment extends Fragment {

    private static final String DIAPO_ID = "resId";
    private static final String DIAPO_CAPTION = "resCaption";
    private String mImageLink;
    private String mImageCaption;
    private TextView mCaption;
    private TVArtworkImageView currentImage;
    private ProgressBar mProgress;

    /**
     * Passing the values as arguments, not through a constructor, lets the system rebuild the
     * fragment with the same values.
     */
    public static NewsImageDetailFragment newInstance(String address, String caption) {
        final NewsImageDetailFragment f = new NewsImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(DIAPO_ID, address);
        args.putString(DIAPO_CAPTION, caption);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance has null fields, so the values are always read from the arguments. A
        // field that is already set is kept.
        mImageLink = mImageLink != null ? mImageLink : getArguments().getString(DIAPO_ID);
        mImageCaption = mImageCaption != null ? mImageCaption : getArguments().getString(DIAPO_CAPTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_diaporama_item, container, false);
        currentImage = (TVArtworkImageView) vg.findViewById(R.id.imageViewDiapo);
        mProgress = (ProgressBar) vg.findViewById(R.id.progressBar);

        mCaption = (TextView) vg.findViewById(R.id.textViewCaption);
        mCaption.setText(mImageCaption);

        currentImage.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
            @Override
            public void onImageUpdated(Bitmap bitmap) {
                mProgress.setVisibility(View.GONE);
            }
        });
        // The spinner hides when the image updates. A missing image shows R.drawable.no_data_img
        // instead.
        currentImage.setArtwork(TVArtwork.artwork(mImageLink, null), R.drawable.no_data_img);

        // The fragment is not retained across configuration changes, so the pager adapter rebuilds
        // it.
        setRetainInstance(false);
        return vg;
    }
}

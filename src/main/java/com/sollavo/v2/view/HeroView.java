/*
 * Header view that shows a title, an optional subtitle, a like view and a remote image, filled
 * from a show, song or post. Construction inflates an RTL or LTR layout and binds the child views.
 * The model setters push text into them and hand the model to the like view. setImage starts an
 * asynchronous Picasso load with this view as the callback, and onSuccess fixes the scale type and
 * can paint a blurred copy of the image as its background.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Applet Hero View with title, subtitle and community icons
 */
public class HeroView extends FrameLayout implements Callback {

    /**
     * Every image request from this class carries this tag, so Picasso can pause, resume or cancel
     * them as a group.
     */
    public static final String HERO_VIEW_TAG = "HeroViewTag";

    /**
     * True only after setSong; setShow and setPost reset it, even though setPost also hands a song
     * to the like view.
     */
    private boolean isSongHero = false;
    /**
     * Read in onSuccess, so it must be set before the load finishes to affect that load.
     */
    private boolean mBlurBackground;

    private LikeView mLikeView;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private RatioImageView mIvImage;

    /**
     * Last requested URL, recorded before the load completes; setImage compares against it to skip
     * repeats.
     */
    private String mImageUrl;
    private ImageUtils mImageUtils;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int resLayout;
        if (LocaleUtils.getInstance().isRtlLocale()) {
            resLayout = R.layout.view_hero_rtl;
        } else {
            resLayout = R.layout.view_hero;
        }
        LayoutInflater.from(context).inflate(resLayout, this, true);

        // In the layout editor only the inflated layout is drawn; the child fields and the image
        // helper stay unset.
        if (!isInEditMode()) {
            mTvTitle = findViewById(R.id.hero_title);
            mTvSubtitle = findViewById(R.id.hero_subtitle);
            mLikeView = findViewById(R.id.hero_like_view);
            mIvImage = findViewById(R.id.hero_img);
            mImageUtils = new ImageUtils(context);

            ViewCompat.setTransitionName(this, "hero");

        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    public void setShow(ShowModel show) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(show.getImageUrl());
        isSongHero = false;
        //Set show for showing the social buttons in show page
        mLikeView.setShow(show);
    }

    public void setSong(SongModel song) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;
        //Set song for showing the social buttons
        mLikeView.setSong(song);
    }

    public void setPost(PostModel post) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The ratio is applied before the load starts; 16/9f (about 1.78) is the fallback argument
        // passed to getImageRatio.
        mIvImage.setImageRatio((float) post.getImageRatio(16 / 9f));
        setImage(post.getImageUrl());
        isSongHero = false;
        //Set song for showing the social buttons in show page
        mLikeView.setSong(post.getSong());
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * Puts the icon at the title's right and copies the title's compound right padding onto the
     * subtitle; e.g. a compound right padding of 48 px gives the subtitle a 48 px right padding,
     * so both lines stop at the same edge.
     */
    public void setTitleIcon(int iconResId) {
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0);

        int iconPadding = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(
                mTvSubtitle.getPaddingLeft(),
                mTvSubtitle.getPaddingTop(),
                iconPadding,
                mTvSubtitle.getPaddingBottom()
        );
    }

    public void setSubtitle(CharSequence subtitle) {
        // A null or empty subtitle hides the view with GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(GONE);
        }
    }

    public void setImage(String imageUrl) {
        // Returns early only when the same non-empty URL was already requested; a first call or a
        // new URL starts a load.
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) {
            return;
        }
        // CENTER_INSIDE applies while the station logo placeholder or error drawable is shown;
        // onSuccess switches to FIT_CENTER.
        mIvImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageUrl = imageUrl;
        Picasso picasso = Picasso.with(getContext());
        // The memory cache is neither read nor written for these requests.
        RequestCreator creator = picasso.load(imageUrl)
                .placeholder(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                .error(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .tag(HERO_VIEW_TAG);
        creator.into(mIvImage, this);
    }

    ////////////////////////////////////////// PICASSO CALLBACK //////////////////////////////////////
    /**
     * Called when the image is successfully loaded.
     */
    @Override
    public void onSuccess() {
        mIvImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (mBlurBackground) {
            // IllegalStateException and OutOfMemoryError from the bitmap work are caught and
            // printed, leaving the loaded image without a blurred background.
            try {
                Bitmap bmp = ((BitmapDrawable) mIvImage.getDrawable()).getBitmap();

                // The blur works on an immutable copy made with the same config, so the displayed
                // bitmap is left as loaded; 160 and 90 are passed as given.
                Bitmap bmpCopy = bmp.copy(bmp.getConfig(), false);
                if (bmpCopy != null) {
                    Bitmap bitmap = mImageUtils.getBlurredBackground(bmpCopy, 160, 90);
                    if (bitmap != null && !bitmap.isRecycled())
                        ImageUtils.setBackground(mIvImage, bitmap);
                }

            } catch (IllegalStateException e) {
                Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Called if there is an error loading the Bitmap or drawable.
     */
    @Override
    public void onError() {
    }
}

package com.sollavo.v2.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.models.PostModel;
import com.squareup.picasso.Picasso;

/**
 * A row of the videos page: the post's image, its height set by the image ratio, above its title.
 */
public class VideoCellView extends LinearLayout {

    private final RatioImageView mImage;
    private final TextView mTitle;

    public VideoCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 8 dp in pixels. For example, density 3 gives 24 px.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mImage = new RatioImageView(context, null);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // WRAP_CONTENT has no effect on the height, since RatioImageView derives it from the
        // width.
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mTitle = new TextView(context);
        mTitle.setPadding(0, padding, 0, 0);
        mTitle.setTextSize(16);
        addView(mTitle);
    }

    /** Width over height of the image. */
    public void setImageRatio(float ratio) {
        mImage.setImageRatio(ratio);
    }

    public void configure(PostModel post) {
        mTitle.setText(post.getTitle());
        // Picasso loads in the background. A new load into the same view replaces the earlier
        // request, so a reused cell does not get the old post's image.
        Picasso.with(getContext()).load(post.getImageUrl()).into(mImage);
    }
}

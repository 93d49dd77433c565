/*
 * Keeps one share text, set by setShow or setSong with the last call winning, and sends it as
 * plain text through ACTION_SEND and a chooser when tapped.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The community button of the hero: shares the shown show's name, or the song's title and artist,
 * through the system's share chooser.
 */
public class LikeView extends Button {

    /**
     * Null until setShow or setSong runs; a tap before then shares a null text.
     */
    private String mShareText;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, mShareText);
                getContext().startActivity(Intent.createChooser(send, LocaleUtils.getInstance().getString(getContext(), R.string.share)));
            }
        });
    }

    public void setShow(ShowModel show) {
        mShareText = show.getName();
    }

    public void setSong(SongModel song) {
        // Joins title and artist with a spaced dash: "Coastline" by "The Pilots" gives "Coastline
        // - The Pilots".
        mShareText = song.getTitle() + " - " + song.getArtist();
    }
}

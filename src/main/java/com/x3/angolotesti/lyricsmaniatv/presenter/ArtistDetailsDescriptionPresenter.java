/*
 * Puts an Artist's nome into the title of a leanback details description.
 */
package com.x3.angolotesti.lyricsmaniatv.presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.x3.angolotesti.entity.Artist;

/**
 * Details page: description presenter.
 *
 */
public class ArtistDetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    /**
     * A null item leaves the title unchanged; any other non-Artist item fails the cast.
     */
    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        Artist artist = (Artist) item;
        if (artist != null) {
            viewHolder.getTitle().setText(artist.nome);
        }

    }
}

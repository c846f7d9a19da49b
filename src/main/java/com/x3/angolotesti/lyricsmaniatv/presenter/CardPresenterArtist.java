/*
 * Builds leanback image cards for a row that may mix Album, Song and Artist items, choosing the
 * branch by a substring of the item's toString(). Each branch stores the item on the holder, sets
 * title, content text and a 16:9 image size, then asks the holder to load an image through Picasso
 * into a Target kept on the holder. Album and Song items whose title starts with the see_more
 * string get the bundled more_icon image instead of their cover. onCreateViewHolder sets the
 * static Context, and the holder and target read it later, so a holder must be created before any
 * image load.
 */
package com.x3.angolotesti.lyricsmaniatv.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.Utils;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;

/**
 * A CardPresenter is used to generate Views that will represent an item in a row
 */
public class CardPresenterArtist extends Presenter {
    private static final String TAG = "CardPresenter";

    private static int CARD_WIDTH = 320;
    private static int CARD_HEIGHT = 180;
    /**
     * Every holder and target of this class shares this field, and each onCreateViewHolder
     * overwrites it.
     */
    private static Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        // Set before constructing ViewHolder, whose constructor reads it for the default drawable.
        mContext = parent.getContext();

        ImageCardView cardView = new ImageCardView(mContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        cardView.setInfoAreaBackgroundColor(mContext.getResources().getColor(R.color.brand_background));
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.brand_background));

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Log.d(TAG, "ArtistonBindViewHolder");


        // Every exception in binding, including a failed cast or a null field, is printed and
        // swallowed. The card then keeps whatever was set before the throw.
        try {

            // Checks run in the order Album, Song, Artist, and the first substring found decides
            // the cast. An item whose text matches none is left unbound.
            if (item.toString().contains("Album"))
            {
                Album album = (Album) item;

                ViewHolder albumholder = (ViewHolder) viewHolder;

                albumholder.setAlbum(album);

                albumholder.mCardView.setTitleText(album.titolo);

                // Content text prefers anno, then nomeArtista, then an empty string. For example,
                // an album with anno null and nomeArtista set shows the artist name.
                if (album.anno != null) {
                    albumholder.mCardView.setContentText(album.anno);
                }
                else if (album.nomeArtista != null) {
                    albumholder.mCardView.setContentText(album.nomeArtista);
                }
                else {
                    albumholder.mCardView.setContentText("");
                }

                albumholder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

                // Titles beginning with the see_more text mark a see-more card. If album.titolo is
                // null, startsWith throws and the catch below takes over.
                if (album.titolo.startsWith(mContext.getString(R.string.see_more))) {
                    albumholder.updateMoreCardViewImage(album.linkCopertina);
                }
                else {
                    albumholder.updateCardViewImage(album.linkCopertina);
                }
            }
            else if (item.toString().contains("Song"))
            {
                Song song = (Song) item;

                ViewHolder songholder = (ViewHolder) viewHolder;

                songholder.setSong(song);

                songholder.mCardView.setTitleText(song.titolo);
                // This reads song.album.titolo, so a song with no album throws here and the card
                // keeps only its title.
                songholder.mCardView.setContentText(song.album.titolo);
                songholder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

                if (song.titolo.startsWith(mContext.getString(R.string.see_more))) {
                    songholder.updateMoreCardViewImage(song.coverUrl);
                }
                else {
                    songholder.updateCardViewImage(song.coverUrl);
                }
            }
            else if (item.toString().contains("Artist"))
            {
                Artist artist = (Artist) item;

                ViewHolder artistholder = (ViewHolder) viewHolder;

                artistholder.setArtist(artist);

                artistholder.mCardView.setTitleText(artist.nome);
                // Cleared so a reused card shows no content text from an earlier item.
                artistholder.mCardView.setContentText("");
                artistholder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

                // In this presenter, artists get the normal image path and never the more_icon
                // card, even when nome starts with the see_more text.
                artistholder.updateCardViewImage(artist.photoUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        Log.d(TAG, "ArtistonBindViewHolder");
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder holder) {
    }


    static class ViewHolder extends Presenter.ViewHolder {
        private ImageCardView mCardView;
        private Artist mArtist;
        private Album mAlbum;
        private Song mSong;
        private Drawable mDefaultCardImage;

        /**
         * Held as a field so the target stays strongly reachable while Picasso, which refers to
         * targets weakly, loads into it.
         */
        private PicassoImageCardViewTarget mImageCardViewTarget;

        public ViewHolder(View view) {
            super(view);
            mCardView = (ImageCardView) view;

            mImageCardViewTarget = new PicassoImageCardViewTarget(mCardView);

            mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.album_art);
        }


        public void setArtist(Artist artist) {
            mArtist = artist;
        }

        public void setAlbum(Album artist) {
            mAlbum = artist;
        }

        public void setSong(Song artist) {
            mSong = artist;
        }

        public Artist getArtist() {
            return mArtist;
        }

        public Album getAlbum() {
            return mAlbum;
        }

        public ImageCardView getCardView() {
            return mCardView;
        }

        /**
         * A null uri loads the bundled album_art resource with the same crop and resize. A load
         * that fails shows mDefaultCardImage via onBitmapFailed.
         */
        protected void updateCardViewImage(String uri) {
            if (uri != null) {
                Picasso.with(mContext)
                        .load(uri.toString())
                        .centerCrop()
                        .resize(Utils.convertDpToPixel(mContext, CARD_WIDTH),
                                Utils.convertDpToPixel(mContext, CARD_HEIGHT))
                        .error(mDefaultCardImage)
                        .into(mImageCardViewTarget);
            } else {

                Uri fallbackUri = Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/album_art");

                Picasso.with(mContext)
                        .load(fallbackUri)
                        .centerCrop()
                        .resize(Utils.convertDpToPixel(mContext, CARD_WIDTH),
                                Utils.convertDpToPixel(mContext, CARD_HEIGHT))
                        .error(mDefaultCardImage)
                        .into(mImageCardViewTarget);
            }
        }

        /**
         * Loads the bundled more_icon drawable in place of the given cover, with the same size and
         * error fallback as updateCardViewImage.
         */
        protected void updateMoreCardViewImage(String uri) {
            Uri fallbackUri = Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/more_icon");

            Picasso.with(mContext)
                    .load(fallbackUri)
                    .centerCrop()
                    .resize(Utils.convertDpToPixel(mContext, CARD_WIDTH),
                            Utils.convertDpToPixel(mContext, CARD_HEIGHT))
                    .error(mDefaultCardImage)
                    .into(mImageCardViewTarget);
        }
    }


    /**
     * Forwards Picasso results to the card: loaded bitmaps are wrapped with the shared context's
     * resources, and failures show the request's error drawable.
     */
    public static class PicassoImageCardViewTarget implements Target {
        private ImageCardView mImageCardView;

        public PicassoImageCardViewTarget(ImageCardView imageCardView) {
            mImageCardView = imageCardView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mImageCardView.setMainImage(bitmapDrawable);
        }

        /**
         * With no placeholder, the card keeps its previous main image while loading.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            mImageCardView.setMainImage(drawable);
        }
    }
}

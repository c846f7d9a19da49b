/*
 * Shows a scrollable wearable list of the songs in Config.songs_arr. Tapping a row sends a
 * "/testo" data item with that song's title and artist over the Wearable Data API and shows a
 * progress overlay. A broadcast with action "com.x3.angolotesti.postATION", carrying title,
 * artist, testo and cover extras, hides the overlay and opens ChartTestoActivity with those
 * extras. The receiver is registered in onResume and removed in onPause and onDestroy. The static
 * flag Config.isItemClicked blocks further taps until that broadcast arrives or the activity
 * resumes.
 */
package com.x3.angolotesti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.utils.Config;

import java.util.ArrayList;

public class ChartActivity extends Activity implements WearableListView.ClickListener {

    private boolean isItemClicked = false;

    private Context context;

    WearableListView listView;
    private TextView mHeader;
    private LinearLayout linearProgress;
    /**
     * Static reference to the most recently created instance, assigned in onCreate alongside the
     * private context field.
     */
    public static Context cntx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charts);

        context = this;
        cntx = this;

        listView = (WearableListView) findViewById(R.id.wearable_list);
        mHeader = (TextView) findViewById(R.id.header);
        listView.scrollToPosition(0);

        linearProgress = (LinearLayout) findViewById(R.id.linearProgress);

        // The adapter keeps a reference to the Config.songs_arr list itself, so rows show whatever
        // that list holds when they are bound.
        listView.setAdapter(new Adapter(ChartActivity.this, Config.songs_arr));
        listView.setClickListener(this);
        // The scroll listener shifts the header up as the list scrolls, so the header moves with
        // the content.
        listView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the lyrics receiver
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the usual case here because onPause has already removed it, so
            // the throw is swallowed.
            unregisterReceiver(movetotesto);
        } catch (Throwable t) {
        }
        // The client is static and shared, so it is disconnected and cleared here; the next tap in
        // a new instance then builds a fresh one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (linearProgress != null)
                linearProgress.setVisibility(View.GONE);
        }catch(Exception e){e.printStackTrace();}
        // registered again in onResume
        try {
            unregisterReceiver(movetotesto);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing both flags on resume unlocks the list after returning from the lyrics
            // screen, or after a request whose reply never came; otherwise the first tap would
            // keep every row disabled.
            Config.isClicked = false;
            Config.isItemClicked = false;
            if (linearProgress != null)
                linearProgress.setVisibility(View.GONE);
        }catch(Exception e){e.printStackTrace();}
        // Paired with the unregister in onPause, so the lyrics screen is only launched while this
        // list is in the foreground.
        registerReceiver(movetotesto,new IntentFilter("com.x3.angolotesti.postATION"));
    }

    /**
     * Static state shared across instances: the client is built lazily on the first tap, and
     * intent_title and intent_artist hold the song most recently tapped.
     */
    public static GoogleApiClient mGoogleApiClient;
    public static String intent_title;
    public static String intent_artist;
    public static String intent_cover;

    /**
     * Copies the four reply extras onto an explicit intent for ChartTestoActivity; any extra
     * absent from the broadcast is passed on as null, since getStringExtra returns null for
     * missing keys.
     */
    private BroadcastReceiver movetotesto = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            try
            {
                if (linearProgress != null)
                    linearProgress.setVisibility(View.GONE);
                // Reopening the gate here lets another row be tapped once a reply has been
                // handled.
                Config.isItemClicked = false;
                Intent intent_send = new Intent(ChartActivity.this,ChartTestoActivity.class);
                intent_send.putExtra("title", intent.getStringExtra("title"));
                intent_send.putExtra("artist", intent.getStringExtra("artist"));
                intent_send.putExtra("testo", intent.getStringExtra("testo"));
                intent_send.putExtra("cover", intent.getStringExtra("cover"));
                startActivity(intent_send);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        Integer tag = (Integer) v.itemView.getTag();
    }

    /**
     * Binds each Song to a row: the title, the artist's name, the cover bitmap and its 1-based
     * chart rank.
     */
    private class Adapter extends WearableListView.Adapter {
        private ArrayList<Song> mDataset;
        private final Context mContext;
        private final LayoutInflater mInflater;

        public Adapter(Context context, ArrayList<Song> dataset) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mDataset = dataset;
        }

        // Provide a reference to the type of views you're using
        private class ItemViewHolder extends WearableListView.ViewHolder {
            private TextView titleText,artistText,positionText;
            private ImageView iv_view;
            private LinearLayout ll_main;

            public ItemViewHolder(View itemView) {
                super(itemView);
                // find the text view within the custom item's layout
                titleText = (TextView) itemView.findViewById(R.id.name);
                artistText = (TextView) itemView.findViewById(R.id.artist);
                positionText = (TextView) itemView.findViewById(R.id.position);
                iv_view = (ImageView) itemView.findViewById(R.id.iv_cover);
                ll_main = (LinearLayout) itemView.findViewById(R.id.ll_main);
            }
        }

        // Create new views for list items
        // (invoked by the WearableListView's layout manager)
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
            // Config.isSquare picks the row layout for square or round screens; inflating with a
            // null parent means layout params declared on the XML root are not applied.
            if (Config.isSquare)
                return new ItemViewHolder(mInflater.inflate(R.layout.list_item,
                        null));
            else
                return new ItemViewHolder(mInflater.inflate(R.layout.chart_list_item,
                        null));
        }

        // Replace the contents of a list item
        // Instead of creating new views, the list tries to recycle existing ones
        // (invoked by the WearableListView's layout manager)
        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder,
                                     final int position) {
            // retrieve the text view
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            TextView view = itemHolder.titleText;
            TextView viewa = itemHolder.artistText;
            TextView viewp = itemHolder.positionText;
            ImageView iv = itemHolder.iv_view;
            LinearLayout ll_main = itemHolder.ll_main;

            // replace text contents
            view.setText(mDataset.get(position).titolo);
            viewa.setText(mDataset.get(position).artista.nome);

            try {
                iv.setImageBitmap(mDataset.get(position).bitmap);
            }catch(Exception e){e.printStackTrace();}

            // The rank is position plus one, with a leading space below ten so the dots line up:
            // position 0 gives " 1." and position 9 gives "10.".
            viewp.setText(""+((position+1)<10?" "+(position+1):(position+1))+".");

            // Taps are handled by a listener on each row's ll_main, replaced on every bind, so a
            // recycled row always refers to the position it was last bound for.
            ll_main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check-then-set gate: only the first tap proceeds until onResume or
                            // the reply broadcast clears the flag.
                            if(!Config.isItemClicked) {
                                Config.isItemClicked = true;
                                if (mGoogleApiClient == null)
                                    mGoogleApiClient = new GoogleApiClient.Builder(ChartActivity.this)
                                            .addApi(Wearable.API)
                                            .build();
                                // The client is connected on every tap; connecting an
                                // already-connected client has no further effect.
                                mGoogleApiClient.connect();
                                if (linearProgress != null)
                                    linearProgress.setVisibility(View.VISIBLE);
                                intent_title = mDataset.get(position).titolo;
                                intent_artist = mDataset.get(position).artista.nome;
                                // Because the "time" value differs on each request, tapping the
                                // same song again still changes the data item's content. The Data
                                // API only reports items whose content changed, so the request is
                                // seen again.
                                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/testo");
                                dataMapRequest.getDataMap().putString("test", "testingtesto");
                                dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
                                dataMapRequest.getDataMap().putString("title", mDataset.get(position).titolo);
                                dataMapRequest.getDataMap().putString("artist", mDataset.get(position).artista.nome);
                                PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                                // The call's result is not checked; the overlay stays visible
                                // until the movetotesto broadcast or onPause hides it.
                                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                            }
                        }
                    }
            );
        }

        // Return the size of your dataset
        // (invoked by the WearableListView's layout manager)
        @Override
        public int getItemCount() {
            // Row count follows the shared Config.songs_arr list.
            return mDataset.size();
        }
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    private WearableListView.OnScrollListener mOnScrollListener = new WearableListView.OnScrollListener() {
        @Override
        public void onAbsoluteScrollChange(int i) {
            // Only positive offsets move the header, which is set to the negated scroll amount: a
            // 40 px scroll puts it at Y = -40. Zero or negative values leave it where it last was.
            if (i > 0){
                try{
                    mHeader.setY(-i);
                }catch(Exception e){e.printStackTrace();}
            }
        }

        @Override
        public void onScroll(int offset) {
        }

        @Override
        public void onScrollStateChanged(int state) {
        }

        @Override
        public void onCentralPositionChanged(int centralPosition) {
        }
    };

    }

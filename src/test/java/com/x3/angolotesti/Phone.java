/*
 * Simulates the phone side of the Wearable data layer for watch tests, so the watch's
 * ListenerService can be driven without Play services. send builds a real PutDataMapRequest from
 * the caller's fill, wraps its bytes and assets in hand-made DataItem and DataEvent objects, and
 * hands them to the service on a shared background thread. It then waits for that call and drains
 * the main looper, so anything the service posted has already run when send returns. The static
 * helpers read started activities, run the main looper and clear the watch's static state between
 * tests.
 */
package com.x3.angolotesti;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.x3.angolotesti.fragment.TestoExtFragment;
import com.x3.angolotesti.fragment.TestoIntFragment;
import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.ShapeWear;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Plays the paired phone for the watch tests: hands data items to ListenerService as Play services would.
 */
final class Phone {

    /**
     * One listener thread serves every Phone instance for the life of the JVM; being a daemon, it
     * does not keep the JVM alive after the tests end.
     */
    private static final HandlerThread LISTENER = new HandlerThread("wearable-listener");

    static {
        LISTENER.setDaemon(true);
        LISTENER.start();
    }

    /**
     * Each Phone builds its own ListenerService through Robolectric, so the service's onCreate has
     * run before any data reaches it.
     */
    private final ListenerService service = Robolectric.buildService(ListenerService.class).create().get();

    /** Delivers one data item at path, its DataMap filled by the caller. */
    void send(String path, Consumer<DataMap> fill) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        fill.accept(request.getDataMap());
        // The request is serialized here, so later changes to the DataMap no longer reach the
        // bytes captured below.
        PutDataRequest put = request.asPutDataRequest();
        final byte[] data = put.getData();
        // Play services keeps each asset and hands the watch a reference to it
        final Map<String, DataItemAsset> assets = new HashMap<>();
        for (final Map.Entry<String, Asset> asset : put.getAssets().entrySet()) {
            assets.put(asset.getKey(), new DataItemAsset() {
                @Override
                public String getId() {
                    // For key "profileImage" this id is "phone-asset-profileImage".
                    return "phone-asset-" + asset.getKey();
                }

                @Override
                public String getDataItemKey() {
                    return asset.getKey();
                }

                @Override
                public DataItemAsset freeze() {
                    return this;
                }

                @Override
                public boolean isDataValid() {
                    return true;
                }
            });
        }
        final DataItem item = new DataItem() {
            @Override
            public Uri getUri() {
                return Uri.parse("wear://phone" + path);
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public DataItem setData(byte[] bytes) {
                return this;
            }

            @Override
            public Map<String, DataItemAsset> getAssets() {
                return assets;
            }

            @Override
            public DataItem freeze() {
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
        final DataEvent event = new DataEvent() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public int getType() {
                // Every delivered item is reported as changed, never as deleted.
                return DataEvent.TYPE_CHANGED;
            }

            @Override
            public DataEvent freeze() {
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
        // Play services calls the listener on its own thread
        CountDownLatch delivered = new CountDownLatch(1);
        // onDataChanged runs on the listener thread rather than the test thread, matching the
        // threading the service sees on a device.
        new Handler(LISTENER.getLooper()).post(() -> {
            try {
                // The buffer wraps an empty holder and overrides only iterator, so the single
                // event is seen by code that iterates over the buffer.
                service.onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
                    @Override
                    public Iterator<DataEvent> iterator() {
                        return Collections.singletonList(event).iterator();
                    }
                });
            } finally {
                // Counting down in finally releases the waiting test thread even when
                // onDataChanged throws, so await below cannot hang on a failure.
                delivered.countDown();
            }
        });
        try {
            delivered.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked so send keeps a plain signature.
            throw new IllegalStateException(e);
        }
        // Work the service posted to the main thread runs here, so callers can assert on its
        // effects straight after send.
        idle();
    }

    /** The activity the watch opened last, or null. */
    static Intent nextStartedActivity() {
        // Robolectric removes the intent it returns, so repeated calls walk through the started
        // activities in order and give null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs each task that comes due, so
        // work delayed by up to that long gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The watch's statics live for the JVM: each test starts from a fresh watch. */
    static void reset() throws ReflectiveOperationException {
        Config.title = null;
        Config.artist = null;
        Config.bitmap = null;
        Config.pendingintent = null;
        Config.isPlaying = false;
        Config.internal_player = false;
        // Unlike the other flags, isSynched starts true.
        Config.isSynched = true;
        Config.isSquare = false;
        Config.isClicked = false;
        Config.isPlayClicked = false;
        Config.isItemClicked = false;
        Config.songs_arr.clear();
        Config.tempi = null;
        Config.testo_bm = null;
        // The static pause methods of MyApplication, both lyrics activities and both lyrics
        // fragments are called so no test inherits the state an earlier test left behind.
        MyApplication.activityPaused();
        MyApplication.fragactivityPaused();
        MyApplication.playeractivityPaused();
        MainActivity.cntx = null;
        LyricsActivity.pause();
        LyricsInbuiltActivity.pause();
        TestoExtFragment.pause();
        TestoIntFragment.pause();
        // shape and onShapeChangeListener are private statics of ShapeWear, so reflection is the
        // only way to put them back; a renamed field makes this throw NoSuchFieldException.
        Field shape = ShapeWear.class.getDeclaredField("shape");
        shape.setAccessible(true);
        shape.set(null, ShapeWear.ScreenShape.UNDETECTED);
        Field listener = ShapeWear.class.getDeclaredField("onShapeChangeListener");
        listener.setAccessible(true);
        listener.set(null, null);
    }
}

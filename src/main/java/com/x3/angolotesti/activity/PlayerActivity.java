/*
 * Lists PlayerService2's static song list, loading it from the device first when it is empty and
 * storage permissions are granted. A tap sends the row's position to the service as songIndex,
 * since row positions equal list indexes. While started, the screen is bound to the service and
 * talks to it through Messengers: it sends message 1 on connecting, sends 2050 (only with a
 * current song) and then 2 on stopping, and redraws when message 3 brings an index in arg1.
 */
package com.x3.angolotesti.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.service.PlayerService2;

import java.util.ArrayList;

/**
 * The phone's player: the device's songs; a tap plays one through PlayerService2, which tells the current song.
 * Its controls are the notification's: PlayerService2.switchButtonListener handles them.
 */
public class PlayerActivity extends PrimateActivity {

    /**
     * Static and rebuilt on each onCreate. Extras put on it stay for later starts, and onStart
     * binds with it, so onCreate must run first.
     */
    public static Intent playerService;

    private ListView lista;
    private TextView corrente;
    private ImageButton play;
    private Messenger service;

    /**
     * Passed as replyTo on every outgoing message, so the service has a Messenger to answer to.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                mostra(msg.arg1);
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            invia(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerService = new Intent(this, PlayerService2.class);

        corrente = (TextView) findViewById(R.id.player_corrente);
        lista = (ListView) findViewById(R.id.player_lista);
        play = (ImageButton) findViewById(R.id.player_play);
        // Loads only when nothing is loaded yet and reading storage is allowed. A failing load is
        // only printed, leaving the list empty.
        if (PlayerService2.songsListingSD.isEmpty() && LoginOpenActivity.hasPermissions(this,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                ((MainApplication) getApplicationContext()).loadLibrary();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The adapter gets a snapshot of the labels, so songs loaded later show only after the
        // screen is rebuilt.
        ArrayList<String> canzoni = new ArrayList<String>();
        for (Song song : PlayerService2.songsListingSD) {
            canzoni.add(song.titolo + " - " + song.artista.nome);
        }
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, canzoni));
        lista.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playerService.putExtra("songIndex", position);
                startService(playerService);
            }
        });
        controllo(R.id.player_precedente, "RW");
        controllo(R.id.player_play, "PLAY");
        controllo(R.id.player_successivo, "FW");

        // One listener serves both boxes: the shuffle box's id sets isShuffle, and any other id
        // sets isRepeat.
        CompoundButton.OnCheckedChangeListener modalita = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (button.getId() == R.id.player_casuale) {
                    PlayerService2.isShuffle = checked;
                } else {
                    PlayerService2.isRepeat = checked;
                }
            }
        };
        CheckBox casuale = (CheckBox) findViewById(R.id.player_casuale);
        // Each box is set before its listener is attached, so the initial state does not fire the
        // listener.
        casuale.setChecked(PlayerService2.isShuffle);
        casuale.setOnCheckedChangeListener(modalita);
        CheckBox ripeti = (CheckBox) findViewById(R.id.player_ripeti);
        ripeti.setChecked(PlayerService2.isRepeat);
        ripeti.setOnCheckedChangeListener(modalita);
    }

    private void controllo(int id, final String action) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the notification's receiver directly in this process, with an Intent whose
                // action is the control name. It then redraws the row and the button from the
                // service's current index.
                new PlayerService2.switchButtonListener().onReceive(getApplicationContext(), new Intent(action));
                mostra(PlayerService2.currentSongIndex);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mostra(PlayerService2.currentSongIndex);
        bindService(playerService, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Messages go out only while bound. service is cleared here so that nothing is sent after
        // unbinding, and unbindService still runs either way.
        if (service != null) {
            // the player goes on in the background with its notification
            if (PlayerService2.currentSongIndex != -1) {
                invia(2050);
            }
            invia(2);
            service = null;
        }
        unbindService(connection);
    }

    /**
     * Call this only while service is set: a null service throws outside the RemoteException
     * catch.
     */
    private void invia(int what) {
        try {
            Message message = Message.obtain(null, what);
            message.replyTo = messenger;
            service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void mostra(int index) {
        // Defaults to the play icon. The pause icon is used only if the shared player exists and
        // reports that it is playing.
        int icona = android.R.drawable.ic_media_play;
        try {
            if (PlayerService2.mp.isPlaying()) {
                icona = android.R.drawable.ic_media_pause;
            }
        } catch (Exception e) {
            // no player yet, or a released one
        }
        play.setImageResource(icona);
        // Out-of-range indexes, such as -1 when no song is current, update only the button and
        // leave the title and the selection as they were.
        if (index >= 0 && index < PlayerService2.songsListingSD.size()) {
            Song song = PlayerService2.songsListingSD.get(index);
            corrente.setText(song.titolo + " - " + song.artista.nome);
            lista.setItemChecked(index, true);
        }
    }
}

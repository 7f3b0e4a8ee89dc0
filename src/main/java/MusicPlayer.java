/*
 * Loads eight MIDI resources into memory once, wraps each in a realized Player that reports back
 * to this same object, and decides in play whether a requested track starts now, waits, or is
 * dropped. The fields currentTrack, pendingTrack and playing are shared by play and playerUpdate,
 * both synchronized on the instance. A request made while something plays can be stored in
 * pendingTrack and is started from playerUpdate when the current track reports it stopped or
 * ended. getInstance creates the single instance lazily, so the first call pays for loading every
 * track.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {

    static MusicPlayer instance = null;
    
    Player[] players;

    String[] trackNames = {
        "ragmos_open.mid", "ragmos_field.mid", "ragmos_attack.mid","ragmos_skill_1.mid","ragmos_skill_2.mid","menumove.mid","ragmos_lvup.mid","ragmos_miss.mid"
    };

    /**
     * Exact byte counts of the tracks, in the same order as trackNames; loadTracks allocates
     * arrays of exactly these sizes.
     */
    int[] trackSizes = { 3445, 3433, 126, 562, 121, 116, 571, 92 };

    byte[][] trackData;

    InputStream[] trackStreams;

    /**
     * -1 means no track; this holds after construction and after each stop or end event.
     */
    int currentTrack;
    int pendingTrack;

    boolean playing;
   
    final void loadTracks() {
        // Pré-carrega as trilhas sonoras na memória.
        try {
            for (int i = 0; i < 8; i++) {
                InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/" + trackNames[i]);
                trackData[i] = new byte[trackSizes[i]];
                int n = 0, r;
                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // the array is full or the stream returns 0 or -1.
                while (n < trackSizes[i] && (r = is.read(trackData[i], n, trackSizes[i] - n)) > 0) {
                    n += r;
                }
                is.close();
                trackStreams[i] = new ByteArrayInputStream(trackData[i]);
                players[i] = Manager.createPlayer(trackStreams[i], "audio/midi");
                players[i].addPlayerListener(this);
                players[i].realize();
            }
        } catch (Exception e) {
        }
    }

    MusicPlayer() {
        this.players = new Player[8];
        this.trackData = new byte[8][];
        this.trackStreams = new InputStream[8];
        this.currentTrack = -1;
        this.pendingTrack = -1;
        this.playing = false;
        loadTracks();
    }

    final static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    final synchronized void play(int track) {

        // Se o som do jogo está desativado, ignora o comando
        if (GameCanvas.soundOn == false) {
            return;
        }

        // O som de erro nunca é tocado
        if (track == 7) {
            return;
        }
        // Se está tocando uma trilha de loop e o comando não é para tocar outra trilha, ignora
        if (playing) {
            // While a looping track (0 or 1) plays, only another looping track gets past this
            // check.
            if (currentTrack == 0 || currentTrack == 1) {
                if (track != 0 && track != 1) {
                    return;
                }
            }
        }
        // Enquanto algo toca, só aceita trilhas de loop ou o level up.
        if (playing) {
            if (track != 0 && track != 1 && track != 6) {
                return;
            }
        }
        // Se o level up é pedido enquanto algo toca, guarda o pedido e sai
        if (playing) {
            // A level up does not interrupt the current sound; it is queued and started from
            // playerUpdate.
            if (track == 6) {
                pendingTrack = 6;
                return;
            }
        }
        // stopCurrent does not clear playing, so a playing track that reaches this point (always 0
        // or 1 here) is queued instead of started at once.
        stopCurrent();
        // se ainda está tocando o som atual, salva o pedido e sai
        if (playing) {
            if (track == 0 || track == 1 || track == 6) {
                pendingTrack = track;
            }
            return;
        }

        try {
            if (track == 6) {
                // Track 6's player is built anew before each start because playerUpdate closes it
                // once the level up finishes.
                players[6] = Manager.createPlayer(new ByteArrayInputStream(trackData[6]), "audio/midi");
                players[6].addPlayerListener(this);
                players[6].realize();
            }
            // If start throws, the catch sets playing back to false.
            playing = true;
            players[track].start();
            currentTrack = track;
        } catch (Exception e) {
            playing = false;
            e.printStackTrace();
        }
    }

    final void stopCurrent() {

        if (currentTrack == -1) {
            return;
        }

        try {
            if (players[currentTrack].getState() == Player.STARTED) {
                // Rewinding before stop makes the next start of this player begin from the first
                // note.
                players[currentTrack].setMediaTime(0);
                players[currentTrack].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {

        if (event.equals("stopped") || event.equals("endOfMedia")) {

            // Se era o level up, recria os players dos efeitos
            if (currentTrack == 6) {
                // When the level up ends, the players for tracks 6, 2 and 3 are closed; tracks 2
                // and 3 are rebuilt here, and track 6 is rebuilt in play.
                players[6].close();
                players[2].close();
                players[3].close();

                try {
                    players[2] = Manager.createPlayer(new ByteArrayInputStream(trackData[2]), "audio/midi");
                    players[2].addPlayerListener(this);
                    players[2].realize();

                    players[3] = Manager.createPlayer(new ByteArrayInputStream(trackData[3]), "audio/midi");
                    players[3].addPlayerListener(this);
                    players[3].realize();
                } catch (Exception e) {
                }
            }
            playing = false;
            currentTrack = -1;
            // play runs with playing already false, so the stored track starts directly.
            if (pendingTrack != -1) {
                play(pendingTrack);
                pendingTrack = -1;
                return;
            }
        }
        // Starts reported by any player mark the object as playing.
        if (event.equals("started")) {
            playing = true;
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots RagSword once in MicroEmulator, as its Headless launcher does, and reaches the MIDlet's
 * classes through its own class loader. The tests run in name order: start, resume, music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RagSwordTest {

    static Thread boot = new Thread(() -> Headless.main(new String[] { "RagSword" }));
    static MIDlet midlet;

    @BeforeClass
    public static void bootMidlet() throws Exception {
        // startApp keeps running the canvas loop, so the MIDlet boots on a thread of its own.
        boot.setDaemon(true);
        boot.start();
        waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != null && get("MusicPlayer", "instance") != null);
    }

    @Test(timeout = 30000)
    public void test1StartShowsCanvasAndPlaysOpeningTrack() throws Exception {
        Displayable canvas = (Displayable) get("RagSword", "canvas");
        assertEquals("GameCanvas", canvas.getClass().getName());
        waitFor(() -> canvas.isShown());

        Player[] players = (Player[]) music("players");
        for (int i = 0; i < 8; i++) {
            assertTrue("player " + i, players[i] != null);
            assertEquals("track " + i, ((int[]) music("trackSizes"))[i], ((byte[][]) music("trackData"))[i].length);
        }
        waitFor(() -> music("currentTrack").equals(0));
        assertEquals(true, music("playing"));
        assertEquals(Player.STARTED, players[0].getState());
    }

    @Test(timeout = 30000)
    public void test2ResumeAfterPauseReusesSetupAndRestartsLoop() throws Exception {
        Object display = get("RagSword", "display"), canvas = get("RagSword", "canvas");
        Field running = field("GameCanvas", "running");
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);

        // A pause: the canvas leaves the screen, so MIDP calls its hideNotify and startApp returns.
        access.pauseApp();
        Method hide = Displayable.class.getDeclaredMethod("hideNotify", Display.class);
        hide.setAccessible(true);
        hide.invoke(canvas, display);
        boot.join(10000);
        assertEquals("startApp returned", false, boot.isAlive());

        Thread resume = new Thread(() -> {
            try {
                access.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        resume.setDaemon(true);
        resume.start();
        waitFor(() -> running.get(canvas).equals(true));
        Thread.sleep(300);
        assertTrue("the canvas loop runs", resume.isAlive());
        assertSame(display, get("RagSword", "display"));
        assertSame(canvas, get("RagSword", "canvas"));
    }

    @Test(timeout = 60000)
    public void test3MusicPlayerFollowsItsRules() throws Exception {
        PlayerListener music = (PlayerListener) get("MusicPlayer", "instance");
        Method play = music.getClass().getDeclaredMethod("play", int.class);
        play.setAccessible(true);
        Player[] players = (Player[]) music("players");

        // A loop track asked for while another plays is queued, and the current one stopped;
        // it starts when the phone's player reports the stop.
        assertEquals(0, music("currentTrack"));
        play.invoke(music, 1);
        assertState(0, 1);
        assertTrue(players[0].getState() != Player.STARTED);
        music.playerUpdate(players[0], PlayerListener.STOPPED, null);
        assertState(1, -1);
        assertEquals(Player.STARTED, players[1].getState());

        // While a loop track plays, an effect is ignored, and so is a level-up; with the sound off,
        // even a loop track is.
        play.invoke(music, 2);
        play.invoke(music, 6);
        Field soundOn = field("GameCanvas", "soundOn");
        soundOn.set(null, false);
        play.invoke(music, 0);
        soundOn.set(null, true);
        assertState(1, -1);

        // Once the loop is stopped nothing plays, and track 7 still never starts.
        Method stopCurrent = music.getClass().getDeclaredMethod("stopCurrent");
        stopCurrent.setAccessible(true);
        stopCurrent.invoke(music);
        music.playerUpdate(players[1], PlayerListener.STOPPED, null);
        play.invoke(music, 7);
        assertState(-1, -1);

        // While an effect plays, another effect is ignored, and a level-up waits for its real end.
        play.invoke(music, 2);
        play.invoke(music, 3);
        play.invoke(music, 6);
        assertState(2, 6);
        assertEquals(Player.STARTED, players[2].getState());
        waitFor(() -> music("currentTrack").equals(6));
        assertState(6, -1);
        Player effect2 = players[2], effect3 = players[3];

        // When the level-up ends, the effects' players are rebuilt and nothing is left to play.
        waitFor(() -> music("currentTrack").equals(-1));
        assertNotSame(effect2, players[2]);
        assertNotSame(effect3, players[3]);
        assertState(-1, -1);
    }

    static void assertState(int current, int pending) throws Exception {
        assertEquals("current", current, music("currentTrack"));
        assertEquals("pending", pending, music("pendingTrack"));
    }

    static Field field(String type, String name) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static Object music(String name) throws Exception {
        return field("MusicPlayer", name).get(get("MusicPlayer", "instance"));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

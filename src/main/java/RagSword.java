import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Classe principal do aplicativo.
public class RagSword extends MIDlet {

    static Display display = null; // Tela do aparelho
    static GameCanvas canvas = null;
    static RagSword instance = null;
    
    boolean firstStart = true; // Indica a primeira execução de startApp

    /**
     * startApp runs again after each resume from pause, so setup happens only once while the
     * canvas loop restarts on every call.
     */
    protected final void startApp() {
        if (firstStart) {
            display = Display.getDisplay(this);
            // Ativa a tela
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            instance = this;

            firstStart = false;
        }
        canvas.run();
    }
    protected final void pauseApp() {
    }
    protected final void destroyApp(boolean unconditional) {
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Tela do jogo.
public class GameCanvas extends Canvas {

    static boolean soundOn = true; // Som do jogo ativado

    volatile boolean running = false; // Indica que o laço da tela está rodando

    /**
     * The canvas loop: asks for the opening track, then repaints until hideNotify ends it when
     * the canvas leaves the screen.
     */
    final void run() {
        running = true;
        MusicPlayer.getInstance().play(0);
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    // Chamado quando a tela sai do display, por exemplo na pausa
    protected final void hideNotify() {
        running = false;
    }

    protected final void paint(Graphics g) {
        // Limpa a tela e escreve o nome do jogo no meio
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("RagSword", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}

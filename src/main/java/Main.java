/*
 * Hands MIDlet lifecycle calls to GameMidlet's static state: pausing sets paused, and destroying
 * writes records 0 and 1 before clearing running.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private GameMidlet game = new GameMidlet(this);

    public void startApp() {
    }

    public void pauseApp() {
        if (this.game != null) {
            GameMidlet.paused = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        GameMidlet.writeRecord(0);
        GameMidlet.writeRecord(1);
        GameMidlet.running = false;
    }
}

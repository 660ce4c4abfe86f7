import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the program: plays the sample sprite's first animation
 */
public final class SpriteViewer extends MIDlet {
    private final View view = new View();
    private Timer timer;

    protected void startApp() {
        Display.getDisplay(this).setCurrent(view);

        // A cancelled Timer cannot schedule again, and pauseApp cancels it, so each start builds a
        // new one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                view.step();
            }
        }, 250, 250);
    }

    protected void pauseApp() {
        timer.cancel();
    }

    protected void destroyApp(boolean unconditional) {
        timer.cancel();
    }


    static final class View extends Canvas {
        final Sprite2 sprite;
        int frame = 0;

        View() {
            // In full screen, drawRGB lands where the Canvas is
            setFullScreenMode(true);

            // Prerendered, as MicroEmulator's drawRGB does not blend the transparent pixels
            sprite = Sprite2.load(new DataInputStream(getClass().getResourceAsStream("/sample.sprite")), 0, true);
        }

        final void step() {
            // This wraps after the last frame of animation 0, at four frames a second with the 250
            // ms timer. A count of 0 would throw ArithmeticException.
            frame = (frame + 1) % sprite.getFrameGroup(0);
            repaint();
        }

        protected void paint(Graphics g) {
            g.setColor(0xA8C8E8);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Animation 0 is painted untransformed at the screen's centre.
            sprite.paintAnimFrame(g, null, 0, frame, getWidth() / 2, getHeight() / 2, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas calls on its current screen.
 */
public interface Screen {
    void init();

    void release();

    void update();

    void paint(Graphics g);

    void keyPressed(int key);

    void keyReleased(int key);

    void onShow();

    void onHide();
}

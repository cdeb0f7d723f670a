package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The intro painted in state 100, timed by GameCanvas.frame: a splash in two parts (frames 0 and
 * 11 on), then from frame 31 the sound question (step 24), which handleKey answers by moving step
 * on; after one more loop pass the title opens. Entering a part sets resumeState to 1, 3 or 5, so
 * showNotify can replay that part once.
 */
public final class IntroScene {
    public int step;
    private int part = -1;
    private int answeredAt = -1;

    public void draw(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        if (step < 24) {
            step = GameCanvas.frame * 24 / 31;
            if (step > 24) {
                step = 24;
            }
        }
        int now = GameCanvas.frame < 11 ? 0 : GameCanvas.frame < 31 ? 1 : 2;
        if (now != part) {
            part = now;
            GameCanvas.resumeState = part * 2 + 1;
        }
        if (step > 24) {
            // Opens the title only on a later loop pass than the answer's, so every paint of the
            // title comes after the loop has run its menu script.
            if (answeredAt < 0) {
                answeredAt = GameCanvas.tick;
            } else if (GameCanvas.tick > answeredAt) {
                GameCanvas.instance.showTitle();
                return;
            }
        }
        g.setColor(part == 0 ? 0xFFFFFF : 0);
        g.fillRect(0, 0, w, h);
        g.setColor(part == 0 ? 0 : 0xFFFFFF);
        if (step > 24) {
            return;
        }
        if (step < 24) {
            g.drawString("DOG", w >> 1, (h >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString("是否开启声音？", w >> 1, (h >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("是", 0, h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", w, h, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

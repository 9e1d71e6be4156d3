import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the in-game "more games" promotion link module, an advertising feature that is not
 * rebuilt here. It offers no link: the game skips its prompts, and the screen that would show the
 * link leaves at once.
 */
public class AppConfig {

    public static boolean linkEnabled = false;
    public static String pendingUrl = null;
    public static int touchX;
    public static int touchY;

    public static void init(GloftSNCH midlet) {
    }

    public static void open(String caption, int index) {
    }

    public static int readKey() {
        return 0;
    }

    /** Returns true to leave the link screen. */
    public static boolean handleKey(int key) {
        return true;
    }

    public static void paint(Graphics g) {
    }
}

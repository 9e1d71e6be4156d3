/*
 * Runs the MIDlet lifecycle: construction publishes the instance and a new GameCanvas in static
 * fields, start resumes that canvas, pause notifies the platform and raises the shared paused
 * flag, and destroy saves game data before releasing the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSNCH extends MIDlet {

    //静的フィールド
    public static GloftSNCH instance;
    public static GameCanvas engine;
    public static volatile boolean paused;

    //インスタンスフィールド
    public volatile boolean destroyed;

    //コンストラクタ
    public GloftSNCH() {
        //静的フィールドを初期化
        GloftSNCH.instance = this;
        GloftSNCH.engine = new GameCanvas();

        //ディスプレイ取得
        Display.getDisplay(this);
    }

    //開始
    public void startApp() {
        if (GloftSNCH.engine != null) {
            GloftSNCH.engine.resume();
        }
    }

    //一時停止
    public void pauseApp() {
        this.notifyPaused();
        GloftSNCH.paused = true;
    }

    //終了
    public void destroyApp(boolean unconditional) {
        //結果保存
        try {
            // Saving is skipped until resources are loaded, and any throwable from the saves is
            // swallowed so the display is still cleared and notifyDestroyed still runs.
            if (GameCanvas.resourcesLoaded) {
                GameCanvas.saveAllProfiles();
                GameCanvas.saveOptions();
                GameCanvas.saveHighScores();
            }
        } catch (Throwable t) { }

        //ディスプレイ設定
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }

        //自分に通知
        this.notifyDestroyed();
    }
}

/*
 * Plays sounds through an array of MMAPI players, driven by a polling loop over a fixed table of
 * 100 command slots. Each slot pairs a code in actions with three arguments in actionArgs; run
 * scans the table every 100 ms and hands non-empty slots to processAction, which dispatches to
 * playSound or stopAll and then empties the slot. The static playing and currentPlayer fields
 * record the last started player and are reset by stopAll.
 */
import javax.microedition.media.Player;

// オーディオ再生
public final class MusicPlayer implements Runnable
{

    //静的フィールド
    public static boolean prefetchMode = false; //タイミングで音声を再生する？

    //インスタンスフィールド
    public Player[] players; //プレイヤー

    //静的フィールド
    public static boolean playing = false; //再生しているか
    public static int currentPlayer; //現在再生しているプレイヤー

    //実行中？
    boolean running;
    //アクション
    int[] actions;
    //プレイ引数
    int[][] actionArgs;


    //コンストラクタ
    public MusicPlayer()
    {
        //スレッド作成（開始はしない）
        new Thread(this);
        running = true;

        //メモリーを割り当て
        actions = new int[100];
        // New int arrays hold zeros rather than -1, so on the first scan each slot is passed to
        // processAction once, matches no case and is set to -1.
        actionArgs = new int[100][3];
    }

    //実行
    public final void run()
    {
        int i;
        while (running)
        {
            try {
                //プレイを試行
                for (i = 0; i < 100; ++i)
                {
                    if (actions[i] != -1)
                    {
                        processAction(i);
                    }
                }

                //スレッドを一時停止
                try { Thread.sleep(100); } catch (Exception ignore) { }
            } catch (Throwable ignore) { }
        }
    }

    //ストリーム処理をおこなう
    private void processAction(final int i) throws Exception
    {
        switch (actions[i])
        {
            case 1001:
            {
                //音声を再生
                final int[] a = actionArgs[i];
                // Arguments are resource index, loop count and a stop flag; for example args {2,
                // -1, 1} stop a started current player, then play players[2] looping without end,
                // since MMAPI treats -1 as endless.
                playSound(a[0], a[1], a[2] != 0);
                break;
            }

            case 1000:
            {
                //音声を停止
                stopAll();
                break;
            }
        }

        //アクションを消去
        actions[i] = -1;
    }

    //音声を停止
    private void stopAll() throws Exception
    {
        try
        {
            //音声を停止
            int i = players.length;
            while (--i >= 0)
            {
                if (players[i] != null)
                {
                    //停止
                    if (prefetchMode)
                    {
                        if (players[i].getState() == Player.STARTED)
                        {
                            players[i].stop();
                            // Waits up to 8 yields for the player to settle in PREFETCHED, then
                            // moves on even if it has not.
                            for (int j = 0; (players[i].getState() != Player.PREFETCHED) && (j < 8); ++j)
                            {
                                Thread.yield();
                            }
                        }
                    }
                    else
                    {
                        players[i].stop();
                    }

                    //再生位置をリセットする
                    players[i].setMediaTime(0);

                    //タイミングで再生？
                    if (prefetchMode && (players[i].getState() == Player.PREFETCHED))
                    {
                        //プレイヤーの割り当て解除し、サウンドリソースを解放する
                        players[i].deallocate();
                        // deallocate drops the player back to REALIZED and releases its prefetched
                        // resources, so playSound prefetches again before the next start.
                        for (int j = 0; (players[i].getState() != Player.REALIZED) && (j < 8); ++j)
                        {
                            Thread.yield();
                        }
                    }
                }
            }
        }
        catch (final Throwable ignore) { }

        //再生リセット
        playing = false;
        // Reached even when a player call throws, because the loop's exceptions are caught above.
        currentPlayer = -1;
    }

    //音声を再生
    private void playSound(final int resourceId, final int loopCount, final boolean stopCurrent)
    {
        try
        {
            //現在再生されている音声を停止
            if (stopCurrent && ((currentPlayer != -1) && (players[currentPlayer] != null) && (players[currentPlayer].getState() == Player.STARTED)))
            {
                //音声を停止
                stopAll();
            }

            if (players[resourceId] != null)
            {
                //再生リセット
                currentPlayer = resourceId;
                playing = true;

                //タイミングで再生？
                if (prefetchMode)
                {
                    //プレイヤーを初期化する
                    players[resourceId].prefetch();
                }

                //再生
                players[resourceId].setLoopCount(loopCount);
                // setLoopCount comes before start because MMAPI rejects it on a started player; an
                // out-of-range resourceId or a failing player call is swallowed by the catch
                // below.
                players[resourceId].start();
            }
        }
        catch (final Throwable ignore) { }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    // Number of radar sectors.
    static final int MAX_ENEMIES = 6;

    static byte[][] dataTables;
    public static Player[] sounds = new Player[25];
    public static int soundState;
    static int keyState;
    static int keyCode;
    static boolean paused;
    static int[] slotValues = new int[16];
    static int[] valueTable;
    static int[] offsetTable;
    static int tickCount;
    public static Sprite cursorSprite;
    public static Sprite fontLarge;
    public static Sprite panelSprite;
    public static Sprite iconSprite;
    public static int pointerX;
    public static int pointerY;
    public static int lastAction = -2;
    public static int lastKeyState;
    public static int pressedKeys;
    static Sprite arrowSprite;
    static Sprite buttonSprite;
    private static boolean awaitingInput2;
    static int[][] pointPairs = new int[5][2];
    static Object[][] objectTable = new Object[60][5];
    static int tableCount;
    static boolean menuVisible = false;
    static int mode;
    static int difficulty2;
    static int stageTimer;
    static boolean hasTarget = false;
    static int pageIndex = 0;
    static int pageCount;
    static boolean pageChanged;
    static int selectedSlot = -1;
    static String[] menuTexts;
    static int[][] menuLayout;
    static int[] stepValues = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45};
    static byte optionFlags;
    static String[] labelTexts = new String[2];
    static int[][] cellPositions = new int[2][2];
    static Sprite portraitSprite;
    static int blinkIndex;
    static int colorMask = 519;
    static int equipFlags;
    static int[] cursorState2 = new int[2];
    static int[] lastProfileSlot = new int[2];
    static Actor[] enemies;
    static Actor[] actors;
    static int offsetX = 90 - GameCanvas.mirrorFlag * 90;
    static int offsetY = 10;
    static int nextScreen;
    static String labelFirst;
    static String labelSecond;
    static int mode2;
    public static Sprite[] fonts;
    static int[][] slotData = new int[3][16];
    static StringBuffer[][] buffers = new StringBuffer[3][1];
    public static int footerTextId;
    public static int promptTop;
    public static int promptTextY;
    static int[] gameScores;
    static Sprite[] sprites;
    static int[][] layerPositions;
    static short[] dialogGlyphs;
    public static int[] itemIds;
    public static int currentSlot;
    static long now;
    static int flagBits;
    static boolean fastFade;
    static int maxUnlocked;
    public static boolean demoMode;
    static Sprite bigPanel;
    static Animation mapRenderer;
    static int mapOffsetX;
    static int mapOffsetY;
    static int aimDir;
    static int mapMinX;
    static int mapMinY;
    static boolean mapActive;
    static long lastFireTime;
    static long idleSince;
    static int mapStep;
    static int mapCounter;
    static boolean mapPaused;
    static byte[] sectorCounts;
    static boolean[] sectorOk;
    static boolean[] sectorAlt;
    static boolean[] sectorFound;
    static boolean menuReady;
    static byte[] sectorOrder;
    static long randomSeed;
    static Animation effect;
    static int effectX;
    static int effectY2;
    static int effectState;
    public static int fadeAlpha;
    public static int fadeStep2;
    public static int textX;
    public static int labelX0;
    public static int labelX1;
    public static int labelX2;
    public static int labelX3;
    public static int labelIndex;
    public static boolean noPrice;
    static int railX;
    static int railY;
    static int railLength;
    public static int cursorBlink;
    public static int cursorTimer;

    /**
     * Rebuilds the per-sector flags from actors, then may move the watched sector (aimDir) through
     * focusSector or resetMenuState. The four sector arrays must hold at least MAX_ENEMIES
     * entries, and sectorOrder as many.
     */
    private static void scanEntities( )
    {
        int	x, level, levelExit, pick;
        Actor	axis;
        boolean	reload;
        
        for( x = 0; x < MAX_ENEMIES; x++ )
        {
            // The flags are cleared before the actors == null return, so a missing actor list
            // leaves every sector reading as empty.
            sectorCounts[ x ] = 0;
            sectorOk[ x ] = false;
            sectorFound[ x ] = false;
            sectorAlt[ x ] = false;
        }
        
        levelExit = 0;
        
        if( actors == null )
        {
            return;
        }
        
        for( x = 0; x < actors.length; x++ )
        {
            axis = actors[ x ];
            // A result of -1 means the actor lies outside every radar cell. Any other result is
            // used as an index into the six-entry sector arrays.
            level = findMapCell( axis.posX - offsetX, axis.posY - offsetY );
            
            // first 6 only
            if( levelExit == MAX_ENEMIES || level == -1 )
            {
                continue;
            }
            
            switch( axis.getType() )
            {
                case 0:
                    // levelExit counts the sectors recorded in sectorOrder. It stops at
                    // MAX_ENEMIES, so sectorOrder never overflows.
                    sectorOrder[ levelExit++ ] = (byte) level;
                    sectorCounts[ level ]++;
                    if( isSpriteInZone( axis, level ) )
                    {
                        // Type-0 actors at or above this power count as found and keep their
                        // sector. Weaker ones inside the zone only set the alt flag.
                        if( axis.power >= 2457600 )
                        {
                            sectorFound[ level ] = true;
                            axis.sector = level;
                            break;
                        }
                        sectorAlt[ level ] = true;
                    }
                    
                    break;
                
                case 1:
                case 2:
                case 3:
                case 500:
                case 1000:
                    sectorOrder[ levelExit++ ] = (byte) level;
                    sectorOk[ level ] = true;
                    
                    break;
                
                default:
                    break;
            }
        }
        
        if( aimDir != -1 )
        {
            // Clearing idleSince marks the watched sector as occupied again. The StringBuffer
            // result is thrown away and has no effect.
            if( idleSince != 0
                    && sectorCounts[ aimDir ] > 0 )
            {
                idleSince = 0;
                new StringBuffer().append( "camera wake up "
                        ).append( aimDir ).toString();
            }
            
            // idleSince records the first frame the watched sector was seen empty. It stays fixed
            // until the sector fills up again.
            if( idleSince == 0
                    && sectorCounts[ aimDir ] == 0 )
            {
                idleSince = now;
            }
        }
        
        // reset after the watched sector has stayed empty for a second
        if( levelExit == 0
        && aimDir != -1 && sectorCounts[ aimDir ] == 0 && mapActive && (now - idleSince >= 1000) )
        {
            resetMenuState( );
        }
        
        // aimDir is used as an index here when mapActive is true. This assumes aimDir is not -1
        // whenever the map is active.
        if( levelExit > 0
                && (!mapActive || (!sectorOk[ aimDir ] && !sectorFound[aimDir] && !sectorAlt[aimDir]) ) )
        {
            // reload becomes true once 2000 ms have passed since lastFireTime. Until then, a
            // random switch away from a valid aimDir is held back.
            reload = (now - lastFireTime >= 2000);
            
            // Priority order: a found sector beats an alt sector, and both beat a random occupied
            // one. The sector already watched is skipped in both searches.
            for( x = 0; x < MAX_ENEMIES; x++ )
            {
                if (x != aimDir && sectorFound[ x ] )
                {
                    focusSector( x );
                    return;
                }
            }
            
            for( x = 0; x < MAX_ENEMIES; x++ )
            {
                if (x != aimDir && sectorAlt[ x ] )
                {
                    focusSector( x );
                    return;
                }
            }
            
            if( !reload
                    && aimDir != -1 )
            {
                return;
            }
            
            // otherwise pick any occupied sector at random
            pick = nextRandom( levelExit );
            focusSector( sectorOrder[ pick ] );
            
            return;
        }
    }    
    
    /**
     * Shares randomSeed with every other caller, so extra calls change later picks. The caller
     * must pass max > 0.
     */
    public static int nextRandom( int max )
    {
        int	bits;
        
        do
        {
            // 48-bit linear congruential generator
            randomSeed = (randomSeed * 25214903917L + 11) & ((1L << 48) - 1);
            bits = (int) (randomSeed >>> 16);
        } while( bits - bits % max + (max - 1) < 0 );
        
        // value between 0 and max - 1
        return bits % max;
    }
    
    /**
     * Any Throwable is swallowed, so a failure mid-draw just leaves the radar part-drawn for this
     * frame.
     */
    private static void paintRadar( Graphics g )
    {
        try
        {
            int	x, y, l, relX, relY;
            Actor	i;
            
            if( menuReady )
            {
                scanEntities( );
            }
            
            if( !mapActive )
            {
                return;
            }
            
            // mapStep 2 holds the pause for one frame and then moves to 3. Step 3 keeps mapPaused
            // for 5 counted frames before releasing it.
            switch( mapStep )
            {
                case 1:
                    mapPaused = false;
                    
                    break;
                
                case 2:
                    if( !mapPaused )
                    {
                        mapStep = 3;
                    }
                    
                    mapPaused = true;
                    
                    break;
                
                case 3:
                    // stay paused for 5 more frames
                    if( mapCounter++ < 5 )
                    {
                        mapPaused = true;
                        
                        break;
                    }
                    
                    mapPaused = false;
                    
                    break;
                
                default:
                    break;
            }
            
            // The outer clip is 4 px wider on each side than the 76 px inner map area: 76 + 8 =
            // 84.
            g.setClip( mapMinX - 4, mapMinY - 4, 84, 84 );
            mapRenderer.setPosition( mapMinX, mapMinY );
            
            if( mapPaused && menuVisible )
            {
                mapRenderer.advance();
            }
            
            mapRenderer.paint( g );
            
            g.setClip( mapMinX, mapMinY, 76, 76 );
            
            // icon offset for the watched sector
            x = 0;
            y = 0;
            switch( aimDir )
            {
                case 0:
                    x = -14;
                    y = -14;
                    
                    break;
                
                case 1:
                    x = 14;
                    y = -14;
                    
                    break;
                
                case 2:
                    x = -2;
                    y = 0;
                    
                    break;
                
                case 3:
                    x = 2;
                    y = 0;
                    
                    break;
                
                case 4:
                    x = -14;
                    y = 14;
                    
                    break;
                
                case 5:
                    x = 14;
                    y = 14;
                    
                    break;
                
                default:
                    break;
            }
            
            // mapPaused is cleared here and set again only if a type 2, 3 or 1000 actor is
            // visible. That decides whether mapStep goes back to 2.
            mapPaused = false;
            
            for( l = 0; l < actors.length; l++ )
            {
                i = actors[ l ];
                if( actors[ l ].hidden )
                {
                    continue;
                }
                
                if( actors[ l ].getType() == 0
                        || actors[ l ].getType() == 5 )
                {
                    relX = i.posX - offsetX;
                    relY = i.posY - offsetY;
                    
                    if( isInMapCell( relX, relY ) )
                    {
                        // Map units are scaled by 3, so the 76 px area holds about 25 units. The
                        // sector offset from the switch above is then added.
                        i.radarX = 3 * (relX + mapOffsetX) + mapMinX + x;
                        i.radarY = 3 * (relY + mapOffsetY) + mapMinY + y;
                        
                        fontLarge.drawFrameBuffered( 0, i.radarX, i.radarY, 0 );
                    }
                }
            }
            
            // Actors are painted in a second pass so they sit above the markers drawn in the first
            // pass.
            for( l = 0; l < actors.length; l++ )
            {
                i = actors[ l ];
                if( actors[ l ].hidden )
                {
                    continue;
                }
                
                if( isInMapCell( i.posX - offsetX, i.posY - offsetY ) )
                {
                    if( actors[ l ].getType() == 2
                            || actors[ l ].getType() == 3 || actors[ l ].getType() == 1000 )
                    {
                        mapPaused = true;
                    }
                    
                    i.paint( g );
                }
            }
            
            if( mapPaused )
            {
                mapStep = 2;
            }
            
            // static panel
            g.setClip( mapMinX - 4, mapMinY - 4, 84, 84 );
            bigPanel.drawFrame( g, 6, mapMinX, mapMinY, 0 );
        } catch( Throwable ex )
        {
        }
    }
    
    /**
     * effectState runs 0 → 1 → 2 → 0. State 2 rewinds the effect and sets the alpha back to 0xff
     * for the next play.
     */
    private static void paintEffect( Graphics g )
    {
        switch( effectState )
        {
            case 0:
                // NONE
                
                return;
            
            case 1:
                // PLAY
                if( effect.isFinished() )
                {
                    effectState = 2;
                    
                    return;
                }
                
                effect.setPosition( effectX, effectY2 );
                effect.advance();
                effect.paint( g );
                
                // While fading, alpha drops by fadeStep2 each frame. It is never clamped here, so
                // fadeStep2 must divide the range or the animation must end first.
                if( fastFade )
                {
                    effect.sprite.setAlpha( 0, fadeAlpha );
                    fadeAlpha -= fadeStep2;
                    
                    return;
                }
                
                break;
            
            case 2:
                // FINISH
                if( effect != null )
                {
                    effect.reset();
                    effect.setFrame(0);
                    fadeAlpha = 0xff;
                    effectState = 0;
                }
                
                break;
            
            default:
                break;
        }
    }
    
    private static void paintLoadingBar( Graphics g )
    {
        if (itemIds[currentSlot] == 84 && mode2 == 5)
        {
            if (Game.state == 8  || Game.state == 21)
            {
                setSlotValue(8, 44, 0, (flagBits & 4) == 0 ? 0 : 1);
                
                drawSlotFrame(g, 44, 0, 0);
                return;
            }
        }
        
        if (itemIds[currentSlot] == 84 && mode2 == 4)
        {
            return;
        }
        
        Graphics gl = g;
        // run one loading task per frame
        if (Game.loadStep < Game.loadTasks.length)
        {
            Game.runLoadTask( g, Game.loadTasks[ Game.loadStep ] );
            Game.loadStep++;
        }
        
        int n, cap, wb;
        // A negative progress is treated as zero. loadTotal must be at least 2, or the divisions
        // below fail or flip sign.
        n = Game.loadProgress > 0 ? Game.loadProgress : 0;
        
        // cap is a percentage and wb is a bar length out of 200. Example: loadTotal 11, progress 5
        // gives cap 50 and wb 100.
        cap = n * 100 / (Game.loadTotal - 1);
        
        wb = n * 200 / (Game.loadTotal - 1);
        
        if (cap >= 100)
        {
            wb = 200;
            cap = 100;
        }
        
        gl.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        
        textX = 0;
        
        Game.loadingBar.setPalette(7);
        // Two overlapping frames form the bar. The coloured one is drawn at most at x 82, and the
        // plain one at least at x 108.
        Game.loadingBar.drawFrame(gl, textX, Math.min(40 + wb, 82), 260, 0);
        Game.loadingBar.setPalette(0);
        Game.loadingBar.drawFrame(gl, textX, Math.max(40 + wb, 108), 260, 0);
        
        fonts[ 5 ].setPalette(0);
        
        // measure the widest form of the caption so it does not shift
        String wow = new StringBuffer().append( readStringEntry( 326 )).append( "...800%" ).toString();
        
        fonts[ 5 ].measureText( wow );
        wb = Sprite.textWidth;
        
        wow = new StringBuffer().append( readStringEntry( 326 )).append( "..." ).toString();
        
        // The caption is centred on the width of its widest form, "...800%", so the percentage can
        // grow without the caption shifting.
        fonts[ 5 ].drawText( wow, ( (SCREEN_WIDTH - wb) >> 1 ), 291, 0 );
        
        // percentage, right-aligned to the caption
        wow = new StringBuffer().append( "" ).append( cap ).append( "%" ).toString();
        fonts[ 5 ].measureText( wow );
        cap = Sprite.textWidth;        
        
        // The percentage ends at the right edge of that widest width.
        fonts[ 5 ].drawText( wow , ((SCREEN_WIDTH - wb) >> 1) + wb - cap, 291, 0);
    }
    
    private static void startLevel()
    {
        releasePlayers();
        
        playSound(4, true);
        
        // slotData[selectedSlot][12] holds the game mode. -1 means it is unset, and it becomes
        // mode 0 before use.
        maxUnlocked = slotData[ selectedSlot ][ 11 ];
        
        setLevelActive( true );
        
        Game.levelPending = true;
        
        if( slotData[ selectedSlot ][ 12 ] == -1 )
        {
            slotData[ selectedSlot ][ 12 ] = 0;
        }
        
        Game.gameMode = slotData[ selectedSlot ][ 12 ];
        
        setPointerPos( 345, 340 );
        
        noPrice = false;
        layoutMenu( );
        
        layoutButtons2( );
    }  
    
    private static void layoutMenu( )
    {
        labelX0 = layoutCoord( 4, 19, 20 );
        labelX1 = layoutCoord( 5, 19, 20 );
        labelX2 = layoutCoord( 6, 19, 20 );
        labelX3 = layoutCoord( 7, 19, 20 );
        
        fonts[ 5 ].setStyle(3);
        
        if( noPrice )
        {
            labelIndex = 0xbf;
        } else
        {
            labelIndex = 0xc0;
        }
        
        dialogGlyphs = fonts[ 5 ].wrapText( readStringEntry( labelIndex ), labelX2, 0 );
    }            
    
    private static void startTraining( )
    {
        maxUnlocked = Game.maxLevel;
        
        if( Game.trainingState == -1 )
        {
            Game.trainingState = 0;
        }
        
        Game.gameMode = 0;
        
        Game.levelPending = true;
        
        Game.selectTrack( 0 );
        
        setPointerPos( 338, 340);
        
        noPrice = true;
        layoutMenu( );
        
        layoutButtons2( );
    }            
    
    private static void loadLabels( )
    {
        labelSecond = readStringEntry( 395 );
        labelFirst = readStringEntry( (0x18c + Game.modeIndex) );
    }
    
    private static void paintSplashTransition( Graphics g )
    {
        if (Game.splashFrame > 8)
        {
            Game.splashFrame = 8;
        }
        
        // The offset moves by splashSpeed per frame until one more step would pass railLength.
        // After that, splashFrame counts up and is capped at 8 on entry.
        if (Game.splashOffset <= railLength - Game.splashSpeed)
        {
            // still sliding
            Game.splashOffset += Game.splashSpeed;
            setSlotValue(10, 31, 0, railX + Game.splashOffset);
            setSlotValue(10, 31, 1, railY - Game.splashOffset);
        } else
        {
            Game.splashFrame++;
        }
        
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSlotFrame( g, 31, 0, 0 );

        layerPositions[ 0 ][ 0 ] = railX + Game.splashOffset;
        
        // The second layer slides the opposite way, from railY + railLength down toward railY.
        layerPositions[ 1 ][ 0 ] = railY + railLength - Game.splashOffset;
        
        cellPositions[ 0 ][ 0 ] = railX + (railLength >> 1) + Game.splashOffset;
        
        cellPositions[ 1 ][ 0 ] = railY + (railLength >> 1) - Game.splashOffset;

        fonts[ 4 ].drawTextAnchored(g, labelTexts[ 0 ].toUpperCase(), cellPositions[ 0 ][ 0 ], cellPositions[ 0 ][ 1 ], 3 );
        
        fonts[ 4 ].drawTextAnchored(g, labelTexts[ 1 ].toUpperCase(), cellPositions[ 1 ][ 0 ], cellPositions[ 1 ][ 1 ], 3 );
        
        // The first frame may use a smaller speed. Every frame after it moves at least 20 px.
        if (Game.splashSpeed < 20)
        {
            Game.splashSpeed = 20;
        }
    }        
    
    /**
     * The equipment bits are checked in priority order 8, 2, 1, and only the first one set is
     * drawn. Bit 8 uses sprite lastProfileSlot[1] + 1, while bit 2 uses lastProfileSlot[1].
     */
    private static void paintEquipment(Graphics g)
    {
        if ((equipFlags & 8) != 0)
        {
            drawSlotFrame( g, 30, 0, 0 );
            
            int x, y;
            
            x = layoutCoord( 4, 30, 0 );
            y = layoutCoord( 5, 30, 0 );
            
            Game.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
            Game.characterSprites[ 0 ].drawFrame( g, 6 + Game.characterIndex, x, y, 0 );
            
            int n = lastProfileSlot[ 1 ] + 1;
            drawSlotFrame( g, 22, 0, 0 );
            x = layoutCoord( 4, 22, 4 );
            y = layoutCoord( 5, 22, 4 );
            Game.drawPanel( g, 0, 0, 22, 6 );
            sprites[ n ].drawFrame( g, 3, x, y, 0 );
        } else {
            if ((equipFlags & 2) != 0) {
                drawSlotFrame( g, 29, 0, 0 );
                
                int x, y;
                
                x = layoutCoord( 4, 29, 0 );
                y = layoutCoord( 5, 29, 0 );
                
                Game.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
                Game.characterSprites[ 0 ].drawFrame( g, 6 + Game.characterIndex, x, y, 0 );
                
                int n = lastProfileSlot[ 1 ];
                drawSlotFrame( g, 22, 0, 0 );
                x = layoutCoord( 4, 22, 4 );
                y = layoutCoord( 5, 22, 4 );
                Game.drawPanel( g, 0, 0, 22, 6 );
                sprites[ n ].drawFrame( g, 3, x, y, 0 );
            } else {
                if ((equipFlags & 1) != 0) {
                    drawSlotFrame( g, 13, 0, 0 );
                    
                    int x, y;
                    
                    x = layoutCoord( 4, 13, 0 );
                    y = layoutCoord( 5, 13, 0 );
                    
                    Game.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
                    Game.characterSprites[ 0 ].drawFrame( g, 6 + Game.characterIndex, x, y, 0 );
                }
            }
        }
    }            
    
    private static void paintEntityMarkers(Graphics g)
    {        
        if (actors == null)
        {
            return;
        }
        
        Actor b;
        boolean ok;
        for (int n = 0; n < actors.length; n++)
        {
            b = actors[ n ];
            if (actors[ n ] == null
                    || !b.active || b.removed || b.hidden
                    || b.getType() == 3
                    || b.getType() == 1
                    || b.getType() == 2
                    )
            {
                continue;
            }
            
            // Only actors on team 1 or 2 get a marker.
            if (b.team != 1 && b.team != 2)
            {
                continue;
            }
            
            ok = true;
            for (int chk = 0; chk < MAX_ENEMIES; chk++ )
            {
                // skip actors covered by an enemy
                if (Math.abs(actors[ n ].posX - (offsetX + (enemies[ chk ].fixedX >> 14)))
                        < 14
                        && Math.abs(actors[ n ].posY - (offsetY + (-enemies[ chk ].fixedY >> 14)))
                        < 14)
                {
                    ok = false;
                    break;
                }
            }
            
            if (!ok)
            {
                continue;
            }
            g.setClip( offsetX + 13, 12 + offsetY, 125, 275 );
            cursorSprite.drawFrame( g, 0, b.posX + 0, b.posY + 1, 0 );
        }
    }
    
    private static void paintNameEntry( Graphics g )
    {        
        drawSlotFrame( g, 5, 0, 0 );
        if( portraitSprite == null )
        {
            loadPortrait( lastProfileSlot[ 0 ], false );
        }
        sprites[ lastProfileSlot[ 0 ] ].drawFrame( g, 4, 60, 160, 0 );
        portraitSprite.drawFrame( g, 0, 60, 160, 0 );
        
        int n;
        if( hasTarget )
        {
            setPointerPos( 338, 343 );
            n = 3;
        } else
        {
            setPointerPos( 338, -1 );
            n = 2;
        }
        
        setSlotValue( 1, 38, 5, n );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        drawSlotFrame( g, 38, 0, 0 );
        
        int x, y, xx, xx2, yy, nn, stringWidth, stringHeight, frame;
        char c;
        boolean a;
        
        xx = layoutCoord( 6, 38, 2 );
        x = layoutCoord( 4, 38, 2 );
        y = layoutCoord( 5, 38, 2 );
        
        StringBuffer s = buffers[ selectedSlot ][ 0 ];
        nn = s.length();
        
        Sprite font = fonts[ 4 ];
        font.setPalette(0);
        
        // The name is drawn glyph by glyph from its bytes. charFrames is indexed by byte value, so
        // only one-byte characters map one to one with charAt.
        String buf = s.toString().toUpperCase();
        font.measureText( buf );
        // centre the name in its box
        xx2 = x + (xx - Sprite.textWidth >> 1);
        stringHeight = Sprite.textHeight;
        
        y -= (stringHeight - 1);
        byte[] chars = buf.getBytes();
        
        paintKeypad( g );
        
        g.setColor(16777215);
        
        Sprite.setTarget( g );
        font.measureText( "W" );
        
        for( yy = 0; yy < nn; yy++ )
        {
            buf = (new StringBuffer()).append("").append(s.charAt(yy)).toString().toUpperCase();
            c = (char)(chars[ yy ] & 0xff);
            frame = font.charFrames[ c ] & 0xff;
            font.measureText( buf );
            
            stringWidth = Sprite.textWidth;
            
            if (yy == blinkIndex && !hasTarget)
            {
                // blinking cursor, restarted when it moves
                a = false;
                if (cursorBlink != blinkIndex)
                {
                    a = true;
                    cursorBlink = blinkIndex;
                    cursorTimer = 0;
                } else {
                    // The cursor is shown for the first 15 of every 30 ticks, and always on the
                    // frame it moves.
                    if (cursorTimer % 30  < 15)
                    {
                        a = true;
                    }
                }
                
                cursorTimer++;
                if (cursorTimer > 30)
                {
                    cursorTimer = 0;
                }
                
                if (a)
                {
                    g.fillRect( xx2, y, stringWidth, stringHeight + 1 );
                }
            }
            
            font.drawGlyph( 0, frame, xx2, y, 0 );
            
            xx2 += stringWidth;
        }
    }        
    
    private static void paintKeypad(Graphics g)
    {
        Image keypad = null;
        try
        {
            // If loading fails, keypad stays null and the drawImage call below gets a null image.
            keypad = Image.createImage( "/keypad.png" );
        } catch (Exception e) {}
        g.setColor(189,177,222);
        // A 10 × 3 grid of 18 px keys on a 20 × 23 step, followed by a row of 8 keys and one wide
        // key.
        for (int x = 0; x < 200; x += 20)
        for (int y = 0; y < 69; y += 23)
        {
                g.drawRect(22 + x,  166 + y, 18, 18);
        }
        for (int x = 0; x < 160; x += 20) {
                g.drawRect(22 + x, 235, 18, 18);
        }
        g.drawRect(182, 235, 37, 18);
        
        g.drawImage(keypad, 26, 168, 0);
    }
    
    private static void enableSound()
    {
        System.out.println("enabled....");
        
        setSlotValue( 1, 38, 0, 11 );
        
        setSlotValue( 2, 38, 202, 1 );
        
        setSlotValue( 2, 38, 203, 1 );
        
        setSlotValue( 2, 38, 212, 0 );
        
        setSlotValue( 2, 38, 213, 0 );
        
        fonts[ 13 ].setPalette(1);
    }
    
    private static void disableSound()
    {
        setSlotValue( 1, 38, 0, 20 );
        
        setSlotValue( 2, 38, 202, 0 );
        
        setSlotValue( 2, 38, 203, 0 );
        
        setSlotValue( 2, 38, 212, 1 );
        
        setSlotValue( 2, 38, 213, 1 );
        
        fonts[ 13 ].setPalette(0);
    }
    
    private static boolean checkSpecialUnlock()
    {
        // This needs all 9 bits of field 10 set, mode 4, and awaitingInput2. Field 0 is set to 4
        // so the unlock only fires once per profile.
        if( bitCount( slotData[ selectedSlot ][ 10 ] ) == 9
                && slotData[ selectedSlot ][ 0 ] != 4
                && slotData[ selectedSlot ][ 12 ] == 4
                && awaitingInput2 )
        {
            resetState3( );
            
            slotData[ selectedSlot ][ 0 ] = 4;
            
            saveProfile( selectedSlot );
            
            saveOptions( );
            
            resetScreenStack( 66 );
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns false when difficulty2 is not 1, 2 or 3. Resources are still released in that case.
     */
    private static boolean advanceStage()
    {
        boolean a = false;
        
        if( difficulty2 == 1 )
        {
            mode = 1;
            
            lastProfileSlot[ 0 ] = gameScores[ 0 ];
            lastProfileSlot[ 1 ] = gameScores[ 1 ];
            
            assignSlot( 0, lastProfileSlot[ 0 ] );
            assignSlot( 1, lastProfileSlot[ 1 ] );
            
            reloadLevel( );
            
            a = true;
        } else
        if( difficulty2 == 2 )
        {
            lastProfileSlot[ 0 ] = gameScores[ 0 ];
            lastProfileSlot[ 1 ] = gameScores[ 1 ];
            
            assignSlot( 0, lastProfileSlot[ 0 ] );
            assignSlot( 1, lastProfileSlot[ 1 ] );
            
            clearLog( );
            
            mode = 3;
            if (demoMode)
            {
                mode = 2;
                
                cursorState2[0] = cursorState2[1] = -1;
            }
            
            nextScreen = 60;
            
            a = true;
        } else
        if( difficulty2 == 3 )
        {
            lastProfileSlot[0] = gameScores[ 0 ];
            lastProfileSlot[1] = gameScores[ 1 ];
            
            assignSlot( 0, lastProfileSlot[0] );
            assignSlot( 1, lastProfileSlot[1] );
            
            clearLog( );
            
            mode = 4;
            nextScreen = 5;
            
            a = true;
        }
        
        Game.releaseResources( );
        
        return a;
    }    
    
    /**
     * @return false if every slot is empty (the prompt screen is then shown), true otherwise
     */
    static boolean validateSlots( )
    {
        boolean ok = true;
        
        for( int i = 0; i < 3; i++ )
        {
            // Every profile up to and including the first non-empty one is loaded as a side
            // effect.
            loadProfile( i );
            
            if( !isSlotEmpty( i ))
            {
                ok = false;
                
                break;
            }
        }
        
        if( ok )
        {
            footerTextId = 0x1d4;
            promptTop = 0x1d3;
            promptTextY = 89;
            
            replaceScreen( 95 );
            
            return false;
        }
        
        
        return true;
    }
    
    private static void initSlotDefaults(int n)
    {        
        if (Game.hasFeature(1))
        {
            slotData[ n ][ 13 ] = 7347207;
            slotData[ n ][ 14 ] = 0x07FFFFFF;
            
            // This overwrites the value stored two lines above, so field 13 ends up as -1.
            slotData[ n ][ 13 ] = -1;
            
            colorMask = 0xFFFFFF;
            
            slotData[ n ][ 9 ] = 0xFFFFF;
            
            slotData[ n ][ 10 ] = 0xFF;
            
            slotData[ n ][ 15 ] = 0xFF;
            
            slotData[ n ][ 11 ] = 4;
        }
    }
}

import javax.microedition.lcdui.Canvas;

/**
 * Canvas for the game screens. pointerPressed turns a touch into the key code of the control under
 * the finger, so each screen keeps one input path through keyPressed. Hit boxes are fixed pixel
 * rectangles, and almost all comparisons are strict, so a touch exactly on a border value matches
 * nothing.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static byte[][] byteData;
    static boolean stateFlag;
    static boolean hasTarget = false;
    /**
     * Starts at -1, so the keyboard screen (actionId 34) must set a slot before any key is tapped.
     * Otherwise buffers[-1] throws.
     */
    static int selectedSlot = -1;
    static int selectedIndex;
    static int blinkIndex;
    /**
     * Three text slots, each holding a single StringBuffer. selectedSlot picks the slot and
     * blinkIndex is the cursor inside it.
     */
    static StringBuffer[][] buffers = new StringBuffer[3][1];

    public static int[] itemIds;
    public static int currentSlot;
    static int lastKey;

    static int actionId;
    static boolean toggleFlag;
    public static int lastHeldKey;

    public static int baseOffset;
    public static int modeIndex;

    public static int choiceIndex;
    public static int layoutMode;
    public static int optionSelected;
    public static int layerIndex;
    static int humanPlayer;

    /**
     * Labels for the on-screen keyboard, indexed [row][column]. Case 34 reads rows 0 to 3 and
     * columns 0 to 9.
     */
    public static String[][] keyLabels;

    boolean pointerDown = false;

    /**
     * Maps a touch to key codes for the screen chosen by actionId. The soft-key strips along the
     * bottom are tested first for every screen, so one tap can fire a soft key and then a
     * screen-specific key as well.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {

        this.pointerDown = true;

        // The bottom-left corner acts as the left soft key and the bottom-right corner as the
        // right soft key. A touch between x 67 and 175 matches neither.
        if (pointerX < 67 && pointerY > 303) {
            this.keyPressed(-6);
        } else if (pointerX > 175 && pointerY > 303) {
            this.keyPressed(-7);
        }

        int col_press, row_press;

        // Every case passes selection changes on as key codes or changes shared statics. A break
        // inside a nested if leaves the whole switch and skips the rest of that case, including
        // any later redraw.
        switch (actionId) {

            case 35:

                if (110 < pointerX && pointerX < 125) {
                    if (50 < pointerY && pointerY < 65) {
                        this.keyPressed(-1);
                    } else if (92 < pointerY && pointerY < 107) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 32:

                if (260 < pointerY && pointerY < 280) {
                    if (pointerX < 25) {
                        this.keyPressed(-311);
                    }
                    if (40 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (215 < pointerX) {
                        this.keyPressed(-422);
                    }
                }
                break;

            case 1:

                // Two stacked rows work as a toggle. Tapping the row that is already chosen
                // confirms with -6. Tapping the other row only flips toggleFlag, and
                // updateToggleState then runs.
                if (35 < pointerX && pointerX < 205) { 
                    if (150 < pointerY  && pointerY < 180) { 
                        if (this.toggleFlag) { 
                            this.keyPressed(-6); 
                            // Confirming exits right away, so updateToggleState is not called for
                            // a confirm on the upper row.
                            break;
                        }
                        this.toggleFlag = true; 
                    } 
                    if (181 < pointerY && pointerY < 212) { 
                        if (!this.toggleFlag) { 
                            this.keyPressed(-6); 
                        } 
                        this.toggleFlag = false; 
                    } 
                    this.updateToggleState(); 
                }
                break;

            case 34:

                // on-screen keyboard: 10 columns by 4 rows
                if (165 < pointerY && pointerY < 255) {

                    if (22 < pointerX && pointerX < 222) {
                        // The 200-pixel keyboard width is split into 10 columns of 19.8 px. For
                        // example, x = 120 gives (98 / 19.8) = 4.9, which is column 4. Rows are 22
                        // px tall from y 166, so y = 200 gives row 1.
                        col_press = (int) ((pointerX - 22) / 19.8);
                        row_press = (pointerY - 166) / 22;

                        // This guards the label lookup. For y up to 254 the row stays at 3 or
                        // below, but the check keeps the index inside the 4 by 10 table.
                        if (col_press < 10 && row_press < 4) {
                            System.out.println("i" + col_press + "j" + row_press);
                            // Only the "del" label acts as a command and sends -8. Every other
                            // label puts its first character into the slot at the cursor.
                            if (this.keyLabels[row_press][col_press].equals("del")) {
                                System.out.println("juids");
                                this.keyPressed(-8);
                            } else {
                                // This overwrites the character at the cursor rather than
                                // inserting one, so the buffer must already hold a character at
                                // blinkIndex.
                                buffers[selectedSlot][0].setCharAt(blinkIndex, this.keyLabels[row_press][col_press].charAt(0));
                                // Clears lastKey after a touch entry, so a later hardware key is
                                // not treated as a repeat of an earlier one.
                                this.lastKey = -1;
                                // The cursor moves only while it is below 6, which caps entry at 7
                                // characters (indices 0 to 6). Once the cursor reaches the end of
                                // the buffer, a space is appended so the next setCharAt stays in
                                // range.
                                if (blinkIndex < 6) {
                                    blinkIndex++;
                                    if (blinkIndex == buffers[selectedSlot][0].length()) {
                                        buffers[selectedSlot][0].append(' ');
                                    }
                                }
                                System.out.println("Pressed:" + keyLabels[row_press][col_press]);
                            }
                        }
                    }
                }

                if (260 < pointerY && pointerY < 280) {
                    if (45 < pointerX && pointerX < 75) {
                        this.keyPressed(-422);
                    } else if (75 < pointerX && pointerX < 165) {
                        this.keyPressed(-1);
                    } else if (165 < pointerX && pointerX < 195) {
                        this.keyPressed(-311);
                    }
                }

                // The centre button sends -2 while there is no target and -6 once there is one.
                // The two checks are separate ifs on purpose: if the -2 handler sets hasTarget,
                // the same tap also sends -6.
                if (75 < pointerX && pointerX < 165 && 280 < pointerY && pointerY < 313) {
                    if (!this.hasTarget) {
                        this.keyPressed(-2);
                    }
                    if (this.hasTarget) {
                        this.keyPressed(-6);
                    }
                }
                break;

            case 53:

                // Three tall player panels. Tapping the chosen panel confirms it. Tapping another
                // panel selects it and asks for a redraw.
                if (4 < pointerX && pointerX < 235) { 
                    if (38 < pointerY  && pointerY < 113) { 
                        if (this.humanPlayer == 0) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 0; 
                    } 
                    if (120 < pointerY  && pointerY < 195) { 
                        if (this.humanPlayer == 1) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 1; 
                    } 
                    if (200 < pointerY  && pointerY < 275) { 
                        if (this.humanPlayer == 2) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 2; 
                    } 
                    this.requestRedraw(true);
                }

                // A tap right of x 100 in the 280 to 300 band sends -3. This is tested even after
                // a panel tap, but not after a confirm, because that exits the switch.
                if (100 < pointerX) {
                    if (280 < pointerY && pointerY < 300) {
                        this.keyPressed(-3);
                    }
                }
                break;

            // The list layout depends on layoutMode. Mode 4 has four rows 25 px apart starting at
            // y 60, and mode 2 has two rows starting at y 115. Other modes only have the up and
            // down arrows.
            case 91:

                if (20 < pointerX && pointerX < 290) {

                    if (this.layoutMode == 4) {
                        if (60 < pointerY && pointerY < 80) {
                            if (optionSelected == 0) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 0;
                        }
                        if (85 < pointerY && pointerY < 105) {
                            if (optionSelected == 1) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 1;
                        }
                        if (110 < pointerY && pointerY < 130) {
                            if (optionSelected == 2) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 2;
                        }
                        if (135 < pointerY && pointerY < 155) {
                            if (optionSelected == 3) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 3;
                        }
                    }
                    if (this.layoutMode == 2) {
                        if (115 < pointerY && pointerY < 135) {
                            if (optionSelected == 0) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 0;
                        }
                        if (137 < pointerY && pointerY < 157) {
                            if (optionSelected == 1) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 1;
                        }
                    }
                }

                // Arrow buttons centred near x 122. The upper one sends -1 and the lower one sends
                // -2.
                if (110 < pointerX && pointerX < 135) {
                    if (35 < pointerY  && pointerY < 50) { 
                        this.keyPressed(-1); 
                    } else if (165 < pointerY && pointerY < 180) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 60:

                this.keyPressed(-6);
                break;

            case 78:

                if (105 < pointerX && pointerX < 135) {
                    if (30 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (80 < pointerY && pointerY < 100) {
                        this.keyPressed(-2);
                    }
                }

                if (190 < pointerY && pointerY < 215) {
                    this.keyPressed(-3);
                }
                break;

            // This is the same layout as case 78, but the -3 band is tested before the arrows. A
            // tap can match both only if it falls in both bands, which these ranges do not allow.
            case 79:

                if (190 < pointerY && pointerY < 215) {
                    this.keyPressed(-3);
                }

                if (105 < pointerX && pointerX < 135) {
                    if (30 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (80 < pointerY && pointerY < 100) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 40:

                this.keyPressed(-6);
                break;

            case 26:

                // Six list rows, roughly 24 px apart. Tapping the highlighted row confirms it and
                // tapping any other row selects it. No break is used, so the arrow test below
                // still runs.
                if (45 < pointerX && pointerX < 197) { 
                    if (89 < pointerY  && pointerY < 108) { 
                        if (selectedIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 0; 
                        } 
                    } 
                    if (113 < pointerY  && pointerY < 133) { 
                        if (selectedIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 1; 
                        } 
                    } 
                    if (139 < pointerY  && pointerY < 159) { 
                        if (selectedIndex == 2) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 2; 
                        } 
                    } 
                    if (163 < pointerY  && pointerY < 183) { 
                        if (selectedIndex == 3) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 3; 
                        } 
                    } 
                    if (189 < pointerY  && pointerY < 209) { 
                        if (selectedIndex == 4) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 4; 
                        } 
                    } 
                    if (213 < pointerY  && pointerY < 233) { 
                        if (selectedIndex == 5) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 5; 
                        } 
                    } 
                }

                if (110 < pointerX && pointerX < 135) {
                    if (65 < pointerY && pointerY < 80) {
                        this.keyPressed(-1);
                    } else if (245 < pointerY && pointerY < 260) {
                        this.keyPressed(-2);
                    }
                }

                break;

            case 28:

                if (45 < pointerX && pointerX < 197) {
                    if (158 < pointerY && pointerY < 178) {
                        if (layerIndex == 0) {
                            this.keyPressed(-6);
                        } else {
                            layerIndex = 0;
                        }
                    }
                    if (184 < pointerY && pointerY < 204) {
                        if (layerIndex == 1) {
                            this.keyPressed(-6);
                        } else {
                            layerIndex = 1;
                        }
                    }
                }
                break;

            case 38:

                if (20 < pointerX && pointerX < 215) {
                    if (60 < pointerY && pointerY < 80) {
                        if (selectedIndex == 0) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    if (85 < pointerY && pointerY < 105) {
                        if (selectedIndex == 1) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 1;
                        }
                    }
                    if (110 < pointerY && pointerY < 130) {
                        if (selectedIndex == 2) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 2;
                        }
                    }
                    if (135 < pointerY && pointerY < 155) {
                        if (selectedIndex == 3) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 3;
                        }
                    }
                    if (160 < pointerY && pointerY < 180) {
                        if (selectedIndex == 4) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 4;
                        }
                    }
                }

                if (110 < pointerX && pointerX < 135) {
                    if (35 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (190 < pointerY && pointerY < 205) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 52:

                if (100 < pointerX && pointerX < 140) {
                    if (26 < pointerY && pointerY < 41) {
                        this.keyPressed(-1);
                    } else if (284 < pointerY && pointerY < 298) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 86:

                if (140 < pointerY && pointerY < 163) {
                    if (pointerX < 45) {
                        this.keyPressed(-311);
                    }
                    if (45 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (200 < pointerX) {
                        this.keyPressed(-422);
                    }
                }
                break;

            case 29:

                if (22 < pointerX && pointerX < 215) { 
                    if (109 < pointerY  && pointerY < 127) { 
                        if (modeIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            modeIndex = 0; 
                        } 
                    } 
                    if (134 < pointerY  && pointerY < 153) { 
                        if (modeIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            modeIndex = 1; 
                        } 
                    } 
                    if (160 < pointerY  && pointerY < 177) { 
                        if (modeIndex == 2) { 
                            this.keyPressed(-6); 
                        } else { 
                            modeIndex = 2; 
                        } 
                    } 
                }
                break;

            // Same as case 53, but the panel bounds are a few pixels taller.
            case 196:

                if (4 < pointerX && pointerX < 235) { 
                    if (33 < pointerY  && pointerY < 111) { 
                        if (this.humanPlayer == 0) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 0; 
                    } 
                    if (117 < pointerY  && pointerY < 193) { 
                        if (this.humanPlayer == 1) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 1; 
                    } 
                    if (199 < pointerY  && pointerY < 277) { 
                        if (this.humanPlayer == 2) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.humanPlayer = 2; 
                    } 
                    this.requestRedraw(true);
                }
                if (100 < pointerX) {
                    if (280 < pointerY && pointerY < 300) {
                        this.keyPressed(-3);
                    }
                }

                break;

            case 76:

                if (75 < pointerX && pointerX < 225) { 
                    if (115 < pointerY  && pointerY < 135) { 
                        if (selectedIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 0; 
                        } 
                    } 
                    if (140 < pointerY  && pointerY < 160) { 
                        if (selectedIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 1; 
                        } 
                    } 
                }

                if (140 < pointerX && pointerX < 160) {
                    if (90 < pointerY && pointerY < 105) {
                        this.keyPressed(-1);
                    } else if (170 < pointerY && pointerY < 185) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 88:

                // This screen sends no key. It stores the raw touch position for AppConfig to
                // read.
                AppConfig.touchX = pointerX;
                AppConfig.touchY = pointerY;
                break;


            case 84:

                this.keyPressed(-6);
                break;

            case 74:

                this.keyPressed(-6);
                break;

            case 77:

                if (75 < pointerX && pointerX < 225) { 
                    if (115 < pointerY  && pointerY < 134) { 
                        if (choiceIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            choiceIndex = 0; 
                        } 
                    } 
                    if (140 < pointerY  && pointerY < 160) { 
                        if (choiceIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            choiceIndex = 1; 
                        } 
                    } 
                }

                if (140 < pointerX && pointerX < 160) {
                    if (90 < pointerY && pointerY < 105) {
                        this.keyPressed(-1);
                    } else if (170 < pointerY && pointerY < 185) {
                        this.keyPressed(-2);
                    }
                }

                break;

            case 89:

                // Eight bonus rows, about 23 px apart. Choosing row n sets bonusOffset to n +
                // baseOffset.
                if (80 < pointerX && pointerX < 230) {
                    if (78 < pointerY && pointerY < 98) {
                        if (GameLogic.bonusSlot == 0) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 0;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (103 < pointerY && pointerY < 122) {
                        if (GameLogic.bonusSlot == 1) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 1;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (126 < pointerY && pointerY < 145) {
                        if (GameLogic.bonusSlot == 2) {
                            // On row 2 only, a confirm tap sends -6 twice.
                            this.keyPressed(-6);
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 2;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (149 < pointerY && pointerY < 168) {
                        if (GameLogic.bonusSlot == 3) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 3;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (171 < pointerY && pointerY < 190) {
                        if (GameLogic.bonusSlot == 4) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 4;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (195 < pointerY && pointerY < 213) {
                        if (GameLogic.bonusSlot == 5) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 5;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (218 < pointerY && pointerY < 238) {
                        if (GameLogic.bonusSlot == 6) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 6;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    if (241 < pointerY && pointerY < 260) {
                        if (GameLogic.bonusSlot == 7) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.bonusSlot = 7;
                        GameLogic.bonusOffset = GameLogic.bonusSlot + this.baseOffset;
                    }
                    // wrap the offset around half the cell table
                    int MAID_cnt = GameLogic.bonusCells.length >> 1;
                    if (GameLogic.bonusOffset > MAID_cnt - 1) {
                        GameLogic.bonusOffset -= MAID_cnt;
                    }

                    // The arrows sit inside the outer x range of 80 to 230, so they are reached
                    // only when no row tap has confirmed and left the switch.
                    if (148 < pointerX && pointerX < 168) {
                        if (62 < pointerY && pointerY < 76) {
                            this.keyPressed(-1);
                        }
                        if (265 < pointerY && pointerY < 279) {
                            this.keyPressed(-2);
                        }
                    }
                }

                break;

            // Menu rows 40 px apart. Rows 1 to 4 are ignored while unlocked[n] is false. The break
            // leaves the switch, so lower rows are not tested for that tap.
            case 80:

                if (44 < pointerY && pointerY < 80) {
                    // Unlike the other lists, a confirm here also assigns menuIndex again. The
                    // value does not change, and the assignment happens after the key has been
                    // handled.
                    if (GameLogic.menuIndex == 0) {
                        this.keyPressed(-6);
                    }
                    GameLogic.menuIndex = 0;
                }
                if (84 < pointerY && pointerY < 120) {
                    if (!GameLogic.unlocked[1]) {
                        break;
                    }
                    if (GameLogic.menuIndex == 1) {
                        this.keyPressed(-6);
                    }
                    GameLogic.menuIndex = 1;
                }
                if (124 < pointerY && pointerY < 160) {
                    if (!GameLogic.unlocked[2]) {
                        break;
                    }
                    if (GameLogic.menuIndex == 2) {
                        this.keyPressed(-6);
                    }
                    GameLogic.menuIndex = 2;
                }
                if (164 < pointerY && pointerY < 200) {
                    if (!GameLogic.unlocked[3]) {
                        break;
                    }
                    if (GameLogic.menuIndex == 3) {
                        this.keyPressed(-6);
                    }
                    GameLogic.menuIndex = 3;
                }
                if (204 < pointerY && pointerY < 240) {
                    if (!GameLogic.unlocked[4]) {
                        break;
                    }
                    if (GameLogic.menuIndex == 4) {
                        this.keyPressed(-6);
                    }
                    GameLogic.menuIndex = 4;
                }

                break;

            case 81:

                // Three large tiles. A tap only moves the selection and never confirms.
                if (65 < pointerX && pointerX < 230) {
                    if (30 < pointerY && pointerY < 70) {
                        selectedIndex = 0;
                    }
                    if (115 < pointerY && pointerY < 155) {
                        selectedIndex = 1;
                    }
                    if (200 < pointerY && pointerY < 240) {
                        selectedIndex = 2;
                    }
                }
                break;

            case 85:

                if (140 < pointerY && pointerY < 165) {
                    if (pointerX < 45) {
                        this.keyPressed(-311);
                    }
                    if (45 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (200 < pointerX) {
                        this.keyPressed(-422);
                    }
                }

                break;

            // These screens send key codes 116 and 98 instead of -1 and -2 for their up and down
            // arrows.
            case 69:

                if (108 < pointerX && pointerX < 137) {
                    if (30 < pointerY && pointerY < 42) {
                        this.keyPressed(116);
                    } else if (275 < pointerY && pointerY < 295) {
                        this.keyPressed(98);
                    }
                }
                break;

            case 93:

                if (110 < pointerX && pointerX < 135) {
                    if (25 < pointerY && pointerY < 45) {
                        this.keyPressed(116);
                    } else if (275 < pointerY && pointerY < 295) {
                        this.keyPressed(98);
                    }
                }
                break;

            case 94:

                // The wide button below the two side panels always confirms, whatever sideIndex
                // is.
                if (25 < pointerX && pointerX < 215 && 188 < pointerY && pointerY < 213) {
                    this.keyPressed(-6);
                }

                // Two side-by-side panels. Tapping the chosen panel confirms it and tapping the
                // other one selects it.
                if (110 < pointerY && pointerY < 182) {
                    if (30 < pointerX && pointerX < 110) {
                        if (GameLogic.sideIndex == 0) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.sideIndex = 0;
                    }
                    if (126 < pointerX && pointerX < 206) {
                        if (GameLogic.sideIndex == 1) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.sideIndex = 1;
                    }
                }

                // Thin edge strips. When the strip's side is already chosen, the tap is sent as
                // -311 on the left or -422 on the right. Otherwise the tap only switches
                // sideIndex.
                if (119 < pointerY && pointerY < 215) {
                    if (5 < pointerX && pointerX < 23) { 
                        if (GameLogic.sideIndex == 0) { 
                            this.keyPressed(-311); 
                            break;
                        }
                        GameLogic.sideIndex = 0; 
                    } 
                    if (215 < pointerX && pointerX < 235) { 
                        if (GameLogic.sideIndex == 1) { 
                            this.keyPressed(-422); 
                            break;
                        }
                        GameLogic.sideIndex = 1; 
                    } 
                }
                break;

            default:
                break;
        }
        // This runs for every screen after the switch unless a case exited early. It reads
        // itemIds[currentSlot], so itemIds must be set and currentSlot must be in range before any
        // touch arrives.
        System.out.println("m_nCurrentState:::" + actionId + "::SM_Game_state[SM_Game_depth]:::" + itemIds[currentSlot]);

        // While the current item is 9, a column on the left edge adds a -4 button and a 32 button
        // on screens 3, 4, 5 and 56.
        if (itemIds[currentSlot] == 9) {
            if (actionId == 3 || actionId == 56 || actionId == 4 || actionId == 5) {
                if (5 < pointerX && pointerX < 32) {
                    System.out.println("3");
                    if (25 < pointerY && pointerY < 65) {
                        System.out.println("1");
                        this.keyPressed(-4);
                    }
                    if (90 < pointerY && pointerY < 120) {
                        System.out.println("2");
                        this.keyPressed(32);
                    }
                }
            }
        }

        // While the current item is 10 on screen 4, an area on the right sends -3.
        if (itemIds[currentSlot] == 10) {
            if (actionId == 4) {
                if (145 < pointerX && pointerX < 230) {
                    if (132 < pointerY && pointerY < 205) {
                        this.keyPressed(-3);
                    }
                }
            }
        }

    }

    /**
     * Releases whatever key the last hold recorded, whichever key a touch produced. lastHeldKey
     * has to be kept up to date elsewhere so that the release matches the press.
     */
    protected final void pointerReleased(int pointerX, int pointerY) {
        this.keyReleased(this.lastHeldKey);
        this.pointerDown = false;
    }

}

/*
 * Takes a new career profile's cash through the cue shop: buying a cue after confirming on screen
 * 28, being refused a dearer one, equipping the bought cue, fitting a tip upgrade, and seeing the
 * save records updated. The tests run in name order and share one profile created once, so b
 * relies on the cue bought in a, and c edits the same slot. cash() reads the current slot's money,
 * and toShopTab leads from hub 76 through tab list 77 to the chosen tab.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career hub 76 and the cue shop: buy (78), choose (79) and upgrade (80) with a new profile's cash. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void newProfileAtTheHub() {
        GameHarness.toMainMenu();
        ProfileTest.career();
        ProfileTest.newProfileNamed(null);
        GameHarness.waitForScreen(76);
        // A new profile holds 150, the base every later cash check subtracts from.
        assertEquals(150, cash());
    }

    @Test
    public void a_buyingTakesThePriceAndADearerCueIsRefused() {
        toShopTab(0);
        GameHarness.waitForScreen(78);
        // the house cue comes with the profile, so the list starts at the next cue
        assertEquals(1, GameLogic.shopItem);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(78);
        // The price charged for cue 1 is read from shopTable[2]; cue 2's price below is at
        // shopTable[4].
        assertEquals(150 - GameLogic.shopTable[2], cash());
        assertTrue(GameLogic.ownsCue(1));
        // the shown cue is now the next one, which costs more than the cash left
        assertEquals(2, GameLogic.shopItem);
        assertTrue(GameLogic.shopTable[4] > cash());
        // With too little cash FIRE opens no prompt: the screen stays 78 and neither cash nor
        // ownership changes.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(78, GameHarness.top());
        assertEquals(150 - GameLogic.shopTable[2], cash());
        assertFalse(GameLogic.ownsCue(2));
        // Two RIGHT_SOFT presses back out through 77 to the hub, where the next test expects to
        // start.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(77);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(76);
    }

    @Test
    public void b_theBoughtCueIsEquippedAndUpgradedAndLeavingTheShopSavesThem() {
        // Cash left by test a, so the single tip upgrade can be checked as costing exactly 20.
        int before = cash();
        toShopTab(1);
        GameHarness.waitForScreen(79);
        assertEquals(0, GameLogic.selectedCue);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameLogic.selectedCue);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(79);
        assertEquals(1, GameCanvas.slotData[GameCanvas.selectedSlot][8]);
        // space opens the chosen cue's tips; the row below the fitted one is open
        GameHarness.press(' ');
        GameHarness.waitForScreen(80);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameLogic.selectedTip);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(80);
        assertEquals(1, GameLogic.tipLevels[GameCanvas.selectedSlot][1]);
        assertEquals(before - 20, cash());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(79);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(77);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(76);
        // Leaving the shop writes the profile, so the saved records now hold 1 at these offsets.
        assertEquals(1, GameHarness.record(1)[32]);
        assertEquals(1, GameHarness.record(10)[1]);
    }

    @Test
    public void c_withEveryCueOwnedTheBuyListShowsNotice95() {
        // Field 15 is set to 63, which the shop treats as every cue owned, so the buy tab shows
        // notice 95 with text 108 instead of its list.
        GameCanvas.slotData[GameCanvas.selectedSlot][15] = 63;
        toShopTab(0);
        GameHarness.waitForScreen(95);
        assertEquals(108, GameCanvas.noticeTextId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(77);
    }

    static int cash() {
        // Cash lives in field 3 of the selected save slot.
        return GameCanvas.slotData[GameCanvas.selectedSlot][3];
    }

    /** From the hub, the shop (its second row), then the tab chosen. */
    static void toShopTab(int tab) {
        GameHarness.waitForScreen(76);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(77);
        // DOWN steps the tabs until tabIndex equals the requested one, then FIRE opens it.
        while (GameCanvas.tabIndex != tab) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}

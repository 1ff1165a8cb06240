/*
 * Resets the key with initToken(DEFAULT_PIN) before each test, because the class's shared key
 * keeps its PIN and try counter between tests. The tests then check VerifyPin, ChangePin,
 * isInitPin and initToken. A wrong PIN fails with 4096 plus the tries left, and once none are left
 * every attempt gives 8, even with the right PIN.
 */
package cn.com.WD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import wd.watchdata.com.api.SdkState;

/** Verify PIN, change PIN, PIN state and token reset; each test starts from a new key. */
public class PinTest extends KeyTestSupport {
    private static final String DEFAULT_PIN = "00000000";

    @Before
    public void newKeyState() throws Exception {
        assertEquals(0, (int) call(() -> driver.initToken(DEFAULT_PIN)));
    }

    @Test
    public void verifyPinKeepsThePinAndCountsDownWrongOnes() throws Exception {
        assertEquals(0, (int) call(() -> driver.VerifyPin(DEFAULT_PIN)));
        // A successful VerifyPin keeps the PIN text in SdkState.pinText.
        assertEquals(DEFAULT_PIN, SdkState.pinText);
        for (int left = 5; left > 0; left--) {
            // Tries left go 5, 4, 3, 2, 1, giving codes 4101 down to 4097, and the sixth wrong try
            // gives 8.
            assertEquals(4096 + left, errorOf(() -> driver.VerifyPin("11111111")));
        }
        assertEquals(8, errorOf(() -> driver.VerifyPin("11111111")));
        assertEquals("blocked", 8, errorOf(() -> driver.VerifyPin(DEFAULT_PIN)));
    }

    @Test
    public void changePinReplacesTheOldPin() throws Exception {
        // A wrong old PIN counts as a failed try and reports 5 left.
        assertEquals(4096 + 5, errorOf(() -> driver.ChangePin("99999999", "12345678")));
        assertEquals(0, (int) call(() -> driver.ChangePin(DEFAULT_PIN, "12345678")));
        assertEquals(0, (int) call(() -> driver.VerifyPin("12345678")));
        // After the successful ChangePin the old PIN fails with 5 tries left again.
        assertEquals(4096 + 5, errorOf(() -> driver.VerifyPin(DEFAULT_PIN)));
        // KeyStandIn's card itself now holds the new PIN.
        assertEquals("12345678", key.card.pin(2));
    }

    @Test
    public void initTokenBringsBackTheInitialPin() throws Exception {
        assertTrue(call(driver::isInitPin));
        call(() -> driver.ChangePin(DEFAULT_PIN, "24681357"));
        assertFalse(call(driver::isInitPin));
        // initToken with a PIN that is not the current one fails with 4096.
        assertEquals(4096, errorOf(() -> driver.initToken("13572468")));
        assertEquals(0, (int) call(() -> driver.initToken(DEFAULT_PIN)));
        assertTrue(call(driver::isInitPin));
        assertEquals(0, (int) call(() -> driver.VerifyPin(DEFAULT_PIN)));
    }
}

/*
 * Feeds CardSession and CardCommands a scripted card whose answers come from a queue, to check how
 * they read status words, retry and fetch the rest of a long result. The last test swaps the
 * static BLE connection to see the timeout WDKeyManager passes for each command. The scripted card
 * ignores what it is sent, so only the order and number of replies tie a test to the commands the
 * code sends.
 */
package wd.watchdata.com.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import app.ble.ApduResponse;
import app.ble.BleApduClient;

/** How the session, PIN and RSA commands read the card's status words, and the APDU timeouts. */
@RunWith(RobolectricTestRunner.class)
public class CardReplyRulesTest {

    /** A card that answers each APDU with the next scripted reply: data, then SW1 SW2. */
    static class ScriptedCard extends WDKeyManager {
        /**
         * Holds one entry per expected APDU. remove throws once the entries run out, so any
         * command beyond the script fails the test.
         */
        private final Queue<byte[]> replies = new ArrayDeque<>();

        ScriptedCard reply(int status, byte... data) {
            byte[] reply = Arrays.copyOf(data, data.length + 2);
            reply[data.length] = (byte) (status >> 8);
            reply[data.length + 1] = (byte) status;
            replies.add(reply);
            return this;
        }

        @Override
        public int exchangeApdu(byte[] command, int length, byte[] response, int[] responseLength, int timeout) {
            byte[] reply = replies.remove();
            if (reply.length > 2) {
                System.arraycopy(reply, 0, response, 0, reply.length - 2);
                responseLength[0] = reply.length - 2;
            }
            return ((reply[reply.length - 2] & 0xFF) << 8) | (reply[reply.length - 1] & 0xFF);
        }
    }

    private static byte[] block(int length, int first) {
        byte[] block = new byte[length];
        Arrays.fill(block, (byte) 0x35);
        block[0] = (byte) first;
        return block;
    }

    @Test
    public void sessionKeyIsKeptWhenOnlyTheRetryAnswers() {
        SdkState.sessionKey = null;
        byte[] key = block(16, 0x4B);
        // The first answer, 6F00, fails. initCard is expected to retry, keep the 16 bytes of the
        // second answer as the session key, and then read WDKEY.
        ScriptedCard card = new ScriptedCard().reply(0x6F00).reply(0x9000, key).reply(0x9000, "WDKEY".getBytes());
        assertEquals(0, new CardSession(card).initCard());
        assertArrayEquals(key, SdkState.sessionKey);
    }

    @Test
    public void wrongAuthenticationIsRefusedWhenTheChallengeStartsWith0x61() {
        SdkState.sessionKey = block(16, 0x4B);
        // The 16-byte challenge starts with 0x61, the first byte of a 61xx status, and must still
        // be taken as data. The final 6300 makes verifyPin return 1.
        ScriptedCard card = new ScriptedCard().reply(0x9000).reply(0x9000, block(16, 0x61)).reply(0x6300);
        assertEquals(1, new CardSession(card).verifyPin());
    }

    @Test
    public void rsa2048ResultFetchedWithGetResponseIsWhole() {
        byte[] result = block(256, 0x12);
        // A distinct last byte exposes a result that was cut short or shifted. The 61 00 reply
        // signals that 256 more bytes wait to be fetched.
        result[255] = 0x77;
        ScriptedCard card = new ScriptedCard().reply(0x9000).reply(0x6100).reply(0x9000, result);
        assertArrayEquals(result, new CardCommands(card).transferRsaBlock(0x11, 0x0800, new byte[256], new int[2]));
    }

    @Test
    public void callersTimeoutHoldsAndSlowCommandsGetTheLongOne() {
        long[] timeout = new long[1];
        BleApduClient link = WDKeyManager.connection;
        WDKeyManager.connection = new BleApduClient() {
            @Override
            public int sendApdu(byte[] command, ApduResponse response, long time) {
                timeout[0] = time;
                return 45064;
            }
        };
        // The earlier static connection is restored in finally, so other tests never see the
        // recording one.
        try {
            WDKeyManager manager = new WDKeyManager();
            int[] length = new int[2];
            manager.exchangeApdu(new byte[]{0, (byte) 0xB0, 0, 0, 0x20}, 5, new byte[256], length, 5000);
            assertEquals(5000, timeout[0]);
            manager.exchangeApdu(new byte[]{0, (byte) 0xB0, 0, 0, 0x20}, 5, new byte[256], length, 500);
            // A read binary with a 500 timeout is raised to 3000, while a 5000 timeout is kept.
            assertEquals(3000, timeout[0]);
            manager.exchangeApdu(new byte[]{0, 0x20, 0, 2, 0x10}, 5, new byte[256], length, 500);
            // A PIN verify command (INS 20) gets 150000000 instead of the 500 it was given.
            assertEquals(150000000, timeout[0]);
        } finally {
            WDKeyManager.connection = link;
        }
    }
}

/*
 * Process-wide state held in public static fields that the connect flow and the command exchange
 * read and write directly, instead of passing values between calls. ConnectUI, its handlers,
 * ConnectStateListener, TimeoutTask and WDKeyManager all share connection flags, timeouts and
 * secure-channel settings here. A value set during one call therefore stays for the next until
 * something overwrites it. Arrays are created when the class loads, and their lengths never
 * change.
 */
package wd.watchdata.com.api;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SdkState {
    /**
     * 1 turns on secure-channel processing in transmitApdu for commands whose header is not on its
     * plain list.
     */
    public static int encryptEnabled = 0;
    /**
     * 2 selects the branch that seeds the channel state from tripleDesKey; any other value takes
     * the initState and decryptBlock branch.
     */
    public static int encryptType = 0;
    /**
     * When this is not null, transmitApdu passes it to SecureCipher.computeMac before each send.
     */
    public static byte[] sessionKey = (byte[]) null;
    public static byte[] keyBuffer = new byte[16];
    public static Date startTime = null;
    public static Date endTime = null;
    public static String statusText = null;
    public static byte[] flagBytes = new byte[1];
    /**
     * Only the first 16 of its 24 bytes are copied into the channel state buffer.
     */
    public static byte[] tripleDesKey = new byte[24];
    /**
     * Length of the state buffer that transmitApdu creates for each command. It must be at least
     * 16 whenever encryption is on, or the 16-byte copy throws.
     */
    public static int bufferSize = 0;
    public static int sequenceNumber = 0;
    public static int retryCount = 0;
    public static byte[] cachedData = null;
    public static byte[] extraData = new byte[512];
    public static int extraDataLength = 0;
    public static byte keyIndex = 0;
    public static byte[] pinBuffer = new byte[32];
    public static byte cipherMode = 0;
    public static byte paddingMode = 0;
    public static byte keyVersion = 0;
    public static int sessionId = 0;
    public static int protocolVersion = 1;
    /**
     * Handlers and the listener set it to 1 on ok outcomes and back to 0 on failures.
     */
    public static int connectState = 0;
    public static int scanState = 0;
    public static int lastDeviceIndex = -1;
    public static int selectedIndex = -1;
    public static int fileIndex = -1;
    public static int recordIndex = -1;
    public static AlertDialog alertDialog = null;
    public static int slotIndex = -1;
    public static int firstIndex = -1;
    public static int secondIndex = -1;
    public static int thirdIndex = -1;
    public static boolean hasPin = false;
    public static int bleMode = 1;
    public static Object lock = null;
    public static AudioManager audioManager = null;
    public static Method reflectMethod = null;
    public static int loopCount = 0;
    public static int readMode = 1;
    public static int writeMode = 1;
    public static int errorCode = 0;
    public static String libraryDir = null;
    public static String deviceAlias = null;
    public static int scanDelay = 300;
    public static boolean scanning = false;
    public static byte[] rawResponse = null;
    public static byte[] rawCommand = null;
    public static byte[] resultData = null;
    public static int[] statusWords = new int[3];
    public static boolean cardPresent = false;
    /**
     * Color.rgb packs each of these into an opaque ARGB int when the class loads.
     */
    public static int colorPrimary = Color.rgb(255, 169, 0);
    public static int colorPrimaryLight = Color.rgb( 248, 206, 122);
    public static int colorPrimaryDark = Color.rgb(204, 135, 0);
    public static int colorGrayLight = Color.rgb(221, 221, 221);
    public static int colorGray = Color.rgb(177, 177, 177);
    public static boolean uiEnabled = false;
    public static boolean autoDismiss = false;
    /**
     * Set true when the listener gets code 1; TimeoutTask reports failure only while it is still
     * false.
     */
    public static boolean connected = false;
    public static boolean busy = false;
    public static boolean verified = false;
    /**
     * ConnectResultHandler reports scanerror rather than error while this list is empty.
     */
    public static ArrayList foundDevices = new ArrayList();
    public static HashMap deviceMap = new HashMap();
    public static HashMap serviceMap = new HashMap();
    public static HashMap characteristicMap = new HashMap();
    public static HashMap descriptorMap = new HashMap();
    public static boolean notifyEnabled = false;
    /**
     * Milliseconds between the start of connect() and the run of TimeoutTask.
     */
    public static int connectTimeout = 15000;
    public static int retryIndex = 0;
    /**
     * Final, so SM4 is the only mode in use.
     */
    public final static PinVerifyMode pinVerifyMode = PinVerifyMode.VERIFYPIN_SM4_ECB;

    public static byte[] challenge = null;

    public static int cardType = 1;


    public static int sendCount = 0;
    /**
     * Cast to a byte and passed to SecureChannel.encodeHeader in the encryptType 2 branch.
     */
    public static int keyAlgorithm = 0;
    public static int receiveCount = 0;
    /**
     * exchangeApdu resets it to 0 at the start of each exchange.
     */
    public static int lastStatus = 0;
    public static int lastLength = 0;


    public static String pinText = null;
    /**
     * When set, WDKeyManager.connect opens a link to this address; when null, it starts a scan.
     */
    public static String targetAddress = null;
    /**
     * Passed to BleScanner as its filter.
     */
    public static String serviceFilter = null;



    public static byte[] receiveBuffer = new byte[2048];

    /**
     * Length of the last reply that came back through the secure channel.
     */
    public static int lastResponseLength = 0;
    public static byte[] tempBuffer = new byte[256];
    public static byte[] iv = new byte[16];
    public static int lastCode = 0;
    /**
     * exchangeApdu overwrites it with its timeout argument, then transmitApdu raises it to at
     * least 3000, or to 150000000 for certain headers. The raised value stays until the next
     * overwrite.
     */
    public static int apduTimeout = 500;
    /**
     * 1 while connect() waits; ExitLoopHandler sets it to 0, after which TimeoutTask does nothing.
     */
    public static int timeoutFlag = 0;
    public static int lastEvent = 0;
    public static boolean inProgress = false;
    public static int dialogId = 0;
    public static int pollDelay = 500;


    public static int totalCount = 0;
    public static boolean debugMode = false;
    public static HashMap profileMap = new HashMap();
    public static HashMap cacheMap = new HashMap();
    public static HashMap handleMap = new HashMap();
    public static ArrayList<KeyRecord> keyRecords = new ArrayList<>();
    public static byte[] keyIndexData = null;



    public static int keyRecordCount = 8;

    public static Bitmap uiBitmap1 = null;
    public static Bitmap uiBitmap2 = null;
    public static Bitmap uiBitmap3 = null;
    public static Bitmap uiBitmap4 = null;
    public static Bitmap uiBitmap5 = null;
    public static Bitmap uiBitmap6 = null;
    public static Bitmap uiBitmap7 = null;
    public static Bitmap uiBitmap8 = null;
    public static Bitmap uiBitmap9 = null;
    public static Bitmap uiBitmap10 = null;
    public static Bitmap uiBitmap11 = null;
    public static Bitmap uiBitmap12 = null;
    public static Bitmap uiBitmap13 = null;
    public static Bitmap uiBitmap14 = null;
    public static Bitmap uiBitmap15 = null;
    public static Bitmap uiBitmap16 = null;
    public static Bitmap uiBitmap17 = null;
    public static Bitmap uiBitmap18 = null;
    public static Bitmap uiBitmap19 = null;
    public static Bitmap uiBitmap20 = null;
    public static Bitmap uiBitmap21 = null;
    public static Bitmap uiBitmap22 = null;
    public static Bitmap uiBitmap23 = null;
    public static Bitmap uiBitmap24 = null;
    public static Bitmap uiBitmap25 = null;
    public static Bitmap uiBitmap26 = null;
    public static Bitmap uiBitmap27 = null;
    public static Bitmap uiBitmap28 = null;
    public static Bitmap uiBitmap29 = null;
    public static Bitmap uiBitmap30 = null;
    public static Bitmap uiBitmap31 = null;
    public static Bitmap uiBitmap32 = null;
    public static Bitmap uiBitmap33 = null;


}

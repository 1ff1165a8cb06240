/*
 * Drives a Bluetooth-connected hardware key through the KeyDriver interface. OpenDevice prepares a
 * Looper and checks Bluetooth, gets the session, PIN, command and file helpers from one
 * WDKeyManager, shows ConnectUI and, when it reports "ok", initialises the card. Every later call
 * goes through those helpers and shares process-wide state in SdkState: the key record list, the
 * cached PIN, the key index data and extra signing data. So OpenDevice must succeed first, and the
 * protected signing path needs a PIN cached by VerifyPin or ChangePin. Failures are mostly thrown
 * as KeyCodeException code 5, while PIN status words become 8 or 4096 plus their low nibble.
 */
package cn.com.WD;

import app.util.codec.HexUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import cn.com.ValdaRia.WDMobileKeyAPI;

import com.wd.keydriver.KeyDriver;
import com.wd.keydriver.KeyDriver.KeyCodeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import wd.watchdata.com.crypto.RsaUtils;
import wd.watchdata.com.crypto.SecureCipher;
import wd.watchdata.com.api.ByteUtils;
import wd.watchdata.com.api.CardCommander;
import wd.watchdata.com.api.CardCommands;
import wd.watchdata.com.api.CardSession;
import wd.watchdata.com.api.ConnectUI;
import wd.watchdata.com.api.KeyRecord;
import wd.watchdata.com.api.PinVerifier;
import wd.watchdata.com.api.SdkState;
import wd.watchdata.com.api.WDKeyManager;

public class JSYHbank_wd implements KeyDriver{
    private int keybits = 0;
    private Context mContext;
    int openBtFlag = 1;
    private BluetoothAdapter bluetoothAdapter = null;
    private String packagename = null;
    /**
     * These helpers are assigned only in OpenDevice, so every method that uses them needs
     * OpenDevice to have run first; before that they are null.
     */
    private WDKeyManager wdmanager = null;
    private CardSession wdkey = null;
    private PinVerifier wdpin = null;
    private CardCommands cardCommands = null;
    private CardCommander wdfile = null;
    /**
     * ECC key id used by ECCGenKey, ECCSign, ECCVerifySign, BC_BE_Dec and group private-key
     * import; the ECC encrypt, decrypt and public-key calls use the id after it, eccid+1.
     */
    private byte eccid = (byte) (0x1d);
    /**
     * Group-signature key pair ids: groupid receives the private key (BC_GS_ImportMPriKey) and
     * groupid+1 the public key (BC_GS_ImportMPubKey); signing uses both and verifying uses only
     * groupid+1.
     */
    private byte groupid = (byte) (0x1f);
    private byte tgpid = (byte) (0x1b);
    private static final int WD_MD5 = 0x3;
    private static final int WD_SHA1 = 0x4;
    private static final int WD_SHA256 = 0x5;
    private static final int WD_SM3 = 0x7;
    private static final int ADF_FID = 0x4D01;

    private Object connectFlag = new Object();

    public JSYHbank_wd(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Copies the asset "lib<name>.so" into the app-private "dex" directory and returns that
     * directory's path, or null if any open, copy or close step throws.
     */
    public static String loadso(Context c, String name){
        InputStream is = null;
        try {
            is = c.getAssets().open("lib"+name+".so");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // SdkState.libraryDir is set before the copy starts, so it keeps this directory even when
        // a later step fails and null is returned.
        File fpath = c.getDir("dex", c.MODE_PRIVATE);
        SdkState.libraryDir = fpath.getAbsolutePath() + File.separator;
        Log.d("mylog", "daxlib" + SdkState.libraryDir);
        File file = new File(fpath, "lib"+name+".so");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        byte[] buff = new byte[1024];
        int len = 0;
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((len = is.read(buff)) > 0){
                os.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Each failure path closes the streams opened so far before returning null, so no
            // handle stays open.
            try {
                os.close();
                is.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // A failure to close either stream also returns null, even though the file may already be
        // fully written.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fpath.getAbsolutePath();
    }
    //User selects the connected device matching the service filter
    public int OpenDevice(String serviceFilter,int connectTimeout) {
        // Looper.prepare throws a RuntimeException when the thread already has a Looper, so the
        // catch lets OpenDevice be called again on the same thread.
        if (android.os.Build.VERSION.SDK_INT > 12)
            try {
                Looper.prepare();
            }
            catch (RuntimeException run) {
            }
        else
            try {
                Looper.prepareMainLooper();
            }
            catch(RuntimeException run) {
            }
        // Returns 1 without touching any helper when the device has no Bluetooth adapter or it is
        // switched off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return 0x1;
        }
        if (!bluetoothAdapter.isEnabled ()) {
            return 0x1;
        }

        wdmanager = WDKeyManager.getInstance(mContext);
        wdkey = CardSession.getInstance(wdmanager);
        wdpin = PinVerifier.getInstance(wdmanager);
        cardCommands = CardCommands.getInstance(wdmanager);
        wdfile = CardCommander.getInstance(wdmanager);

        // When a new filter is not contained in the previous one, the cached PIN and target
        // address are dropped, so they are not reused for another device.
        if((SdkState.serviceFilter != null) && !(SdkState.serviceFilter.contains(serviceFilter))){
            SdkState.pinText = null;
            SdkState.targetAddress = null;
        }
        // Resets the verification flag, sets scanState and clears the key records, so the next
        // method that needs them reloads the list through loadKeyList.
        SdkState.serviceFilter = serviceFilter;
        SdkState.connectTimeout = connectTimeout;
        SdkState.verified = false;
        SdkState.scanState = 1;
        SdkState.keyRecords.clear();
        final ConnectUI connectUI = new ConnectUI(mContext);
        connectUI.setMessage(serviceFilter);
        // The cast requires mContext to be an Activity; a null result from connect is treated as
        // "error" below.
        String retflag =  connectUI.connect((Activity) mContext, null, 0);
        if (retflag == null) {
            retflag = "error";
        }

        // Only a result containing "ok" goes on: initCard must return 0, and then the result of
        // wdkey.verifyPin becomes the return value; any non-zero initCard code is returned as is.
        if (retflag.contains("ok")) {
            int i;
            i = wdkey.initCard();
            if (i == 0) {
                return wdkey.verifyPin();
            }
            return i;
        }

        return 0x1;
    }

    public int CloseDevice() {
        // Always returns 0; the helpers and SdkState are left in place for a later OpenDevice.
        wdmanager.disconnect();
        return 0;
    }

    //Verifies the user PIN and keeps it for the protected signing
    //pin_return: user input pin; return: error code
    public int VerifyPin(String pin_return) {
        // Loads the key list lazily when it is empty; a load failure is reported as code 5.
        if((SdkState.keyRecords.size() == 0) && (wdkey.loadKeyList() != 0)) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        int ret;
        ret = wdpin.verifyPin(pin_return,(byte) 0x02);
        if( ret != 0) {
            // Status mapping shared with ChangePin and BC_WD_TradeSignProtect: 0x63C0 or 0x6983
            // gives 8, another 0x63Cx gives 4096 plus x (0x63C2 gives 4098), and any other
            // non-zero status gives 5.
            if((ret == 0x63C0) || (ret == 0x6983) ) {
                throw new KeyCodeException(8,"BOC_COMM_FAILED");
            }else if((ret & 0xfff0) == 0x63C0) {
                throw new KeyCodeException(4096 + (ret & 0xf),"BOC_COMM_FAILED");
            }else {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }
        }

        // The PIN is cached only after a successful check; BC_WD_TradeSignProtect re-verifies with
        // this cached value.
        SdkState.pinText = pin_return;
        return 0;
    }

    //For the RSA key pair generated in real time within the device, the private key is stored within the device
    //return: error code
    public int RSAGenKey() {
        int[] retcode = new int[2];

        // Asks the device for a 0x0800-bit key under id 0x11; the outcome is read only from
        // retcode[0].
        wdkey.sendKeyCommand(0x0800, (byte) 0x11, (byte) 0, retcode);
        if (retcode[0] == 0) {
            // Record 0 is overwritten next, so the list must be loaded first or the get(0) calls
            // would fail on an empty list.
            if((SdkState.keyRecords.size() == 0) && (wdkey.loadKeyList() != 0)) {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }

            // Marks record 0 with state "01"; the RSA lookups in RSAEncrypt, RSASign and
            // RSAVerifySign take only state "10", which ImportRSACert sets, so a fresh key is not
            // chosen by them until a certificate is imported.
            SdkState.keyRecords.get(0).state = "01";
            SdkState.keyRecords.get(0).keyBits = 0x0800;
            SdkState.keyRecords.get(0).keyId = (byte) 0x11;
            SdkState.keyRecords.get(0).keyType = "010";
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
        // The changed record is saved first, then the whole SdkState.keyIndexData is written to
        // file 6 at offset 0 so the stored index matches.
        wdkey.saveKeyInfo(0, SdkState.keyRecords.get(0));

        int ret;
        ret = wdfile.writeData((short) 6, (short) 0, SdkState.keyIndexData, SdkState.keyIndexData.length);
        if( ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    //for ECC pair key
    //return: error code
    public int ECCGenKey() {
        int[] retcode = new int[2];

        // Unlike RSAGenKey this does not load the key list, so SdkState.keyRecords must already
        // hold at least two entries or get(1) fails.
        wdkey.sendKeyCommand(0x0100, eccid, (byte) 0, retcode);
        if (retcode[0] == 0) {
            SdkState.keyRecords.get(1).state = "01";
            SdkState.keyRecords.get(1).keyBits = 0x0100;
            SdkState.keyRecords.get(1).keyId = eccid;
            SdkState.keyRecords.get(1).keyType = "100";

            wdkey.saveKeyInfo(1, SdkState.keyRecords.get(1));
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        int ret;
        ret = wdfile.writeData((short) 6, (short) 0, SdkState.keyIndexData, SdkState.keyIndexData.length);
        if( ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    //for RSA public key
    //return: RSA public key block read from the device
    public byte[] RSAGetPubKey() {
        int[] retcode = new int[2];

        // 0x12 is the RSA key id 0x11 plus one, the same id+1 rule RSAEncrypt and RSAVerifySign
        // use to read the public block; the block is returned unparsed.
        byte[] readkey = wdkey.readKeyBlock(0x12, 0x0800, retcode);
        if (retcode[0] == 0) {
            return readkey;
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //for ECC public key
    //return: 64 bytes, two 32-byte parts taken from the key block at offsets 2 and 36
    public byte[] ECCGetPubKey() {
        int[] retcode = new int[2];

        // 0x1E is eccid (0x1d) plus one.
        byte[] readkey = wdkey.readKeyBlock(0x1E, 0x0100, retcode);
        if (retcode[0] == 0) {
            byte[] retkey = new byte[32+32];

            // The block must be at least 68 bytes: bytes 2 to 33 form the first half, bytes 34 and
            // 35 are skipped, and bytes 36 to 67 form the second half.
            System.arraycopy(readkey, 2, retkey, 0, 32);
            System.arraycopy(readkey, 36, retkey, 32, 32);

            return retkey;
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //Inject the RSA certificate into the device and save it in the container
    //certData: DER data, or PEM text (-----BEGIN CERTIFICATE----- base64 -----END CERTIFICATE-----)
    //return: error code
    public int ImportRSACert(byte[] certData) {
        byte[] derCert ;
        // Input counts as DER when either its first byte is 0x30 or its second is 0x82, so it
        // needs at least two bytes; anything else is parsed as PEM text.
        if ((certData[0] == 0x30) || (certData[1] == 0x82)) {
            derCert = new byte[certData.length];
            System.arraycopy(certData, 0, derCert, 0, certData.length);
        }else {
            final String BEGIN_TOKEN = "-----BEGIN CERTIFICATE-----";
            final String END_TOKEN = "-----END CERTIFICATE-----";
            String pemText = new String(certData);
            int beginPos = pemText.indexOf(BEGIN_TOKEN);
            // Takes the text between the BEGIN token and the first END token after it and decodes
            // it with Base64 to get the DER bytes.
            String base64Text = pemText.substring(beginPos+BEGIN_TOKEN.length(), pemText.indexOf(END_TOKEN, beginPos));
            derCert = Base64.decode(base64Text, Base64.NO_WRAP);
        }
        // The length field is 4 plus the DER length, with the two bytes swapped from shortToBytes'
        // order. For 1000 DER bytes it holds 1004, and the file is 6 + 1000 = 1006 bytes;
        // readContainerCert adds 2 to 1004 to get back 1006. The length is carried in a short, so
        // it holds only while 4 plus the DER length stays within 32767.
        byte[] lengthBytes = ByteUtils.shortToBytes((short)(4+derCert.length));
        byte[] certHeader = {lengthBytes[1], lengthBytes[0], (byte)0x11, (byte)0x00, (byte)0xBF, (byte)0x02};
        byte[] certFile = new byte[certHeader.length + derCert.length];
        System.arraycopy(certHeader, 0, certFile, 0, certHeader.length);//header
        System.arraycopy(derCert, 0, certFile, certHeader.length, derCert.length);//derfile

        int ret;
        ret = wdfile.writeData((short) 0x1003, (short) 0, certFile, certFile.length);
       // After a successful write, record 0 is rewritten as a state "10" RSA entry pointing at
       // certificate file 0x1003, which is what the RSA key lookups search for.
       if(ret == 0) {
            SdkState.keyRecords.get(0).state = "10";
            SdkState.keyRecords.get(0).keyBits = 0x0800;
            SdkState.keyRecords.get(0).keyId = (byte) 0x11;
            SdkState.keyRecords.get(0).certFileId = 0x1003;
            SdkState.keyRecords.get(0).keyType = "010";
            SdkState.keyRecords.get(0).flags = 0;
            SdkState.keyRecords.get(0).secondFileId = 0;
            SdkState.keyRecords.get(0).secondKeyType = "000";

            wdkey.saveKeyInfo(0, SdkState.keyRecords.get(0));
       }else {
           throw new KeyCodeException(5,"BOC_COMM_FAILED");
       }

        // As in the key generation methods, the whole index is written back to file 6 after the
        // record is saved.
        ret = wdfile.writeData((short) 6, (short) 0, SdkState.keyIndexData, SdkState.keyIndexData.length);
        if( ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
        return 0;
    }

    //Read the RSA certificate from the container
    //return：Read the certificate data from the container
    private byte[] readContainerCert(int addr, int[] ret) {
        // Returns the DER part of a certificate file written by ImportRSACert, or null with ret[0]
        // as left by readData.
        byte[] fileinfo;
        byte[] fileData;
        byte[] tmpbuf = new byte[2];
        short datalen;

        // Reads the first 10 bytes only to get the length field; its two bytes are swapped back
        // before bytesToShort.
        fileinfo = wdfile.readData((short) addr, (short) 0, 10,  ret);
        if((fileinfo != null) && (ret[0] == 0)) {
            tmpbuf[0] = fileinfo[1]; tmpbuf[1] = fileinfo[0];
            datalen = ByteUtils.bytesToShort(tmpbuf);
            // Adds 2 for the length field itself, giving the full file size; for example 1004
            // becomes 1006.
            datalen += 2;
            fileData = wdfile.readData((short) addr, (short) 0,  datalen,  ret);
            if((ret[0] == 0) && (fileData != null)) {
                // Drops the 6-byte header, so 1006 bytes read give 1000 DER bytes.
                byte[] cert = new byte[fileData.length - 6];
                System.arraycopy(fileData, 6, cert, 0, fileData.length -6);

                return cert;
            }else {
                return null;
            }
        }else {
            return null;
        }


    }

    //return：Device Certificate(DER)
    public byte[] ExPortRSACert() {
        byte[] certfile;
        int[] ret = new int[2];

        certfile = readContainerCert(0x1003, ret);
        // Only ret[0] is checked, so a null certificate with ret[0] equal to 0 is returned as
        // null.
        if(ret[0] == 0) {
            return certfile;
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //RSA encryption with the public key read from the device, returning ciphertext data
    //plaintext:   User to be encrypted Plaintext; return: Ciphertext Data
    public byte[] RSAEncrypt(byte[] plaintext) {
        int[] retcode = new int[2];
        byte rsaKeyId = 0;

        if((SdkState.keyRecords.size() == 0) && (wdkey.loadKeyList() != 0)) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        // Picks the first 0x0800-bit record in state "10"; if none matches, rsaKeyId stays 0 and
        // block 1 is read.
        for (int iPos = 0; iPos < SdkState.keyRecords.size(); iPos++) {
            KeyRecord wdi = SdkState.keyRecords.get(iPos);
            if (wdi == null) {
                continue;
            }
            if ((wdi.keyBits == 0x0800) && wdi.state.equals("10")) {
                rsaKeyId = wdi.keyId;
                break;
            }
        }

        // The public key block sits at the key id plus one.
        byte[] rsakey = wdkey.readKeyBlock((rsaKeyId+1), 0x0800, retcode);
        if (retcode[0] == 0) {
            // The 256-byte modulus of the 2048-bit key starts at offset 2 of the block.
            byte []PubN = new byte[256];
            System.arraycopy(rsakey, 2, PubN, 0, 256);
            try {
                // Any exception while building the key or encrypting yields null here rather than
                // a KeyCodeException.
                return RsaUtils.rsaEncrypt(RsaUtils.buildPublicKey(ByteUtils.bytesToHex(PubN, 256),0x0800), plaintext);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Returns how many bytes, from 1 to 4, a value needs: 0 and 255 give 1, 256 gives 2, 0x10000
     * gives 3. Values above 0xFFFFFFFF give -1, and negative values give 1 because the shift keeps
     * them negative.
     */
    public int CalcNumByte(long value) {
        int valuelength = 1;
        long number = value;
        if(value > 0xFFFFFFFFL) {
            return -1;
        }
        for(number = value;((number >> (valuelength*8))>0); valuelength++){/*Calculating the number of bytes occupied*/
            ;
        }
        return valuelength;
    }

    //RSA signature
    //pi_hash_alg_ID: hash algorithm ID
    //indata:         Data to be signed
    //return: signature
    public byte[] RSASign(int pi_hash_alg_ID, byte[] indata ) {
        int[] retcode = new int[2];
        byte rsaKeyId = 0;

        // Uses the same record lookup as RSAEncrypt but does not load the key list first, so the
        // records must already be loaded.
        for (int iPos = 0; iPos < SdkState.keyRecords.size(); iPos++) {
            KeyRecord wdi = SdkState.keyRecords.get(iPos);
            if (wdi == null) {
                continue;
            }
            if ((wdi.keyBits == 0x0800) && wdi.state.equals("10")) {
                rsaKeyId = wdi.keyId;
                break;
            }
        }

        // The caller's hash algorithm id is passed on as id + 2, as RSAVerifySign also does; a
        // null digest is reported as code 5.
        byte[] inbuf = SecureCipher.digest(pi_hash_alg_ID+2,indata,indata.length);
        if(inbuf != null) {
            // The hash is wrapped into a 0x100-byte block, the 256-byte size of a 2048-bit
            // modulus, and the device applies the private key under rsaKeyId.
            byte[] outhash = cardCommands.buildSignatureBlock(pi_hash_alg_ID+2,inbuf,inbuf.length,0x100,null);
            byte[] signmsg = cardCommands.transferRsaBlock(rsaKeyId, 0x0800,outhash, retcode);
            if(retcode[0] == 0) {
                return signmsg;
            }else {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //ecc signature
    //stuECCsigndata:  length-prefixed data to be signed
    //retSigndata:     extra data kept for the signing session, may be null
    //return: the signed data followed by the signature block
    public byte[] ECCSign(byte[] stuECCsigndata, byte[] retSigndata) {
        byte[] initvalue;
        int[] retcode = new int[2];
        // The first byte is a type byte and this gives the number of length bytes after it: 0xF8
        // gives 1 and 0xF9 gives 2, because (byte)0xF7 is -9.
        int nDataFieldType=stuECCsigndata[0] - (byte) 0xF7 ;/*number of length bytes after the leading type byte*/

        initvalue = new byte[4];
        Arrays.fill(initvalue,(byte) 0);
        // Copies those length bytes right-aligned into a 4-byte buffer, which bytesToInt turns
        // into prilen, the data length.
        for(int index=3,fillindex=nDataFieldType ;fillindex>=1; fillindex--,index--) {
            initvalue[index] = stuECCsigndata[fillindex];
        }
        int prilen = ByteUtils.bytesToInt(initvalue,0);
        /*67: signature block appended after the data, 1 byte + tag + 32 bytes + tag + 32 bytes*/
        int prilenlen = CalcNumByte(prilen+67);

        // The 0xA0 tag placed before each 32-byte half of the signature.
        byte[] tagA0 = {(byte) 0xa0};

        // The length is reset on every call, so a null retSigndata does not reuse the previous
        // call's extra data length.
        SdkState.extraDataLength = 0;
        if((retSigndata != null)) {
            SdkState.extraData = new byte[retSigndata.length];
            System.arraycopy(retSigndata, 0, SdkState.extraData, 0, retSigndata.length);
            SdkState.extraDataLength = retSigndata.length;
        }

        // The device response must hold at least 65 bytes: one leading byte followed by two
        // 32-byte halves.
        byte[] signature = cardCommands.sendBase64Data(stuECCsigndata, eccid, retcode);
        if ((signature != null) && (retcode[0]==0)) {
            // Layout: type byte, prilenlen length bytes, the data, then 67 bytes made of
            // signature[0], 0xA0, 32 bytes, 0xA0, 32 bytes. For prilen 300 the length field is
            // 367, CalcNumByte gives 2, the type byte is 0xF9 and sig is 370 bytes.
            byte[] sig = new byte[prilen + 67 + 1 + prilenlen];
            sig[0] = (byte) (0xf7+prilenlen);

            // intToBytes output is reversed into initvalue, and the loop copies its last prilenlen
            // bytes into sig after the type byte.
            byte[] lenvalue = ByteUtils.intToBytes(prilen + 67);
            initvalue[0] = lenvalue[3];
            initvalue[1] = lenvalue[2];
            initvalue[2] = lenvalue[1];
            initvalue[3] = lenvalue[0];
            for(int index=4-prilenlen,fillindex=1 ; fillindex <= prilenlen; fillindex++,index++) {
                sig[fillindex] = initvalue[index];
            }
            // The data is copied from just after the input's own length field, so the input header
            // and the output header may differ in size.
            System.arraycopy(stuECCsigndata, nDataFieldType + 1, sig, prilenlen + 1, prilen);
            System.arraycopy(signature,0, sig, prilenlen + prilen + 1, 1);
            System.arraycopy(tagA0, 0, sig, prilenlen + prilen + 2, tagA0.length);//0xa0
            System.arraycopy(signature,1, sig, prilenlen + prilen + 3, 32);
            System.arraycopy(tagA0, 0, sig, prilenlen + prilen + 3 + 32, tagA0.length);//0xa0
            System.arraycopy(signature, 33, sig, prilenlen + prilen + 3 + 32 + 1, 32);
            HexUtils.logError("wdlog", "DATA:" + ByteUtils.bytesToHex(stuECCsigndata, stuECCsigndata.length));
            HexUtils.logError("wdlog", "sign:" + ByteUtils.bytesToHex(sig, sig.length));
            return sig;
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //RSA signature verification using the public key read from the device
    //pi_hash_alg_ID:  hash algorithm ID
    //indata:          Checking data
    //insign:          signature to be verified; return: error code
    public int RSAVerifySign(int pi_hash_alg_ID, byte[] indata, byte[] insign) {
        int[] retcode = new int[2];
        byte rsaKeyId = 0;

        if((SdkState.keyRecords.size() == 0) && (wdkey.loadKeyList() != 0)) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        for (int iPos = 0; iPos < SdkState.keyRecords.size(); iPos++) {
            KeyRecord wdi = SdkState.keyRecords.get(iPos);
            if (wdi == null) {
                continue;
            }
            if ((wdi.keyBits == 0x0800) && wdi.state.equals("10")) {
                rsaKeyId = wdi.keyId;
                break;
            }
        }

        byte[] rsakey = wdkey.readKeyBlock((rsaKeyId+1), 0x0800, retcode);
        if (retcode[0] == 0) {
            byte []PubN = new byte[256];
            System.arraycopy(rsakey, 2, PubN, 0, 256);
            try {
                // Verification runs in software with the device's public key, 2048 bits and the
                // hash id shifted by 2 as in RSASign; the method only ever returns 0.
                int flag = RsaUtils.verifySignature(indata, RsaUtils.buildPublicKey(ByteUtils.bytesToHex(PubN,256),0x0800), insign, 2048L,  (byte)(pi_hash_alg_ID+2));
                if(flag != 0) {
                    throw new KeyCodeException(5,"BOC_COMM_FAILED");
                }
                return flag;
            } catch (Exception e) {
                //every failure inside, a mismatch included, is reported as code 2
                throw new KeyCodeException(2,"BOC_COMM_FAILED");
            }
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //ecc signature verification
    //bRS: length-prefixed data followed by the signature block built by ECCSign
    //return: Error Code
    public int ECCVerifySign(byte[] bRS) {
        byte[] initvalue;
        byte[] pbMsgRlp;
        // Parses the header written by ECCSign; the encoded length includes the 67-byte signature
        // block.
        int nDataFieldType=bRS[0] - (byte) 0xF7 ;

        initvalue = new byte[4];
        Arrays.fill(initvalue, (byte)0);
        for(int index=3,fillindex=nDataFieldType ;fillindex>=1; fillindex--,index--) {
            initvalue[index] = bRS[fillindex];
        }
        int prilen = ByteUtils.bytesToInt(initvalue,0) - 67;/*data length without the 67-byte signature block*/
        // The header is rebuilt for the data alone because its length field can need fewer bytes.
        // For prilen 200 the outer length 267 needs 2 bytes (0xF9), but the rebuilt header is 0xF8
        // followed by one byte.
        int prilenlen = CalcNumByte(prilen);/*calculate the number of bytes used for the data length*/
        if(prilenlen == -1) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        pbMsgRlp = new byte[1 + prilenlen + prilen ];
        // Same layout as ECCSign's output: type byte 0xF7 plus the count of length bytes, then the
        // length bytes, then the data.
        pbMsgRlp[0] = (byte) (0xF7+prilenlen);
        byte[] lenvalue = ByteUtils.intToBytes(prilen);
        initvalue[0] = lenvalue[3];
        initvalue[1] = lenvalue[2];
        initvalue[2] = lenvalue[1];
        initvalue[3] = lenvalue[0];
        for(int index=4-prilenlen,fillindex=1 ; fillindex<=prilenlen; fillindex++,index++) {
            pbMsgRlp[fillindex] = initvalue[index];
        }
        byte [] bRs = new byte[  32+32 ];
        System.arraycopy(bRS, nDataFieldType+1, pbMsgRlp,1 + prilenlen, prilen);
        // r starts two bytes after the data, past signature[0] and the first 0xA0 tag; s starts
        // one tag byte after r. The tag bytes are skipped, not checked.
        System.arraycopy(bRS, nDataFieldType+1+prilen+1+1, bRs, 0, 32);
        System.arraycopy(bRS, nDataFieldType+1+prilen+1+1+32+1, bRs, 32, 32);
        HexUtils.logError("wdlog", "bRS:" + ByteUtils.bytesToHex(bRs, bRs.length));
        HexUtils.logError("wdlog", "pbMsgRlp:" + ByteUtils.bytesToHex(pbMsgRlp, pbMsgRlp.length));
        // The device checks the signature with the eccid key; any non-zero result becomes code 5.
        int ret = cardCommands.verifyEccSignature(pbMsgRlp, bRs, eccid);
        if( ret == 0) {
            return ret;
        }else {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }
    }

    //encData:       Incoming data, follow the SDK format
    //Payload:       Data length to be encrypted
    //pi_pin_or_pwd: count passed on to the device
    //bAppKey:       Application key; return: ciphertext
    public byte[] BC_BE_Enc(byte[] encData, int Payload, int pi_pin_or_pwd, byte[] bAppKey) {
        int i;
        byte[] enData;
        byte ipad;

        // Pads to a multiple of 16 with every pad byte equal to the pad count, and adds a full
        // block when already aligned: Payload 20 gives 12 bytes of value 12 (32 in all), Payload
        // 32 gives 48.
        if((Payload%16) == 0){ /*Filling up bytes*/
            ipad = 16;
        }else {
            ipad = (byte) (16-Payload%16);
        }

        byte[] tmpdata = new byte[Payload + ipad];
        // encData must hold at least Payload bytes; any bytes after Payload are ignored.
        System.arraycopy(encData, 0, tmpdata, 0, Payload);
        for(i=0;i<ipad;i++) {/*Filling up*/
            tmpdata[Payload +i] = ipad;
        }

        int[] retcode = new int[2];
        // pi_pin_or_pwd and bAppKey are passed to the device unchanged with the padded data.
        enData = cardCommands.sealEnvelope(tmpdata, Payload+ipad, pi_pin_or_pwd, bAppKey, retcode);
        if (retcode[0] != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return enData;
    }

    //encData:  Incoming data, follow the SDK format; return: plaintext
    //Payload:  count passed on to the device
    public byte[] BC_BE_Dec(byte[] encData, int Payload)  {
        byte[] deData;
        int[] retcode = new int[2];

        // Opens the envelope with the eccid key and returns the device output as it comes back.
        deData = cardCommands.openEnvelope(eccid, encData, Payload, retcode);
        if (retcode[0] != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return deData;
    }

    /****************************** BC_GS_CheckKeyPair *****************************/
    //Group Signing and Verification Signature Computation
    public int BC_GS_CheckKeyPair() {
        int ret;

        // Checks the group key pair at groupid and groupid+1; only 0 is returned, anything else
        // throws.
        ret = cardCommands.setKeyUsage(groupid, groupid+1);
        if (ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return ret;
    }

    public int BC_GS_ImportMPubKey(byte[] bPubKey) {
        int ret;

        // The group public key goes to groupid+1, the id that BC_GS_Verify uses.
        ret = cardCommands.importGroupPublicKey(groupid+1, bPubKey, bPubKey.length);
        if (ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    public int BC_GS_ImportMPriKey(byte[] bPriKey) {
        int ret;

        // The group private key is stored at groupid, with eccid passed along.
        ret = cardCommands.importGroupPrivateKey(eccid, groupid, bPriKey, bPriKey.length);
        if (ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    public byte[] BC_GS_Sign(byte[] bSignData) {
        byte[] retsigndata ;
        int[] retcode = new int[2];

        // Signs with the pair at groupid and groupid+1; the result is trusted only when retcode[0]
        // is 0.
        retsigndata = cardCommands.groupSign(groupid, groupid+1, bSignData, bSignData.length, retcode);
        if (retcode[0] != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return retsigndata;
    }

    public int BC_GS_Verify(byte[] bSignData, byte[] bSignature) {
        int ret;

        // Verifies with the public key at groupid+1 only.
        ret = cardCommands.groupVerify(groupid+1, bSignature, bSignature.length, bSignData, bSignData.length);
        if (ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    /**************************** BC_WD_TradeSignProtect *******************************/
    //ECC-signs, encrypts and hashes the data, then group-signs the hash; the cached PIN is verified before and after
    public byte[] BC_WD_TradeSignProtect(byte[] bSignData, byte[] stuECCsigndata, int pi_pin_or_pwd, byte[] bAppKey) {
        int retvalue;
        // Verifies the PIN cached by VerifyPin or ChangePin, using the same status mapping as
        // VerifyPin.
        retvalue = wdpin.verifyPin(SdkState.pinText, (byte) 0x02);
        if( retvalue != 0) {
            if((retvalue == 0x63C0) || (retvalue == 0x6983) ) {
                throw new KeyCodeException(8,"BOC_COMM_FAILED");
            }else if((retvalue & 0xfff0) == 0x63C0) {
                throw new KeyCodeException(4096 + (retvalue & 0xf),"BOC_COMM_FAILED");
            }else {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }
        }

        byte[] buf;
        // bSignData is the length-prefixed data for ECCSign, and stuECCsigndata becomes its extra
        // signing data; the whole ECCSign output is then padded and encrypted.
        buf = ECCSign(bSignData, stuECCsigndata);
        buf = BC_BE_Enc(buf, buf.length, pi_pin_or_pwd, bAppKey);
        // The ciphertext is hashed with algorithm 0x06, and that hash, not the ciphertext, is what
        // gets group-signed.
        buf = new WDMobileKeyAPI().WDHash(0x06, buf, buf.length);

        byte[] hashcode;
        int [] retcode = new int[2];
        // The cached PIN is checked again right before the group signature, with the same mapping
        // as above.
        retvalue = wdpin.verifyPin(SdkState.pinText, (byte) 0x02);
        if( retvalue != 0) {
            if((retvalue == 0x63C0) || (retvalue == 0x6983) ) {
                throw new KeyCodeException(8,"BOC_COMM_FAILED");
            }else if((retvalue & 0xfff0) == 0x63C0) {
                throw new KeyCodeException(4096 + (retvalue & 0xf),"BOC_COMM_FAILED");
            }else {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }
        }

        hashcode = cardCommands.groupSign(groupid, groupid+1, buf, buf.length, retcode);
        if (retcode[0] != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return hashcode;
    }

    /**
     * Returns the session's answer directly, with no error mapping.
     */
    public boolean isInitPin()  {
        return wdkey.isInitialPin();
    }

    public int initToken(String defaultPin)  {
        byte[] bstd = new byte[125];
        int[] pLen = new int[2];
        int retvalue;

        // Checks the given default PIN under reference 0x1, not the 0x02 used for the user PIN;
        // any failure is reported as 4096.
        retvalue = wdpin.verifyPin(defaultPin, (byte) 0x1);
        if( retvalue != 0) {
            throw new KeyCodeException(4096,"BOC_COMM_FAILED");
        }

        // Sends a 5-byte command of 0x80, 0xE5 and three zero bytes; only the 0x9000 success
        // status is accepted, and the response in bstd is discarded.
        byte[] format = new byte[5];
        format[0] = (byte) 0x80;
        format[1] = (byte) (0xE5);
        retvalue = wdmanager.exchangeApdu(format, 5, bstd, pLen, 20000);
        if( retvalue != 0x9000) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    public String GetSN()  {
        byte[] pbDataBuf;
        int[] pLen = new int[2];
        int retvalue;

        // Sends a 5-byte command of 0x80, 0x7C and three zero bytes; on 0x9000 the first pLen[0]
        // response bytes become the serial string in the platform charset, and any other status
        // gives null.
        byte[] format = new byte[5];
        format[0] = (byte) 0x80;
        format[1] = (byte) (0x7C);
        pbDataBuf = new byte[128];
        retvalue = wdmanager.exchangeApdu(format, 5, pbDataBuf, pLen, 2000);
        if ( retvalue == 0x9000) {
            byte[] newData = new byte[pLen[0]];
            System.arraycopy(pbDataBuf, 0, newData, 0, pLen[0]);
            return new String(newData);
        }else {
            return null;
        }
    }

    public int ChangePin(String oldPin, String newPin) {
        int ret;

        // Uses the same status mapping as VerifyPin; on success the new PIN replaces the cached
        // one used by BC_WD_TradeSignProtect.
        ret = wdpin.changePin(oldPin, newPin);
        if(ret != 0) {
            if((ret == 0x63C0) || (ret == 0x6983) ) {
                throw new KeyCodeException(8,"BOC_COMM_FAILED");
            }else if((ret & 0xfff0) == 0x63C0) {
                throw new KeyCodeException(4096 + (ret & 0xf),"BOC_COMM_FAILED");
            }else {
                throw new KeyCodeException(5,"BOC_COMM_FAILED");
            }
        }
        SdkState.pinText = newPin;

        return 0;
    }

    public byte[] getciperprikey(byte[] indata ){
        // Sends the same command on eccid+1 as ECCEncrypt but returns its result, null included,
        // without checking.
        return cardCommands.sendEncryptCommand(indata,indata.length, (byte)(eccid+1));
    }

    public byte[] ECCEncrypt(byte[] indata ){
        // A null result from the device command is the only failure signal and becomes code 5.
        byte[] result = cardCommands.sendEncryptCommand(indata,indata.length, (byte)(eccid+1));
        if(result == null) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }else {
            return result;
        }
    }

    public byte[] ECCDecrypt(byte[] indata ){
        // Decrypts with the key at eccid+1, the same id ECCEncrypt uses.
        byte[] result = cardCommands.sendDecryptCommand(indata,indata.length, (byte)(eccid+1));
        if(result == null) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }else {
            return result;
        }
    }

    /**************************** Homomorphic encryption and decryption *******************************************/
    //create a pair of keys
    public int GenKey_PAI(int Payload)  {
        int ret;
        // Payload is passed to the device unchanged; any non-zero result is code 5.
        ret = cardCommands.generatePaillierKey(Payload);
        if(ret != 0) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return 0;
    }

    //Homomorphic Encryption
    //encData:Incoming data, follow the SDK format
    //Payload:Incoming data length return: ciphertext
    public byte[] Encryption_PAI(byte[] encData, int Payload)  {
        byte[] result;

        // Like the other Paillier calls, only a null result is treated as failure.
        result = cardCommands.paillierEncrypt(encData, Payload);
        if(result == null) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return result;
    }

    //Homomorphic Decryption
    //encData:Incoming data, follow the SDK format
    //Payload:Incoming data length
    public byte[] Decryption_PAI(byte[] encData, int Payload)  {
        byte[] result;

        result = cardCommands.paillierDecrypt(encData, Payload);
        if(result == null) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return result;
    }

    //Homomorphic Addition
    //encData1:incoming data, follow the SDK format
    //Payload1:Incoming data length
    //encData2:incoming data, follow the SDK format
    //Payload2:Incoming data length return: ciphertext
    public byte[] HomAdd_PAI(byte[] encData1, int Payload1, byte[] encData2, int Payload2 ) {
        byte[] result;

        // Both ciphertexts and their lengths go to the device, which returns the combined
        // ciphertext.
        result = cardCommands.paillierAdd(encData1, Payload1, encData2, Payload2);
        if(result == null) {
            throw new KeyCodeException(5,"BOC_COMM_FAILED");
        }

        return result;
    }

    //Export Public Keys
    //return:Export Public Key Data
    public byte[] GetPubKey_PAI()  {
        // Returns the device result directly, so a failed read is returned as is, with no
        // exception.
        return cardCommands.readPaillierPublicKey();
    }


}

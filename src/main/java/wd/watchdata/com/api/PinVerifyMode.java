/*
 * Two cipher choices for PIN verification; SdkState.pinVerifyMode fixes SM4.
 */
package wd.watchdata.com.api;

public enum PinVerifyMode {

    /**
     *     (3DES)
     */
    VEIRFYPIN_3DES_ECB,

    /**
     *  SM4加密算法,ECB加密模式
     */
    VERIFYPIN_SM4_ECB
}

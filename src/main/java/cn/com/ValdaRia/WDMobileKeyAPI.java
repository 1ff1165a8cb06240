/*
 * Declares native entry points for hashing, SM4 encryption and decryption, and Za computation. All
 * of them are implemented in a native library that the static initializer loads.
 */
package cn.com.ValdaRia;

public class WDMobileKeyAPI {

	// loadLibrary
	static {
		// If the library is missing, System.loadLibrary throws UnsatisfiedLinkError and the class
		// cannot initialize.
		System.loadLibrary("WDMobileKeySDKLib");
	}
	
	//////////////////////////////////////////////////摘要算法接口///////////////////////////////////////////////////////
	public native byte[] WDComputeHash(int encode_type,byte[] out_data,int dog_index);
	
	//////////////////////////////////////////////////国密算法接口///////////////////////////////////////////////////////
	// SM4 加解密
	public native byte[] WDSM4Ciper (byte[] in_data,byte[] key,int encode_type,byte[] pInIV,int dog_index,int op_type ) ;
	// 摘要算法
	public native byte[] WDHash(int encode_type,byte[] out_data,int dog_index);
	// 计算Za
	public native byte[] WDComputeZa(byte[] uid,int uid_length,byte[] z_key,int key_length,byte[] cuid,int cuid_length);
	
	public native byte[] SHAt(byte[] data, byte[] shaData, int attachLen);
	
}

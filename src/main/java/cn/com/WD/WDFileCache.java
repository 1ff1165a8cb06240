/*
 * Holds public static, non-final file and directory name strings that any code may reassign at run
 * time.
 */
package cn.com.WD;

public class WDFileCache {

	public static String signCertFile = "SIGNCERT";
	public static String excertFile = "EXCERT";
	public static String bigCertFile = "BIGCERT";
	public static String wdFileDir = "WDFile";
	public static String cacheDir = "WDCACHE";

	private static WDFileCache instance = null;

}

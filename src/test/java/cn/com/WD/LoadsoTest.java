/*
 * Checks JSYHbank_wd.loadso. For a library name it copies lib<name>.so from the app's assets into
 * the private "dex" directory and returns that directory's absolute path. The copy must match the
 * asset byte for byte.
 */
package cn.com.WD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The native library copied out of the host app's assets. */
@RunWith(RobolectricTestRunner.class)
public class LoadsoTest {

    @Test
    public void copiesLibraryFromAssetsIntoDexFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = JSYHbank_wd.loadso(context, "WDMobileKeySDKLib");
        assertEquals(context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), dir);
        byte[] asset;
        try (InputStream in = context.getAssets().open("libWDMobileKeySDKLib.so")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(dir, "libWDMobileKeySDKLib.so").toPath()));
        // With no asset named libNoSuchLib.so, loadso returns null instead of throwing.
        assertNull(JSYHbank_wd.loadso(context, "NoSuchLib"));
    }
}

/*
 * Checks the device queries AMTRoot answers from Java: network type, platform strings, RAM, CPU
 * frequency, free storage, the e-mail chooser and the loading-context calls. The test sets network
 * states, the model, the time zone and the locale before querying them.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends EngineTestCase
{
    /** As on a device, statfs of a path that does not exist fails. */
    @Implements(StatFs.class)
    public static class ShadowDeviceStatFs extends ShadowStatFs
    {
        @Implementation
        @Override
        protected void __constructor__(String path)
        {
            // Makes it possible to check that getAvailableStorageSpace gives -1 for a missing
            // path.
            if (!new File(path).exists())
            {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
            super.__constructor__(path);
        }
    }

    /**
     * Replaces the states the connectivity shadow reports for Wi-Fi and mobile.
     */
    void network(NetworkInfo.State wifi, NetworkInfo.State mobile)
    {
        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    @Test
    @Config(shadows = ShadowDeviceStatFs.class)
    public void networkPlatformMemoryStorageAndEmail() throws Exception
    {
        start();
        network(NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED);
        // Wi-Fi connected gives 1 even with mobile also up, mobile merely connecting gives 2, and
        // neither gives 0.
        assertEquals(1, AMTRoot.getNetType());
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTING);
        assertEquals(2, AMTRoot.getNetType());
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, AMTRoot.getNetType());

        // Parentheses in the model come back as square brackets, so "Pixel (5)" becomes "Pixel
        // [5]".
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel (5)");
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(new Locale("de", "AT"));
        // Index i is the code passed to getPlatformParam: 0 model, 1 OS name, 2 release, 3 time
        // zone id, 4 hour offset (-5 for that zone), 5 locale, 6 package, 7 manufacturer, 8
        // country, 9 an empty string.
        String[] expected = {"Pixel [5]", "androidOS", Build.VERSION.RELEASE, "America/New_York", "-5", "de_AT", "com.evriren", Build.MANUFACTURER, "AT", ""};
        for (int code = 0; code < expected.length; code++)
        {
            assertEquals(expected[code], AMTRoot.getPlatformParam(code));
        }
        assertEquals("de", AMTRoot.getLanguage());

        // MemTotal is the first line of /proc/meminfo; stripping the non-digits leaves its kB
        // count, read from the machine running the test.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(Long.parseLong(memTotal), AMTRoot.getTotalRAMkB());
        File maxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // An empty string is expected when the cpufreq file is absent.
        assertEquals(maxFreq.exists() ? Files.readAllLines(maxFreq.toPath()).get(0) : "", AMTRoot.getCpuFrequency());
        // 100 blocks, 50 free and 40 available: only the 40 available blocks count, giving 40
        // times the block size.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, AMTRoot.getAvailableStorageSpace(activity.getFilesDir().getAbsolutePath()));
        // The shadow throws for this path, and the engine call turns that into -1.
        assertEquals(-1, AMTRoot.getAvailableStorageSpace(activity.getFilesDir() + "/missing"));

        assertTrue(AMTRoot.sendEmail("ann@example.com", "Hi", "Text"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent sits inside the chooser, typed as mail, with the address as a
        // one-element array.
        assertEquals("message/rfc822", send.getType());
        assertEquals("ann@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

        // Both loading-context calls report false.
        assertFalse(AMTRoot.createContextForLoading());
        assertFalse(AMTRoot.releaseContextForLoading());
    }
}

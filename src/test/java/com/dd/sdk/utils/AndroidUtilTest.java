/*
 * Robolectric tests that check AndroidUtil's device, package, file and launch helpers against a
 * simulated Android device. Each test sets up state through Robolectric shadows of the package
 * manager, telephony manager and application, then checks AndroidUtil's return values and any
 * activity it starts. ownPackage hands back the test app's own mutable PackageInfo, so field edits
 * show up in later lookups. Tests that read through DEnv set its shared singleton Context
 * themselves first.
 */
package com.dd.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dd.sdk.DEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    /** built by aapt during the build from src/test/apk/AndroidManifest.xml */
    private static final File DETECT_APK = new File("target/detect.apk");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /**
     * Returns the live record the shadow package manager serves, not a copy, so assigning its
     * fields changes what AndroidUtil later reads for this app.
     */
    private PackageInfo ownPackage() {
        return packages.getInternalMutablePackageInfo(app.getPackageName());
    }

    /**
     * A PackageInfo holding only a name is enough here, since the install checks only test whether
     * the package is present.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    @Test
    public void persistentId() {
        String uid = AndroidUtil.getUid(app);
        // Expected shape: "0000", a lowercase UUID-style hex group, then 13 decimal digits, which
        // is 4 + 36 + 13 = 53 characters.
        assertTrue(uid, uid.matches("0000[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\d{13}"));
        // A second call must return the same value, so getUid reuses the "uid" preference rather
        // than generating a new one each time.
        assertEquals(uid, AndroidUtil.getUid(app));
        assertEquals(uid, PreferencesUtils.getString(app, "uid"));
        // createUid always makes a fresh id and overwrites the stored one, unlike getUid.
        String created = AndroidUtil.createUid(app);
        assertNotEquals(uid, created);
        assertEquals(created, PreferencesUtils.getString(app, "uid"));
    }

    @Test
    public void deviceId() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");
        phone.setReadPhoneStatePermission(true);
        assertEquals("356938035643809", AndroidUtil.getIMEI(app));
        phone.setReadPhoneStatePermission(false);
        // Without the READ_PHONE_STATE permission an empty string is expected, not null.
        assertEquals("", AndroidUtil.getIMEI(app));
    }

    @Test
    public void appVersion() {
        ownPackage().versionName = "2.5.1";
        ownPackage().versionCode = 25;
        assertEquals("2.5.1", AndroidUtil.getVersionName(app));
        assertEquals(25, AndroidUtil.getVersionCode(app));
    }

    @Test
    public void installedApps() {
        install(AndroidUtil.GP_PACKAGE_NAME);
        install("com.mobile.indiapp");
        assertTrue(AndroidUtil.isInstallMarketGp(app));
        // A null second argument still gives true once the package is installed.
        assertTrue(AndroidUtil.isInstall9apps(app, null));
        assertFalse(AndroidUtil.isInstalled(app, "com.example.absent"));
        // Both an empty package name and a null Context must yield false rather than throw.
        assertFalse(AndroidUtil.isInstalled(app, ""));
        assertFalse(AndroidUtil.isInstalled(null, AndroidUtil.GP_PACKAGE_NAME));
    }

    @Test
    public void nativeLibraryCopy() throws Exception {
        File apk = new File(app.getCacheDir(), "own.apk");
        // The payload starts with the ELF magic bytes, followed by arbitrary filler.
        byte[] so = {0x7f, 'E', 'L', 'F', 1, 2, 3};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi/libdd.so"));
            zip.write(so);
        }
        // Pointing sourceDir at this zip makes findAndCopySO search it for lib/ entries.
        ownPackage().applicationInfo.sourceDir = apk.getPath();
        assertTrue(AndroidUtil.findAndCopySO(app, "libdd.so"));
        assertArrayEquals(so, Files.readAllBytes(new File(AndroidUtil.getJniLibsPath(app), "libdd.so").toPath()));
        assertFalse(AndroidUtil.findAndCopySO(app, "libmissing.so"));
    }

    @Test
    public void totalMemory() throws Exception {
        String first = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0);
        // Strips every non-digit from the MemTotal line, e.g. "MemTotal: 2048 kB" gives 2048, and
        // 2048 * 1024 = 2097152 bytes is expected.
        long kB = Long.parseLong(first.replaceAll("\\D", ""));
        assertEquals(kB * 1024, AndroidUtil.getTotalMemory(app));
    }

    @Test
    public void installApk() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        // A missing file must return false and start no activity.
        assertFalse(AndroidUtil.installedApk(app, apk));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(apk.createNewFile());
        assertTrue(AndroidUtil.installedApk(app, apk));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.getAction());
        assertEquals(Uri.fromFile(apk), started.getData());
        // Makes startActivity fail when nothing resolves the intent, and installedApk must then
        // report false.
        shadowOf(app).checkActivities(true); // no installer activity
        assertFalse(AndroidUtil.installedApk(app, apk));
    }

    @Test
    public void manifestMetaData() {
        // With no Context in DEnv, getMetaValue falls back to "9apps".
        DEnv.getInstance().setContext(null);
        assertEquals("9apps", AndroidUtil.getMetaValue("channel"));
        Bundle meta = new Bundle();
        meta.putString("channel", "google");
        // Set before the Context is given to DEnv, so the edited metadata is in place when it is
        // read.
        ownPackage().applicationInfo.metaData = meta;
        DEnv.getInstance().setContext(app);
        assertEquals("google", AndroidUtil.getMetaValue("channel"));
        // A key missing from the metadata also falls back to "9apps".
        assertEquals("9apps", AndroidUtil.getMetaValue("absent"));
    }

    @Test
    public void fileExists() throws Exception {
        File file = new File(app.getCacheDir(), "present");
        assertTrue(file.createNewFile());
        assertTrue(AndroidUtil.isFileExist(file.getPath()));
        assertFalse(AndroidUtil.isFileExist(file.getPath() + ".missing"));
        assertFalse(AndroidUtil.isFileExist(""));
    }

    @Test
    public void apkCheck() throws Exception {
        DEnv.getInstance().setContext(app);
        File text = new File(app.getCacheDir(), "text.apk");
        Files.write(text.toPath(), "not an apk".getBytes());
        // Only a real APK passes. A text file with an .apk name and a missing file both fail.
        assertTrue(AndroidUtil.isValidDetectApp(DETECT_APK));
        assertFalse(AndroidUtil.isValidDetectApp(text));
        assertFalse(AndroidUtil.isValidDetectApp(new File(app.getCacheDir(), "missing.apk")));
    }

    @Test
    public void apkPackageName() throws Exception {
        // The package name is read from the APK's own manifest.
        assertEquals("com.dd.sdk.detect", AndroidUtil.getPackageNmaeFormxml(DETECT_APK));
    }

    @Test
    public void openApp() {
        ComponentName launcher = new ComponentName("com.example.game", "com.example.game.Main");
        // Registers a MAIN/LAUNCHER activity so openApp can resolve a launch intent for
        // com.example.game.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        AndroidUtil.openApp(app, "com.example.absent");
        // An uninstalled package must start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        AndroidUtil.openApp(app, "com.example.game");
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }
}

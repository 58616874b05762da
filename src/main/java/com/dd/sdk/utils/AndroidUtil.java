/*
 * Gathers helpers for app and device facts, mostly through PackageManager: a persistent uid,
 * version info, package presence checks, total memory, install and launch intents, and reading an
 * APK's package name. Two static fields act as process-wide caches: UID for getUid and
 * sVersionCode for getVersionCode. findAndCopySO chains getAppLocalPath, getJniLibsPath and
 * copyToFile to pull a native library out of the app's own APK into a private directory.
 * getPackageNmaeFormxml goes through getParserForManifest, which needs getAssetManager and then
 * addAssets, in that order, before it can open the manifest. Every failure is printed and turned
 * into a default return value instead of being thrown, except in the manifest readers.
 */
package com.dd.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dd.sdk.DEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidUtil {
    /**
     * Package name that isInstallMarketGp looks up through isInstalled.
     */
    public static final String GP_PACKAGE_NAME = "com.android.vending";
    /**
     * Cache for getVersionCode; 0 means not yet read, so an app whose real version code is 0 is
     * looked up again on every call.
     */
    private static int sVersionCode = 0;
    /**
     * Cached uid shared by the whole process; null until getUid first runs.
     */
    private static String UID;
    
    /**
     * Context.getDir creates the private directory if it does not exist yet, so callers such as
     * findAndCopySO can write into it directly.
     */
    public static String getJniLibsPath(Context context) {
        File dir = context.getDir("jniLibs", Context.MODE_PRIVATE);
        return dir.getAbsolutePath();
    }
    
   
    /**
     * Looks in three places in turn: the static field, then the stored preference, then a freshly
     * created uid. After the first call every later call returns the cached value without reading
     * preferences again.
     */
    public static String getUid(Context context) {
        if(UID != null) {
            return UID;
        }
        UID = PreferencesUtils.getString(context, "uid");
        if(UID == null) {
            UID = createUid(context);
        }
        return UID;
    }
    
    /**
     * Prefix put in front of every uid that createUid builds.
     */
    private static final String DEFAULT_STRING = "0000";
    /**
     * builds a new uid from a random UUID and the current time and stores it
     * @param context the Context
     * @return the new uid
     */
    public static String createUid(Context context) {
            String uuid = UUID.randomUUID().toString();
            // The result is "0000", then the 36-character UUID text, then the millisecond clock
            // digits. With a 13-digit timestamp that gives 4 + 36 + 13 = 53 characters. Only the
            // preference is written here, not UID, so a direct call leaves getUid returning the
            // older cached value.
            String uid = DEFAULT_STRING+ uuid+ System.currentTimeMillis();
            PreferencesUtils.putString(context, "uid", uid);
            return uid;
    }
    
    /**
     * Any exception, such as a missing permission or a null service, is printed and "" is
     * returned. Whatever getDeviceId itself returns, null included, is passed through unchanged.
     */
    public static String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imei;
    }
    
    /**
     * Returns "" when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
    
    public static boolean isInstallMarketGp(Context c) {
        return isInstalled(c, GP_PACKAGE_NAME);
    }
    
    /**
     * Opens the app's own installed APK as a zip and streams the entry under lib/armeabi/ into the
     * jniLibs directory under the same name. For so = "libx.so" it reads "lib/armeabi/libx.so" and
     * writes "<jniLibs>/libx.so". The result is copyToFile's result, or false on any exception.
     * The finally block closes the entry stream before the zip file.
     */
    public static boolean findAndCopySO(Context context, String so) {
        ZipFile zFile = null;
        InputStream in = null;
        try {
            
            String apkPath = getAppLocalPath(context, context.getPackageName());
            zFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            String filePathName = "lib/armeabi/" + so;
            ZipEntry entry = zFile.getEntry(filePathName);
            in = zFile.getInputStream(entry);
            File file = new File(getJniLibsPath(context) + File.separator + so);
            return copyToFile(in, file);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(zFile != null) {
                    zFile.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
        
    }
    
    /**
     * sourceDir is the path of the installed APK file. The method returns null when the package is
     * unknown.
     */
    public static String getAppLocalPath(Context context, String pakName) {
        String apkPath = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    pakName, 0);
            if (info != null) {
                apkPath = info.applicationInfo.sourceDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkPath;
    }
    
    /**
     * Deletes any existing target first, then copies in 4 KB chunks until read returns -1, then
     * flushes. It returns true only if the whole stream was written. Only the output stream is
     * closed here; the caller still owns and closes in.
     */
    public static boolean copyToFile(InputStream in, File dst) {
                boolean success = false;
                if (dst.exists()) {
                    dst.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(dst);
                    byte[] buffer = new byte[4096];
                    int n = 0;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    out.flush();
                    success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return success;
    }
    
    
    /**
     * Only the first line of /proc/meminfo is parsed. For "MemTotal:  3882764 kB" the whitespace
     * split gives ["MemTotal:", "3882764", "kB"], so the result is 3882764 * 1024 = 3975950336
     * bytes. It returns 0 when reading fails.
     */
    public static long getTotalMemory(Context context) {
        String path = "/proc/meminfo";// system memory info file
        long total = 0;
        BufferedReader reader = null; 
        try {  
            
            reader = new BufferedReader(new FileReader(path), 8 * 1024);
           
            String line = reader.readLine();// first line holds MemTotal
            String[] fields = line.split("\\s+");
            total = Long.parseLong(fields[1]) * 1024;// kB to bytes
        } catch (IOException e) {
            e.printStackTrace();
            total = 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return total;
    }
    
    /**
     * A null or non-existent file gives false without any intent being sent.
     */
    public static boolean installedApk(Context context,File file) {
        boolean success = false;
        if (null != file && file.exists()) {
            // True only when an installer was started for the file.
            success = installedApk(context, Uri.fromFile(file));
        }
        return success;
    }
    
    /**
     * install an apk 
     * @param uri  the apk uri 
     * @return true if the installer was started
     */
    public static boolean installedApk(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * return the meta-data value stored under 'name' in the app's manifest
     * @param name the meta-data key in the app's manifest
     * @return the value, or "9apps" if there is no context, no key or no meta-data
     */
    public static String getMetaValue(String name) {
        String value = "9apps";
        Context context = DEnv.getInstance().getContext();
        if (context != null && name != null) {
            try {
                // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle meta = null;
                if (applicationInfo != null) {
                    meta = applicationInfo.metaData;
                }
                if (meta != null) {
                    // The fallback stays when the key is absent or its value is not a string.
                    value = meta.getString(name, value);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
    
    
    public static boolean isInstall9apps(Context context, String packName) {
        String nineapps = "com.mobile.indiapp";
        return isInstalled(context, nineapps);
    }
    
    /**
     * return  is installed 
     * @param context context
     * @param packName the package name 
     * @return true:install ,false:not install
     */
    public static boolean isInstalled(Context context, String packName) {
        boolean isInstalled = false;
        if (null != context && !TextUtils.isEmpty(packName)) {
            try {
                PackageManager pm = context.getPackageManager();
                // An unknown package makes getPackageInfo throw NameNotFoundException. That
                // exception, like any other, is swallowed, so the method returns false instead of
                // failing.
                PackageInfo packInfo = pm.getPackageInfo(packName, 0);
                if (null != packInfo) {
                    isInstalled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch (Exception ex) {

            }
        }
        return isInstalled;
    }
    
    /**
     * A null or empty path returns false without touching the file system.
     */
    public static boolean isFileExist(String filepath) {
        boolean isExist = false;
        if (TextUtils.isEmpty(filepath)) {
            return isExist;
        }
        File file = new File(filepath);
        isExist = file.exists();
        return isExist;
    }
    
    /**
     * The first successful lookup is stored in sVersionCode, and later calls skip the
     * PackageManager. The catch falls back to the cached value, which in this branch is always 0.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        if (sVersionCode != 0) {
            versionCode = sVersionCode;
        } else {
            try {
                String pkName = context.getPackageName();
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        pkName, PackageManager.GET_CONFIGURATIONS);
                versionCode = pinfo.versionCode;
                sVersionCode = versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionCode = sVersionCode;
            }
        }
        return versionCode;
    }
    
    /**
     * True only when the file exists and PackageManager can parse it as an APK archive;
     * getPackageArchiveInfo returns null for files it cannot parse. The context comes from DEnv.
     */
    public static boolean isValidDetectApp(File apkFile) {
        boolean valid = true;
        if (null != apkFile && apkFile.exists()) {
            PackageManager pm = DEnv.getInstance().getContext().getPackageManager();
            String fileAbsolutePath = apkFile.getAbsolutePath();
            PackageInfo info = pm.getPackageArchiveInfo(fileAbsolutePath, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }
    
    /**
     * Builds a fresh AssetManager and adds the APK as an asset path, which yields a cookie. It
     * then opens the compiled AndroidManifest.xml under that cookie, so the manifest is read from
     * this APK rather than from the running app.
     */
    private static XmlResourceParser getParserForManifest(File apkFile) throws IOException {
        Object mgr = getAssetManager();
        int cookie = addAssets(apkFile, mgr);
        try {
            return ((AssetManager)mgr).openXmlResourceParser(cookie, "AndroidManifest.xml");
        } finally {
            // The parser keeps what it reads open until it is closed itself.
            ((AssetManager)mgr).close();
        }
    }
    
    /**
     * Advances through parser events until a manifest start tag with a package attribute is found,
     * and returns that attribute's value. It returns "" if the document ends without one. The
     * parser is closed in finally on every path, including when an exception is thrown.
     */
    public static String getPackageNmaeFormxml(File apkFile) throws IOException, XmlPullParserException {
        XmlResourceParser xml = getParserForManifest(apkFile);
        try {
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if( (xml.getEventType() == XmlPullParser.START_TAG) && xml.getName().equals("manifest")){
                    // Only an attribute named exactly "package" matches. If the manifest tag has
                    // none, the scan goes on to later events.
                    for(int i=0; i< xml.getAttributeCount(); i++){
                    if(xml.getAttributeName(i).equals("package"))
                        return xml.getAttributeValue(i);
                    }
                }
            }
            return "";
        } finally {
            xml.close();
        }
    }
    
    /**
     * Creates the AssetManager through reflection with its no-argument constructor rather than a
     * direct call. It returns null if reflection fails.
     */
    private static Object getAssetManager() {
        try {
            Class<?> clazz = Class.forName("android.content.res.AssetManager");
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls addAssetPath by reflection with the file's absolute path and returns the integer
     * cookie that identifies the added path. It returns -1 when the reflective call fails.
     */
    private static int addAssets(File f, Object mgr){
        try {
            Class<?> clazz = mgr.getClass();
            Method meth = clazz.getMethod("addAssetPath", String.class);
            return (Integer)meth.invoke(mgr, f.getAbsolutePath());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public static void openApp(Context context, String packageName) {
          PackageManager pm = context.getPackageManager();
          // The intent is null for a package with no launcher activity or one that is not
          // installed. Nothing is opened then.
          Intent intent = pm.getLaunchIntentForPackage(packageName);
          if (intent != null) {
              // setFlags replaces any flags already on the launch intent with NEW_TASK alone,
              // which is needed because the context may not be an Activity.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);
          }
    }

}

/*
 * Launches one of five target activities, chosen by an integer mode stored in this activity's
 * manifest meta-data, after making sure a bundled resources.zip asset has been unpacked for the
 * current versionCode. onCreate calls start, and start first asks VerifyResources whether it may
 * go on. When the stored version does not match, VerifyResources clears the target directory and
 * unpacks on a background thread behind a non-cancelable progress dialog. It then writes the
 * version marker and calls start again on the UI thread. The unpackAttempted flag stops that
 * second call from unpacking again.
 */
package com.welveria.apkexport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welveria.droidqt.QtActivity;
import com.welveria.droidsdl.NativeActDummy;
import com.welveria.droidsdl.SDL4droidMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;

public class ExportActivity extends Activity
{
    /**
     * Set before the first unpack, so the second call to start goes straight to launching even if
     * the version still does not match.
     */
    private boolean unpackAttempted;

    /**
     * Deletes children depth first, then dir itself; an argument that is not a directory, or does
     * not exist, is left untouched, and delete results are ignored.
     */
    public static void DeleteRecursive(File dir) {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                File temp=new File(dir, children[i]);
                if(temp.isDirectory())
                {
                    DeleteRecursive(temp);
                }
                else
                {
                    temp.delete();
                }
            }
            // Runs last because File.delete fails on a directory that still has children.
            dir.delete();
        }
    }

    /**
     * destname must end with a separator because entry names are appended to it directly. An
     * exception stops extraction, leaving only the files already written, and returns false.
     */
    public boolean getResourceFiles(String destname)
    {
        try (InputStream assetStream = getAssets().open("resources.zip");
             ZipInputStream zipinputstream = new ZipInputStream(assetStream)) {
            byte[] buf = new byte[4096];
            new File(destname).mkdirs();
            while (true) {
                ZipEntry zipentry = zipinputstream.getNextEntry();
                if(zipentry == null)
                    break;
                // For example, destname ".../files/" and entry "data/a.png" give
                // ".../files/data/a.png" once both slash kinds are turned into the platform
                // separator.
                String entryName = destname+zipentry.getName();
                entryName = entryName.replace('/', File.separatorChar);
                entryName = entryName.replace('\\', File.separatorChar);
                File newFile = new File(entryName);
                if(zipentry.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }
                // Parents are created here because the archive need not list a directory entry
                // before the files inside it.
                String prnt = newFile.getParent();
                if ((prnt != null) && (!new File(prnt).exists()))
                    new File(prnt).mkdirs();
                try (FileOutputStream fileoutputstream = new FileOutputStream(entryName)) {
                    int n;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while((n = zipinputstream.read(buf, 0, buf.length)) > -1)
                        fileoutputstream.write(buf, 0, n);
                }
                zipinputstream.closeEntry();
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the marker's first line equals the versionCode as decimal text, such
     * as "42" for version 42. A missing, unreadable or empty marker makes this false, and an empty
     * one does so through the null line.
     */
    public boolean CheckVersion(String tgtdir)
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            BufferedReader br=new BufferedReader(new FileReader(tgtdir+"/resources_version_donotedit.bin"));
            String vers=br.readLine();
            br.close();
            return vers.equals(""+version);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Overwrites the marker with the versionCode as decimal text; failures are swallowed, so
     * CheckVersion stays false and the next launch unpacks again.
     */
    public void SetVersion(String tgtdir)
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            FileWriter fw=new FileWriter(tgtdir+"/resources_version_donotedit.bin");
            fw.write(""+version);
            fw.flush();
            fw.close();
        }
        catch (Exception e)
        {
		}
    }

    /**
     * Returns true when start may go on at once. If resources.zip is stale it returns false and
     * calls start(mode) again on the UI thread after unpacking. The unpack is tried once per
     * activity, so that call launches even if the unpack or the version write failed.
     */
    public boolean VerifyResources(final int mode)
    {
        // check resources archive
        final String tgtdir = "/sdcard/Android/data/" + getPackageName() + "/files/";
        try
        {
            // Only probes for the asset: with no archive there is nothing to unpack, so launching
            // goes ahead.
            getAssets().open("resources.zip").close();
        }
        catch (IOException e)
        {
            return true;
        }
        boolean islatest = CheckVersion(tgtdir);
        if(!islatest && !unpackAttempted)
        {
            unpackAttempted = true;
            // Clears the old tree so files dropped from a newer archive do not stay behind.
            DeleteRecursive(new File(tgtdir));

            final ProgressDialog dlg = new ProgressDialog(this);
            dlg.setTitle("Unpacking resources...");
            dlg.setCancelable(false);
            dlg.show();

            Thread th = new Thread(new Runnable() {
                public void run() {
                    // Written only after a whole extraction, so an unpack cut short leaves no
                    // matching version and the next launch unpacks again.
                    if (getResourceFiles(tgtdir))
                        SetVersion(tgtdir);
                    dlg.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // unpackAttempted is now true, so this call passes VerifyResources and
                            // launches.
                            start(mode);
                        }
                    });
                }
            });

            th.start();
            // The caller must stop here; the launch happens later through the callback above.
            return false;
        }
        return true;
    }

    public void start(int mode)
    {
    	if(!VerifyResources(mode))
    		return;
        String tgtdir ="/sdcard/Android/data/"+getPackageName()+"/files/";
        // Falls back to /sdcard/ when the directory is absent, as when no resources.zip was ever
        // unpacked.
        if (!new File(tgtdir).exists()) tgtdir="/sdcard/";
        // start related activity
        if(mode == 0)
        {
            Intent intent = new Intent(this, TermActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        if(mode == 1)
        {
            Intent intent = new Intent(this, SDL4droidMain.class);
            intent.putExtra("libname","application");
            intent.putExtra("currdir",tgtdir);
            // tgtdir ends with a separator, so this gives ".../files/sdlapp" or "/sdcard/sdlapp".
            intent.putExtra("cmdline",tgtdir+"sdlapp");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        if(mode == 2)
        {
            Intent intent = new Intent(this, NativeActDummy.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        if(mode == 3)
        {
            Intent intent = new Intent(this, QtActivity.class);
            // Points the Qt activity at libapplication.so inside the app's data directory lib
            // folder.
            intent.putExtra("lib_fname",getApplicationInfo().dataDir+"/lib/"+"libapplication.so");
            intent.putExtra("lib_name","cutehack");
            intent.putExtra("params","");
            intent.putExtra("isexported", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        if(mode == 4)
        {
            Intent intent = new Intent(this, SDLActivity.class);
            intent.putExtra("libname","application");
            intent.putExtra("currdir",tgtdir);
            intent.putExtra("cmdline",tgtdir+"sdlapp");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        // Runs for every mode, so a mode outside 0 to 4 launches nothing but still closes this
        // activity; the zero transition matches the NO_ANIMATION flags on the intents.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int mode;
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            // The mode is stored as a string under "android.app.mode" and parsed here, so "1"
            // selects SDL4droidMain.
            mode = Integer.parseInt(activityInfo.metaData.getString("android.app.mode"));
            // If the component lookup fails, nothing is launched and this activity stays open.
            start(mode);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}

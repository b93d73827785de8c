package de.melverel.diagnostics.utils.os;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MemoryUtils {
    /**
     * Return the total amount of RAM on the device
     * in bytes
     */
    @TargetApi(15)
    public static long getTotalRAMBytes() {
        // requires API level 16

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // 16
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) Diagnostics.get().ctx.
                    getSystemService(Context.ACTIVITY_SERVICE)).
                    getMemoryInfo(memInfo);
            // totalMem is already in bytes, so this branch needs no unit conversion.
            return memInfo.totalMem;
        } else {
            // the first line of /proc/meminfo holds the total RAM in kB
            long ramBytes = 0;
            try {
                BufferedReader reader = new BufferedReader(
                        new FileReader("/proc/meminfo"));
                String firstLine = reader.readLine();
                reader.close();

                if (firstLine != null) {
                    // A line like "MemTotal: 2048 kB" splits into three tokens, and the number is
                    // the second one.
                    String[] spl = firstLine.trim().split("[ ]+");
                    String ramKb = (spl.length > 1) ? spl[1] : null;

                    if (!TextUtils.isEmpty(ramKb)) {
                        // The shift by 10 turns kB into bytes, so 2048 kB gives 2097152.
                        ramBytes = Long.valueOf(ramKb.trim()) << 10;
                    }
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
            // Stays 0 when the file cannot be read or the first line has no value.
            return ramBytes;
        }

    }

    /**
     * Returns the total available (user) RAM memory in bytes
     */
    public static long getAvailableRAMBytes() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) Diagnostics.get().ctx.
                getSystemService(Context.ACTIVITY_SERVICE)).
                getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    /**
     * Returns the available external memory on device in bytes
     */
    public static long getAvailableExternalMemoryBytes() {
        long val = 0;
        try{
            // A path of one character or less, or a volume reporting no total space, is treated as
            // absent.
            if(OSUtils.getExternalStoragePath() != null && OSUtils.getExternalStoragePath().length() > 1
                    && new File(OSUtils.getExternalStoragePath()).getTotalSpace() > 0){
                val = new File(OSUtils.getExternalStoragePath()).getUsableSpace();
                // Zero is kept to mean "no external storage", so a mounted but full volume reports
                // 1 byte instead.
                if(val == 0) val = 1;
            }
        } catch(Throwable w){
            Logger.error("WTG:", "error: " + w);
        }
        return val;
    }

    /**
     * Returns the percentage of the available RAM of the total RAM
     * @return the percentage available
     */
    public static short getMemoryPercentage () {
        double memUsage = getAvailableRAMBytes();
        double fullMem = getTotalRAMBytes();

        // The available share is truncated to a whole percent, so 1.5 GB free of 3 GB gives 50.
        return (short) (memUsage / fullMem * 100f);

    }

    /**
     * Returns the total size of the SD card in bytes
     */
    @SuppressWarnings("deprecation")
    public static long getTotalSDCardBytes() {
        long val = 0;
        try{
            if(OSUtils.getExternalStoragePath() != null && OSUtils.getExternalStoragePath().length() > 1
                    && new File(OSUtils.getExternalStoragePath()).getTotalSpace() > 0){
                val = new File(OSUtils.getExternalStoragePath()).getTotalSpace();
            } else {
                // Falls back to the platform external storage directory when the configured path
                // is absent or reports no space.
                val = Environment.getExternalStorageDirectory().getTotalSpace();
            }

        } catch(Throwable w){
            Logger.error("WTG:", "error: " + w);
            // Any error yields 0, the same as having no card.
            val = 0;
        }
        return val;
    }

    /**
     * Returns the total size of the external memory in bytes
     */
    @SuppressWarnings("deprecation")
    public static long getTotalExternalMemoryBytes() {
        long val = 0;
        // Unlike getTotalSDCardBytes, this has no fallback or error handling, and a missing path
        // gives 0.
        if(OSUtils.getExternalStoragePath() != null && OSUtils.getExternalStoragePath().length() > 1){
            val = new File(OSUtils.getExternalStoragePath()).getTotalSpace();
        }
        return val;

    }

    /**
     * Returns the currently available size of SD card in bytes
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableSDCardBytes(){
        return Environment.getExternalStorageDirectory().getUsableSpace();

    }

    /**
     * Returns the currently available size of the internal memory in bytes
     */
    @SuppressLint("NewApi")
    public static long getAvailableInternalMemoryBytes(){
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Returns the total size of the internal memory in bytes
     */
    @SuppressLint("NewApi")
    public static long getTotalInternalMemoryBytes(){
        return Environment.getDataDirectory().getTotalSpace();
    }

    /**
     * Returns whether the external storage is available
     * @return true if available, otherwise false
     */
    @SuppressWarnings("deprecation")
    public static boolean isExternalStorageAvailable(){
        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}

package com.jaltalia.jaltalia.helpers;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the last response of a screen in a file of the app's own, so the next launch can show it
 * before the server answers.
 */
public class JsonCache {

    private static File cacheFile(String name){
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jaltalia.jaltalia/cache");
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Returns null when nothing was written under this name.
     */
    public static String readFile(String name){
        File file = cacheFile(name);
        if(!file.exists()){
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while(read < data.length){
                read += in.read(data, read, data.length - read);
            }
            in.close();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeFile(String name, String text){
        try {
            FileOutputStream out = new FileOutputStream(cacheFile(name));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

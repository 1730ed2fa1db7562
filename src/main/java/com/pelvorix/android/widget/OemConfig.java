/*
 * Loads OEM settings from an optional JSON file into the static dataNotify flag. loadConfig checks
 * three places in turn: a system path, then external storage, then the app's private files
 * directory. It reads the first file that exists, and with none it returns and leaves the flag as
 * it was. Read, parse and cast failures are all caught here, so callers only ever see the flag.
 */
package com.pelvorix.android.widget;

import android.util.Log;

import com.pelvorix.android.TMApplication;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class OemConfig {

    private static final String TAG = OemConfig.class.getSimpleName();

    /**
     * Stays false until a config file sets data_notify; a later load whose file lacks that key
     * keeps the earlier value.
     */
    public static boolean dataNotify=false;



    public static void loadConfig()  {
        try {
            // 寻找配置文件
            String filePath = "/system/etc/ESOemConfig";
            File configFile = new File(filePath);
            if (!configFile.exists()) {
                filePath = "/sdcard/ESOemConfig";
                configFile = new File(filePath);
                if (!configFile.exists()) { // 内置目录配置文件
                    configFile = new File(TMApplication.getInstance().getFilesDir(),
                            "ESOemConfig");
                    if (configFile.exists()) {
                        filePath = configFile.getAbsolutePath();
                    } else {
                        // 没有配置文件
                        return;
                    }
                }
            }

            // 读取配置文件内容
            FileReader fileReader = new FileReader(filePath);

            JSONParser parser = new JSONParser();

            JSONObject json = (JSONObject) parser.parse(fileReader);
            fileReader.close();
            if(null==json){
                return;
            }

            if(json.containsKey("data_notify")){
                // The value must be a JSON boolean; a string or number makes this cast throw, and
                // the Throwable catch leaves the flag unchanged.
                dataNotify= (Boolean)json.get("data_notify");
            }



        } catch (FileNotFoundException e) {
            Log.d(TAG, "OEC Config file not found");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

   
}

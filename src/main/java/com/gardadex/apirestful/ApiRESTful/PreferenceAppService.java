/*
 * A process-wide singleton that stores string pairs in the private SharedPreferences file named by
 * HTTP_DATA. init must be called once with a Context before getInstance is used. On API 18
 * (JELLY_BEAN_MR2) and later, each call builds a fresh DESede LocalEncrpUtils and stores the key
 * and the value as Base64 ciphertext. Lookups therefore encrypt the requested key again and look
 * up that form. The Android variants wrap values as JSON string literals with Gson on write and
 * unwrap them on read, while setItem and getItem store and return the raw string.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

public class PreferenceAppService {

    private  static final String TAG = PreferenceAppService.class.getSimpleName();
    /**
     * Set only by init; every public method works on this one instance and its Context.
     */
    private static PreferenceAppService preferenceAppService;
    private Context context;

    public static final String HTTP_DATA = "se";

    private PreferenceAppService(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two racing first calls create a single instance; later calls keep the first
     * Context and ignore theirs.
     */
    public static synchronized void init(Context cxt) {
        if (preferenceAppService == null) {
            preferenceAppService = new PreferenceAppService(cxt);
        }
    }

    /**
     * No exception reaches the caller: when init has not run, the stack trace is printed and null
     * is returned.
     */
    public static PreferenceAppService getInstance(){
        if (preferenceAppService == null) {
            try {
                throw new EncrypException("please init first!");
            } catch (EncrypException e) {
                e.printStackTrace();
            }
        }

        return preferenceAppService;
    }

    public void setItemAndroid(String key, String value){
        // A null value is dropped without writing anything.
        if (value == null){
            return;
        }
        Gson gson = new Gson();
        // Gson turns the text hello into the seven characters "hello", quotes included, which
        // getItemAndroid later parses back.
        value = gson.toJson(value);
        SharedPreferences preferences = context.getSharedPreferences(
                HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                // If either call throws, the exception is printed and whatever key and value were
                // reached so far are still written.
                key = util.encryptBase64String(key);
                value = util.encryptBase64String(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putString(key, value);
        } else {
            editor.putString(key, value);
        }
        // Every other existing entry is put again into the same editor; the entry whose stored key
        // equals the new key is skipped so the new value is not overwritten.
        Map<String, String> map = getALL();
        if(null == map){
            // commit writes synchronously; its success flag is not checked.
            editor.commit();
            return;
        }
        for (String storedKey: map.keySet()) {
            if (!storedKey.equals(key)) {
                editor.putString(storedKey, map.get(storedKey));
            }
        }
        editor.commit();
    }

    /**
     * Same path as setItemAndroid but without JSON wrapping and without the null check on value.
     */
    public void setItem(String key, String value){
        SharedPreferences preferences = context.getSharedPreferences(
                HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = util.encryptBase64String(key);
                value = util.encryptBase64String(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putString(key, value);
        } else {
            editor.putString(key, value);
        }

        Map<String, String> map = getALL();
        if(null == map){
            editor.commit();
            return;
        }
        for (String storedKey: map.keySet()) {
            if (!storedKey.equals(key)){
                editor.putString(storedKey, map.get(storedKey));
            }
        }
        editor.commit();
    }

    public String getItemAndroid(String key){
        // "0" is the result when the key is absent; Gson parses the literal 0 back to the string
        // "0".
        String value = "0";
        Map<String, String> map = getALL();
        if(null == map){
            Gson gson = new Gson();
            value = gson.fromJson(value, String.class);
            return value;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                // Every LocalEncrpUtils is set up the same way, so encrypting the same key again
                // yields the same Base64 text that the setter stored, which is what makes this map
                // lookup match.
                key = util.encryptBase64String(key);
                if (map.get(key) !=null) {
                    value = map.get(key);
                    value = util.decryptBase64String(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            if (map.get(key) !=null) {
                value = map.get(key);
            }
        }
        Gson gson = new Gson();
        // Unwraps the JSON string literal written by setItemAndroid, turning "hello" with quotes
        // back into hello.
        value = gson.fromJson(value, String.class);
        return value;
    }

    public String getItem(String key){
        // Returned unchanged when the key is absent; if decryption throws after the lookup, value
        // already holds the stored ciphertext and that is returned.
        String value = "0";
        Map<String, String> map = getALL();
        if(null == map){
            return value;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = util.encryptBase64String(key);
                if (map.get(key) !=null) {
                    value = map.get(key);
                    value = util.decryptBase64String(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            if (map.get(key) !=null) {
                value = map.get(key);
            }
        }

        return value;
    }

    public boolean removeItem(String key){
        Map<String, String> map = null;
        SharedPreferences preferences = context.getSharedPreferences(
                HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        map = getALL();
        if(null == map){
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = util.encryptBase64String(key);
                // The loop only tests that the encrypted key exists before queuing its removal;
                // the removal is applied by the commit below.
                for (String storedKey: map.keySet()) {
                    if (storedKey.equals(key)) {
                        editor.remove(key);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (String storedKey: map.keySet()) {
                if (storedKey.equals(key)) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
        // Returns false whether or not an entry was removed.
        return false;
    }

    public boolean clearAllItem(){
        SharedPreferences preferences = context.getSharedPreferences(
                HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clears every entry in the file, including ones written outside this class; the result is
        // false in every case.
        editor.clear();
        editor.commit();
        return false;
    }

    public Map<String, String> getALL(){
        Map<String, String> map = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    HTTP_DATA,Context.MODE_PRIVATE);
            // The cast is unchecked, so a non-String value in the file surfaces only when it is
            // read as a String; null is returned only when the try block throws.
            map = (Map<String, String>) preferences.getAll();
        } catch (Exception e) {
            Log.i(TAG,"数据为空");
        }
        return map;
    }

}

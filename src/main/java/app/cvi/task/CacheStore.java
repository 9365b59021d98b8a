/*
 * Persists session state and encrypted response caches in three SharedPreferences files. status
 * holds tokens, ids, the last request time and the cache key; home holds cached API responses with
 * their save times; prod holds product entries and the key used for them. One instance is created
 * on the first getInstance call, and construction makes sure a cache key and a client id exist.
 * saveCache encrypts with AesUtil under the stored key and records a timestamp, isCacheExpired
 * compares that timestamp with a per-type age limit, and readCache decrypts the entry.
 */
package app.cvi.task;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CacheStore {

    private static CacheStore instance;

    private SharedPreferences statusPrefs;
    private SharedPreferences homePrefs;
    private SharedPreferences prodPrefs;

    private String tag = CacheStore.class.getSimpleName();

    /**
     * A null context leaves all three preference fields null, yet getInstance still caches this
     * instance. Every later method that reads preferences then throws NullPointerException.
     */
    private CacheStore(Context context) {
        if (context != null) {
            statusPrefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
            homePrefs = context.getSharedPreferences("home", Context.MODE_PRIVATE);
            prodPrefs = context.getSharedPreferences("prod", Context.MODE_PRIVATE);

            // A key is generated only when none is stored, so it persists across runs; entries
            // saved by saveCache decrypt only with that same key.
            if (getAesKey().isEmpty()) {
                generateAesKey();
            }
            ensureClientId();
        }
    }

    /**
     * Creates the instance on the first call; the context passed on later calls is ignored.
     */
    public static CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    public static CacheStore getExistingInstance() {
        return instance;
    }

    public long getLastRequestTime() {
        return statusPrefs.getLong("LRT", 0);
    }

    public void saveLastRequestTime() {
        SharedPreferences.Editor statusEdit = statusPrefs.edit();
        statusEdit.putLong("LRT", new Date().getTime());
        statusEdit.apply();
    }

    public String getAccessToken() {
        return statusPrefs.getString("AT", "");
    }

    /**
     * A null argument is ignored here and in setRefreshToken and setMachineId, leaving the
     * previous value; an empty string is stored as given.
     */
    public void setAccessToken(String accessToken) {
        if (accessToken == null) {
            return;
        }

        SharedPreferences.Editor statusEdit = statusPrefs.edit();
        statusEdit.putString("AT", accessToken);
        statusEdit.apply();
    }

    public String getRefreshToken() {
        return statusPrefs.getString("RT", "");
    }

    public void setRefreshToken(String refreshToken) {
        if (refreshToken == null) {
            return;
        }

        SharedPreferences.Editor statusEdit = statusPrefs.edit();
        statusEdit.putString("RT", refreshToken);
        statusEdit.apply();
    }

    public String getClientId() {
        return statusPrefs.getString("CI", "");
    }

    public String getMachineId() {
        return statusPrefs.getString("MI", "");
    }

    public void setMachineId(String machineId) {
        if (machineId == null) {
            return;
        }

        SharedPreferences.Editor statusEdit = statusPrefs.edit();
        statusEdit.putString("MI", machineId);
        statusEdit.apply();
    }

    public String getAesKey() {
        return statusPrefs.getString("AK", "");
    }

    /**
     * Builds a 64-character key from 32 SecureRandom bytes: each byte's high and low nibbles (0 to
     * 15) index the alphabet string, giving two characters per byte. Example: byte 0x3A picks
     * indexes 3 and 10. aesEncrypt reads the first 32 characters. If SHA1PRNG is unavailable, str
     * stays null; putString with null removes the entry, so getAesKey returns an empty string.
     */
    public void generateAesKey() {
        SharedPreferences.Editor statusEdit = statusPrefs.edit();

        String str = null;
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // 32 random bytes, each mapped to two characters of the key alphabet
            byte iv[] = new byte[32];

            random.nextBytes(iv);

            StringBuffer shuffledString = new StringBuffer(64);
            String key = "1234567890abcdefghijklmnopqrstuvqsyz~!@#$%^&*_-+?/()";


            for (int i = 0; i < iv.length; i++) {
                // The & 0xF after the shift drops sign-extension bits of negative bytes, keeping
                // the index within 0..15.
                shuffledString.append(key.charAt((iv[i] >> 4) & 0xF));
                shuffledString.append(key.charAt((iv[i]) & 0xF));
            }

            str = shuffledString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        statusEdit.putString("AK", str);
        statusEdit.apply();
    }

    /**
     * Stores a random UUID only when no client id exists, so the id stays stable across restarts
     * until clearAll wipes it.
     */
    public void ensureClientId() {
        if (statusPrefs.getString("CI", "").isEmpty()) {
            SharedPreferences.Editor statusEdit = statusPrefs.edit();
            statusEdit.putString("CI", UUID.randomUUID().toString());
            statusEdit.apply();
        }
    }

    public void clearHomeCache() {
        SharedPreferences.Editor edit = homePrefs.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * apply() updates the in-memory values at once, so getAesKey() below already sees the cleared
     * store and a new key and client id are created.
     */
    public void clearAll() {
        SharedPreferences.Editor statusEdit = statusPrefs.edit();
        statusEdit.clear();
        statusEdit.apply();

        SharedPreferences.Editor homeEdit = homePrefs.edit();
        homeEdit.clear();
        homeEdit.apply();

        SharedPreferences.Editor prodEdit = prodPrefs.edit();
        prodEdit.clear();
        prodEdit.apply();

        if (getAesKey().isEmpty()) {
            generateAesKey();
        }
        ensureClientId();
    }

    /**
     * Returns the decrypted cache for the type, or an empty string for an unknown type or on any
     * exception. Types 1 to 4 look up a prefix plus apiMemId; type 0 uses the fixed HL entry and
     * ignores apiMemId.
     */
    public String readCache(int APIType, String apiMemId) {
        String cache = "";

        try {
            switch (APIType) {
                case 0:
                    cache = AesUtil.aesDecrypt(getAesKey(), homePrefs.getString("HL", ""));
                    break;
                case 1:
                    cache = AesUtil.aesDecrypt(getAesKey(), homePrefs.getString("H-" + apiMemId, ""));
                    break;
                case 3:
                    cache = AesUtil.aesDecrypt(getAesKey(), homePrefs.getString("D-" + apiMemId, ""));
                    break;
                case 4:
                    cache = AesUtil.aesDecrypt(getAesKey(), homePrefs.getString("Z-" + apiMemId, ""));
                    break;
                case 2:
                    cache = AesUtil.aesDecrypt(getAesKey(), homePrefs.getString("R-" + apiMemId, ""));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cache;
    }

    /**
     * Limits are 300000 ms for type 0, 60000 ms for types 1, 2 and 4, and 30000 ms for type 3.
     * Types 1 to 4 also expire on a null or empty apiMemId, and types 1, 2 and 4 when no entry is
     * stored. Unknown types return false. A never-saved entry reads time 0, so it is expired.
     */
    public boolean isCacheExpired(int APIType, String apiMemId) {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        long cacheTime;
        boolean expired = false;

        switch (APIType) {
            case 0:
                cacheTime = homePrefs.getLong("T-HL", 0);
                expired = currentTime - cacheTime > 300000L;
                break;
            case 1:
                if (apiMemId == null || apiMemId.isEmpty()) {
                    expired = true;
                }

                // Types 1, 2 and 4 all read T-<apiMemId>, which saveCache writes for each of them,
                // so saving one type also resets the age of the other two for that id.
                cacheTime = homePrefs.getLong("T-" + apiMemId, 0);
                // Example: saved at 1000000 ms and checked at 1061000 ms gives 61000 > 60000, so
                // expired; at 1060000 the difference equals the limit and is not expired.
                if (currentTime - cacheTime > 60000L) {
                    expired = true;
                }

                if (homePrefs.getString("H-" + apiMemId, "").isEmpty()) {
                    expired = true;
                }
                break;
            case 3:
                if (apiMemId == null || apiMemId.isEmpty()) {
                    expired = true;
                }

                cacheTime = homePrefs.getLong("T-D-" + apiMemId, 0);
                if (currentTime - cacheTime > 30000L) {
                    expired = true;
                }
                break;
            case 4:
                if (apiMemId == null || apiMemId.isEmpty()) {
                    expired = true;
                }

                cacheTime = homePrefs.getLong("T-" + apiMemId, 0);
                if (currentTime - cacheTime > 60000L) {
                    expired = true;
                }

                if (homePrefs.getString("Z-" + apiMemId, "").isEmpty()) {
                    expired = true;
                }
                break;
            case 2:
                if (apiMemId == null || apiMemId.isEmpty()) {
                    expired = true;
                }

                cacheTime = homePrefs.getLong("T-" + apiMemId, 0);
                if (currentTime - cacheTime > 60000L) {
                    expired = true;
                }

                if (homePrefs.getString("R-" + apiMemId, "").isEmpty()) {
                    expired = true;
                }
                break;
            default:
                break;
        }

        return expired;
    }

    /**
     * Writes the encrypted body and its save time through one editor and one apply. A null
     * apiMemId or body stores nothing, even for type 0, which does not use the id. If encryption
     * throws, apply is skipped and nothing is written.
     */
    public void saveCache(int APIType, String apiMemId, String jsonEncode) {
        if (apiMemId == null || jsonEncode == null) {
            return;
        }

        long time = Calendar.getInstance().getTimeInMillis();

        SharedPreferences.Editor homeEdit = homePrefs.edit();
        try {
            switch (APIType) {
                case 0:
                    homeEdit.putString("HL", AesUtil.aesEncrypt(getAesKey(), jsonEncode));
                    homeEdit.putLong("T-" + "HL", time);
                    break;
                case 1:
                    homeEdit.putString("H-" + apiMemId, AesUtil.aesEncrypt(getAesKey(), jsonEncode));
                    homeEdit.putLong("T-" + apiMemId, time);
                    break;
                case 3:
                    homeEdit.putString("D-" + apiMemId, AesUtil.aesEncrypt(getAesKey(), jsonEncode));
                    homeEdit.putLong("T-D-" + apiMemId, time);
                    break;
                case 4:
                    homeEdit.putString("Z-" + apiMemId, AesUtil.aesEncrypt(getAesKey(), jsonEncode));
                    homeEdit.putLong("T-" + apiMemId, time);
                    break;
                case 2:
                    homeEdit.putString("R-" + apiMemId, AesUtil.aesEncrypt(getAesKey(), jsonEncode));
                    homeEdit.putLong("T-" + apiMemId, time);
                    break;
                default:
                    break;
            }
            homeEdit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getConfigHash() {
        return prodPrefs.getString("SH", "");
    }

    /**
     * decryptProductValue decrypts with this stored value, so products are readable there when
     * saveProducts was given this same string.
     */
    public void setConfigHash(String configHash) {
        SharedPreferences.Editor prodEdit = prodPrefs.edit();
        prodEdit.putString("SH", configHash);
        prodEdit.apply();
    }

    /**
     * Stores each product map as encrypted JSON under its product_model_id, in the same file as
     * the SH entry. Every element must be a Map. All puts are committed together by the final
     * apply.
     */
    public void saveProducts(String shKey, List apiProducts) {
        SharedPreferences.Editor prodEdit = prodPrefs.edit();
        for (Map product : (List<Map>) apiProducts) {
            String productKey = (String) product.get("product_model_id");
            try {
                JSONObject jsonObject = new JSONObject(product);
                String encrypted = AesUtil.aesEncrypt(shKey, jsonObject.toString());
                prodEdit.putString(productKey, encrypted);
            } catch (Exception e) {
                // products that fail to encrypt are skipped
            }

        }
        prodEdit.apply();
    }

    /**
     * Decrypts a product entry with the stored SH value. A null key, a missing entry, a missing SH
     * value or any decryption error gives an empty string.
     */
    public String decryptProductValue(String strKeys) {
        String findProdKey;
        if (strKeys == null) {
            return "";
        } else {
            findProdKey = strKeys;
        }

        String encode = prodPrefs.getString(findProdKey, "");
        if (encode.equals("")) {
            return "";
        }

        String shKey;
        shKey = prodPrefs.getString("SH", "");
        if (shKey.equals("")) {
            return "";
        }

        try {
            return AesUtil.aesDecrypt(shKey, encode);
        } catch (Exception ignored) {
            ignored.getMessage();
        }
        return "";
    }
}

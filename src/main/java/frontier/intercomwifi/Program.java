/*
 * Static helpers shared by the activities; they read and write the process-wide fields in Utils.
 * The public readConfig fetches a JSON document from a primary address and tries a second address
 * only if the first fails. It passes the result to the private readConfig, which gates each
 * section on compareVersion against Utils.appVer. The language helpers turn Utils.englishUI and
 * Utils.langCode into a Locale applied to Resources. saveMap and loadMap keep string maps in
 * Utils.sharedPref as JSON text, which App reads at start-up. The remaining helpers cover device
 * names, regex capture, dp conversion, the Wi-Fi address prefix, speaker ordering and audio
 * duration.
 */
package frontier.intercomwifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.TypedValue;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Speaker.Speaker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Program {
    /**
     * A Utils.englishUI of 0, or the unset -1, selects English; a positive value selects
     * Utils.langCode.
     */
    public static void setAppLanguage(MainActivity activity) {
        if (Utils.englishUI <= 0) {
            setAppLanguage(activity.getResources(), "en");
        }else{
            setAppLanguage(activity.getResources(), Utils.langCode);
        }
    }

    // 读取配置
    public static synchronized void readConfig(MainActivity act) throws JSONException {
        // executeForJSONObject is a synchronous request that blocks the calling thread until it
        // finishes. Because the method is synchronized, concurrent callers wait their turn.
        ANResponse<JSONObject> res = AndroidNetworking.get("https://dl.dropboxusercontent.com/s/EXAMPLE_SHARE_ID/IntercomWiFi_Android.json")
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONObject();

        if(res.isSuccess()) {
            readConfig(res.getResult(), act);
        }else{
            ANResponse<JSONObject> res2 = AndroidNetworking.get("https://onedrive.live.com/download?cid=EXAMPLE_CID&resid=EXAMPLE_CID%21000&authkey=YOUR_AUTH_KEY")
                    .setPriority(Priority.HIGH)
                    .build()
                    .executeForJSONObject();

            // If both requests fail, no Utils field changes.
            if(res2.isSuccess()) {
                readConfig(res2.getResult(), act);
            }
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated numeric parts in order. A part missing on one
     * side counts as equal only if the other side's part is zero. For example, "1.2" vs "1.2.0"
     * gives 0, "1.10" vs "1.9" gives 1, and "1.2" vs "1.2.1" gives -1. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        int comparisonResult = 0;

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");

        int index = 0;
        while (index < version1Array.length || index < version2Array.length) {
            if(index < version1Array.length && index < version2Array.length) {
                if (Integer.parseInt(version1Array[index]) < Integer.parseInt(version2Array[index])) {
                    comparisonResult = -1;

                    break;

                } else if (Integer.parseInt(version1Array[index]) > Integer.parseInt(version2Array[index])) {
                    comparisonResult = 1;

                    break;
                }
            }else if(index < version1Array.length){
                if(Integer.parseInt(version1Array[index]) != 0){
                    comparisonResult = 1;

                    break;
                }
            }else{
                if(Integer.parseInt(version2Array[index]) != 0){
                    comparisonResult = -1;

                    break;
                }
            }

            index++;
        }

        return comparisonResult;
    }

    public static boolean isAppInstalled(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Also sets the JVM default Locale, so later Locale.getDefault calls anywhere in the process
     * see this language.
     */
    public static void setAppLanguage(Resources resources, String language) {
        Locale locale;

        if (language.equalsIgnoreCase("zh-Hans")) {
            locale = new Locale("zh", "CN");

        }else if (language.equalsIgnoreCase("zh-Hant")) {
            locale = new Locale("zh", "TW");

        }else {
            locale = new Locale(language);
        }

        Locale.setDefault(locale);

        // Copies the current configuration so that only the locale differs when it is applied in
        // place.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer != null && model != null) {
            // A case-insensitive prefix check avoids repeating the maker: maker "acme" with model
            // "Acme X1" gives "Acme X1", while model "X1" gives "acme X1".
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return model;

            } else {
                return manufacturer + " " + model;
            }

        } else if (model != null) {
            return model;

        } else if (manufacturer != null) {
            return manufacturer;

        } else {
            return "";
        }
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches. A pattern with no
     * group makes group(1) throw.
     */
    public static String match(String pattern, String input){
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        if(matcher.find()){
            return matcher.group(1);

        }else {
            return null;
        }
    }

    public static float convertDPToPixel(Context context, float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    // 解码urlencode过的字符串，"+" 视为空格
    private static String stringByDecodingURLFormat(String value){
        // Plus signs become spaces before decoding, so an encoded %2B still decodes to a literal
        // plus. Returns null only if UTF-8 is reported as unsupported.
        String formatted = value.replace("+", " ");
        try {
            return URLDecoder.decode(formatted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Stores the map as one JSON object string under key; loadMap reverses this.
     */
    public static void saveMap(String key, Map<String, String> map){
        JSONObject json = new JSONObject(map);
        String jsonString = json.toString();
        SharedPreferences.Editor editor = Utils.sharedPref.edit();

        editor.remove(key).apply();
        editor.putString(key, jsonString);
        // commit writes synchronously and blocks until the new string is saved, unlike the apply
        // used for the removal.
        editor.commit();
    }

    public static Map<String, String> loadMap(String key) {
        Map<String, String> outputMap = new HashMap<>();

        try {
            // A missing key yields an empty JSON object, so the result is an empty map.
            String jsonString = Utils.sharedPref.getString(key, (new JSONObject()).toString());
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();

            while(keysItr.hasNext()) {
                String k = keysItr.next();
                // A non-string value throws ClassCastException, and the catch then returns the
                // entries read before it. Malformed JSON returns an empty map.
                String v = (String) jsonObject.get(k);

                outputMap.put(k, v);
            }

        } catch (Exception ignored) {
        }

        return outputMap;
    }

    public static void setIPAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm != null) {
            // The IPv4 integer is rendered in dotted form.
            Utils.ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

            int lastPeriod = Utils.ip.lastIndexOf('.');
            if(lastPeriod > 0) {
                Utils.ipAddressPrefix = Utils.ip.substring(0, lastPeriod);
            }
        }
    }

    /**
     * Copies the entries into a list, sorts them by Speaker.compareTo, then clears
     * Utils.allSpeakers and refills it in that order. Iteration keeps this order only if the map
     * preserves insertion order. With fewer than two entries, nothing changes.
     */
    public static void sortSpeakers(){
        if(Utils.allSpeakers.size() > 1) {
            // 在键值对列表中进行排序
            List<HashMap.Entry<String, Speaker>> list = new LinkedList<>(Utils.allSpeakers.entrySet());

            Collections.sort(list, (o1, o2) -> o1.getValue().compareTo(o2.getValue()));

            // 按排序后的顺序重新填充
            Utils.allSpeakers.clear();

            for (HashMap.Entry<String, Speaker> entry : list) {
                Utils.allSpeakers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Runs once: for the first model name without the checked marker, it saves the flag and then
     * shows a notice. Because the flag is saved first, the dialog never repeats. A null modelName
     * throws.
     */
    public static void detectPairdSpeakers(MainActivity activity, String modelName){
        if(activity != null){
            if(!Utils.pairedSpeakers){
                if(!modelName.contains("Sonos")) {
                    Utils.pairedSpeakers = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(activity.getString(R.string.key_paired_speakers), Utils.pairedSpeakers);
                    editor.apply();

                    // Dialog colors follow Utils.darkMode.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                    // runOnUiThread lets this method be called from any thread. The dialog cannot
                    // be cancelled, and the close button is its only way out.
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.intercomwifi_paired_issue)
                            .negativeText(R.string.intercomwifi_close)
                            .autoDismiss(false).cancelable(false)
                            .onNegative((dialog, action) -> dialog.dismiss())
                            .negativeColorRes(R.color.red)
                            .show());
                }
            }
        }
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. It returns 0 when the path
     * cannot be read or when the value is missing or not an integer.
     */
    public static int getAudioDuration(Context context, String path){
        int duration = 0;

        try {
            Uri uri = Uri.parse(path);
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();

            if(durationStr != null){
                duration = Integer.parseInt(durationStr);
            }
        }catch(Exception ignored){
        }

        return duration;
    }

    /**
     * Each gated section applies only when compareVersion(app version, max_version) is at most 0,
     * that is, when this build is at or below max_version. With max_version "1.2", build "1.1.0"
     * qualifies and "1.3" does not.
     */
    private static synchronized void readConfig(JSONObject config, MainActivity act) throws JSONException {
        if(config.has("latest_version")) {
            Utils.latestVersion = config.getString("latest_version");
        }

        // An empty Utils.appVer compares as 0.0.0, which passes every max_version gate made of
        // non-negative parts.
        String comparisonVersion = "0.0.0";
        if(!Utils.appVer.equals("")) {
            comparisonVersion = Utils.appVer;
        }

        if(config.has("notice") ){
            JSONObject subConfig = config.getJSONObject("notice");

            if(subConfig.has("max_version") ){
                String max_version = subConfig.getString("max_version");

                if(Program.compareVersion(comparisonVersion, max_version) <= 0) {
                    if(subConfig.has("message")){
                        String curNotice = subConfig.getString("message");

                        if(!curNotice.equals("")) {
                            // A notice equal to the stored one, ignoring case, is skipped. A new
                            // notice always becomes Utils.currentNotice, but it is stored only
                            // when act is non-null; otherwise the next launch's previousNotice
                            // will not include it.
                            if(!curNotice.equalsIgnoreCase(Utils.previousNotice)) {
                                Utils.currentNotice = curNotice;

                                if(act != null) {
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                                    editor.putString(act.getString(R.string.key_notice), Utils.currentNotice);
                                    editor.apply();
                                }
                            }
                        }
                    }
                }
            }
        }

        if(config.has("rate") ) {
            JSONObject subConfig = config.getJSONObject("rate");

            if(subConfig.has("max_version") ) {
                String max_version = subConfig.getString("max_version");

                if(Program.compareVersion(comparisonVersion, max_version) <= 0) {
                    if(subConfig.has("rate_method")){
                        String rateMethod = subConfig.getString("rate_method");
                        // Any unrecognized rate_method value falls back to Standard.
                        if(rateMethod.equalsIgnoreCase("push")){
                            Utils.rateMethod = Utils.RateMethod.Push;

                        }else if(rateMethod.equalsIgnoreCase("no")){
                            Utils.rateMethod = Utils.RateMethod.No;

                        }else{
                            Utils.rateMethod = Utils.RateMethod.Standard;
                        }
                    }
                }
            }
        }

        if(config.has("purchase_share_shown") ) {
            JSONObject subConfig = config.getJSONObject("purchase_share_shown");

            if(subConfig.has("max_version") ) {
                String max_version = subConfig.getString("max_version");

                if(Program.compareVersion(comparisonVersion, max_version) <= 0) {
                    if(subConfig.has("device_limit_num")){
                        // The flag is set before getInt runs. If device_limit_num is not a number,
                        // getInt throws JSONException, the flag stays true and the limit is
                        // unchanged.
                        Utils.shownPurchaseShare = true;

                        Utils.nPurchaseShareDeviceLimit = subConfig.getInt("device_limit_num");
                    }
                }
            }
        }

        // tts_key is copied without a version gate.
        if(config.has("tts_key") ) {
            Utils.ttsKey = config.getString("tts_key");
        }
    }
}

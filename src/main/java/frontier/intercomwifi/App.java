/*
 * Sets up process-wide state in Utils once, when the application starts and before any activity
 * runs: the preferences handle, a networking client with short timeouts, cache file paths, the UI
 * language choice, the current and previous month keys, stored flags and settings, and bundled
 * typefaces. Every preference read goes through Utils.sharedPref, so that handle is assigned
 * before anything else reads it. The language step chooses Utils.langCode from the system locales.
 * When English is also among them, loadLangTrans fills Utils.langTrans with pairs of English and
 * local text. Program.setAppLanguage later applies the Utils.englishUI and Utils.langCode chosen
 * here.
 */
package frontier.intercomwifi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.androidnetworking.AndroidNetworking;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class App extends Application {
    @Override
    public void onCreate(){
        super.onCreate();

        try {
            // If the package lookup fails, Utils.appVer keeps whatever value it already had, and
            // that value is still used below as part of the review key.
            Utils.appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Every later preference read in this method uses this handle, so it must be assigned
        // first.
        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Connect, read and write each give up after two seconds.
        Utils.okHttpClient = new OkHttpClient().newBuilder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS).build();
        AndroidNetworking.initialize(this);

        // getExternalCacheDir can return null, for example when shared storage is unavailable; in
        // that case the three recording and message paths are not set here.
        Utils.cacheDir = getExternalCacheDir();
        if(Utils.cacheDir != null) {
            String cachePath = Utils.cacheDir.getAbsolutePath();
            Utils.rawRecordingFilePath = cachePath + "/recording.m4a";
            Utils.recordingFilePath = cachePath + "/recording.mp3";
            Utils.messageFilePath = cachePath + "/message.mp3";
        }

        // The country code is lowercased, so "US" becomes "us"; a locale with no country gives an
        // empty string.
        Utils.regionCode = Locale.getDefault().getCountry().toLowerCase();

        // -1 means no choice has been stored yet; it is replaced below only on the non-English
        // path.
        Utils.englishUI = Utils.sharedPref.getInt(getString(R.string.key_english_ui), -1);

        // 判断系统语言是否为有效的语言
        String systemLangCode = Utils.getLangCode(Locale.getDefault());

        boolean bHasEnglish = false;
        // Walks the system locale list in preference order. Any English entry sets bHasEnglish.
        // The first non-English entry that is a key of langFeedbacks is taken only while
        // Utils.langCode still equals en, so a later entry cannot replace an earlier one.
        LocaleListCompat langList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        for(int i = 0; i < langList.size(); i++){
            String langCode = Utils.getLangCode(langList.get(i));
            if(langCode != null) {
                if(langCode.equalsIgnoreCase("en")) {
                    bHasEnglish = true;
                }else if(Utils.langCode.equalsIgnoreCase("en")){//如果前面的语言不是有效语言，则以当前语言为主
                    if(Utils.langFeedbacks.containsKey(langCode)){
                        Utils.langCode = langCode;
                    }
                }
            }
        }

        // A supported, non-English default locale overrides the list choice: if the list gives
        // code A and the default locale gives a different supported code B, then B wins.
        if(systemLangCode != null && Utils.langFeedbacks.containsKey(systemLangCode) && !systemLangCode.equalsIgnoreCase("en")){
            if(!systemLangCode.equalsIgnoreCase(Utils.langCode)){
                Utils.langCode = systemLangCode;
            }
        }

        // Only a non-English choice needs englishUI resolved. With English, the stored value stays
        // as read, even -1, which Program.setAppLanguage treats as English.
        if(!Utils.langCode.equalsIgnoreCase("en")) {
            if (bHasEnglish) {
                // This is set only when both English and the chosen language are among the system
                // locales.
                Utils.bShowMultiLang = true;

                loadLangTrans();

                // First run only: defaults to 1 (the UI follows Utils.langCode) when the default
                // locale is non-English, otherwise 0 (English). The value is stored, so later
                // launches keep it.
                if (Utils.englishUI == -1) {
                    if (systemLangCode != null && !systemLangCode.equalsIgnoreCase("en")) {
                        Utils.englishUI = 1;

                    } else {
                        Utils.englishUI = 0;
                    }

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                    editor.apply();
                }

            } else {
                // When English is not in the locale list, the default is 1, so the UI follows
                // Utils.langCode.
                if (Utils.englishUI == -1) {
                    Utils.englishUI = 1;

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                    editor.apply();
                }
            }
        }

        // Program.readConfig compares fetched notices against this value to decide whether a
        // notice is new.
        Utils.previousNotice = Utils.sharedPref.getString(getString(R.string.key_notice), "");

        // 获取当前时间
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int previousYear = year;
        int previousMonth = month;
        // January rolls back to December of the previous year.
        if(month == 1) {
            previousYear--;
            previousMonth = 12;
        }else {
            previousMonth--;
        }
        // Year and month are joined without zero padding, so month 3 gives the year followed by
        // "3" and month 11 the year followed by "11".
        Utils.curYearMonth = Integer.toString(year) + Integer.toString(month);
        Utils.preYearMonth = Integer.toString(previousYear) + Integer.toString(previousMonth);

        Utils.activated = Utils.sharedPref.getBoolean(getString(R.string.key_activated), false);
        Utils.purchasedByU = Utils.sharedPref.getBoolean(getString(R.string.key_purchased_by_u), false);
        Utils.purchaseShared = Utils.sharedPref.getBoolean(getString(R.string.key_purchase_shared), false);
        Utils.activationID = Utils.sharedPref.getString(getString(R.string.key_activation_id), null);

        Utils.getUniDevId(this);

        // The review key includes the version name, so each new version starts unreviewed.
        Utils.reviewed = Utils.sharedPref.getBoolean(getString(R.string.key_review) + Utils.appVer, false);

        Utils.startToneIndex = Utils.sharedPref.getInt(getString(R.string.key_start_tone_index), 0);

        Utils.messageVoiceIndex = Utils.sharedPref.getInt(getString(R.string.key_message_voice_index), 0);

        Utils.intercomVolume = Utils.sharedPref.getInt(getString(R.string.key_intercom_volume), 22);

        Utils.restorePlayback = Utils.sharedPref.getBoolean(getString(R.string.key_restore_playback), true);

        Utils.darkMode = Utils.sharedPref.getBoolean(getString(R.string.key_dark_mode), false);

        Utils.enabledStartTone = Utils.sharedPref.getBoolean(getString(R.string.key_enabled_start_tone), false);

        Utils.pairedSpeakers = Utils.sharedPref.getBoolean(getString(R.string.key_paired_speakers), false);
        // Program.saveMap stores this map as a JSON object string; a missing or unreadable entry
        // yields an empty map.
        Utils.renamedSpeakers = Program.loadMap(getString(R.string.key_renamed_speakers));
        Set<String> hiddenSpeakers = Utils.sharedPref.getStringSet(getString(R.string.key_hidden_speakers), null);
        // getStringSet returns the null default when nothing is stored. Both branches build a new
        // list, so Utils.hiddenSpeakers can be edited without touching the set that the
        // preferences returned.
        if(hiddenSpeakers == null){
            Utils.hiddenSpeakers = new ArrayList<>();

        }else{
            Utils.hiddenSpeakers = new ArrayList<>(hiddenSpeakers);
        }
        Utils.deviceModels = Program.loadMap(getString(R.string.key_device_models));

        Utils.discoverMoreTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_discover_more_tip), false);
        Utils.connectAllTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_connect_all_tip), false);
        Utils.messageTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_message_tip), false);
        Utils.talkTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_talk_tip), false);
        Utils.toneTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_tone_tip), false);

        // The typefaces are loaded from assets once here and then shared through Utils.
        Utils.boldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Bold.otf" );
        Utils.semiBoldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-SemiBold.otf" );
        Utils.regularPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Regular.otf" );
        Utils.lightPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Light.otf" );
    }

    @Override
    public void onTerminate() {
        new Thread(() -> {
        }).start();

        super.onTerminate();
    }

    /**
     * Builds Utils.langTrans, which maps each English string to its text in Utils.langCode. It
     * reflects over R.string and keeps the non-private static int fields whose names begin with
     * the shared prefix. Each id is resolved twice: once with Resources for the target locale and
     * once with Resources for English. Both passes walk the same field array with the same
     * filters, so the two lists pair up by index.
     */
    private void loadLangTrans(){
        Resources resources = getResources();
        Field[] fields = R.string.class.getDeclaredFields();
        List<String> langTexts = new ArrayList<>();

        Locale res_lang;
        // zh-Hans maps to zh_CN and zh-Hant to zh_TW; any other code is used as a bare language,
        // the same mapping Program.setAppLanguage uses.
        if(Utils.langCode.equalsIgnoreCase("zh-Hans")){
            res_lang = new Locale("zh", "CN");

        }else if(Utils.langCode.equalsIgnoreCase("zh-Hant")){
            res_lang = new Locale("zh", "TW");

        }else{
            res_lang = new Locale(Utils.langCode);
        }

        Configuration conf_lang = new Configuration();
        conf_lang.locale = res_lang;
        // A separate Resources over the same assets resolves strings in this locale without
        // changing the app's own configuration.
        Resources resources_lang = new Resources(resources.getAssets(), resources.getDisplayMetrics(), conf_lang);
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                if (!Modifier.isPrivate(field.getModifiers())) {
                    if(field.getType().equals(Integer.TYPE)) {
                        String fieldName = field.getName();
                        if (fieldName.startsWith("intercomwifi_")) {
                            int id;
                            try {
                                // For a static field, getInt ignores its object argument, so
                                // passing the field itself works.
                                id = field.getInt(field);

                                langTexts.add(resources_lang.getString(id));
                            } catch (IllegalAccessException ignored) {
                            }
                        }
                    }
                }
            }
        }

        List<String> enTexts = new ArrayList<>();

        Locale res_en = new Locale("en");
        Configuration config_en = new Configuration();
        config_en.locale = res_en;
        Resources resources_en = new Resources(resources.getAssets(), resources.getDisplayMetrics(), config_en);
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                if (!Modifier.isPrivate(field.getModifiers())) {
                    if(field.getType().equals(Integer.TYPE)) {
                        String fieldName = field.getName();
                        if (fieldName.startsWith("intercomwifi_")) {
                            int id;
                            try {
                                id = field.getInt(field);

                                enTexts.add(resources_en.getString(id));
                            } catch (IllegalAccessException ignored) {
                            }
                        }
                    }
                }
            }
        }

        // Pairs are added only when both lists have the same length, because entries are matched
        // purely by position.
        if(enTexts.size() == langTexts.size()){
            for(int i = 0; i < enTexts.size(); i++){
                String en = enTexts.get(i);
                String translated = langTexts.get(i);

                // The title placeholder is filled with Utils.appVer in both texts. Any remaining
                // %s or %d is then replaced with the same fixed text in both, so a key matches
                // only English text formatted with exactly those values.
                if(en.contains("IntercomWiFi %s")){
                    en = en.replace("IntercomWiFi %s", String.format("IntercomWiFi %s", Utils.appVer));
                    translated = translated.replace("IntercomWiFi %s", String.format("IntercomWiFi %s", Utils.appVer));
                }
                if(en.contains("%s")){
                    en = en.replace("%s", "52");
                    translated = translated.replace("%s", "52");
                }
                if(en.contains("%d")){
                    en = en.replace("%d", "52");
                    translated = translated.replace("%d", "52");
                }

                Utils.langTrans.put(en, translated);
            }
        }
    }
}

/*
 * Holds process-wide state for the intercom app in static fields (device identity, trial limit
 * date, speaker lists, UI flags, stream paths) and a few helpers for dates, integers and language
 * tags. The device-ID path starts in getUniDevId. It reuses a stored ID or derives one, then calls
 * getLimitDate. getLimitDate fills limitDate from SharedPreferences or from a Firebase lookup, and
 * caches what it finds. sharedPref must be assigned before either runs, and curYearMonth and
 * preYearMonth must be set for the remote lookup to happen.
 */
package frontier.intercomwifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import frontier.intercomwifi.Model.OrderedHashMap;
import frontier.intercomwifi.Speaker.Speaker;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Utils {
    public static final String TAG = "IntercomWiFi";

    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 22;

    public static final String SERVER_CHANNEL_ID = "com.intercomwifi.server";
    public static final int SERVER_NOTIFICATION_ID = 525;

    public static BillingStore billingStore = BillingStore.Google;
    public static String appVer = "";

    public static String regionCode = null;

    public static Typeface boldPanton = null;
    public static Typeface semiBoldPanton = null;
    public static Typeface regularPanton = null;
    public static Typeface lightPanton = null;
    public static SharedPreferences sharedPref = null;
    public static String langCode = "en";
    /**
     * Keys are language codes, including script-qualified ones such as zh-Hans and zh-Hant, which
     * match what getLangCode returns for script-tagged locales.
     */
    public static Map<String, String> langFeedbacks = new HashMap<String, String>() {{
        put("en", "Improve English Description");
        put("de", "Verbesserung der deutschen Übersetzung");
        put("zh-Hans", "改进中文简体翻译");
        put("zh-Hant", "改進中文繁體翻譯");
        put("es", "Mejorar la traducción al español");
        put("da", "Forbedre dansk oversættelse");
        put("fr", "Améliorer la traduction française");
        put("nl", "Verbeter de Nederlandse vertaling");
        put("ko", "한국어 번역 향상");
        put("ja", "日本語の翻訳を向上させる");
        put("it", "Migliorare la traduzione in italiano");
        put("no", "Forbedre norsk oversettelse");
        put("sv", "Förbättra svensk översättning");
        put("pl", "Poprawa jakości tłumaczenia na język polski");
        put("pt", "Melhorar a Tradução para Português");
    }};
    public static LinkedHashMap<String, String> langTrans = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> curLangTrans = new LinkedHashMap<>();
    public static Map<Integer, String> checkedTrans = new HashMap<>();

    public static boolean bGooglePlayService = false;

    /**
     * The fields marked volatile are written from background callbacks (AsyncTask, Firebase
     * listeners) and read elsewhere, so writes must be visible across threads.
     */
    public static volatile boolean initialized = false;

    public static volatile String latestVersion = "0.0.0";
    static volatile String previousNotice = "";
    public static volatile String currentNotice = "";

    public static volatile String preYearMonth = null;
    public static volatile String curYearMonth = null;
    public static volatile String uniDevId = null;
    /**
     * Stays null until a stored or remote limit string parses; a string that fails to parse also
     * leaves it null.
     */
    public static volatile Date limitDate = null;
    public static volatile boolean activated = false;
    public static volatile String priceLabel = null;

    public static volatile boolean reviewed = false;
    public static int canReview = 0;
    public static int canReviewMax = 5;

    static volatile int errorCount = 0;
    /**
     * Two-element arrays, so callers can update the saved scroll values in place without replacing
     * the array.
     */
    public static int[] infoScrollPosition = {0, 0};
    public static int[] settingsScrollPosition = {0, 0};

    public static String audioStreamUrl = null;
    public static String imgStreamUrl = null;

    public static int startToneIndex = 0;
    public static int messageVoiceIndex = 0;
    public static boolean restorePlayback = false;
    public static boolean darkMode = false;
    public static boolean bShowMultiLang = false;

    public static int englishUI = -1;

    public static String activationID = null;

    public static boolean shownPurchaseShare = false;
    public static boolean purchasedByU = false;
    public static boolean purchaseShared = false;
    public static int nPurchaseShareDeviceLimit = 3;

    public static int normalUIId = 0;

    public static OkHttpClient okHttpClient = null;

    public static String ip = null;
    public static String ipAddressPrefix = null;
    /**
     * TCP/UDP port number shared as the app-wide default; change it only together with whatever
     * listens on it.
     */
    public static int Port = 2555;

    public static File cacheDir = null;
    public static String rawRecordingFilePath = null;
    public static String recordingFilePath = null;
    public static String messageFilePath = null;
    public static volatile boolean bRunningFFmpeg = false;

    public static OrderedHashMap<String, Speaker> allSpeakers = new OrderedHashMap<>();
    public static Map<String, String> renamedSpeakers = new HashMap<>();
    public static List<String> hiddenSpeakers = new ArrayList<>();
    public static Map<String, String> deviceModels = new HashMap<>();
    public static Set<String> deviceModelSet = new HashSet<>();
    public static volatile boolean pairedSpeakers = false;
    public static volatile int nShownSpeakers = 0;
    public static volatile int nActiveSpeakers = 0;
    public static volatile boolean discoveryProcessing = false;
    public static volatile int playDuration = 0;
    public static volatile boolean bKeepingIntercom = false;
    public static volatile boolean discovering = false;

    public static volatile boolean enabledStartTone = false;

    public static int intercomVolume = 22;

    public static volatile String ttsKey = null;

    public static boolean discoverMoreTVShown = false;
    public static boolean connectAllTVShown = false;
    public static boolean messageTVShown = false;
    public static boolean talkTVShown = false;
    public static boolean toneTVShown = false;

    public enum PlaybackStatus
    {
        Idle,
        Playing,
        Paused,
        Stopped,
        Buffering
    }

    public enum BillingStore {
        Amazon,
        Google,
        General
    }

    public enum RateMethod
    {
        No,
        Standard,
        Push
    }

    public static RateMethod rateMethod = RateMethod.Push;

    /**
     * Uses the absolute difference, so argument order doesn't matter, and truncates partial days,
     * e.g. 36 hours apart gives 1 and 23 hours gives 0.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    public static Calendar dateToCalendar(Date date){
        // Uses the device's default time zone, so calendar fields reflect local time.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns null instead of throwing when the text doesn't match the pattern; callers store that
     * null directly into limitDate. Locale.US keeps the AM/PM marker and digits parseable
     * regardless of the device language.
     */
    private static Date parseRFC3339Date(String datestring, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Date d = null;
        try{
            d = sdf.parse(datestring);
        }catch(ParseException ignored){
        }

        return d;
    }

    /**
     * Reads a cached ID first and only computes a new one when none is stored. Either way,
     * getLimitDate runs once an ID exists.
     */
    static void getUniDevId(Context context){
        uniDevId = sharedPref.getString(context.getString(R.string.key_device_id), null);
        if (uniDevId == null) {
            new AsyncTask<Void, Void, String>() {
                // Runs off the main thread because fetching the advertising ID blocks on Google
                // Play services.
                @Override protected String doInBackground(Void... params) {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String id = adInfo.getId();
                        return id;
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException ignored) {
                    }
                    // Reached when Play services is unavailable or needs repair, or on I/O
                    // failure; the null sends onPostExecute to the local fallbacks.
                    return null;
                }

                @Override protected void onPostExecute(String rv) {
                    // Fallback order is the secure Android ID, unless it is null, empty or equal
                    // to the one hard-coded value, then the pseudo ID built from Build fields.
                    if (rv == null) {
                        try {
                            String androidId = getDeviceIdAndroid(context);
                            String pseudoId = getDeviceIdPseudo();
                            if (androidId != null && androidId.length() > 0 && !androidId.equalsIgnoreCase("9774d56d682e549c"))
                                uniDevId = androidId;
                            else if (pseudoId.length() > 0)
                                uniDevId = pseudoId;
                            else
                                uniDevId = null;
                        } catch (Exception e) {
                        }
                    } else {
                        uniDevId = rv;
                    }

                    // The ID is persisted only when one was found, so a failed attempt is retried
                    // on the next call.
                    if (uniDevId != null) {
                        getLimitDate(context);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(context.getString(R.string.key_device_id), uniDevId);
                        editor.apply();
                    }
                }
            }.execute();
        }
        else
            getLimitDate(context);
    }

    /**
     * Concatenates the serial, "::" and seven digits, each a Build string's length mod 10. For
     * example, a MODEL of length 7 contributes 7 and one of length 12 contributes 2.
     */
    private static String getDeviceIdPseudo() {
        return Build.SERIAL +
                "::" + (Build.PRODUCT.length() % 10) +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10);
    }

    private static String getDeviceIdAndroid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    private static void getLimitDate(Context context){
        // Skipped entirely once activated, so an activated install never reads or fetches a limit
        // date.
        if (! activated) {
            String limit = sharedPref.getString(context.getString(R.string.key_limit_date), null);
            // A locally stored limit wins and avoids any network call.
            if (limit != null) {
                // The pattern reads day, month, four-digit year and a 12-hour time with an AM/PM
                // marker, and must match the format the stored and remote strings use.
                limitDate = parseRFC3339Date(limit, "dd-M-yyyy hh:mm:ss a");
            } else if (uniDevId != null && curYearMonth != null && preYearMonth != null) {
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // Looks up IntercomLimitDate/curYearMonth/uniDevId once. On a miss it retries
                // under preYearMonth, and a hit from either is written to preferences so later
                // calls stay local. Cancellation at either step leaves limitDate unchanged.
                mDatabase.child("IntercomLimitDate").child(curYearMonth).child(uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String limit = dataSnapshot.getValue(String.class);
                        if (limit != null) {
                            limitDate = parseRFC3339Date(limit, "dd-M-yyyy hh:mm:ss a");
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(context.getString(R.string.key_limit_date), limit);
                            editor.apply();
                        } else {
                            mDatabase.child("IntercomLimitDate").child(preYearMonth).child(uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    String limit = dataSnapshot.getValue(String.class);
                                    if (limit != null) {
                                        limitDate = parseRFC3339Date(limit, "dd-M-yyyy hh:mm:ss a");
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString(context.getString(R.string.key_limit_date), limit);
                                        editor.apply();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }
    }

    /**
     * Returns -1 for null or non-numeric text, so a literal "-1" is indistinguishable from a parse
     * failure.
     */
    public static int toInt(String value)
    {
        try{
            return Integer.parseInt(value);
        }
        catch (NumberFormatException | NullPointerException e){
            return -1;
        }
    }

    static String getLangCode(Locale locale)
    {
        // Drops the last subtag. "zh-Hans-CN" gives "zh-Hans" and "en-US" gives "en", while a bare
        // "en" has no hyphen and yields null.
        String tag = locale.toLanguageTag();
        int index = tag.lastIndexOf("-");
        if (index > 0)
            return tag.substring(0, index);
        return null;
    }
}

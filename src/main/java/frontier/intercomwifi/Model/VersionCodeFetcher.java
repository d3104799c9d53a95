/*
 * Checks in the background whether the Play Store listing shows a version that compares greater
 * than Utils.appVer, and if so shows a dialog offering to open the store. doInBackground scrapes
 * the version text with Jsoup. onPostExecute checks its format and compares it through
 * Program.compareVersion, falling back to Utils.latestVersion when the scrape gives nothing
 * usable. The dialog's update button opens the Google or Amazon store app according to
 * Utils.billingStore, or that store's web page when no app handles the link.
 */
package frontier.intercomwifi.Model;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class VersionCodeFetcher extends AsyncTask<Void, String, String > {
    /**
     * Holds the activity that shows the dialog; it is read back and null-checked before use.
     */
    private final AtomicReference<MainActivity> activityAtomicReference = new AtomicReference<>();

    public VersionCodeFetcher(MainActivity activity) {
        activityAtomicReference.set(activity);
    }

    @Override
    protected String doInBackground(Void... params) {
        String currentVersion = null;
        try {
            String path = "https://play.google.com/store/apps/details?id=frontier.intercomwifi";
            // Waits up to 30 seconds, and sends a browser user agent and a referrer with the page
            // request.
            Document doc = Jsoup.connect(path).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
            // Takes the element right after the label whose own text contains Current Version. If
            // nothing matches, first() gives null, and the resulting exception is caught below, so
            // the task returns null.
            currentVersion = doc.select(".hAyfc .BgcNfc:containsOwn(Current Version) + .htlgb.htlgb").first().text();
        } catch (Exception e) {
            // Any failure, whether network or parsing, yields null, which sends onPostExecute to
            // the fallback branch.
            return null;
        }

        return currentVersion;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Accepts only dotted numbers: 2.1.3 passes, while 2..1, .2, 2. and text such as Varies
        // with device go to the fallback.
        if (s != null && s.matches("[.0-9]+") && !s.startsWith(".") && !s.endsWith(".") && !s.contains("..")) {
            // An empty appVer skips the check. The dialog appears only when the scraped version
            // compares greater than the installed one.
            if (!Utils.appVer.equals("") && Program.compareVersion(s, Utils.appVer) > 0) {
                int titleColor, backgroundColor, contentColor;
                // Colors follow Utils.darkMode: white on black in dark mode, black on white
                // otherwise, with gray body text.
                titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                // Nothing is shown if no activity was given.
                MainActivity mActivity = activityAtomicReference.get();

                if (mActivity != null) {
                    // autoDismiss(false) and cancelable(false) leave closing to the two button
                    // handlers, each of which dismisses the dialog itself; back presses and
                    // outside taps do not close it.
                    mActivity.runOnUiThread(() ->
                            (new MaterialDialog.Builder(mActivity)).titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor).title(R.string.app_name).content(String.format(mActivity.getString(R.string.intercomwifi_update), s))
                                    .positiveText(R.string.intercomwifi_update_app).negativeText(R.string.intercomwifi_cancel).autoDismiss(false).cancelable(false).onPositive((dialog, which) -> {
                                if (Utils.billingStore == Utils.BillingStore.Google) {
                                    try {
                                        // The store app link is tried first.
                                        // ActivityNotFoundException means no app handles it, so
                                        // the same listing opens in a browser instead.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e2) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                }

                                // The dialog is dismissed after the launch attempt, whether or not
                                // a store was opened.
                                dialog.dismiss();
                            }).onNegative((dialog, which) -> dialog.dismiss()).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show());
                }
            }
        } else {
            // This is the fallback when the scrape fails or the result has the wrong format: it
            // compares the stored Utils.latestVersion instead and shows the same dialog with that
            // version.
            if (!Utils.appVer.equals("") && Program.compareVersion(Utils.latestVersion, Utils.appVer) > 0) {
                int titleColor, backgroundColor, contentColor;
                titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                MainActivity mActivity = activityAtomicReference.get();

                if (mActivity != null) {
                    // Same dialog as above, differing only in the version shown.
                    mActivity.runOnUiThread(() ->
                            (new MaterialDialog.Builder(mActivity)).titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor).title(R.string.app_name).content(String.format(mActivity.getString(R.string.intercomwifi_update), Utils.latestVersion))
                                    .positiveText(R.string.intercomwifi_update_app).negativeText(R.string.intercomwifi_cancel).autoDismiss(false).cancelable(false).onPositive((dialog, which) -> {
                                // The store choice and its fallbacks mirror the branch above.
                                if (Utils.billingStore == Utils.BillingStore.Google) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e2) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.intercomwifi"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                }

                                dialog.dismiss();
                            }).onNegative((dialog, which) -> dialog.dismiss()).positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show());
                }
            }
        }
    }
}

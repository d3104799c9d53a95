/*
 * Drives the Info tab, its dialogs and the fragments it opens, then checks what the app shows,
 * saves and starts. setUp points UPnP search at one fixed target, clears Utils.priceLabel and
 * starts MainActivity through Host. tearDown closes the host and puts back the Utils fields the
 * tests change. The helpers switch tabs, click and run the looper, and assert the latest alert
 * dialog's message or the latest toast. They also unwrap the e-mail inside a started chooser, so
 * each test reads as user actions followed by checks.
 */
package frontier.intercomwifi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.InfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Info screen, the Rate dialog, translation feedback and the error report. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // This is set before the host starts, because discovery begins as soon as MainActivity is
        // set up.
        System.setProperty("cling.search.targets", "127.0.0.1:9");
        // Clearing it before start lets the first test wait for the app to fill in the price label
        // again.
        Utils.priceLabel = null;
        host = new Host(true);
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.close();
        // The Utils fields the tests change are put back here. canReviewMax starts at 5, and one
        // test raises it to 22.
        Utils.priceLabel = null;
        Utils.bShowMultiLang = false;
        Utils.shownPurchaseShare = false;
        Utils.rateMethod = Utils.RateMethod.Push;
        Utils.canReviewMax = 5;
    }

    private View info() {
        activity.vBottomNav.setSelectedItemId(R.id.navigation_info);
        host.run(50);
        // requireView throws if the fragment has no view yet, so the 50 ms run first lets the tab
        // switch complete.
        return activity.infoFragment.requireView();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        host.run(50);
    }

    private AlertDialog dialog(int message) {
        // Only the most recent alert dialog is checked, so each step must assert its dialog before
        // the next one opens.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void toast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The e-mail inside the chooser that the app started. */
    private Intent email() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as EXTRA_INTENT, and the rfc822 type marks it
        // as an e-mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        return mail;
    }

    private void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private View fragment(String tag) {
        host.run(50);
        // A dialog fragment is found by the tag it was shown under, after the short run lets its
        // transaction commit.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.requireView();
    }

    @Test
    public void withoutAStoreThePriceIsUnavailableAndPurchaseAndRestoreSaySo() {
        // With no store connection, the price settles on the unavailable text and its loader
        // hides.
        assertTrue(host.runUntil(() -> activity.getString(R.string.intercomwifi_unavailable).equals(Utils.priceLabel), 5000));
        View info = info();
        assertEquals(activity.getString(R.string.intercomwifi_unavailable), ((TextView) info.findViewById(R.id.price)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.price_load).getVisibility());

        click(info, R.id.activate_container);
        // Without Play services, purchasing shows the not-supported dialog.
        dialog(R.string.intercomwifi_google_not_supported).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With Play services but no store connection, both ask to try again later.
        Utils.bGooglePlayService = true;
        click(info, R.id.restore_container);
        dialog(R.string.intercomwifi_initialize_bill).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(info, R.id.activate_container);
        dialog(R.string.intercomwifi_initialize_bill);
        // No step in this flow activates the app.
        assertFalse(Utils.activated);

        click(info, R.id.purchase_help_button);
        dialog(R.string.intercomwifi_purchase_help).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(info, R.id.restore_help_button);
        AlertDialog help = dialog(R.string.intercomwifi_restore_help);
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes the help dialog.
        assertFalse(help.isShowing());
    }

    @Test
    public void sharedPurchaseIdsAreCheckedByTheLicenceServer() {
        // uniDevId is filled in after start, and the share flow needs it.
        assertTrue(host.runUntil(() -> Utils.uniDevId != null, 5000));
        Utils.shownPurchaseShare = true;
        View info = info();
        TextView share = info.findViewById(R.id.share_purchase_button);
        assertEquals(View.VISIBLE, info.findViewById(R.id.share_purchase_container).getVisibility());
        // The share container shows only because shownPurchaseShare is set before the tab opens.
        assertEquals(activity.getString(R.string.intercomwifi_already_shared_purchase), share.getText().toString());

        share.performClick();
        View form = fragment("Purchase_Shared_Fragment");
        // An empty id is refused with a toast, and the form stays open for another try.
        click(form, R.id.rename_ok);
        toast(R.string.intercomwifi_empty_shared_purchase_id);
        share.performClick();
        form = fragment("Purchase_Shared_Fragment");
        ((EditText) form.findViewById(R.id.speaker_name)).setText("some-buyers-device");
        click(form, R.id.rename_ok);
        // A non-empty id goes to the licence server and is refused, so activation stays false and
        // is not saved.
        assertTrue(host.runUntil(() -> activity.getString(R.string.intercomwifi_invalid_shared_purchase_id).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertFalse(Utils.activated);
        assertFalse(Utils.sharedPref.contains(activity.getString(R.string.key_activated)));

        click(info, R.id.quit_button);
        // Quitting with no activationID fails at once. With one set, it is sent and refused like
        // the shared id.
        toast(R.string.intercomwifi_failed_quit);
        Utils.activationID = "some-buyers-device";
        click(info, R.id.quit_button);
        assertTrue(host.runUntil(() -> activity.getString(R.string.intercomwifi_invalid_shared_purchase_id).equals(ShadowToast.getTextOfLatestToast()), 3000));

        // The buyer's own device shares its id by e-mail.
        Utils.purchasedByU = true;
        share.performClick();
        // Agreeing sends an e-mail whose body holds this device's uniDevId under the
        // shared-purchase label.
        dialog(R.string.intercomwifi_share_purchase_info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(email().getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.intercomwifi_shared_purchase_id) + ":\n" + Utils.uniDevId + "\n"));
    }

    @Test
    public void contactUsAndLinksStartTheirIntents() {
        View info = info();
        click(info, R.id.contact_us);
        Intent mail = email();
        // The subject is formatted with appVer. The body lists the app version as 1.1.0 and ends
        // with the locked lifetime-service line and a blank line.
        assertEquals(String.format(activity.getString(R.string.intercomwifi_x_feedback), Utils.appVer), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains(activity.getString(R.string.intercomwifi_app_version) + ": 1.1.0\n"));
        assertTrue(body.endsWith(activity.getString(R.string.intercomwifi_lifetime_service) + ": " + activity.getString(R.string.intercomwifi_locked) + "\n\n"));

        click(info, R.id.official_website);
        assertView("http://www.app-site.example", started());
        click(info, R.id.privacy_policy);
        assertView("https://vendor-site.example/privacy-policy", started());
        click(info, R.id.sonostube_container);
        assertView("https://play.google.com/store/apps/details?id=frontier.sonostube", started());
        click(info, R.id.sonoswebs_container);
        assertView("https://play.google.com/store/apps/details?id=frontier.sonoswebs", started());

        // With the default Push method, Review opens the in-app Rate dialog. With Standard, it
        // goes straight to the store page.
        click(info, R.id.review);
        assertNotNull(fragment("Rate_Fragment"));
        Utils.rateMethod = Utils.RateMethod.Standard;
        click(info, R.id.review);
        assertView("market://details?id=frontier.intercomwifi", started());
    }

    private View rate() {
        click(info(), R.id.review);
        return fragment("Rate_Fragment");
    }

    @Test
    public void ratingLeadsToTheStoreOrToFeedbackAndIsSavedForThisVersion() {
        // A rating of 4 closes the dialog, saves key_review with the version appended, and asks
        // the user to rate on the store.
        View rate = rate();
        ((RatingBar) rate.findViewById(R.id.rate_star)).setRating(4);
        click(rate, R.id.rate_rate);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));
        assertTrue(Utils.sharedPref.getBoolean(activity.getString(R.string.key_review) + "1.1.0", false));
        dialog(R.string.intercomwifi_rate_request).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertView("market://details?id=frontier.intercomwifi", started());

        rate = rate();
        ((RatingBar) rate.findViewById(R.id.rate_star)).setRating(3);
        click(rate, R.id.rate_rate);
        dialog(R.string.intercomwifi_tell_wrong).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(email().getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n\n\n\n\n\n\n\n\n----------------------\n"));
    }

    @Test
    public void promptAppearsOnTheIntercomScreenAtTheCountAndNotNowPutsItOff() {
        // Once the counter reaches the maximum, the prompt shows on returning to the Intercom tab
        // and the counter drops to 0.
        Utils.canReview = Utils.canReviewMax;
        info();
        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        View rate = fragment("Rate_Fragment");
        assertEquals(0, Utils.canReview);
        click(rate, R.id.rate_not_now);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));
        // Not now raises the threshold from 5 to 22 and saves no review key, so the user can still
        // rate later.
        assertEquals(22, Utils.canReviewMax);
        assertFalse(Utils.sharedPref.contains(activity.getString(R.string.key_review) + "1.1.0"));

        // 21 is below the new maximum of 22, so no prompt appears.
        Utils.canReview = 21;
        info();
        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        host.run(50);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));
    }

    @Test
    public void translationFeedbackMailsTheCheckedRevisions() {
        // A German device that also lists English, as App.onCreate reads it when the process starts.
        Resources system = Resources.getSystem();
        Configuration config = new Configuration(system.getConfiguration());
        LocaleList before = config.getLocales();
        Locale defaultBefore = Locale.getDefault();
        // App.onCreate is run again under the German locales. The finally block restores the
        // system locales and the default locale, so later tests are not affected.
        try {
            config.setLocales(LocaleList.forLanguageTags("de-DE,en-US"));
            system.updateConfiguration(config, null);
            Locale.setDefault(Locale.GERMANY);
            ((App) host.app).onCreate();
        } finally {
            config.setLocales(before);
            system.updateConfiguration(config, null);
            Locale.setDefault(defaultBefore);
        }
        // German becomes the language, and with a second language listed, multi-language feedback
        // is offered.
        assertEquals("de", Utils.langCode);
        assertTrue(Utils.bShowMultiLang);

        TextView feedback = info().findViewById(R.id.lang_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(Utils.langFeedbacks.get("de"), feedback.getText().toString());
        feedback.performClick();
        View lang = fragment("Lang_Fragment");
        // The language fragment hides the bottom navigation while it is open.
        assertEquals(View.GONE, activity.vBottomNav.getVisibility());

        click(lang, R.id.lang_send_button);
        // Sending with no row checked only shows a toast.
        toast(R.string.intercomwifi_no_revisions);

        RecyclerView list = lang.findViewById(R.id.lang_list);
        // Rows bind after layout, so the test waits for the first child before reading it.
        assertTrue(host.runUntil(() -> list.getChildCount() > 0, 2000));
        View row = list.getChildAt(0);
        String english = ((TextView) row.findViewById(R.id.lang_item_eng)).getText().toString();
        row.findViewById(R.id.lang_item_checkbox).performClick();
        ((EditText) row.findViewById(R.id.lang_item_edit)).setText("Neu");
        click(lang, R.id.lang_send_button);
        Intent mail = email();
        // The subject names the language in English, with the app, version and platform. Each
        // revision is written as the English text, an arrow line, then the new text.
        assertEquals("German: IntercomWiFi 1.1.0 (Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(english + "\n-->\nNeu\n\n----------------------\n"));

        // Closing it returns to the Info fragment and shows the navigation bar again.
        click(lang, R.id.lang_close_button);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Lang_Fragment"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
        assertEquals(View.VISIBLE, activity.vBottomNav.getVisibility());
    }

    @Test
    public void errorReportMailsTheTitleAndTheDeviceBlock() {
        // The error text opens the body, followed by blank lines and a separator before the device
        // block. That block includes the region code in upper case and ends with the locked
        // status.
        activity.sendErrorToUs("Speaker did not answer");
        Intent mail = email();
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Speaker did not answer\n\n\n----------------------\n"));
        assertTrue(body.contains(activity.getString(R.string.intercomwifi_region) + ": " + Utils.regionCode.toUpperCase() + "\n"));
        assertTrue(body.endsWith(activity.getString(R.string.intercomwifi_locked) + "\n\n"));
    }
}

/*
 * Builds the app's information screen: purchase and restore rows with a price label, an options
 * list, feedback, review and link buttons, and a section for sharing a purchase. onCreateView
 * binds and styles the views, then calls updatePurchaseStatus so the rows match the shared flags
 * in Utils. Button presses hand purchase, restore and sharing work to the activity's
 * billingUtility. updatePurchaseStatus and didSetPriceLabel are public and post their view changes
 * to the UI thread, so they can refresh the rows again once the view fields are bound. The scroll
 * offset is kept in Utils.infoScrollPosition: written when the view is destroyed or state is
 * saved, and reapplied after the activity is created.
 */
package frontier.intercomwifi.Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Model.TypefaceSpan;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.TipItem.TipAdapter;
import frontier.intercomwifi.Utils;

/**
 * Relies on the inherited activity field, typed MainActivity, for the toolbar, billing calls,
 * fragment switching and toasts; the refresh methods fill it from getActivity() if it is still
 * null.
 */
public class InfoFragment extends BaseFragment {
    /**
     * Null until onCreate runs; onCreateView attaches this same adapter to each new options list.
     */
    private TipAdapter tipAdapter = null;
    /**
     * Replaced on every onCreateView, because a layout manager can be attached to only one
     * RecyclerView.
     */
    private LinearLayoutManager optionListLayoutManager = null;

    /**
     * Purchase and restore views are kept as fields rather than locals because
     * updatePurchaseStatus and didSetPriceLabel change them after onCreateView returns.
     */
    private LinearLayout llPurchase;
    private LinearLayout llRestore;
    private TextView tvPurchase;
    private TextView tvRestore;
    private ProgressBar pbPrice;
    private TextView tvPrice;

    /**
     * Read in onDestroyView and onSaveInstanceState and scrolled in onActivityCreated, so it must
     * be bound before any of those run.
     */
    private NestedScrollView scrollView = null;

    /**
     * Visible in only two purchase states, and the label on bnSharePurchase tells which of the two
     * applies; updatePurchaseStatus sets both.
     */
    private LinearLayout llSharePurchase;
    private Button bnSharePurchase;

    /**
     * Shown only while the purchase is marked shared and both a device id and an activation id are
     * known.
     */
    private LinearLayout llPurchaseShared;

    /**
     * Takes no arguments and stores nothing in a Bundle; all data the screen shows comes from
     * static fields in Utils.
     */
    public static InfoFragment newInstance()
    {
        return new InfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance and reused when the view is rebuilt.
        // A layout manager serves one RecyclerView only, so onCreateView makes one per view.
        this.tipAdapter = new TipAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        // LAYOUT_STABLE keeps the content laid out as if the system bars were present, so it does
        // not jump when they appear or hide.
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

        TextView tvPurchaseTitle  = view.findViewById(R.id.info_purchase_title);
        TextView tvRestoreTitle  = view.findViewById(R.id.info_restore_title);
        TextView tvVersionTitle = view.findViewById(R.id.info_app_version);
        TextView tvOptionTitle = view.findViewById(R.id.info_options);
        TextView tvContactUsTitle = view.findViewById(R.id.info_contact_us);
        TextView tvLangFeedbackTitle = view.findViewById(R.id.info_lang_feedback);
        TextView tvReviewTitle = view.findViewById(R.id.info_review);
        TextView tvRelatedAppTitle = view.findViewById(R.id.info_related_app);
        TextView tvOfficialWebTitle = view.findViewById(R.id.info_official_website);
        TextView tvPrivacyTitle = view.findViewById(R.id.info_privacy_policy);

        Toolbar toolbar = view.findViewById(R.id.info_toolbar);

        TextView tvInfo = view.findViewById(R.id.info);
        TextView tvRestoreFree = view.findViewById(R.id.restore_free);
        TextView tvAppVersion = view.findViewById(R.id.app_version);
        Button btContactUs = view.findViewById(R.id.contact_us);
        Button btLangFeedback = view.findViewById(R.id.lang_feedback);
        Button btReview = view.findViewById(R.id.review);
        LinearLayout llSonostube = view.findViewById(R.id.sonostube_container);
        LinearLayout llSonoswebs = view.findViewById(R.id.sonoswebs_container);
        TextView tvSonostube = view.findViewById(R.id.sonostube_title);
        TextView tvSonoswebs = view.findViewById(R.id.sonoswebs_title);
        Button btOfficialWebsite = view.findViewById(R.id.official_website);
        Button btPrivacyPolicy = view.findViewById(R.id.privacy_policy);

        TextView tvPurchaseShared = view.findViewById(R.id.purchase_shared);
        Button btQuit = view.findViewById(R.id.quit_button);

        this.llPurchase = view.findViewById(R.id.activate_container);
        this.tvPurchase = view.findViewById(R.id.activate);
        this.llRestore = view.findViewById(R.id.restore_container);
        this.tvRestore = view.findViewById(R.id.restore);
        this.tvPrice = view.findViewById(R.id.price);
        this.pbPrice = view.findViewById(R.id.price_load);

        this.scrollView = view.findViewById(R.id.info_scoll);
        this.llSharePurchase = view.findViewById(R.id.share_purchase_container);
        this.bnSharePurchase = view.findViewById(R.id.share_purchase_button);

        this.llPurchaseShared = view.findViewById(R.id.purchase_shared_container);

        // Section titles use the semi-bold face, while body text and buttons below use the regular
        // or light faces.
        tvPurchaseTitle.setTypeface(Utils.semiBoldPanton);
        tvRestoreTitle.setTypeface(Utils.semiBoldPanton);
        tvVersionTitle.setTypeface(Utils.semiBoldPanton);
        tvOptionTitle.setTypeface(Utils.semiBoldPanton);
        tvContactUsTitle.setTypeface(Utils.semiBoldPanton);
        tvLangFeedbackTitle.setTypeface(Utils.semiBoldPanton);
        tvReviewTitle.setTypeface(Utils.semiBoldPanton);
        tvRelatedAppTitle.setTypeface(Utils.semiBoldPanton);
        tvOfficialWebTitle.setTypeface(Utils.semiBoldPanton);
        tvPrivacyTitle.setTypeface(Utils.semiBoldPanton);

        this.tvPurchase.setTypeface(Utils.regularPanton);
        this.tvPrice.setTypeface(Utils.lightPanton);

        tvInfo.setTypeface(Utils.lightPanton);
        this.tvRestore.setTypeface(Utils.regularPanton);
        tvRestoreFree.setTypeface(Utils.lightPanton);
        tvAppVersion.setTypeface(Utils.regularPanton);
        btContactUs.setTypeface(Utils.regularPanton);
        btLangFeedback.setTypeface(Utils.regularPanton);
        btReview.setTypeface(Utils.regularPanton);
        tvSonostube.setTypeface(Utils.regularPanton);
        tvSonoswebs.setTypeface(Utils.regularPanton);
        btOfficialWebsite.setTypeface(Utils.regularPanton);
        btPrivacyPolicy.setTypeface(Utils.regularPanton);

        this.bnSharePurchase.setTypeface(Utils.regularPanton);
        tvPurchaseShared.setTypeface(Utils.regularPanton);
        btQuit.setTypeface(Utils.regularPanton);

        // When appVer is null, the label keeps the text from the layout.
        if (Utils.appVer != null)
            tvAppVersion.setText(Utils.appVer);

        // RateMethod.No removes the review row entirely. Any other method shows it, and the click
        // handler then picks between the in-app rating dialog and a store page.
        if (Utils.rateMethod == Utils.RateMethod.No) {
            tvReviewTitle.setVisibility(View.GONE);
            btReview.setVisibility(View.GONE);
        } else {
            tvReviewTitle.setVisibility(View.VISIBLE);
            btReview.setVisibility(View.VISIBLE);
        }

        // The toolbar becomes the activity's action bar again on each view creation. The title
        // span covers the whole string, 0 to length, so every character takes the bold font loaded
        // from the asset file.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            SpannableString s = new SpannableString(activity.getString(R.string.intercomwifi_info));
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        // Lets this fragment take part in the activity's options menu for the toolbar it just
        // installed.
        setHasOptionsMenu(true);

        RecyclerView optionsList = view.findViewById(R.id.options_list);
        // The list's own size does not depend on adapter contents, so changes to items do not
        // trigger a relayout of the parent.
        optionsList.setHasFixedSize(true);
        this.optionListLayoutManager = new LinearLayoutManager(getContext());
        optionsList.setLayoutManager(this.optionListLayoutManager);
        optionsList.setAdapter(this.tipAdapter);

        tvInfo.setText(R.string.intercomwifi_unlock_info);

        // Must come after the purchase and price fields are bound above, since the posted block
        // writes to all of them.
        this.updatePurchaseStatus();

        // Tapping does nothing once updatePurchaseStatus has disabled this row for an activated
        // app.
        this.llPurchase.setOnClickListener( v -> {
            this.activity.billingUtility.purchase();
        });

        this.llRestore.setOnClickListener( v -> {
            this.activity.billingUtility.restorePurchase();
        });

        // One button serves two actions. A user who bought the unlock shares it; otherwise the
        // button activates a purchase someone else shared. This matches the two labels
        // updatePurchaseStatus sets for the only states that show the button.
        this.bnSharePurchase.setOnClickListener(v -> {
            if (Utils.purchasedByU)
                this.activity.billingUtility.sharePurchase();
            else
                this.activity.billingUtility.activateSharedPurchase();
        });

        // Removes the shared purchase record through the billing helper.
        btQuit.setOnClickListener(v -> {
            this.activity.billingUtility.deleteSharePurchase();
        });

        // Without multi-language support, the language feedback title and button are hidden
        // together.
        if (Utils.bShowMultiLang) {
            tvLangFeedbackTitle.setVisibility(View.VISIBLE);
            btLangFeedback.setVisibility(View.VISIBLE);
        } else {
            tvLangFeedbackTitle.setVisibility(View.GONE);
            btLangFeedback.setVisibility(View.GONE);
        }

        // The label is the entry of Utils.langFeedbacks for the current Utils.langCode, so the
        // button text follows the app language.
        btLangFeedback.setText(Utils.langFeedbacks.get(Utils.langCode));

        btLangFeedback.setOnClickListener(v -> {
            this.activity.setFragment(LangFragment.newInstance(), "Lang_Fragment");
        });

        // Builds a feedback email. The ten leading newlines leave room for the user to type above
        // a dashed block of diagnostics, followed by a line saying whether lifetime service is
        // unlocked.
        btContactUs.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle email.
            emailIntent.setType("message/rfc822");

            String subject =activity.getString(R.string.intercomwifi_feedback);
            StringBuilder bodyBuilder = new StringBuilder();
            bodyBuilder.append("\n\n\n\n\n\n\n\n\n\n----------------------\n");
            bodyBuilder.append(activity.getString(R.string.intercomwifi_app_name_));
            bodyBuilder.append(": IntercomWiFi\n");

            // With a known version, the subject comes from the formatting template, e.g. appVer
            // "2.3" fills the template's placeholder. Otherwise it stays the plain feedback string
            // set above.
            if (Utils.appVer != null) {
                subject = String.format(activity.getString(R.string.intercomwifi_x_feedback), Utils.appVer);
                bodyBuilder.append(activity.getString(R.string.intercomwifi_app_version));
                bodyBuilder.append(": ");
                bodyBuilder.append(Utils.appVer);
                bodyBuilder.append("\n");
            }

            String deviceName = Program.getDeviceName();

            // An empty device name drops the whole Device line rather than printing an empty
            // value.
            if (!deviceName.equals("")) {
                bodyBuilder.append(activity.getString(R.string.intercomwifi_device));
                bodyBuilder.append(": ");
                bodyBuilder.append(deviceName);
                bodyBuilder.append("\n");
            }

            bodyBuilder.append(activity.getString(R.string.intercomwifi_android_version));
            bodyBuilder.append(": ");
            bodyBuilder.append(android.os.Build.VERSION.RELEASE);
            bodyBuilder.append("\n");

            bodyBuilder.append(activity.getString(R.string.intercomwifi_region));
            bodyBuilder.append(": ");
            // Region codes are uppercased, so "us" appears as "US"; regionCode must be non-null
            // here.
            bodyBuilder.append(Utils.regionCode.toUpperCase());
            bodyBuilder.append("\n");

            if (Utils.uniDevId != null)
                bodyBuilder.append(String.format("Device ID: %s\n", Utils.uniDevId));

            bodyBuilder.append("----------------------\n");

            // EXTRA_EMAIL takes an array of recipients, even for a single address.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app-site.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The service status is appended after the closing dashes, outside the diagnostics
            // block.
            bodyBuilder.append("\n");
            bodyBuilder.append(activity.getString(R.string.intercomwifi_lifetime_service));
            bodyBuilder.append(": ");

            if (Utils.activated) {
                bodyBuilder.append(activity.getString(R.string.intercomwifi_unlocked));
                bodyBuilder.append("\n\n");
            } else {
                bodyBuilder.append(activity.getString(R.string.intercomwifi_locked));
                bodyBuilder.append("\n\n");
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyBuilder.toString());

            // If no app accepts the chooser, ActivityNotFoundException is caught and a toast
            // reports that no email client exists.
            try {
                startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.intercomwifi_send_email)));
            } catch (android.content.ActivityNotFoundException ex) {
                activity.showToast(R.string.intercomwifi_no_email_client);
            }
        });

        btOfficialWebsite.setOnClickListener( v -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example"));
            startActivity(i);
        });

        // Push shows the in-app rating dialog. Otherwise the store app is opened by its own URI
        // scheme, and when no app handles that scheme the catch falls back to the store's https
        // page. Stores other than Google and Amazon get no action.
        btReview.setOnClickListener(v -> {
            if (Utils.rateMethod == Utils.RateMethod.Push) {
                RateFragment.newInstance().show(activity.getSupportFragmentManager(), "Rate_Fragment");
            } else if (Utils.billingStore == Utils.BillingStore.Google) {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=frontier.intercomwifi"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("amzn://apps/android?p=frontier.intercomwifi"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.intercomwifi"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }
            }
        });

        // Opens the related app's listing in the store matching billingStore; any other store
        // leaves the tap without effect.
        llSonostube.setOnClickListener( v -> {
            if (Utils.billingStore == Utils.BillingStore.Google) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                startActivity(i);
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube"));
                startActivity(i);
            }
        });

        // Always opens the same https listing, whatever billingStore is.
        llSonoswebs.setOnClickListener( v -> {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonoswebs"));
            startActivity(i);
        });

        btPrivacyPolicy.setOnClickListener( v -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example/privacy-policy"));
            startActivity(i);
        });

        ImageButton ibPurchaseHelp = view.findViewById(R.id.purchase_help_button);

        // Help dialog colours follow darkMode: black on white, or white on black with lighter grey
        // content. With autoDismiss and cancelable both false, the Close button is the only way
        // out.
        ibPurchaseHelp.setOnClickListener(v -> {
            new MaterialDialog.Builder(this.activity)
                    .titleColor(Utils.darkMode?Color.WHITE:Color.BLACK)
                    .backgroundColor(Utils.darkMode?Color.BLACK:Color.WHITE)
                    .contentColor(Utils.darkMode?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100))
                    .title(R.string.intercomwifi_help_document)
                    .content(R.string.intercomwifi_purchase_help)
                    .negativeText(R.string.intercomwifi_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((MaterialDialog dlg, DialogAction which) -> {
                        // Needed because autoDismiss(false) stops the dialog closing by itself
                        // when Close is pressed.
                        dlg.dismiss();
                    })
                    .negativeColorRes(R.color.red)
                    .show();
        });

        ImageButton ibRestoreHelp = view.findViewById(R.id.restore_help_button);

        // Same dialog setup as the purchase help, showing the restore help text instead.
        ibRestoreHelp.setOnClickListener(v -> {
            new MaterialDialog.Builder(this.activity)
                    .titleColor(Utils.darkMode?Color.WHITE:Color.BLACK)
                    .backgroundColor(Utils.darkMode?Color.BLACK:Color.WHITE)
                    .contentColor(Utils.darkMode?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100))
                    .title(R.string.intercomwifi_help_document)
                    .content(R.string.intercomwifi_restore_help)
                    .negativeText(R.string.intercomwifi_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((MaterialDialog dlg, DialogAction which) -> {
                        dlg.dismiss();
                    })
                    .negativeColorRes(R.color.red)
                    .show();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stored in static Utils, index 0 for x and 1 for y, so a later view of this screen, even
        // from a new fragment instance, resumes at the same offset.
        Utils.infoScrollPosition[0] = this.scrollView.getScrollX();
        Utils.infoScrollPosition[1] = this.scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also captured here so the stored offset is current whenever state is saved, not only
        // when the view is torn down.
        Utils.infoScrollPosition[0] = this.scrollView.getScrollX();
        Utils.infoScrollPosition[1] = this.scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Posting waits until the view has been laid out; scrolling before the content has a
        // height would be clamped to the top.
        this.scrollView.post(() -> {
            this.scrollView.scrollTo(Utils.infoScrollPosition[0], Utils.infoScrollPosition[1]);
        });
    }

    /**
     * Called once Utils.priceLabel is known. It returns quietly if the fragment has no activity,
     * and otherwise swaps the loading spinner for the price text on the UI thread.
     */
    public void didSetPriceLabel() {
        if (this.activity == null)
            this.activity = (MainActivity)this.getActivity();

        if (this.activity == null)
            return;

        this.activity.runOnUiThread(() -> {

            this.pbPrice.setVisibility(View.GONE);
            this.tvPrice.setText(Utils.priceLabel);
        });
    }

    /**
     * Sets three parts on the UI thread: the purchase and restore rows, the share button, and the
     * shared-purchase notice. Each is decided from Utils flags, so calling it again after a flag
     * changes brings the screen in line.
     */
    public void updatePurchaseStatus() {
        if (this.activity == null)
            this.activity = (MainActivity)this.getActivity();

        if (this.activity == null)
            return;

        this.activity.runOnUiThread(() -> {
            // Once activated, both rows turn grey and stop taking taps, and the price slot shows
            // the unlocked text instead of a price.
            if (Utils.activated) {
                this.tvPurchase.setTextColor(getResources().getColor(R.color.grey));
                this.llPurchase.setEnabled(false);
                this.tvPrice.setText(R.string.intercomwifi_unlocked);
                this.pbPrice.setVisibility(View.GONE);
                this.tvRestore.setTextColor(getResources().getColor(R.color.grey));
                this.llRestore.setEnabled(false);
            } else {
                this.tvPurchase.setTextColor(getResources().getColor(R.color.blue));
                this.llPurchase.setEnabled(true);
                // With no price yet, the spinner shows and the price text is left as it is until
                // didSetPriceLabel fills it in.
                if (Utils.priceLabel == null) {
                    this.pbPrice.setVisibility(View.VISIBLE);
                }
                else {
                    this.tvPrice.setText(Utils.priceLabel);
                    this.pbPrice.setVisibility(View.GONE);
                }
                this.tvRestore.setTextColor(getResources().getColor(R.color.blue));
                this.llRestore.setEnabled(true);
            }

            // The share button needs the sharing feature and a device id. It shows only when the
            // state is activated and bought by the user (share it), or not activated and not
            // bought (activate a shared one). The mixed case is hidden, e.g. activated through
            // someone else's share with purchasedByU false.
            if (Utils.shownPurchaseShare && Utils.uniDevId != null) {
                if (Utils.activated && Utils.purchasedByU) {
                    this.bnSharePurchase.setText(R.string.intercomwifi_share_purchase_family);
                    this.llSharePurchase.setVisibility(View.VISIBLE);
                } else if (!Utils.activated && !Utils.purchasedByU) {
                    this.bnSharePurchase.setText(R.string.intercomwifi_already_shared_purchase);
                    this.llSharePurchase.setVisibility(View.VISIBLE);
                } else {
                    this.llSharePurchase.setVisibility(View.GONE);
                }
            } else {
                this.llSharePurchase.setVisibility(View.GONE);
            }

            // Shown only while purchaseShared is true and the sharing feature, device id and
            // activation id are all present; any missing piece hides it.
            if (Utils.shownPurchaseShare && Utils.uniDevId != null && Utils.activationID != null) {
                if (Utils.purchaseShared)
                    this.llPurchaseShared.setVisibility(View.VISIBLE);
                else
                    this.llPurchaseShared.setVisibility(View.GONE);
            } else
                this.llPurchaseShared.setVisibility(View.GONE);
        });
    }
}

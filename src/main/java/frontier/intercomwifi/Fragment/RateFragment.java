/*
 * Asks the user to rate the app with a star bar and routes them by the score given. Pressing rate
 * records that the current app version was reviewed, then shows a follow-up dialog. Four stars or
 * more offers the store page picked by Utils.billingStore, and anything lower offers a feedback
 * email prefilled with app and device details. Declining raises Utils.canReviewMax only while it
 * is below 52, then closes the dialog.
 */
package frontier.intercomwifi.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

public class RateFragment extends BaseDialogFragment {

    public static RateFragment newInstance() {
        return new RateFragment();
    }

    public RateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_rate, container, false);
        RatingBar rateStar = view.findViewById(R.id.rate_star);
        TextView title = view.findViewById(R.id.rate_title);
        TextView description = view.findViewById(R.id.rate_description);
        final Button rate = view.findViewById(R.id.rate_rate);
        final Button noThanks = view.findViewById(R.id.rate_not_now);

        title.setTypeface(Utils.boldPanton);
        title.setText(String.format(activity.getString(R.string.intercomwifi_rate_intercomwifi), Utils.appVer));
        description.setTypeface(Utils.regularPanton);
        rate.setTypeface(Utils.semiBoldPanton);
        noThanks.setTypeface(Utils.semiBoldPanton);

        rate.setOnClickListener(v -> {
            // The flag is stored under the key_review string with Utils.appVer appended, so it
            // applies to the current version only; apply() writes in the background without
            // blocking the click.
            Utils.reviewed = true;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
            editor.apply();

            // The rating is read before the dialog work runs, while the rating bar still belongs
            // to a live view.
            final float rating = rateStar.getRating();
            // The click handler already runs on the UI thread, so runOnUiThread runs this block at
            // once and the follow-up dialog is shown before the dismiss() below closes this
            // fragment; the dialog is built on the activity, so it outlives that dismiss.
            activity.runOnUiThread(() -> {
                // Ratings of 4.0 and up lead to the store request; a rating such as 3.5 leads to
                // the feedback request.
                if (rating >= 4.0) {
                    // Colors follow Utils.darkMode: a white title on black in dark mode, black on
                    // white otherwise, with grey body text in both.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    // autoDismiss(false) leaves closing to the button handlers, which is why both
                    // call dialog.dismiss(); cancelable(false) blocks closing by the back key or
                    // an outside touch.
                    MaterialDialog mDialog = new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.intercomwifi_rate_request)
                            .autoDismiss(false)
                            .cancelable(false)
                            .positiveText(R.string.intercomwifi_ok_sure)
                            .onPositive((dialog, which) -> {
                                // The store's own app link is tried first, and if no app can open
                                // it, the ActivityNotFoundException branch opens the same listing
                                // on the web; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                                // Any other store value opens nothing and only closes the dialog.
                                if (Utils.billingStore == Utils.BillingStore.Google) {
                                    try {
                                        Intent toGoogle = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=frontier.intercomwifi"));
                                        toGoogle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(toGoogle);
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        Intent toGoogle = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=frontier.intercomwifi"));
                                        toGoogle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(toGoogle);
                                    }
                                } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                    try {
                                        Intent toAmazon = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=frontier.intercomwifi"));
                                        toAmazon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(toAmazon);
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        Intent toAmazon = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.intercomwifi"));
                                        toAmazon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(toAmazon);
                                    }
                                }
                                dialog.dismiss();
                            })
                            .negativeText(R.string.intercomwifi_no_thanks)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .build();
                    mDialog.show();
                } else {
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    MaterialDialog mDialog = new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.intercomwifi_tell_wrong)
                            .autoDismiss(false)
                            .cancelable(false)
                            .positiveText(R.string.intercomwifi_ok_sure)
                            .onPositive((dialog, which) -> {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                String defSubject = activity.getString(R.string.intercomwifi_feedback);
                                // Ten blank lines come before the dashed details, leaving room at
                                // the top for the user to write.
                                StringBuilder emailCore = new StringBuilder("\n\n\n\n\n\n\n\n\n\n----------------------\n");
                                emailCore.append(activity.getString(R.string.intercomwifi_app_name_)).append(": ").append("IntercomWiFi").append("\n");
                                // When the version is known, the subject switches from the plain
                                // feedback text to the versioned format.
                                if (Utils.appVer != null) {
                                    defSubject = String.format(activity.getString(R.string.intercomwifi_x_feedback), Utils.appVer);
                                    emailCore.append(activity.getString(R.string.intercomwifi_app_version)).append(": ")
                                            .append(Utils.appVer).append("\n");
                                }
                                String deviceName = Program.getDeviceName();
                                if (!deviceName.equals(""))
                                    emailCore.append(activity.getString(R.string.intercomwifi_device)).append(": ").append(deviceName).append("\n");
                                emailCore.append(activity.getString(R.string.intercomwifi_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");
                                emailCore.append(activity.getString(R.string.intercomwifi_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                                if (Utils.uniDevId != null)
                                    emailCore.append(String.format("Device ID: %s\n", Utils.uniDevId));
                                emailCore.append("----------------------\n");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, defSubject);
                                emailCore.append("\n").append(activity.getString(R.string.intercomwifi_lifetime_service)).append(": ");
                                if (Utils.activated)
                                    emailCore.append(activity.getString(R.string.intercomwifi_unlocked)).append("\n\n");
                                else
                                    emailCore.append(activity.getString(R.string.intercomwifi_locked)).append("\n\n");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, emailCore.toString());
                                // A toast replaces the email when no app accepts the send intent,
                                // and the dialog closes in either case.
                                try {
                                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.intercomwifi_send_email)));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    activity.showToast(R.string.intercomwifi_no_email_client);
                                }
                                dialog.dismiss();
                            })
                            .negativeText(R.string.intercomwifi_no_thanks)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .build();
                    mDialog.show();
                }
            });
            dismiss();
        });
        noThanks.setOnClickListener(v -> {
            // Example: with canReviewMax 30 and canReview 10, canReviewMax becomes 32; once
            // canReviewMax is 52 or more it is left unchanged.
            if (Utils.canReviewMax < 52) Utils.canReviewMax = Utils.canReview + 22;
            dismiss();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

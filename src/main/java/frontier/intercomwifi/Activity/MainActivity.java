/*
 * Hosts the app's single screen, where a bottom navigation bar swaps an info, an intercom and a
 * settings fragment in one container, and other code calls back into it to drive speaker
 * discovery, the server service and toasts. At creation it applies the theme, builds the billing
 * and UPnP helpers, shows the intercom fragment and starts the UPnP service. Each fragment is
 * created lazily once and then reused on every switch. Speaker state lives in static fields of
 * Utils, and several methods here reset or read it.
 */
package frontier.intercomwifi.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import es.dmoral.toasty.Toasty;

import frontier.intercomwifi.Fragment.BroadcastFragment;
import frontier.intercomwifi.Fragment.InfoFragment;
import frontier.intercomwifi.Fragment.IntercomFragment;
import frontier.intercomwifi.Fragment.SettingsFragment;
import frontier.intercomwifi.Model.BillingUtility;
import frontier.intercomwifi.Model.ServerService;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.UPnPRegistryListener;
import frontier.intercomwifi.Utils;

public class MainActivity extends AppCompatActivity {	
	public BottomNavigationView vBottomNav;
	public BillingUtility billingUtility = null;
	public UPnPRegistryListener upnpRegistryListener = null;
	
	public InfoFragment infoFragment 			= null;
	public IntercomFragment intercomFragment 	= null;
	/**
	 * Held so that repeated tab switches show the same instance; each stays null until its tab is
	 * first opened.
	 */
	public SettingsFragment settingsFragment 	= null;
	
	/**
	 * Non-null only between startServerService and stopServerService, so the stop call knows what
	 * to stop.
	 */
	private Intent serverServiceIntent = null;
	/**
	 * Holds a menu item resource id, not a position, while nInfoItem and nIntercomItem below are
	 * positions in the menu.
	 */
	public int nSelectedItem;			
	private static final int nInfoItem 		= 0;
	private static final int nIntercomItem 	= 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		// The theme is set before super.onCreate and setContentView so the inflated layout picks
		// it up; the navigation bar color relies on the system-bar flag added above.
		if (Utils.darkMode) {
			setTheme(R.style.theme_dark);
			window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
		}
		else {
			setTheme(R.style.theme_light);
			window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
		}
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		
		vBottomNav = this.findViewById(R.id.navigation);
		
		Utils.bGooglePlayService = isGooglePlayServicesAvailable();			
		billingUtility = new BillingUtility(this);
	    upnpRegistryListener = new UPnPRegistryListener(this);
	    
		Program.setAppLanguage(this);		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		applyBottomNavFont();
		
		// Each branch creates its fragment on first use, then replaces the container;
		// commitAllowingStateLoss lets the switch go through even after the activity's state has
		// been saved.
		vBottomNav.setOnNavigationItemSelectedListener(item -> {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			switch (item.getItemId()) {
				case R.id.navigation_info:
					if (infoFragment == null) {
						infoFragment = InfoFragment.newInstance();						
					}
					transaction.replace(R.id.container, infoFragment);
					transaction.commitAllowingStateLoss();
					break;
				case R.id.navigation_intercom:
					if (intercomFragment == null) {
						intercomFragment = IntercomFragment.newInstance();
					}
					transaction.replace(R.id.container, intercomFragment);
					transaction.commitAllowingStateLoss();
					break;
				case R.id.navigation_settings:
					if (settingsFragment == null) {
						settingsFragment = SettingsFragment.newInstance();
					}
					transaction.replace(R.id.container, settingsFragment);
					transaction.commitAllowingStateLoss();
					break;
			}
			
			nSelectedItem = item.getItemId();			
			
			return true;
		});
		
		// The intercom tab is the start page, so it is placed directly and its menu item (position
		// 1) is checked by hand to keep the bar in step.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();		
		if (intercomFragment == null) {
			intercomFragment = IntercomFragment.newInstance();			
		}
		transaction.replace(R.id.container, intercomFragment);
		transaction.commitAllowingStateLoss();
		
		Menu menu = vBottomNav.getMenu();
		MenuItem menuItem = menu.getItem(nIntercomItem);
		menuItem.setChecked(true);
		nSelectedItem = menuItem.getItemId();		
		
		upnpRegistryListener.startUPnPService();
	}	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onResume() {
		super.onResume();		
			
		// Discovery runs on resume only while no speaker is known, and without forcing, so
		// returning to the app does not restart a search that already found devices.
		if (Utils.allSpeakers.isEmpty()) {
			discoverSpeakers(false);			
		}	
	}
	
	@Override
    protected void onPause() {
		super.onPause();
    }	
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
	public void onBackPressed() {
		// From the intercom page, back sends the whole task to the background instead of finishing
		// the activity.
		if (intercomFragment != null && intercomFragment.isVisible()) {
			moveTaskToBack(true);
		}
		else {
			// The language page is shown through setFragment with this tag, so back from it
			// returns to the info page.
			Fragment langFragment = getSupportFragmentManager().findFragmentByTag("Lang_Fragment");
			if (langFragment != null && langFragment.isVisible())		{
				backToInfo();			
			}
			else {
				// Any other page falls back to the intercom page, reusing the instance created in
				// onCreate and re-checking its tab.
				Menu menu = vBottomNav.getMenu();
				MenuItem menuItem = menu.getItem(nIntercomItem);			
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.container, intercomFragment);
				transaction.commitAllowingStateLoss();
				menuItem.setChecked(true);		
				nSelectedItem = menuItem.getItemId();			
			}
		}		
	}
	
    @Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}    
	
	@Override
	protected void onDestroy() {
		// System.exit ends the whole process, so static state such as the speaker lists in Utils
		// starts empty on the next launch.
		upnpRegistryListener.stopUPnPService();
		this.finish();
		System.exit(0);	
		
		super.onDestroy();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public void startServerService() {
		this.serverServiceIntent = new Intent(this, ServerService.class);
	
		// From Android O on, a service started this way must be a foreground service; older
		// versions use a plain start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(this.serverServiceIntent);			
		}
		else {
			startService(this.serverServiceIntent);
		}			
	}
	
	public void stopServerService() {
		// A call without a prior start, or a second call, does nothing because the intent is
		// cleared after stopping.
		if (this.serverServiceIntent != null) {
			stopService(this.serverServiceIntent);
			this.serverServiceIntent = null;					
		}
	}
	
	public void discoverSpeakers(boolean bForce) {		
		upnpRegistryListener.discoverSpeakers(bForce);
	}	

	public void showLoading(boolean show) {
		// These forwarders drop the request while the intercom fragment has not been created yet.
		if (intercomFragment != null) {
			intercomFragment.showLoading(this, show);
		}
	}
	
	public void updateConnectAll() {
		if (intercomFragment != null) {
			intercomFragment.updateConnectAll(this);
		}
	}
	
	public void updateSpeakerList() {
		if (intercomFragment != null) {
			intercomFragment.updateSpeakerList(this);
		}
	}
	
	public void startPlay(BroadcastFragment broadcastFragment, boolean bForceStop) {
		if (intercomFragment != null) {
			intercomFragment.startPlay(broadcastFragment, bForceStop);
		}
	}
	
	public void rediscoverWiFiSpeakers() {		
		// Clears every discovery list and counter and both discovery flags, so the forced
		// discovery below starts from nothing rather than being seen as already running.
		Utils.allSpeakers.clear();		
		Utils.deviceModels.clear();
		Utils.deviceModelSet.clear();
		
		Utils.nShownSpeakers = 0;
		Utils.nActiveSpeakers = 0;
		Utils.discoveryProcessing = false;
		Utils.discovering = false;		
		
		// The list views are refreshed on the UI thread because this method may run on another
		// thread; they show the emptied lists until discovery fills them again.
		runOnUiThread(() -> {
			updateConnectAll();
			updateSpeakerList();
		});
		
		// The local IP address is refreshed first, since a rediscovery may follow a network
		// change.
		Program.setIPAddress(this);
		upnpRegistryListener.discoverSpeakers(true);
	}
	
	/**
	 * The dialog fragment is shown as a normal page in the container under the given tag, and the
	 * bottom bar is hidden even when the fragment is null.
	 */
	public void setFragment(DialogFragment dialogFragment, String strTag) {
		if (dialogFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container, dialogFragment, strTag);
			transaction.commitAllowingStateLoss();
		}				
		vBottomNav.setVisibility(View.GONE);		
	}
	
	/**
	 * Unlike backToInfo, this also checks the info tab (position 0) and records its id in
	 * nSelectedItem.
	 */
	public void selectInfo() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (infoFragment == null) {
			infoFragment = InfoFragment.newInstance();						
		}
		transaction.replace(R.id.container, infoFragment);
		transaction.commitAllowingStateLoss();
		
		Menu menu = vBottomNav.getMenu();
		MenuItem menuItem = menu.getItem(nInfoItem);
		menuItem.setChecked(true);		
		nSelectedItem = menuItem.getItemId();
		
		vBottomNav.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The back methods only swap the page and show the bar again; the checked tab and
	 * nSelectedItem stay as they were.
	 */
	public void backToInfo() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (infoFragment == null) {
			infoFragment = InfoFragment.newInstance();						
		}
		transaction.replace(R.id.container, infoFragment);
		transaction.commitAllowingStateLoss();
		
		vBottomNav.setVisibility(View.VISIBLE);
	}
	
	public void backToIntercom() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();	
		if (intercomFragment == null) {
			intercomFragment = IntercomFragment.newInstance();			
		}
		transaction.replace(R.id.container, intercomFragment);
		transaction.commitAllowingStateLoss();
		
		vBottomNav.setVisibility(View.VISIBLE);
	}
	
	public void backToSettings() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();	
		if (settingsFragment == null) {
			settingsFragment = SettingsFragment.newInstance();
		}
		transaction.replace(R.id.container, settingsFragment);
		transaction.commitAllowingStateLoss();
		
		vBottomNav.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Titles are read again from resources so the bar shows the newly chosen language without
	 * recreating the activity.
	 */
	public void refreshNaviBottomMenu() {
		runOnUiThread(() -> {
			Menu menu = vBottomNav.getMenu();
			menu.findItem(R.id.navigation_info).setTitle(R.string.intercomwifi_info);
			menu.findItem(R.id.navigation_intercom).setTitle(R.string.intercomwifi_intercom);
			menu.findItem(R.id.navigation_settings).setTitle(R.string.intercomwifi_settings);
		});
	}
	
	/**
	 * The body is the title, three line breaks, a block of app, device, Android, region and
	 * device-ID lines, then the unlock state; lines whose value is null or an empty device name
	 * are skipped.
	 */
	public void sendErrorToUs(String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");			
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});		
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.intercomwifi_x_feedback), Utils.appVer));			

		StringBuilder sb = new StringBuilder();
		sb.append("----------------------\n");
		sb.append(getString(R.string.intercomwifi_app_name_)).append(": ").append("IntercomWiFi").append("\n");
		if (Utils.appVer != null) {
			sb.append(getString(R.string.intercomwifi_app_version)).append(": ").append(Utils.appVer).append("\n");
		}
				
		String strName = Program.getDeviceName();
		if (!strName.equals("")) {
			sb.append(getString(R.string.intercomwifi_device)).append(": ").append(strName).append("\n");
		}					
		sb.append(getString(R.string.intercomwifi_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");
		// regionCode must be non-null here, since it is upper-cased without a check.
		sb.append(getString(R.string.intercomwifi_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
		if (Utils.uniDevId != null) {
			sb.append(String.format("Device ID: %s\n", Utils.uniDevId));
		}
		sb.append("----------------------\n");
		
		StringBuilder builder = new StringBuilder(title);
		builder.append("\n\n\n");
		
		builder.append(sb);
		builder.append("\n");
		
		builder.append(getString(R.string.intercomwifi_lifetime_service)).append(": ");
		if (Utils.activated) {
			builder.append(getString(R.string.intercomwifi_unlocked)).append("\n\n");
		}
		else {
			builder.append(getString(R.string.intercomwifi_locked)).append("\n\n");
		}			
		
		intent.putExtra(Intent.EXTRA_TEXT, builder.toString());		

		// With no app able to take the intent, the user gets a toast instead of a crash.
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.intercomwifi_send_email)));
		}
		catch (ActivityNotFoundException e) {
			showToast(R.string.intercomwifi_no_email_client);
		} 
	}
	
	public void showToast(int nResId) {
		// Both overloads post to the UI thread so they can be called from background work; this
		// one passes the color resource id, while the string overload resolves real color values.
		runOnUiThread(() -> {
			Toasty.custom(this, nResId, null, R.color.red, 5, false, true).show();
		});
	}
	
	public void showToast(String message) {
		runOnUiThread(() -> {
			Toasty.custom(this, message, null, getResources().getColor(R.color.red),
					getResources().getColor(R.color.white), 5, false, true).show();
		});
	}			
	
	// Sets the Panton typefaces on the bottom navigation labels
	private void applyBottomNavFont() {
		// The label views sit inside a BottomNavigationMenuView child, so the loop walks the
		// children to find it and then styles each item's small and large label; the instanceof
		// checks skip items where a label is missing.
		for (int i = 0; i < vBottomNav.getChildCount(); i++) {
			View view = vBottomNav.getChildAt(i);
			if (view instanceof BottomNavigationMenuView) {
				BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) view;
				for (int j = 0; j < bottomNavigationMenuView.getChildCount(); j++) {
					View itemView = bottomNavigationMenuView.getChildAt(j);
					View vSmallLabel = itemView.findViewById(R.id.smallLabel);
					if (vSmallLabel instanceof TextView) {						 
						((TextView) vSmallLabel).setTypeface(Utils.regularPanton);
					}

					View vLargeLabel = itemView.findViewById(R.id.largeLabel);
					if (vLargeLabel instanceof TextView) {						 
						((TextView) vLargeLabel).setTypeface(Utils.semiBoldPanton);
					}					
				}
			}
		}
	}	
	
	private boolean isGooglePlayServicesAvailable() {		
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Any status other than SUCCESS, such as a service that needs an update, counts as
		// unavailable.
		return status == ConnectionResult.SUCCESS;			
	}	
}

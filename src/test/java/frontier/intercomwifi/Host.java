package frontier.intercomwifi;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Speaker.UPnPManager;
import frontier.intercomwifi.Speaker.UPnPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.host.StandInSpeaker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part under Robolectric, shared by the tests and the start command: Wi-Fi at
 * 127.0.0.1, the microphone permission, bindService of UPnPService wired to the real service,
 * started services created (and destroyed when stopped), and the main looper run in step with
 * real time while background threads post to it.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    public Host(boolean micGranted) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        ShadowApplication shadowApp = shadowOf(app);
        if (micGranted) shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowApp.denyPermissions(Manifest.permission.RECORD_AUDIO);

        Intent bind = new Intent(app, UPnPService.class);
        ServiceController<UPnPService> upnp = Robolectric.buildService(UPnPService.class, bind).create();
        services.put(bind.getComponent(), upnp);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), upnp.get().onBind(bind));
    }

    /** Points the app's UPnP search at these stand-in speakers. */
    public static void searchFor(StandInSpeaker... speakers) {
        StringBuilder targets = new StringBuilder();
        for (StandInSpeaker speaker : speakers) targets.append(targets.length() > 0 ? "," : "").append(speaker.searchTarget());
        System.setProperty("cling.search.targets", targets.toString());
    }

    /** Starts MainActivity as the launcher does and lets its first discovery run. */
    public MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(100);
        return activity;
    }

    /** Runs the main looper for about ms of real time, its clock moving with it. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds (checked on the main thread) or ms pass. */
    public boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pumpServices();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void pumpServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (!services.containsKey(started.getComponent())) {
                services.put(started.getComponent(), serviceFor(started).create().startCommand(0, 1));
            }
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent());
            if (controller != null) controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> serviceFor(Intent intent) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends every service still running (its sockets and port 2555 too). */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        UPnPManager.getInstance().setUpnpService(null);
        resetProcessState();
    }

    /** The next test's process starts with these; Robolectric keeps one class loader across tests. */
    private static void resetProcessState() {
        Utils.allSpeakers.clear();
        Utils.deviceModelSet.clear();
        Utils.initialized = false;
        Utils.discovering = false;
        Utils.discoveryProcessing = false;
        Utils.nShownSpeakers = 0;
        Utils.nActiveSpeakers = 0;
        Utils.bKeepingIntercom = false;
        Utils.bRunningFFmpeg = false;
        Utils.limitDate = null;
        Utils.currentNotice = "";
        Utils.canReview = 0;
        Utils.langCode = "en";
        Utils.langTrans.clear();
        // What a remote config sets (Program.readConfig)
        Utils.latestVersion = "0.0.0";
        Utils.rateMethod = Utils.RateMethod.Push;
        Utils.shownPurchaseShare = false;
        Utils.nPurchaseShareDeviceLimit = 3;
        Utils.ttsKey = null;
    }
}

package frontier.intercomwifi.Speaker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import frontier.intercomwifi.Program;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Bound service that owns the Cling UPnP stack for as long as something is bound to it.
 */
public class UPnPService extends Service {

    private final IBinder binder = new LocalBinder();
    private UpnpServiceImpl upnpService = null;

    public class LocalBinder extends Binder {
        public UPnPService getService() {
            return UPnPService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stream URLs and the device filter need this device's Wi-Fi address before the
        // first search.
        Program.setIPAddress(this);
        upnpService = new UpnpServiceImpl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
        super.onDestroy();
    }

    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }

    public Registry getRegistry() {
        return upnpService.getRegistry();
    }
}

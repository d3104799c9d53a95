/*
 * Keeps one lazily created instance that forwards to an injected UPnPService. It starts searches,
 * pauses and resumes the registry, manages listeners and checks whether a device is known. Until
 * setUpnpService is called, the other methods do nothing, return null or return false.
 */
package frontier.intercomwifi.Speaker;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.RegistryListener;

public class UPnPManager {

    private static UPnPManager sharedInstance;
    private UPnPService mUPnPService;

    private UPnPManager() {

    }

    public static UPnPManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UPnPManager();
        }

        return sharedInstance;
    }

    public void setUpnpService(UPnPService upnpService) {
        mUPnPService = upnpService;
    }

    public void searchAllDevices() {
        if (mUPnPService != null) {
            mUPnPService.getControlPoint().search();
        }
    }

    public void pauseSearch() {
        if (mUPnPService != null) {
            mUPnPService.getRegistry().pause();
        }
    }

    public void resumeSearch() {
        if (mUPnPService != null) {
            // Removing remote devices before resuming makes the registry rebuild its list from
            // devices found afterwards.
            mUPnPService.getRegistry().removeAllRemoteDevices();
            mUPnPService.getRegistry().resume();
        }
    }

    ControlPoint getControlPoint() {
        if (mUPnPService == null) {
            return null;
        }

        return mUPnPService.getControlPoint();
    }

    public void addListener(RegistryListener listener) {

        if (mUPnPService != null) {
            mUPnPService.getRegistry().addListener(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        if (mUPnPService != null) {
            mUPnPService.getRegistry().removeListener(listener);
        }
    }

    public boolean isDeviceOnline(String uuid) {
        if (mUPnPService == null) {
            return false;
        }

        UDN udn = new UDN(uuid);
        // The true flag limits the lookup to root devices; online here means present in the
        // registry now.
        return mUPnPService.getRegistry().getRemoteDevice(udn, true) != null;
    }
}

// Stand-in for Cling's Registry: the remote devices found so far, and the listeners told of new ones.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

public class Registry {
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<>();
    private final List<RemoteDevice> foundWhilePaused = new ArrayList<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private boolean paused;

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /** Devices found while paused are held back until resume. */
    public synchronized void pause() {
        // Cling's pause only stops registry maintenance and still adds devices.
        paused = true;
    }

    public void resume() {
        List<RemoteDevice> held;
        synchronized (this) {
            paused = false;
            held = new ArrayList<>(foundWhilePaused);
            foundWhilePaused.clear();
        }
        for (RemoteDevice device : held) addDevice(device);
    }

    /**
     * Cling removes each device and tells listeners; this only clears the map.
     */
    public synchronized void removeAllRemoteDevices() {
        devices.clear();
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly) {
        if (rootOnly) return devices.get(udn);
        for (RemoteDevice device : devices.values()) {
            Device found = device.findDevice(udn);
            if (found != null) return (RemoteDevice) found;
        }
        return null;
    }

    /** Listeners are told once per new root UDN, on the calling thread. */
    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            if (paused) {
                foundWhilePaused.add(device);
                return;
            }
            UDN udn = device.getIdentity().getUdn();
            if (devices.containsKey(udn)) return;
            devices.put(udn, device);
        }
        // Cling calls listeners through its registry listener executor, not inline like this.
        for (RegistryListener listener : listeners) listener.remoteDeviceAdded(this, device);
    }
}

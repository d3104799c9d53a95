// Stand-in for Cling's DeviceDetails: friendly name, manufacturer and model of a device.
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    private final String friendlyName;
    private final String manufacturer;
    private final ModelDetails modelDetails;

    public DeviceDetails(String friendlyName, String manufacturer, ModelDetails modelDetails) {
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelDetails = modelDetails;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Cling's DeviceDetails has no such getter; there the manufacturer comes from
     * getManufacturerDetails().
     */
    public String getManufacturer() {
        return manufacturer;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }
}

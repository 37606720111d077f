package device2;

/**
 * C12: a C-series preamp/DAC. It speaks the same command family as ChDevice (status, config,
 * input routing, firmware file channel), so it is a ChDevice of model C12.
 */
public class DeviceController extends ChDevice {

    public DeviceController(String identifier) {
        super(identifier, ProductModel.C12);
    }
}

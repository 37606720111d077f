package device2;

/**
 * C12m: the C12 with the streaming module; same command family as ChDevice, model C12m.
 */
public class Device3 extends ChDevice {

    public Device3(String identifier) {
        super(identifier, ProductModel.C12m);
    }
}

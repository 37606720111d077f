/*
 * Maps numeric product codes to model constants and back, and builds both the device object and
 * the short display name for each model. fromCode and fromName turn a raw code or a constant name
 * into a constant. createDevice then picks an implementation by the constant's declaration
 * position, while toString joins getPrefix and getSuffix, which both branch on the numeric code.
 * Reordering constants therefore affects createDevice, and changing a code affects lookup and
 * naming.
 */
package device2;

public enum ProductModel {
    D10(21),
    D15(19),
    D1(17),
    P10(20),
    P1(18),
    C10m(43),
    C10(40),
    C12m(41),
    C1m(36),
    C12(38),
    C1(33),
    I1i(35),
    L1(34),
    L10(37),
    T1(81),
    T10(82),
    M1(50),
    M10(54),
    A15(52),
    A1(49),
    I1a(51),
    UNKNOWN(0),
    RC(1);

    /**
     * Numeric product identifier. Every constant has a distinct value, so the first match in
     * fromCode is the only match.
     */
    public final int code;

    private ProductModel(int code) {
        this.code = code;
    }

    /**
     * Returns a fresh array of every constant in declaration order, the same order as values().
     */
    public static ProductModel[] allValues() {
        return new ProductModel[]{D10, D15, D1, P10, P1, C10m, C10, C12m, C1m, C12, C1, I1i, L1, L10, T1, T10, M1, M10, A15, A1, I1a, UNKNOWN, RC};
    }

    /**
     * Performs a linear scan over the constants. A code with no constant, for example 99, yields
     * UNKNOWN, never null.
     */
    public static ProductModel fromCode(int code) {
        for (ProductModel productModel : ProductModel.values()) {
            if (productModel.code != code) continue;
            return productModel;
        }
        return UNKNOWN;
    }

    /**
     * valueOf is case-sensitive and expects the constant name, not the toString form.
     * fromName("D15") gives D15, but fromName("D1.5") gives UNKNOWN. A null name throws
     * NullPointerException, which the catch also turns into UNKNOWN.
     */
    public static ProductModel fromName(String name) {
        ProductModel productModel = UNKNOWN;
        try {
            productModel = ProductModel.valueOf(name);
        } catch (Exception exception) {}
        return productModel;
    }

    // Creates the device implementation for this model; RC has none.
    public Device2 createDevice(String address) {
        // Cases follow declaration order, so case 0 is D10 and case 20 is I1a. Inserting or
        // reordering a constant shifts every mapping after it. UNKNOWN, at ordinal 21, has no case
        // and falls through to the NetworkDevice default. The two C10 variants share ChDevice and
        // pass their own constant.
        switch (this.ordinal()) {
            case 0: {
                return new PlayerDevice(address);
            }
            case 1: {
                return new AudioDevice(address);
            }
            case 2: {
                return new DeviceSettings3(address);
            }
            case 3: {
                return new P10Device(address);
            }
            case 4: {
                return new P1Device(address);
            }
            case 5: {
                return new ChDevice(address, C10m);
            }
            case 6: {
                return new ChDevice(address, C10);
            }
            case 7: {
                return new Device3(address);
            }
            case 8: {
                return new DeviceController2(address);
            }
            case 9: {
                return new DeviceController(address);
            }
            case 10: {
                return new DeviceSettings(address);
            }
            case 11: {
                return new AudioDevice2(address);
            }
            case 12: {
                return new Device4(address);
            }
            case 13: {
                return new DeviceController4(address);
            }
            case 14: {
                return new TrackerDevice(address);
            }
            case 15: {
                return new TrackerDevice2(address);
            }
            case 16: {
                return new AmplifierDevice3(address);
            }
            case 17: {
                return new M10Device(address);
            }
            case 18: {
                return new AmplifierDevice2(address);
            }
            case 19: {
                return new AmplifierDevice(address);
            }
            case 20: {
                return new DeviceController3(address);
            }
            case 22: {
                return null;
            }
        }
        return new NetworkDevice(address);
    }

    /**
     * Nested checks on the code resolve the letter through fall-through cases. For example, 34 and
     * 37 (L1, L10) reach "L", and 17, 19 and 21 reach "D".
     */
    public String getPrefix() {
        int n = this.code;
        if (n != 0) {
            if (n != 43) {
                if (n != 54) {
                    if (n != 40 && n != 41) {
                        if (n != 81 && n != 82) {
                            switch (n) {
                                default: {
                                    switch (n) {
                                        default: {
                                            switch (n) {
                                                default: {
                                                    // Only RC (code 1) reaches this branch.
                                                    // super.toString() is Enum's name form, so the
                                                    // result is "RC"; calling the overridden toString
                                                    // here would recurse.
                                                    return super.toString();
                                                }
                                                // Code 49 (A1) has no body, so it leaves this switch
                                                // and falls into case 52, returning "A".
                                                case 49: 
                                            }
                                        }
                                        case 52: {
                                            return "A";
                                        }
                                        case 50: {
                                            return "M";
                                        }
                                        case 51: {
                                            return "I";
                                        }
                                        case 35: {
                                            return "I";
                                        }
                                        case 33: 
                                        case 36: 
                                        case 38: {
                                            return "C";
                                        }
                                        case 34: 
                                        case 37: 
                                    }
                                    return "L";
                                }
                                case 21: 
                                case 17: 
                                case 19: {
                                    return "D";
                                }
                                case 18: 
                                case 20: 
                            }
                            return "P";
                        }
                        return "T";
                    }
                    return "C";
                }
                return "M";
            }
            return "C";
        }
        // Code 0, which is UNKNOWN.
        return "??";
    }

    /**
     * As in getPrefix, empty cases fall through to the shared return below them.
     */
    public String getSuffix() {
        int n = this.code;
        if (n != 40) {
            if (n != 41) {
                if (n != 43 && n != 54) {
                    if (n != 81) {
                        if (n != 82) {
                            switch (n) {
                                default: {
                                    switch (n) {
                                        default: {
                                            switch (n) {
                                                default: {
                                                    switch (n) {
                                                        default: {
                                                            // UNKNOWN and RC (codes 0 and 1) get null, which
                                                            // toString treats as no suffix.
                                                            return null;
                                                        }
                                                        case 19: 
                                                        case 52: {
                                                            return "1.5";
                                                        }
                                                        // Codes 49 and 50 (A1, M1) exit this switch, pass
                                                        // the empty case 51 and land in the "1" group. So
                                                        // A1, M1 and I1a all get "1".
                                                        case 49: 
                                                        case 50: 
                                                    }
                                                }
                                                case 51: 
                                            }
                                        }
                                        case 17: 
                                        case 18: 
                                        case 33: 
                                        case 34: 
                                        case 35: 
                                        case 36: 
                                    }
                                    return "1";
                                }
                                case 38: {
                                    return "1.2";
                                }
                                case 20: 
                                case 21: 
                                case 37: 
                            }
                            return "10";
                        }
                        return "10";
                    }
                    return "1";
                }
                return "10";
            }
            return "1.2";
        }
        return "10";
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Worked results: D15 gives "D" + "1.5" = "D1.5", C10m gives "C10", C12m gives "C1.2", UNKNOWN
     * gives "??" and RC gives "RC".
     */
    public String toString() {
        String prefix = this.getPrefix();
        String suffix = this.getSuffix();
        if (suffix == null) {
            return prefix;
        }
        return prefix + suffix;
    }
}

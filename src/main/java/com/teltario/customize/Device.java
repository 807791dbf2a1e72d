/*
 * Identifies the phone or pad this code runs on and exposes it as a DEVICE constant through a
 * lazily created shared instance. Construction tries three steps in order: keyword matches on the
 * Build.DEVICE codename, then a case-insensitive match of Build.MODEL against constant names with
 * their two-character prefix removed, then a Nexus 7 fallback for two codenames. Any result other
 * than D_NEXUS6 is kept only if Build.MANUFACTURER is one of the listed factory names; otherwise
 * the device reverts to D_NULL. The same initialisation also records whether the CPU ABI is x86.
 */
package com.teltario.customize;

import android.os.Build;
import android.util.Log;

public class Device {
    /**
     * Constant names double as model names once the two-character D_ or O_ prefix is dropped, so
     * renaming a constant changes which Build.MODEL it matches. The START and END markers only
     * bracket the series groups.
     */
    public static enum DEVICE {
        D_NULL,
        
        //---------------------------------------
        // Phone Series
        //---------------------------------------
        D_PHONE_SERIES_START,
        
        D_A10,
        D_ME560CG,
        D_A500CG,
        D_A600CG,
        
        D_A500KL,
        D_A502CG,
        
        D_ZE500KG,
        D_ZE500KL,
        D_ZE520KL,
        
        D_ZE550KL,
        D_ZE551KL,
        D_ZE552KL, // ZE552KL
        D_ZE550KG,
        
        D_ZE600KL,
        D_ZE601KL,
        
        D_ZD550KL,
        D_ZD552KL,
        O_ZD553KL,
        D_ZS571KL,
        D_V570KL,
        
        D_ZE553KL, // ZE553KL
        O_ZC554KL, // ZC554KL
        
        D_V520KL,
        D_ZE554KL, // ZE554KL
        
        D_ZS520KL,
        
        D_PHONE_SERIES_END,
        
        //---------------------------------------
        // Padfone Series
        //---------------------------------------
        D_PADFONE_SERIES_START,
        
        D_A11,
        @Deprecated D_A66,  
        @Deprecated D_A68,
        D_A68KK,
        D_A68M,
        @Deprecated D_A80,
        D_A80KK,
        @Deprecated D_A86,
        D_A86KK,
        D_PF500KL,
        
        D_PADFONE_SERIES_END,

        //---------------------------------------
        // Pad Series
        //---------------------------------------
        D_PAD_SERIES_START,
        
        @Deprecated D_ME173X,
        D_ME175KG,
        D_700KL,
        D_NEXUS6,
        D_NEXUS7,
        @Deprecated D_ME102A,
        @Deprecated D_ME180A,
        D_ME176C,
        D_ME181C,
        D_ME372CG,
        D_TX201LA, // TX201LA
        D_TX201LAF, // TX201LAF
        D_TD300LA, // TD300LA
        D_TF701T, // TF701T
        @Deprecated D_P1802,
        D_ME302C, // ME302C
        D_ME372CG_CR,
        D_ME372CL,
        D_ME175CG, // me175cg
        
        D_PF400CG,
        D_A400CG, // A400CG
        D_ZC400CG,
        D_A450CG, // A450CG
        D_ZC451CG, // ZC451CG
        D_PF450CL, // PF450CL
        D_ZE500CL, // ZE500CL
        D_M81TA,  // M81TA
        D_T10XTA, // T10XTA
        D_FE170CG, // FE170CG
        D_TF103C, // TF103C
        D_TF103CE, // TF103CE
        D_TF103CG, // TF103CG
        D_TF303CL, // TF303CL
        D_TF303K,  // TF303K
        D_FE375CG,
        D_FE375CXG,   // FE375CXG
        D_ME375CL,    // ME375CL
        D_ME572C,     // ME572C
        D_ME581CL,     // ME581CL
        D_FE380CG,   // FE380CG
        D_A503ML,     // A503ML
        D_ME103K,
        
        D_FE171MG, // FE171MG
        D_ZE551ML,
        D_ZE550ML,
        D_ZX550ML,     // ZX550ML
        D_FE171CG, // FE171CG
        D_ME171C,  // ME171C  

        D_Z580C,           // Z580C
        D_Z380KL, //Z380KL
        D_Z380C,   //Z380C
        D_ZT581KL,  // ZT581KL
        D_ZT500KL,

        D_Z300CL, // Z300CL
        O_ZC451TG, // ZC451TG
        O_ZC500TG, // ZC500TG
        D_Z300C,   // Z300C
        D_Z370C,   // Z370C
        D_Z370CG,  // Z370CG
        D_Z170C,   // Z170C
        D_Z170CG,  // Z170CG
        D_Z370KL,  // Z370KL
        O_G500TG,  // G500TG
        D_ZC550KL, // ZC550KL
        D_ZB551KL, // ZB551KL
        O_ZC452KG, // ZC452KG
        D_Z380M,   // Z380M
        D_Z300M,   // Z300M
        D_Z301ML,  // Z301ML
        D_Z301M,  // Z301M
        O_ZB552KL, // ZB552KL
        O_T552TLC, // T552TL/TLC
        O_T520TL, // T520TL 
        D_Z500M, //Z500M
        O_ZB500KL, //ZB500KL
        D_ZU680KL, //ZU680KL
        O_ZB690KG, // ZB690KG
        D_ZC500KL, //ZC500KL
        D_ZC551KL, // ZC551KL
        D_ZS570KL, // ZS570KL
        D_ZS551KL, // ZS551KL
        D_ZS550KL, // ZS550KL
        D_Z581KL, // Z581KL
        O_ZB450KL, //ZB450KL
        O_ZB500KG, //ZB500KG
        O_ZC553KL, //ZC553KL
        O_ZC501KL, //ZC501KL
        D_Z500KL,
        O_ZC521TL, //ZC521TL
        O_ZB501KL, //ZB501KL
        D_ZT582KL,
        O_ZC550TL, //ZC550TL
        O_ZB500TL, //ZB500TL
        D_Z582KL, //Z582KL
        D_PAD_SERIES_END
        
    }
    
    /**
     * Manufacturer names accepted by the factory check, compared ignoring case.
     */
    private static String[] sFactoryName = {
        "intel", "asus", "amax", "garmin-asus", "ASUSTeK COMPUTER INC."
    };

    private static Device sDeviceObj = null;
    
    /**
     * This field is static, so each construction overwrites it for all instances. It is true only
     * when Build.CPU_ABI equals "x86" ignoring case, so an ABI such as "x86_64" leaves it false.
     */
    private static boolean sIsX86Platform;

    private DEVICE mDevice;

    public Device() {
        // Starting from D_NULL means that every failed match below leaves the device unknown.
        mDevice = DEVICE.D_NULL;
        initDevice();
    }

    /**
     * Creates the Device on the first call and returns the same object afterwards, so detection
     * runs only once.
     */
    public static Device getInstance() {
        if (sDeviceObj == null) {
            sDeviceObj = new Device();
        }
        return sDeviceObj;
    }

    public DEVICE getDevice() {
        return mDevice;
    }

    private void initDevice() {
        String device = Build.DEVICE;
        String model = Build.MODEL;
        
        sIsX86Platform = Build.CPU_ABI.equalsIgnoreCase("x86");

        // Codename matching runs first, so its result takes precedence over the model-name match
        // below.
        matchNewDevice(device);
        
        if (mDevice == DEVICE.D_NULL) {
            // Try to match device by model.
            for (DEVICE devType : DEVICE.values()) {
                // Strips the prefix, so D_ZE552KL becomes "ZE552KL", which then matches a
                // Build.MODEL of "ze552kl".
                String realName = devType.toString().substring(2);
                if (model.equalsIgnoreCase(realName)) {
                    Log.v("CameraApp", "match model name by " + realName);
                    // The loop does not stop on a hit, so if several constants match, the last one
                    // in declaration order wins.
                    mDevice = devType;
                }
            }
        }
        
        /* fall back to Nexus 7 for the "deb" and "flo" devices */
        if (mDevice == DEVICE.D_NULL && (device.equalsIgnoreCase("deb") || device.equalsIgnoreCase("flo"))) {
            mDevice = DEVICE.D_NEXUS7;
        }
        
        /* verify the model with factory name. */
        if(mDevice != DEVICE.D_NULL && mDevice != DEVICE.D_NEXUS6) { //NEXUS6 skips the factory check
            // valid is ORed over every factory name, so one case-insensitive match is enough. The
            // check also applies to the deb/flo fallback.
            boolean valid = false;
            for(String factory : sFactoryName) {
                valid |= Build.MANUFACTURER.equalsIgnoreCase(factory);
            }
            if(!valid) {
                Log.v("CameraApp", "invalid factory name");
                mDevice = DEVICE.D_NULL;
            }
        }
        
    }

    /**
     * Scores how well name matches and returns 0 when name is null, when keywords is null or
     * empty, or when a non-null target is not a substring. Otherwise it gives 1 for the target
     * (when one is given) plus 1 per keyword found, all compared in upper case. For example, name
     * "asus_Z012D" with target "Z012D" and keyword "ASUS" gives 2, and name "Z012D" alone gives 1.
     */
    static int matchKeyWords(String name, String target, String ... keywords) {
        int res = 0;
        if (name != null &&  keywords != null &&  keywords.length > 0) {
            String nameUpper = name.toUpperCase();
            // With a null target there is no gate, so the score counts keywords only and starts at
            // 0.
            if (target != null) {
                if (nameUpper.contains(target.toUpperCase())) {
                    res = 1;
                } else {
                    return 0;
                }
            }
            for (String keyword : keywords) {
                // Null entries in the keyword list are skipped rather than reaching toUpperCase.
                if (keyword == null) {
                    continue;
                }
                if (nameUpper.contains(keyword.toUpperCase())) {
                    ++ res;
                }
            }
        }
        return res;
    }

    /**
     * Maps a codename to a device through an if-else chain in which the first hit wins. Each call
     * passes a target, so a score of at least 1 means exactly that the target is a substring of
     * the codename; the ASUS keyword only adds to the score. Longer codes such as A002_1 must stay
     * above their prefixes such as A002, or the shorter code would claim them.
     */
    private void matchNewDevice(final String device) {
        if (matchKeyWords(device, "Z017D","ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZE520KL;
        } else if (matchKeyWords(device, "Z012D", "ASUS") >=1 ) { 
            mDevice = DEVICE.D_ZE552KL;
        } else if (matchKeyWords(device, "Z01F", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS550KL;
        } else if (matchKeyWords(device, "Z016", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS570KL;
        } else if (matchKeyWords(device, "Z016_1", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS570KL;
        } else if (matchKeyWords(device, "Z016", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS570KL;
        } else if (matchKeyWords(device, "Z016_1", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS570KL;
        } else if (matchKeyWords(device, "Z01B", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZC551KL;
        } else if (matchKeyWords(device, "X00DD", "ASUS") >= 1 ) {
            mDevice = DEVICE.O_ZC553KL;
        } else if (matchKeyWords(device, "A002_1", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_V570KL;
        } else if (matchKeyWords(device, "A002", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS571KL;
        } else if (matchKeyWords(device, "Z01H_1", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZE553KL;
        } else if (matchKeyWords(device, "X00ID", "ASUS") >= 1 ) {
            mDevice = DEVICE.O_ZC554KL;
        } else if (matchKeyWords(device, "Z01GD", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_ZS551KL;
        } else if (matchKeyWords(device, "P00L", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_Z301ML;
        } else if (matchKeyWords(device, "P028", "ASUS") >= 1 ) {
            mDevice = DEVICE.D_Z301M;
        } else if (matchKeyWords(device, "Z01M", "ASUS") >= 1) {
            mDevice = DEVICE.D_ZD552KL;
        } else if (matchKeyWords(device, "X015", "ASUS") >= 1) {
            mDevice = DEVICE.O_ZC550TL;
        } else if (matchKeyWords(device, "X00K", "ASUS") >= 1) {
            mDevice = DEVICE.O_ZB500TL;            
        } else if (matchKeyWords(device, "Z01KD", "ASUS") >= 1) {
            mDevice = DEVICE.D_ZE554KL;
        } else if (matchKeyWords(device, "A006_1", "ASUS") >= 1) {
            mDevice = DEVICE.D_ZS520KL;
        } else if (matchKeyWords(device, "X00LD", "ASUS") >= 1) {
            mDevice = DEVICE.O_ZD553KL;
        } else if (device.equalsIgnoreCase("ASUS_P00J_1")) {
            mDevice = DEVICE.D_Z582KL;
        } else if (matchKeyWords(device, "P00J", "ASUS") >= 1) {
            mDevice = DEVICE.D_ZT582KL;
        }
    }
}

/*
 * Reads four system properties by reflection on android.os.SystemProperties when the class loads.
 * It then chooses which sources are disabled for the device and answers lookups on single-bit
 * source masks. Static initializers run in textual order: the property block runs first, then the
 * array constants, then the selection block. The selection therefore sees the property values
 * already set. Sources are powers of two, and SOURCE_ARRAY and SOURCE_STRING_ARRAY are parallel by
 * index.
 */
package com.teltario.socialnetwork.constants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SocialNetworkSource {
    /**
     * Each of these four fields stays null if any reflective step in its block throws, because the
     * catch clauses only print the stack trace.
     */
    public static String DEVICE_SKU = null;        //ro.build.asus.sku
    public static String DEVICE_PRODUCT = null;    //ro.product.name
    public static String DEVICE_OEM_REGION = null; //ro.build.asus.oem.region
    public static String DEVICE_CARRIER = null;    //ro.carrier 
    
    static {
        Class<?> classType = null;
        Method method = null;
        try {
            classType = Class.forName("android.os.SystemProperties");
            if (null != classType) {
                method = classType.getDeclaredMethod("get", String.class);
                if (null != method) {
                    // SystemProperties.get(String) is static, so invoke receives null as the
                    // target object and returns the property's value.
                    DEVICE_SKU = (String) method.invoke(
                            null, new String("ro.build.asus.sku"));
                } else {
                    DEVICE_SKU = "";
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Each property is read in its own try block, so a failure reading one property does not
        // stop the others from being read.
        try {
            classType = Class.forName("android.os.SystemProperties");
            if (null != classType) {
                method = classType.getDeclaredMethod("get", String.class);
                if (null != method) {
                    DEVICE_PRODUCT = (String) method.invoke(
                            null, new String("ro.product.name"));
                } else {
                    DEVICE_PRODUCT = "";
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        try {
            classType = Class.forName("android.os.SystemProperties");
            if (null != classType) {
                method = classType.getDeclaredMethod("get", String.class);
                if (null != method) {
                    // Unlike the other three blocks, this one has no else branch assigning an
                    // empty string.
                    DEVICE_OEM_REGION = (String) method.invoke(
                            null, new String("ro.build.asus.oem.region"));
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        try {
            classType = Class.forName("android.os.SystemProperties");
            if (null != classType) {
                method = classType.getDeclaredMethod("get", String.class);
                if (null != method) {
                    DEVICE_CARRIER = (String) method.invoke(
                            null, new String("ro.carrier"));
                } else {
                    DEVICE_CARRIER = "";
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index i here names SOURCE_STRING_ARRAY[i]; for example, 16 maps to "Twitter" and 128 to
     * "Picasa". Bit 8 is not a source.
     */
    public static final int[] SOURCE_ARRAY = new int[] { 1, 2,
            4, 16, 32, 64, 128, 256 };
    public static final String[] SOURCE_STRING_ARRAY = new String[] { "Facebook",
            "Flickr", "Sylelin", "Twitter", "SinaWeibo", "TencentWeibo",
            "Picasa", "Linkedin" };

    
    /**
     * Lists all eight sources, so on devices that select this list isSourceSupport returns false
     * for every source.
     */
    private static final int[] SKU_CN_DISABLE = new int[] { 1, 2,
        4, 16, 32, 64, 128, 256};
    
    private static final int[] SKU_JP_DISABLE = new int[] { 64, 32 };
    
    private static final int[] SKU_ATT_DISABLE = new int[] { 4, 64, 32};
    
    /**
     * Assigned exactly once in the block below and never left null; an empty array means no source
     * is disabled.
     */
    public static int[] SKU_DISABLE_SOURCES;

    // Pick the sources disabled for this device's SKU, product, carrier or region.
    static {
        // Checks run in order and the first match wins. SKU values must match exactly after
        // upper-casing, while product and OEM region match by prefix. For example, SKU "att"
        // selects the ATT list, which disables 4, 64 and 32. A device with SKU "WW" and carrier
        // "KDDI" gets the JP list.
        if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("CN")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("CUCC")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("KF")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("ATT")) {
            SKU_DISABLE_SOURCES = SKU_ATT_DISABLE;
        } else if (DEVICE_PRODUCT != null && DEVICE_PRODUCT.toUpperCase().startsWith("CN")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else if (DEVICE_PRODUCT != null && DEVICE_PRODUCT.toUpperCase().startsWith("IQY")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else if (DEVICE_CARRIER != null && DEVICE_CARRIER.toUpperCase().equals("KDDI")) {
            SKU_DISABLE_SOURCES = SKU_JP_DISABLE;
        } else if (DEVICE_OEM_REGION != null && DEVICE_OEM_REGION.toUpperCase().startsWith("CN")) {
            SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
        } else {
            SKU_DISABLE_SOURCES = new int[0];
        }
    }
    
   /**
    * The number of {@link SocialNetworkSource}.
    */
    public static final int COUNT = SOURCE_ARRAY.length;
    
    /**
     * Only a single-bit mask is looked up. The loop returns the name of the first entry whose bit
     * is set in source; for example, 32 is found at index 4 and gives "SinaWeibo". The value 8
     * passes the single-bit check but matches no entry, so it gives "Unknown", as does the two-bit
     * mask 3.
     */
    public static String getSourceString(int source) {
        if (checkInputMaskIsSingle(source)) {
            for (int i = 0; i < SOURCE_ARRAY.length; i++) {
                if ((SOURCE_ARRAY[i] & source) == SOURCE_ARRAY[i]) {
                    return SOURCE_STRING_ARRAY[i];
                }
            }
            return "Unknown";
        } else {
            return "Unknown";
        }
    }
    
    /**
     * Counts set bits by testing the lowest bit and shifting right. The loop runs only while
     * source is positive, so 0 and any negative value end with a count of 0 and return false. For
     * example, 64 has one bit and returns true, while 6 has two bits and returns false.
     */
    public static boolean checkInputMaskIsSingle(int source) {
        boolean result = false;
        int count = 0;
        
        while (source > 0) {
            if ((source & 0x01) == 0x01) {
                count++;
            }
            source = source >> 1;
        }

        if (count == 1) {
            result = true;
        }
        return result;
    }
    
    /**
     * The disabled list is checked before the full list, so a disabled source is rejected even
     * though it is known. For example, on an ATT device 16 returns true and 4 returns false. The
     * value 8 returns false because it is not in SOURCE_ARRAY.
     */
    public static boolean isSourceSupport(int source) {
        if (checkInputMaskIsSingle(source)) {
            for (int disableSource : SKU_DISABLE_SOURCES) {
                if (source == disableSource) {
                    return false;
                }
            }

            for (int allSource : SOURCE_ARRAY) {
                if (source == allSource) {
                    return true;
                }
            }
        }        
        return false;
    }
}

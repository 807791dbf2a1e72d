package net.obmevia.aws.api.entity;

/**
 * The cookies every WebStorage request carries: the client's service id, type and version, and
 * the device's maker and model.
 */
public class ApiCookies {
    public static String sid = "YOUR_SID";
    public static String macaddr = null;
    public static String c_ClientType = "android";
    public static String v_ClientVersion = "1.0";
    public static String EEE_MANU_Maunfactory = android.os.Build.MANUFACTURER;
    public static String EEE_PROD_ProductModal = android.os.Build.MODEL;

    public static String getSid() {
        return sid;
    }

    public static String getMacaddr() {
        return macaddr;
    }

    public static String getC_ClientType() {
        return c_ClientType;
    }

    public static String getV_ClientVersion() {
        return v_ClientVersion;
    }

    public static String getEEE_MANU_Maunfactory() {
        return EEE_MANU_Maunfactory;
    }

    public static String getEEE_PROD_ProductModal() {
        return EEE_PROD_ProductModal;
    }
}

/*
 * Builds a device-description string and encrypts it into a URL-encoded challenge. main gathers
 * the app version, the build brand, model and product, the telephony device id when
 * READ_PHONE_STATE is granted, and a MAC value. It wraps them in a Provision instance, whose
 * constructor adjusts the product name and may read country and channel. It then serialises the
 * instance with getPayload and encrypts the result with encryptThreeDESECB, keyed by the first 24
 * characters of ASUSWebStorage.progKey. Any failure in main yields an empty string.
 */
package com.teltario.service.asuscloud.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.teltario.service.AccountAuthenticator.helper.AsusSystemProperties;
import net.obmevia.utility.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.obmevia.aws.api.entity.ApiCookies;

public class Provision
{

    private String clienttype;
    private String clientversion;
    private String manufacturer;
    private String productname;
    private String machineid;
    private String uuid;
    private String mac;
    private String country;
    private String channel;


    /**
     * productname and machineid must be non-null, and so must manufacturer unless the first case
     * matches. A product "padfone 2" with machine id "CN_PadFone" (case and surrounding spaces
     * ignored) is renamed to "CN_PadFone" and gets no country or channel. Otherwise a manufacturer
     * of "asus" gets both values from system properties and a trimmed product name; any other
     * manufacturer keeps them null.
     */
    public Provision(String clienttype, String clientversion,
            String manufacturer, String productname, String machineid,
            String uuid, String mac)
    {
        this.clienttype = clienttype;
        this.clientversion = clientversion;
        this.manufacturer = manufacturer;
        this.productname = productname;
        this.machineid = machineid;
        this.uuid = uuid;
        this.mac =mac;
        
        if(this.productname.trim().equalsIgnoreCase("padfone 2") && this.machineid.trim().equalsIgnoreCase("CN_PadFone")) {
        	this.productname="CN_PadFone";
        } else {
	        if(this.manufacturer.trim().equalsIgnoreCase("asus")){
	        	
	    		country = AsusSystemProperties.get("ro.config.versatility");
		        channel = AsusSystemProperties.get("ro.config.CID");
		        
	            this.productname=this.productname.trim();
	        }
        }
    }


    public String getClienttype()
    {
        return clienttype;
    }


    public String getClientversion()
    {
        return clientversion;
    }


    public String getManufacturer()
    {
        return manufacturer;
    }


    public String getProductname()
    {
        return productname;
    }


    public String getMachineid()
    {
        return machineid;
    }


    public String getUuid()
    {
        return uuid;
    }


    public String getMac()
    {
        return mac;
    }


    public String getCountry()
    {
        return country;
    }


    public String getChannel()
    {
        return channel;
    }


    /**
     * Concatenates the fields as sibling elements with no enclosing root and no escaping. A null
     * field appears as the text null: a non-asus device, for example, yields
     * <country>null</country><channel>null</channel>.
     */
    public String getPayload()
    {
        return "<clienttype>" + getClienttype() + "</clienttype>"
                + "<clientversion>" + getClientversion() + "</clientversion>"
                + "<country>" + getCountry() + "</country>" + "<channel>"
                + getChannel() + "</channel>" + "<manufacturer>"
                + getManufacturer() + "</manufacturer>" + "<productname>"
                + getProductname() + "</productname>" + "<machineid>"
                + getMachineid() + "</machineid>" + "<uuid>" + getUuid()
                + "</uuid>" + "<mac>"+getMac()+"</mac>";
    }


    
    /**
     * Returns the encrypted challenge, or an empty string if anything in the try block throws,
     * including a missing package entry or a key shorter than 24 characters.
     */
    public static String main(Context context)
    {
        String challenge = "";
        try
        {
            PackageInfo packageInfo = null;
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, 0);

            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = null;
            // Without the permission or without a telephony service, uuid stays null and the
            // payload carries the text null.
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)  == PackageManager.PERMISSION_GRANTED)
                if (tm!= null) uuid =tm.getDeviceId();
            
            String mac = ApiCookies.macaddr;
            // without a configured MAC address, fall back to the Wi-Fi MAC
            if (ApiCookies.macaddr==null||ApiCookies.macaddr.trim().length()==0)
            {
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                mac = wi.getMacAddress();            
                if(mac==null || mac.trim().length()==0)
                {
                    // A fixed placeholder keeps the mac element non-empty when Wi-Fi reports no
                    // address.
                    mac="MAC_ADDR_NA";
                }
            }

            // The client type is always "0" here. The brand is passed as manufacturer, so the asus
            // branch of the constructor depends on Build.BRAND.
            Provision p = new Provision("0",
                    packageInfo.versionName,
                    Build.BRAND,
                    Build.MODEL,
                    Build.PRODUCT,
                    uuid,
                    mac);

            challenge = p.getPayload();
            String codekey = ASUSWebStorage.progKey;
            // A DESede key is 24 bytes, hence the first 24 characters; single-byte characters give
            // exactly 24 key bytes.
            challenge = encryptThreeDESECB(challenge, codekey.substring(0,24));

        } catch (Exception err)
        {
            err.printStackTrace();
            challenge = "";
        }
        return challenge;

    }


    /**
     * Encrypts s with triple DES using the provider's default mode and padding for the bare
     * "DESede" name. It then Base64-encodes the cipher text and URL-encodes that. s is converted
     * with the platform default charset.
     */
    public static final String encryptThreeDESECB(final String s, final String codeKey)
    {
    	byte[] encryptedValue = null;
    	String encryptedText = null;
		try
		{
			// DESedeKeySpec uses the first 24 bytes of the key and rejects a shorter key with
			// InvalidKeyException.
			DESedeKeySpec d = new DESedeKeySpec(codeKey.getBytes("utf-8"));    

			SecretKey deskey = SecretKeyFactory.getInstance("DESede").generateSecret(d);
			final Cipher cipher = Cipher.getInstance("DESede");

			cipher.init(Cipher.ENCRYPT_MODE, deskey);

			// base64 encoding
			encryptedValue = cipher.doFinal(s.getBytes());
			encryptedText = Base64.encodeToString(encryptedValue);
		}
		catch (UnsupportedEncodingException e) {}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
        // Percent-encodes characters such as +, / or = that Base64 text may contain. If a step
        // above failed, encryptedText is still null at this point.
        return URLEncoder.encode(encryptedText);
    }

}

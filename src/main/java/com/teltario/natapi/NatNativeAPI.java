/*
 * Loads the natnl native library and declares the JNI entry points into it. A caller first loads
 * the library with one of the LoaAndroidNatLib methods or with LoadAppletLib, then calls the
 * native methods, such as NatLibInit with a NatCallback and a NatConfig. If no library was loaded,
 * calling any native method throws UnsatisfiedLinkError. Load failures are only logged or printed
 * and never rethrown, so callers cannot tell from these methods whether loading worked.
 */
package com.teltario.natapi;

import android.util.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Java wrapper to the native NAT NL callbacks and functions.
 * 
 */

public class NatNativeAPI {

	protected String last_lib_version = "1.7.11.19";
	protected String DefaultLibName = "natnl";
	/**
	 * Built once during construction from the two fields above, giving natnl-1.7.11.19. Assigning
	 * either field later does not change it.
	 */
	protected String CurrentLib = DefaultLibName + "-" + last_lib_version;

	public native String NatLibVersion();
	public native int NatSetMaxInstances(int max_instances);

	public NatNativeAPI() {
		
	}

	public void LoaAndroidNatLib(){
		Log.e("JAVA", "Load last library");
		/* Load Lib */
		try {
			// On Android the name is mapped to a lib<name>.so file in the app's native library
			// path.
			System.loadLibrary(CurrentLib);
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.e("JAVA", "No " + CurrentLib + " found");
		}

	}
	
	public void LoaAndroidNatLib(String version) {
		Log.e("JAVA", "load library natnl version " + version);

		// a name without "-" carries no version, so the default library is loaded
		if (version.indexOf("-") == -1) {
			Log.e("JAVA", "No found library. Load last library");

			/* Load Lib */
			try {
				System.loadLibrary(CurrentLib);
			} catch (Exception | UnsatisfiedLinkError e) {
				Log.e("JAVA", "No " + CurrentLib + " found");
			}

		} else {
			Log.e("JAVA", "LoadLibrary: " + version);
			/* Load Lib */
			try {
				System.loadLibrary(version);
			} catch (Exception | UnsatisfiedLinkError e) {
				Log.e("JAVA", "No lib" + version + " found");
			}
		}

	}
	
	
	/**
	 * Loads a native library from the given path inside a privileged action.
	 * 
	 */
	public void LoadAppletLib(final String sLibPath) {
		try {
			// System.load needs an absolute file path, unlike loadLibrary. The inner catch handles
			// a failed load and the outer catch handles any exception raised by doPrivileged
			// itself. The action returns null because its result is not used.
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					try {
						System.load(sLibPath);
					} catch (Exception | UnsatisfiedLinkError e) {
						System.out.println("Unable to load " + sLibPath);
					}
					return null;
				}
			});
		} catch (Exception e) {
			System.out.println("Unable to load " + sLibPath);
		}

	}

	/**
	 * Initialize the NAT library with the given callback and settings.
	 */
	public native int NatLibInit(NatCallback Callback, NatConfig Settings);

	/**
	 * Each overload taking an instance_id differs from its sibling only by that trailing argument.
	 */
	public native int NatLibInit(NatCallback Callback, NatConfig Settings, String libversion);

	public native int NatHangupcall(int call_id);

	public native int NatHangupcall(int instance_id,int call_id);

	public native int NatMakeCall(CallInfo call_info);

	public native int NatMakeCall(String device_id, String remote_id,
			int call_id, int mailoxLen, SrvPort[] remote_ports);

	public native int NatMakeCall(String device_id, String remote_id, int call_id, int mailoxLen, SrvPort[] remote_ports, int instance_id);

	public native int NatDetectNatType(String stun_service);

	public native int NatDeinit();

	public native int NatRegDevice();

	public native int NatRegDevice(int instance_id);

	public native int NatUnRegDevice();

	public native int NatUnRegDevice(int instance_id);

	public native int NatDeinitAll();

	public native int NatPoolDump(int option);

	public native int NatSetCfg(NatConfig cfg);

	public native int NatUpdateCfg(NatConfig cfg);

	public native int NatUpdateCfg(NatConfig cfg, int instance_id);

	public native int NatDeinit(int instance_id);

	public native int NatReadTnlTransferSpeed(int tunnel_id, NatTransferSpeed spd);

	public native int NatReadTnlTransferSpeed(int tunnel_id, NatTransferSpeed spd, int instance_id);

	public native int NatAddUpnpMapping(String eExPortal, String eInPortal, String IPadd, String desc);

	public native int NatDelUpnpMapping(String ext_port, String protocol);

	public native int NatTunnelPort(int id,int in,int out, NatConfig device);

	public native int NatTunnelPort(int id,int in,int out, NatConfig device, int instance_id);

	public native int NatPoolDump(int pool_id, int instance_id);

}

/*
 * Decides whether the current Binder caller may use the service or a provider. checkPermission
 * picks a white list by request type. isCallerInWhiteList then looks up the calling uid's packages
 * in that list and compares each listed package's expected key with the SHA-1 of its signing
 * certificate, which getSHA1 computes. Both maps are filled once in the static initializer and
 * only read afterwards. The provider map holds every service entry plus one more package.
 */
package com.teltario.socialnetwork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class SecurityCheckManager {
	
	/**
	 * Pairs a package name with the upper-case hex SHA-1 its signing certificate must have; keys
	 * are compared as whole strings, so letter case matters.
	 */
	static class PermissionStruture{
		PermissionStruture(String packageName, String SHA1Key) {
			this.mPackageName = packageName;
			this.mSHA1Key = SHA1Key;
		}
		public String mPackageName = null;
		public String mSHA1Key = null;
		public int mPid = -1;
		public long mRegisterTime = -1;
	}
	private static final PermissionStruture SNM_PW_PERMISSION = new PermissionStruture(
			"com.teltario.server.snm", "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21");
	private static final PermissionStruture AZS_PW_PERMISSION = new PermissionStruture(
			"com.teltario.server.azs", "NONE");

	private static String sharedSHA1;
	private static String platformSHA1;
	private static String amaxSHA1;
	/**
	 * Service white list keyed by package name; each key equals the mPackageName of its value.
	 */
	private static final HashMap<String ,PermissionStruture> SHA_MAP = new HashMap<String, SecurityCheckManager.PermissionStruture>();
	private static final HashMap<String ,PermissionStruture> PR_SHA_MAP;
	static {
		platformSHA1 = null;
		sharedSHA1 = null;
		amaxSHA1 = null;
		
		// init white list.
		SHA_MAP.put("com.example.socialtest", new PermissionStruture("com.example.socialtest", "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21"));
		SHA_MAP.put("com.teltario.ephoto", new PermissionStruture("com.teltario.ephoto", "23ABE7BF4691A80DE7571A8CD69B9BB37854B010"));
		SHA_MAP.put("com.teltario.gallery", new PermissionStruture("com.teltario.gallery","23ABE7BF4691A80DE7571A8CD69B9BB37854B010"));
		SHA_MAP.put("com.teltario.story", new PermissionStruture("com.teltario.story", "CFCC45048B4D7BD907237281EF2E7946F9D60218"));
		SHA_MAP.put("com.teltario.socialnetwork.test", new PermissionStruture("com.teltario.socialnetwork.test", "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21"));
		SHA_MAP.put("com.teltario.pkgservice", new PermissionStruture("com.teltario.pkgservice", "E8F5234BA9C0B39E65E49958E76AC5351A753E61"));
		SHA_MAP.put("com.teltario.server.snm", new PermissionStruture("com.teltario.server.snm", "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21"));
		// The copy is made only after all service entries are in, so the provider list holds those
		// seven plus the azs package; the copy is shallow, sharing the same PermissionStruture
		// objects, and later puts to one map do not show in the other.
		PR_SHA_MAP = new HashMap<String,SecurityCheckManager.PermissionStruture>(SHA_MAP);
		PR_SHA_MAP.put("com.teltario.server.azs", AZS_PW_PERMISSION);
	}

	  public enum PermissionType {
	      ACCESS_SERVICE,
	      READ_PROVIDER,
	      WRITE_PROVIDER
	  }
 
	  /**
	   * Check permission
	   * @param context  - caller context
	   * @param type - check type
	   * @return whether the permission is granted
	   */
	  public static boolean checkPermission(Context context, PermissionType type){
		  boolean result = false;
		 
		  // A null type throws NullPointerException at this switch; READ and WRITE use the same
		  // provider list, so a caller granted one is granted the other.
		  switch (type) {
		  case ACCESS_SERVICE:
			  result = isCallerInWhiteList(context, SHA_MAP);
			  break;
		  case READ_PROVIDER:
			  result = isCallerInWhiteList(context, PR_SHA_MAP);
			  break;
		  case WRITE_PROVIDER:
			  result = isCallerInWhiteList(context, PR_SHA_MAP);
			  break;
		  default:
			  break;
		  }
		  return result;
	  }

	  /**
	   * A call from this program's own uid is let in; any other caller must run as a package of
	   * the white list whose signing certificate has the SHA-1 listed for it.
	   */
	  private static boolean isCallerInWhiteList(Context context, HashMap<String, PermissionStruture> whiteList) {
		  int uid = Binder.getCallingUid();
		  // Binder.getCallingUid returns this process's own uid when no incoming IPC call is being
		  // handled, so local calls pass without any signature check.
		  if (uid == Process.myUid()) {
			  return true;
		  }
		  PackageManager packageManager = context.getPackageManager();
		  // Several packages can share one uid; one listed package with a matching key is enough,
		  // and a null result means the uid has no known packages.
		  String[] packages = packageManager.getPackagesForUid(uid);
		  if (packages == null) {
			  return false;
		  }
		  for (String packageName : packages) {
			  PermissionStruture permission = whiteList.get(packageName);
			  // getSHA1 can return null; equals on the stored key then gives false, so a signature
			  // that cannot be read denies access rather than throwing.
			  if (permission != null && permission.mSHA1Key.equals(getSHA1(packageManager, packageName))) {
				  return true;
			  }
		  }
		  return false;
	  }

	  /** The SHA-1 of the package's first signing certificate in upper-case hex, or null. */
	  private static String getSHA1(PackageManager packageManager, String packageName) {
		  try {
			  Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			  if (signatures == null || signatures.length == 0) {
				  return null;
			  }
			  StringBuilder hex = new StringBuilder();
			  // Only the first certificate is hashed; SHA-1 yields 20 bytes, so the result is 40
			  // characters. %02X prints a signed byte as unsigned, e.g. -1 becomes "FF" and 10
			  // becomes "0A".
			  for (byte b : MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray())) {
				  hex.append(String.format("%02X", b));
			  }
			  return hex.toString();
		  } catch (PackageManager.NameNotFoundException e) {
			  return null;
		  } catch (NoSuchAlgorithmException e) {
			  return null;
		  }
	  }
}

// Stand-in for the Meishe video SDK (com.meicam.sdk), a vendor engine that no registry serves: a plain timeline
// model without decoding or rendering, with only the members the video editor calls.
package com.meicam.sdk;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Installs effect, theme and transition packages. Each needs its licence, and the stand-in verifies none: a package
 * is refused unless the engine itself was licensed (which nothing here can be).
 */
public class NvsAssetPackageManager {
    public static final int ASSET_PACKAGE_TYPE_VIDEOFX = 0;
    public static final int ASSET_PACKAGE_TYPE_VIDEOTRANSITION = 1;
    public static final int ASSET_PACKAGE_TYPE_THEME = 4;

    public static final int ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR = 0;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_NAME = 1;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED = 2;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_PERMISSION = 9;

    private final NvsStreamingContext mContext;
    private final Set<String> mInstalled = new HashSet<>();

    NvsAssetPackageManager(NvsStreamingContext context) {
        mContext = context;
    }

    public int installAssetPackage(String assetPackageFilePath, String licenseFilePath, int type, boolean synchronous,
            StringBuilder assetPackageId) {
        String path = assetPackageFilePath.startsWith("assets:/") ? null : assetPackageFilePath;
        if (path == null || !new File(path).isFile()) {
            return ASSET_PACKAGE_MANAGER_ERROR_NAME;
        }
        if (!mContext.isLicensed() || !NvsStreamingContext.licenseFileExists(mContext.mContext, licenseFilePath)) {
            return ASSET_PACKAGE_MANAGER_ERROR_PERMISSION;
        }
        String name = new File(path).getName();
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        assetPackageId.append(id);
        return mInstalled.add(id) ? ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR : ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED;
    }

    boolean isInstalled(String packageId) {
        return mInstalled.contains(packageId);
    }
}

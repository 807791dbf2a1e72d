/*
 * Holds one upload job: a local file path, its target folder and cloud type, a share flag, and an
 * integer state that the constructor sets to 0.
 */
package com.teltario.service.cloudstorage.autoupload;

public class UploadTask {
	private HcFolder mHcFolder;
	private String mFilePath;
	private String mCloudType;
	private int mState;
	private boolean isShare;

    public boolean isShare() {
        return isShare;
    }

    public void setShare(boolean isShare) {
        this.isShare = isShare;
    }

    public void setState(int state) {
		mState = state;
	}

	public UploadTask(HcFolder folder, String filepath,
			String cloudType) {
		setFilePath(filepath);
		setHcFolder(folder);
		setState(0);
		setCloudType(cloudType);
	}

	public HcFolder getHcFolder() {
		return mHcFolder;
	}

	public void setHcFolder(HcFolder hcFolder) {
		mHcFolder = hcFolder;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getCloudType() {
		return mCloudType;
	}

	public void setCloudType(String cloudType) {
		mCloudType = cloudType;
	}

	@Override
	public String toString() {
		// Only the cloud type string picks the format. The folder is read only in the second
		// branch, so the first branch works with a null folder, while mCloudType itself must be
		// non-null.
		if (mCloudType.equals("aucloud"))
			return "AuCloud AutoUpload Task , FilePath=" + mFilePath;
		else
			return "HomeCloud AutoUpload Task," + mHcFolder.toString()
					+ " , FilePath=" + mFilePath;
	}
}

package net.obmevia.aws.api.entity;

/**
 * The id of the file an upload made.
 */
public class FinishBinaryUploadResponse extends ApiResponse {
	private Long _fileId;

	public Long getFileId() {
		return _fileId;
	}

	public void setFileId(Long fileId) {
		_fileId = fileId;
	}
}

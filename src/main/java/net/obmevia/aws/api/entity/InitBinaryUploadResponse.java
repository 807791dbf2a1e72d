package net.obmevia.aws.api.entity;

/**
 * The transaction an upload goes on under, and the offset the server already holds of it.
 */
public class InitBinaryUploadResponse extends ApiResponse {
	private String _transactionId;
	private long _offset;
	private Long _fileId;

	public String getTransactionId() {
		return _transactionId;
	}

	public void setTransactionId(String transactionId) {
		_transactionId = transactionId;
	}

	/** The id of the file when the server already holds it whole (then no bytes need to go). */
	public Long getFileId() {
		return _fileId;
	}

	public void setFileId(Long fileId) {
		_fileId = fileId;
	}

	public long getOffSet() {
		return _offset;
	}

	public void setOffSet(long offset) {
		_offset = offset;
	}
}

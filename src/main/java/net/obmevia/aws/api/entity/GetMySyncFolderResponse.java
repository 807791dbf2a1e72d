package net.obmevia.aws.api.entity;

/**
 * The id of the account's MySyncFolder, the root the clients browse from.
 */
public class GetMySyncFolderResponse extends ApiResponse {
	private String _id;

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}
}

package net.obmevia.aws.api;

/**
 * What the WebStorage API calls need to know of the account and its servers: filled from the
 * account's token JSON or from the home cloud's token answer.
 */
public class ApiConfig {
    public String userid;
    public String password;
    public String token;
    public String ServiceGateway;
    public String infoRelay;
    public String webRelay;
    public String searchServer;
    public String currentFolderId;
    public String parentFolderId;
    public String parentName;
    public String folderName;
    public String mySyncFolderId;
    public String teamFolderId;
    public String teamAdmin;
    public String expireDate;
    public String packageDisplay;
    public String capacity;
    public String diskFreeSpace;

    @Override
    public String toString() {
        return "ApiConfig{userid=" + userid + ", ServiceGateway=" + ServiceGateway + ", infoRelay=" + infoRelay
                + ", webRelay=" + webRelay + ", searchServer=" + searchServer + ", currentFolderId="
                + currentFolderId + ", mySyncFolderId=" + mySyncFolderId + "}";
    }
}

/*
 * Carries the fields of a sign-in answer: a token, three server entries and a package display
 * text, next to the status from ApiResponse; every field stays null until its setter runs.
 */
package net.obmevia.aws.api.entity;

/**
 * The answer to a sign-in: the token and the servers of the account.
 */
public class AcquireTokenResponse extends ApiResponse {
    /**
     * A plain holder with no checks: the setters accept null or empty text as given.
     */
    private String token;
    private String inforelay;
    private String webrelay;
    private String searchserver;
    private String packageDisplay;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getInforelay() {
        return inforelay;
    }

    public void setInforelay(String inforelay) {
        this.inforelay = inforelay;
    }

    public String getWebrelay() {
        return webrelay;
    }

    public void setWebrelay(String webrelay) {
        this.webrelay = webrelay;
    }

    public String getSearchserver() {
        return searchserver;
    }

    public void setSearchserver(String searchserver) {
        this.searchserver = searchserver;
    }

    public String getPackageDisplay() {
        return packageDisplay;
    }

    public void setPackageDisplay(String packageDisplay) {
        this.packageDisplay = packageDisplay;
    }
}

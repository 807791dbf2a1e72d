/*
 * Login callback whose onLogin subclasses implement, with an optional integer type that defaults
 * to 0.
 */
package com.teltario.gallery.cloud;

public abstract class LoginListener {
    private int dataType;
    public LoginListener() {
    }
    public LoginListener(int type) {
    	dataType = type;
    }
    public int getType() {
        return dataType;
    }

    public abstract void onLogin();
    
}

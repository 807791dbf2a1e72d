/*
 * Abstract and empty, so subclasses must still implement both LoginListener callbacks.
 */
package com.teltario.socialnetwork.common;

public abstract class LoginResultInterface implements LoginListener {
}

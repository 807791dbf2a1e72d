/*
 * The two success and two fail signatures differ, so subclasses implement four callbacks.
 */
package com.teltario.socialnetwork.common;

public abstract class MultiLoginResult extends LoginResultInterface implements MultiLoginListener{
}

/*
 * Declares one shared constant, REMEMBER_ACCOUNT, set to null.
 */
package com.teltario.service.asuscloud;

public interface ConstantValue {

	public static final String REMEMBER_ACCOUNT = null;

}

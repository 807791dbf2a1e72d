/*
 * A bare pair of public string fields, an id and a name, with no behaviour.
 */
package com.teltario.socialnetwork.data;

public class SNSCategory {	
	public String id;
	public String name;
}

/*
 * Pairs an author with a place, both created eagerly so getPlace returns a non-null place unless a
 * subclass replaces it.
 */
package com.teltario.socialnetwork.data;

public class SNSCheckin {

	protected SNSUser mAuthor = new SNSUser();
	protected SNSPlace mPlace = new SNSPlace();

	public SNSPlace getPlace() {
		return mPlace;
	}
}

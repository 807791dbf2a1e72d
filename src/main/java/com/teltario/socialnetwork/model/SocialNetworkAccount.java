/*
 * Adds no members to SocialNetworkObject.
 */
package com.teltario.socialnetwork.model;

public class SocialNetworkAccount extends SocialNetworkObject {
}

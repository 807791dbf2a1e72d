/*
 * Keeps a named group with an id and an ordered, duplicate-free list of member ids, which
 * getMembers flattens into one string.
 */
package com.teltario.socialnetwork.data;

import java.util.ArrayList;
import java.util.List;

public class SNSFriendGroup {
	private String name;
	private String gid;
	private List<String> members;

	public SNSFriendGroup() {
		members = new ArrayList<String>();
	}

	public void setGroupName(String name) {
		this.name = name;
	}

	public String getGroupName() {
		return name;
	}

	public void setGroupId(String id) {
		gid = id;
	}

	public String getGroupId() {
		return gid;
	}

	/**
	 * The linear contains check keeps each id once, so adding the same id twice leaves a single
	 * entry.
	 */
	public void addMember(String id) {
		if (!members.contains(id))
			members.add(id);
	}

	/**
	 * Joins ids with semicolons and adds no trailing separator: members a, b and c give a;b;c, and
	 * an empty group gives an empty string.
	 */
	public String getMembers() {
		String ret = "";
		for (int i = 0; i < members.size(); i++) {
			if (i == 0) {
				ret += members.get(i);
			} else {
				ret += ";" + members.get(i);

			}
		}
		return ret;
	}
}

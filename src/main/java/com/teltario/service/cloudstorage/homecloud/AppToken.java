/*
 * Turns one "@@"-delimited string into an object that holds a device's identity, its tickets, a
 * password, a sign-on flag and three lists of server entries. The constructor is private, so parse
 * is the only way to get an instance. Every instance therefore keeps its source string, and equals
 * and hashCode compare that string alone. Callers should check isValid, because parse can return
 * an object whose fields were never set. toString prints only the flag and the three server lists.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

public class AppToken {
	
	/**
	 * Set true only when the long form reaches its password field, or when the string has exactly
	 * four fields.
	 */
	private boolean isValid;
	/**
	 * The raw input string; equality and hashing rest on it alone.
	 */
	private String token;
	
	private String serverAreaUrl;
	private String cusId;
	private String deviceId;
	
	private String deviceTicket;
	private String userTicket;
	private String password;
	private String ssoflag;
	private int sip_count;
	private int stun_count;
	private int turn_count;
	
	
	private String[] sip;
	private String[] stun;
	private String[] turn;
	
	public boolean isValid() {
		return isValid;
	}

	private AppToken(){
		isValid = false;
	}
	
	public String getCusId() {
		return cusId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceTicket() {
		return deviceTicket;
	}

	public String getUserTicket() {
		return userTicket;
	}

	public String getPassWord() {
		return password;
	}

	public String getSsoflag() {
		return ssoflag;
	}

	public int getSipCount() {
		return sip_count;
	}

	public int getStunCount() {
		return stun_count;
	}

	public int getTurnCount() {
		return turn_count;
	}

	public String[] getSip() {
		return sip;
	}

	public String[] getStun() {
		return stun;
	}

	public String[] getTurn() {
		return turn;
	}

	/**
	 * Returns null for a null or empty string, or when any step throws, such as a non-numeric
	 * count (NumberFormatException) or a negative count (NegativeArraySizeException).
	 */
	public static AppToken parse(String write_token){
		AppToken appToken = null;

		try {
			if (null != write_token && write_token.length() > 0) {
				appToken = new AppToken();
				appToken.token = write_token;
				String[] tokens = write_token.split("@@");
				Log.d("AppToken", "jdoe tokens.length:" + tokens.length);
				// Fields 5 to 7 hold the three list sizes, and the lists follow back to back from
				// index 8. With counts 2, 1 and 1, sip takes indices 8 and 9, stun takes 10, turn
				// takes 11, the password is at 12 and the flag at 13.
				if (tokens.length >= 9) {
					appToken.serverAreaUrl = tokens[0];
					appToken.cusId = tokens[1];
					appToken.deviceId = tokens[2];
					appToken.deviceTicket = tokens[3];
					appToken.userTicket = tokens[4];
					appToken.sip_count = Integer.parseInt(tokens[5]);
					appToken.stun_count = Integer.parseInt(tokens[6]);
					appToken.turn_count = Integer.parseInt(tokens[7]);
	
					int j = 0;
					appToken.sip = new String[appToken.sip_count];
					for (j = 0; j < appToken.sip_count; ++j) {
						// If the string runs out early, the loop stops and the remaining array
						// slots stay null, while the count still reports the full size.
						if (8 + j >= tokens.length) {
							break;
						}
						appToken.sip[j] = tokens[8 + j];
					}
	
					appToken.stun = new String[appToken.stun_count];
					for (j = 0; j < appToken.stun_count; ++j) {
						if ((8 + appToken.sip_count + j) >= tokens.length) {
							break;
						}
						appToken.stun[j] = tokens[8 + appToken.sip_count + j];
					}
	
					appToken.turn = new String[appToken.turn_count];
					for (j = 0; j < appToken.turn_count; ++j) {
						if (8 + appToken.sip_count + appToken.stun_count + j >= tokens.length) {
							break;
						}
	
						appToken.turn[j] = tokens[8 + appToken.sip_count + appToken.stun_count + j];
					}
	
					// Index just past the last turn entry, which is where the password sits.
					j = 8 + appToken.sip_count + appToken.stun_count + appToken.turn_count;
					if (j < tokens.length) {
						appToken.password = tokens[j];
						appToken.isValid = true;
					}
					
					// The flag is optional: if it is absent, ssoflag stays null and isValid is
					// unchanged.
					j++;
					Log.d("AppToken", "jdoe j:" + j + ", tokens.length:" + tokens.length);
					if (j < tokens.length) {
						appToken.ssoflag = tokens[j];
						Log.d("AppToken", "jdoe appToken.ssoflag:" + appToken.ssoflag);
					}
				} else if (tokens.length == 4) {
					appToken.isValid = true;
					appToken.ssoflag = tokens[tokens.length - 1];
					Log.d("AppToken", "jdoe tokens.length == 4 appToken.ssoflag:" + appToken.ssoflag);
				}
			}
		} catch (Exception e) {
			Log.e("AppToken", e.toString());
			// a token that fails to parse yields no result
			appToken = null;
		}

		return appToken;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (null == obj || !(obj instanceof AppToken))
			return false;

		return ((AppToken) obj).token.equals(this.token);
	}

	@Override
	public int hashCode() {
		return token.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("    ssoflag = " +  this.ssoflag + "\n");
		builder.append("    sip_count = " + this.sip_count + "\n");
		// Iterates the arrays themselves, so entries that parse left unfilled print as null.
		if(this.sip_count > 0)
		{
			for(String s : getSip())
			{
				builder.append("        sip = " + s + "\n");
			}
		}
		
		builder.append("    stun_count = " + this.stun_count + "\n");
		if(this.stun_count > 0)
		{
			for(String s : getStun())
			{
				builder.append("        stun = " + s + "\n");
			}
		}
		
		builder.append("    turn_count = " + this.turn_count + "\n");
		if(this.turn_count > 0)
		{
			for(String s : getTurn())
			{
				builder.append("        turn = " + s + "\n");
			}
		}
		
		return builder.toString();
	}
}

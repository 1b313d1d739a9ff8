package com.cyvelin.max.interfaces;

/**
 * Implemented by the activity hosting PremiumIptvFragment: signs in to the IPTV app.
 */
public interface IPTV_Login {
	void login();
}

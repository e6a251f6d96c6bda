package com.valdafen.utils.upgrade;

public class UpgradeServerConstants {
	/** Where UpgradeServerManager posts its version queries. */
	public static final String SERVER_URL = "https://upgrade.example/interface/upgrade.jsp";
}

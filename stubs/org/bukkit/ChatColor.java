// Stand-in for the Bukkit API, which no registry here serves: only the colour the plug-in uses.
package org.bukkit;

public enum ChatColor {
	GREEN("§a");

	private final String code;

	ChatColor(String code){
		this.code = code;
	}

	@Override
	public String toString(){
		return code;
	}
}

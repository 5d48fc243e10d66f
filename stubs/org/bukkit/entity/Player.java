// Stand-in for the Bukkit API, which no registry here serves: a player holds the permissions granted to them, and an op every permission besides.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final Server server;
	private final String name;
	private final List<String> permissions;
	private boolean op;

	public Player(Server server, String name, boolean op, List<String> permissions){
		this.server = server;
		this.name = name;
		this.op = op;
		this.permissions = permissions;
	}

	public String getName(){
		return name;
	}

	// An offline-mode id: the same name gives the same id at every join.
	public UUID getUniqueId(){
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isOp(){
		return op;
	}

	public void setOp(boolean op){
		this.op = op;
	}

	public boolean hasPermission(String permission){
		return permissions.contains(permission) || op;
	}

	public Server getServer(){
		return server;
	}
}

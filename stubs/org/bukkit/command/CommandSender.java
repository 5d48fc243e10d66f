// Stand-in for the Bukkit API, which no registry here serves: whoever runs a command; what it is sent is printed with its name.
package org.bukkit.command;

public interface CommandSender {

	String getName();

	boolean hasPermission(String permission);

	default void sendMessage(String message){
		System.out.println("[" + getName() + "] " + message);
	}
}

// Stand-in for the Bukkit API, which no registry here serves: handlers are called in this order.
package org.bukkit.event;

public enum EventPriority {
	NORMAL, MONITOR
}

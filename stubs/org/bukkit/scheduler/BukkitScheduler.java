// Stand-in for the Bukkit API, which no registry here serves: runs tasks on the server's thread once their ticks (20 a second) have passed.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
	private long currentTick;

	public void runTaskLater(JavaPlugin plugin, Runnable task, long delay){
		tasks.put(task, currentTick + delay);
	}

	// Advances one tick and runs the tasks that are due; an exception from one is printed.
	public void tick(){
		currentTick++;
		List<Runnable> due = new ArrayList<>();
		tasks.forEach((task, tick) -> {
			if (tick <= currentTick) {
				due.add(task);
			}
		});
		for (Runnable task : due) {
			tasks.remove(task);
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}

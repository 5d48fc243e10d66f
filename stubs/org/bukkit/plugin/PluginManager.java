// Stand-in for the Bukkit API, which no registry here serves: enables and disables plug-ins and calls their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private record Handler(EventPriority priority, Listener listener, Method method) {
	}

	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();

	public void enablePlugin(JavaPlugin plugin){
		plugins.add(plugin);
		plugin.onEnable();
	}

	// onDisable is called once, even when it disables its own plug-in again.
	public void disablePlugin(JavaPlugin plugin){
		if (plugins.remove(plugin)) {
			plugin.onDisable();
		}
	}

	public void disablePlugins(){
		for (JavaPlugin plugin : new ArrayList<>(plugins)) {
			disablePlugin(plugin);
		}
	}

	public void registerEvents(Listener listener, JavaPlugin plugin){
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterCount() == 1) {
				handlers.add(new Handler(annotation.priority(), listener, method));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	// An exception from a handler is printed, and the other handlers still run.
	public void callEvent(Object event){
		for (Handler handler : handlers) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

// Stand-in for a Bukkit server and its API, which no registry here serves: not a Minecraft server.
// It loads the plug-ins whose plugin.yml lies on the class path, runs their commands, lets players
// join and runs the scheduled tasks; main() reads the console's lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = new CommandSender() {
		public String getName(){
			return "CONSOLE";
		}

		public boolean hasPermission(String permission){
			return true;
		}
	};

	public Server(File folder) throws Exception {
		// Unlike Bukkit, which loads plug-in jars from the plugins folder, this stub creates the
		// main class named in each plugin.yml on the class path and enables it at once. The folder
		// only sets where each plug-in's data lies.
		for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
			YamlConfiguration description;
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				description = YamlConfiguration.loadConfiguration(reader);
			}
			JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
			String name = description.getString("name");
			plugin.init(this, new File(folder, "plugins/" + name), name);
			for (String commandName : description.getConfigurationSection("commands").getKeys(false)) {
				Command command = new Command(commandName, description.getString("commands." + commandName + ".usage"), plugin);
				commands.put(commandName, command);
				for (String alias : description.getStringList("commands." + commandName + ".aliases")) {
					commands.put(alias, command);
				}
			}
			pluginManager.enablePlugin(plugin);
		}
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public BukkitScheduler getScheduler(){
		return scheduler;
	}

	public CommandSender getConsoleSender(){
		return console;
	}

	// A plug-in's command goes to its onCommand, and its usage is sent when that returns false.
	// Any other line is a command of the game itself, which the stand-in only prints.
	public boolean dispatchCommand(CommandSender sender, String line){
		String[] words = line.trim().split(" +");
		String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
		Command command = commands.get(label.toLowerCase(Locale.ROOT));
		if (command == null) {
			System.out.println(sender.getName() + " ran: " + line.trim());
			return true;
		}
		try {
			if (!command.getPlugin().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
				for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (RuntimeException e) {
			// Unlike Bukkit's command map, which wraps an exception from a command in a
			// CommandException and throws it, this stub prints the stack trace and still returns
			// true.
			e.printStackTrace();
		}
		return true;
	}

	public Player join(String name, boolean op, String... permissions){
		Player player = new Player(this, name, op, List.of(permissions));
		players.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
		return player;
	}

	// Lines: "join <name> [op] [permission ...]", "as <name> <command line>", "stop", or a console command.
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args.length > 0 ? args[0] : "."));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			} finally {
				lines.add("stop");
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line == null) {
				server.getScheduler().tick();
				continue;
			}
			String[] words = line.trim().split(" +");
			if (words[0].equals("stop")) {
				break;
			} else if (words[0].equals("join") && words.length > 1) {
				boolean op = words.length > 2 && words[2].equals("op");
				server.join(words[1], op, Arrays.copyOfRange(words, op ? 3 : 2, words.length));
			} else if (words[0].equals("as") && words.length > 2) {
				Player player = server.players.get(words[1]);
				if (player == null) {
					System.out.println(words[1] + " has not joined");
				} else {
					server.dispatchCommand(player, line.trim().split(" +", 3)[2]);
				}
			} else if (!line.isBlank()) {
				server.dispatchCommand(server.getConsoleSender(), line);
			}
		}
		server.pluginManager.disablePlugins();
	}
}

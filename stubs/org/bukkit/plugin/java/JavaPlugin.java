// Stand-in for the Bukkit API, which no registry here serves: a plug-in's base class; its config.yml lies in its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {

	private Server server;
	private File configFile;
	private Logger logger;
	private FileConfiguration config;

	public void init(Server server, File dataFolder, String name){
		this.server = server;
		this.configFile = new File(dataFolder, "config.yml");
		this.logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record){
				// With no source class, the line names the logger: the plug-in.
				record.setSourceClassName(null);
				super.log(record);
			}
		};
		logger.setParent(Logger.getLogger(""));
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public Server getServer(){
		return server;
	}

	public Logger getLogger(){
		return logger;
	}

	public FileConfiguration getConfig(){
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig(){
		// Unlike Bukkit, which also takes defaults from the plug-in's bundled config.yml, this
		// stub reads only the file on disk.
		config = new FileConfiguration(configFile.exists() ? YamlConfiguration.loadConfiguration(configFile) : new YamlConfiguration());
	}

	public void saveConfig(){
		configFile.getParentFile().mkdirs();
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save " + configFile, e);
		}
	}
}

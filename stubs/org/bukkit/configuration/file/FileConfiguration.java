// Stand-in for the Bukkit API, which no registry here serves: hands each call on to org.bspfsystems:yamlconfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;

public class FileConfiguration {

	private final YamlConfiguration yaml;

	public FileConfiguration(YamlConfiguration yaml){
		this.yaml = yaml;
	}

	public int getInt(String path){
		return yaml.getInt(path);
	}

	public boolean getBoolean(String path){
		return yaml.getBoolean(path);
	}

	public List<String> getStringList(String path){
		return yaml.getStringList(path);
	}

	public ConfigurationSection getConfigurationSection(String path){
		return yaml.getConfigurationSection(path);
	}

	// A null value deletes the key.
	public void set(String path, Object value){
		yaml.set(path, value);
	}

	public void addDefault(String path, Object value){
		yaml.addDefault(path, value);
	}

	public Options options(){
		return new Options();
	}

	public void save(File file) throws IOException {
		yaml.save(file);
	}

	public class Options {
		// With copyDefaults, the defaults that the file lacks are saved with it.
		public Options copyDefaults(boolean value){
			yaml.getOptions().setCopyDefaults(value);
			return this;
		}
	}
}

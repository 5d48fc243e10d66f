package me.syneza.logincommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin that runs console commands for players on join, chosen by group permissions and limited
 * by a per-player cooldown.
 */
public class Main extends JavaPlugin implements Listener{
	
	//how to update the config file format:
	// 1. increase MOST_RECENT_CONFIG_VERSION to match whatever we make the config.yml's configversion in the next if statement
	// 2. add an if configversion==__ statement just like the previous ones. On that statement, do all the config.set() changes you need.
	// 3. set config version to the new value
	
	static final int MOST_RECENT_CONFIG_VERSION = 2;
	static final List<String> rootCommandAliases = new ArrayList<String>();

	
	static final String PATH_TO_EXECUTION_DELAY_IN_CONFIG = "execution delay (sec)";
	static final String PATH_TO_LOGIN_COOLDOWN_IN_CONFIG = "login cooldown (min)";
	static final String PATH_TO_CONFIG_VERSION_IN_CONFIG = "configversion (don't change)";
	static final String PATH_TO_COMMAND_GROUPS_IN_CONFIG = "config";
	static final String PATH_TO_TIMESTAMPS_IN_CONFIG = "timestamps (auto generated)";
	static final String PATH_TO_OPS_EXEMPT_SETTING_IN_CONFIG = "ops exempt";
	
	static final String PLUGIN_ADMIN_PERMISSION = "logincommand.admin";
	static final String EXEMPT_PERMISSION = "";
	static final String GROUP_PERMISSION_PREFIX = "";
	

	public String group;
	public String command;
	
	

	@Override
	public void onEnable(){
		
		// Order matters, because the help text prints the first alias.
		rootCommandAliases.add("logincommand");
		rootCommandAliases.add("lc");
		rootCommandAliases.add("lic");
		
		// Defaults go in before the upgrade check. copyDefaults only fills absent keys, so a new
		// file gets MOST_RECENT_CONFIG_VERSION and skips the upgrade, while an existing file keeps
		// its stored version, e.g. 1, and is upgraded.
		addMissingDefaultsToConfigurationFile();
		updateConfigurationFileFormatIfNeeded();
		loadConfigurationFile();
		

		getServer().getPluginManager().registerEvents(this, this);
	}
	
	private void loadConfigurationFile(){
		
		reloadConfig();
		
	}
	
	private void updateConfigurationFileFormatIfNeeded(){
		
		int configversion = getConfig().getInt(PATH_TO_CONFIG_VERSION_IN_CONFIG);
		
		if (configversion == 1) {
			getLogger().info("Updating config...");
			
			//This block of code will run when upgrading from v1 to v2 of the config file (which added the "ops exempt" option)
			
			getConfig().set(PATH_TO_CONFIG_VERSION_IN_CONFIG, 2);
			// copyDefaults below writes this key only if the file lacks it, so an existing value
			// is kept.
			getConfig().addDefault(PATH_TO_OPS_EXEMPT_SETTING_IN_CONFIG, true);
			getConfig().options().copyDefaults(true);
			saveConfig();
			
			getLogger().info("Config updated.");
		}
		
	}
	
	private void addMissingDefaultsToConfigurationFile(){

		getLogger().info("Generating config file...");

		//write default config.yml file

		getConfig().addDefault(PATH_TO_EXECUTION_DELAY_IN_CONFIG, 1);
		getConfig().addDefault(PATH_TO_LOGIN_COOLDOWN_IN_CONFIG, 60);
		getConfig().addDefault(PATH_TO_COMMAND_GROUPS_IN_CONFIG, new ArrayList<String>());
		getConfig().addDefault(PATH_TO_CONFIG_VERSION_IN_CONFIG, MOST_RECENT_CONFIG_VERSION);
		getConfig().addDefault(PATH_TO_TIMESTAMPS_IN_CONFIG, new ArrayList<String>());
		getConfig().addDefault(PATH_TO_OPS_EXEMPT_SETTING_IN_CONFIG, true);

		getConfig().options().copyDefaults(true);
		saveConfig();

		getLogger().info("Config created.");

	}

	@Override
	public void onDisable(){
		getServer().getPluginManager().disablePlugin(this);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		// Misuse returns false, which Bukkit answers with the usage text from the plugin
		// description.
		if((!sender.hasPermission(PLUGIN_ADMIN_PERMISSION))||(!rootCommandAliases.contains(cmd.getName()))||(args.length==0)){ //user did not enter correct root command, or lacks permission, or did not enter a proceeding command
			printCommandHelpToCommandSender(sender);
			return false;
		}
		else {//initial command entered correctly, now check to make sure they are entering some kind of subcommand

			//reload command:
			if(args[0].equalsIgnoreCase("reload")){ //checks if the first argument is the word "reload"
				if(args.length!=1){ //checks if the reload command was entered correctly
					printCommandHelpToCommandSender(sender);
					return false;
				}
				else {//reload command entered correctly

					reloadConfig();
					sender.sendMessage(ChatColor.GREEN + "The configuration has been reloaded"); //send default message
					return true;
				}
			}

			//add command:
			if(args[0].equalsIgnoreCase("add")){ //checks if the first argument is the word "add"
				// Needs a group and at least one command word.
				if(args.length<3){ //checks if the add command was entered correctly
					printCommandHelpToCommandSender(sender);
					return false;
				}
				else {
					//add command entered correctly
					FileConfiguration config = getConfig(); //store the internal configuration in a variable

					group = args[1]; //save the second arg as "group"
					command = args[2]; //save the third arg as "command"
					StringBuilder arglist = new StringBuilder();

					// The command is args[2] onward joined by single spaces. "add vip give
					// %name_of_player% diamond" stores "give %name_of_player% diamond" under vip.
					for (int i = 2; i < args.length; i++) { //for the command string
						if (i != 2) { //don't add a space for the first arg
							arglist.append(' '); //add a space to the string builder
						}
						arglist.append(args[i]); //append(appends) the current arg to the stringbuilder
					}

					String commandargs = arglist.toString(); //output from stringbuilder

					//add the command to the config file

					List<String> commandListOfGroup = this.getConfig().getStringList(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group);
					commandListOfGroup.add(commandargs);

					this.getConfig().set(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group, commandListOfGroup);
					config.options().copyDefaults(true); //overlay the new config file on the old one
					this.saveConfig(); //write the overlaid files to disk

					sender.sendMessage(ChatColor.GREEN + "Command '" + commandargs + "' added to group: " + group);
					return true;
					//end add command

				}
			}

			//remove command command:
			if(args[0].equalsIgnoreCase("remove")){ //Checks if the first argument is the word "remove"
				if(args.length<3){ //checks if the remove command was entered correctly
					printCommandHelpToCommandSender(sender);
				}
				else {
					//remove command entered correctly

					FileConfiguration config = getConfig(); //store the internal configuration in a variable

					group = args[1]; //save the second arg as "group"
					command = args[2]; //save the third arg as "command"
					StringBuilder arglist = new StringBuilder();

					for (int i = 2; i < args.length; i++) { //for the command string
						if (i != 2) { //don't add a space for the first arg
							arglist.append(' '); //add a space to the string builder
						}
						arglist.append(args[i]); //append(appends) the current arg to the stringbuilder
					}

					String commandargs = arglist.toString(); //output from stringbuilder

					List<String> commandListOfGroup = this.getConfig().getStringList(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group);
					// Matching is exact on the space-joined string, so case and spacing must match
					// the stored entry.
					if(commandListOfGroup.contains(commandargs)){ //the command exists in the selected group
						commandListOfGroup.remove(commandargs);
						this.getConfig().set(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group, commandListOfGroup);
						if(this.getConfig().getStringList(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group).isEmpty()){ //if the group is now empty, remove it
							// Setting null deletes the group key.
							this.getConfig().set(PATH_TO_COMMAND_GROUPS_IN_CONFIG + "." + group, null);
						}
						config.options().copyDefaults(true); //overlay the new config file on the old one
						this.saveConfig(); //write the overlaid files to disk

						sender.sendMessage(ChatColor.GREEN + "Command removed from group " + group); //send message
					}
					else { //the selected group does not exist, or the selected command does not exist for that group
						sender.sendMessage(ChatColor.GREEN + "No such command exists for that group"); //send message
					}
					return true;
					//end remove command

				}
			}
		}
		return false;
	}

	public void printCommandHelpToCommandSender(CommandSender sender){
		// §a is the green color code.
		sender.sendMessage("§aLoginCommand help:");
		sender.sendMessage("/" + rootCommandAliases.get(0) + " reload");
		sender.sendMessage("/" + rootCommandAliases.get(0) + " add <group> <command>");
		sender.sendMessage("/" + rootCommandAliases.get(0) + " remove <group> <command>");
	}

	/**
	 * MONITOR runs after every other handler. This handler only schedules work and does not change
	 * the event.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onLogin(PlayerJoinEvent event){
		//NOTE: these nested loops run on the main server thread, which can affect performance if the server is slow

		if(this.getConfig().getConfigurationSection(PATH_TO_COMMAND_GROUPS_IN_CONFIG) != null){ //checks if any commands exist in the groups config section
			// Bukkit counts 20 ticks per second, so the default delay of 1 second waits 20 ticks.
			this.getServer().getScheduler().runTaskLater(this, new Runnable() {
				public void run() {

					//non-running op player check:
					if(Main.this.getConfig().getBoolean(PATH_TO_OPS_EXEMPT_SETTING_IN_CONFIG)){ //If ops are exempt from the command execution

						// With ops exempt enabled, ops return here and never reach the op toggle
						// below.
						if (event.getPlayer().isOp()) {
							return;
						}

					}


					//running op player check:
					if(event.getPlayer().isOp()){

						//deop player so the exempt permission is checked without op
						event.getPlayer().setOp(false);

						// Op is removed first so that only an explicit grant of the exempt
						// permission counts, not the implicit grant op gives. Op is restored on
						// both branches.
						if(event.getPlayer().hasPermission("logincommand.exempt")){
							//give op again
							event.getPlayer().setOp(true);
							return;

						}
						else{//operator is not exempt
							//re-give operator
							event.getPlayer().setOp(true);
						}

					}
					else{//player is not op
						if(event.getPlayer().hasPermission("logincommand.exempt")){//player is exempt
							return;

						}
					}




					// Read once per join, before any group writes a new stamp, so every group and
					// command is checked against the same value.
					Integer lasttime = Main.this.getConfig().getInt(PATH_TO_TIMESTAMPS_IN_CONFIG + "." + event.getPlayer().getUniqueId().toString()); //get the time the command was last executed on the player, or 0 if there wasn't one

					// getKeys(false) returns only the direct group names, not nested keys.
					for (String agroup : Main.this.getConfig().getConfigurationSection(PATH_TO_COMMAND_GROUPS_IN_CONFIG).getKeys(false)) { //for each group in the section

						if(event.getPlayer().hasPermission("logincommand.group." + agroup)){ //if the player has permission for that group

							// Whole minutes since the epoch, to match the cooldown, which is also
							// in minutes.
							Integer timestamp = (int) (System.currentTimeMillis() / 1000L / 60L); //get the current time in minutes

							// getStringList gives an empty list for a missing or non-list key, so
							// the loop then runs zero times.
							for(String acommand: Main.this.getConfig().getConfigurationSection(PATH_TO_COMMAND_GROUPS_IN_CONFIG).getStringList(agroup)){ //foreach command in the group

								if(acommand == null){
									continue;
								}

								//add each command to the server that is a part of the group
								String modcommand = acommand.replaceAll("(?iu)%name_of_player%", event.getPlayer().getName()); //replaces the "%name_of_player%" phrase (ignoring case) with the actual player name

								// lasttime is 0 when no stamp exists, so a first login always
								// passes. Example: cooldown 60, last 1000, now 1050 gives 1060 >
								// 1050, so the command is skipped; at 1060 it runs.
								if (lasttime + Main.this.getConfig().getInt(PATH_TO_LOGIN_COOLDOWN_IN_CONFIG) > timestamp) { //the user has logged in within the cooldown period and the command won't be executed
									continue;
								}

								//login cooldown period has expired, execute command on the player
								//write timestamp
								Main.this.getConfig().set(PATH_TO_TIMESTAMPS_IN_CONFIG + "." + event.getPlayer().getUniqueId().toString(), timestamp); //set a timestamp before executing the command
								Main.this.getConfig().options().copyDefaults(true);
								Main.this.saveConfig();
								//execute
								event.getPlayer().getServer().dispatchCommand(Main.this.getServer().getConsoleSender(), modcommand); //run the commands on the player

							}
						}
					}
				}
			}, 20*getConfig().getInt(PATH_TO_EXECUTION_DELAY_IN_CONFIG) //ticks delay (timed in seconds)
					);
		}
	}


}//end of class

package me.syneza.logincommand;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server, which loads the plug-in from plugin.yml and enables it. */
class MainTest {

	/**
	 * The trailing dot is the YAML path separator, so TIMESTAMPS + id addresses one player's
	 * entry.
	 */
	static final String TIMESTAMPS = "timestamps (auto generated).";

	@TempDir
	File folder;
	Server server;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream originalOut = System.out;

	@BeforeEach
	void start() throws Exception {
		// UTF-8 on both ends keeps the § colour codes intact when output() decodes the buffer.
		System.setOut(new PrintStream(out, true, UTF_8));
		// Built after the redirect, so output printed while the plug-in is enabled is captured as
		// well.
		server = new Server(folder);
	}

	@AfterEach
	void restoreOutput(){
		System.setOut(originalOut);
	}

	File configFile(){
		// Matches the stub's data folder: "plugins/" plus the name from plugin.yml, then
		// config.yml.
		return new File(folder, "plugins/LoginCommand/config.yml");
	}

	YamlConfiguration config(){
		// Reads from disk on every call, so assertions see what the plug-in last saved.
		return YamlConfiguration.loadConfiguration(configFile());
	}

	/**
	 * The tests follow this with "lc reload" or a new Server so that the plug-in reads the change.
	 */
	void edit(String path, Object value) throws IOException {
		YamlConfiguration config = config();
		config.set(path, value);
		config.save(configFile());
	}

	/** What was printed since the last call. */
	String output(){
		String printed = out.toString(UTF_8);
		// Clearing the buffer means the next call returns only newer lines.
		out.reset();
		return printed;
	}

	void console(String line){
		server.dispatchCommand(server.getConsoleSender(), line);
	}

	void ticks(int count){
		for (int i = 0; i < count; i++) {
			// A tick is 1/20 s, so ticks(20) covers the default one-second delay.
			server.getScheduler().tick();
		}
	}

	@Test
	void enableOnNewFolderWritesDefaults() throws Exception {
		YamlConfiguration config = config();
		assertEquals(1, config.getInt("execution delay (sec)"));
		assertEquals(60, config.getInt("login cooldown (min)"));
		assertEquals(List.of(), config.getList("config"));
		assertEquals(2, config.getInt("configversion (don't change)"));
		assertEquals(List.of(), config.getList("timestamps (auto generated)"));
		assertEquals(true, config.get("ops exempt"));
	}

	@Test
	void enableUpgradesVersionOneConfigAndRunsJoinsOnIt() throws Exception {
		// Replaces the defaults written by start() with a version-1 file that lacks "ops exempt",
		// then enables a second server on the same folder.
		Files.writeString(configFile().toPath(), "configversion (don't change): 1\nlogin cooldown (min): 5\nconfig:\n  vip:\n  - say hi\n");
		server = new Server(folder);
		YamlConfiguration config = config();
		assertEquals(2, config.getInt("configversion (don't change)"));
		assertEquals(true, config.get("ops exempt"));
		// The cooldown from the old file survives the upgrade.
		assertEquals(5, config.getInt("login cooldown (min)"));

		server.join("Steve", false, "logincommand.group.vip");
		ticks(20);
		// "say" is no plug-in command, so the stub prints "CONSOLE ran:": the marker for commands
		// the plug-in ran.
		assertTrue(output().contains("CONSOLE ran: say hi"));
	}

	@Test
	void addAppendsCommandToGroup() throws Exception {
		console("lc add vip give %name_of_player% diamond");
		assertTrue(output().contains("[CONSOLE] §aCommand 'give %name_of_player% diamond' added to group: vip"));
		// The stub lower-cases the label, so "LIC" finds an alias.
		console("LIC add vip say hi");
		assertEquals(List.of("give %name_of_player% diamond", "say hi"), config().getStringList("config.vip"));

		// Without any command text the line is malformed: help is shown and the list keeps its two
		// entries.
		console("lc add vip");
		assertTrue(output().contains("LoginCommand help:"));
		assertEquals(2, config().getStringList("config.vip").size());
	}

	@Test
	void removeDeletesOnlyAnExistingCommand() throws Exception {
		console("lc add vip give %name_of_player% diamond");
		console("lc add vip say hi");
		output();
		// The leading slash is stripped from the label.
		console("/logincommand remove vip say hi");
		assertTrue(output().contains("§aCommand removed from group vip"));
		assertEquals(List.of("give %name_of_player% diamond"), config().getStringList("config.vip"));

		// The same command a second time is no longer there.
		console("lc remove vip say hi");
		assertTrue(output().contains("No such command exists for that group"));
	}

	@Test
	void reloadUsesWhatTheFileHolds() throws Exception {
		// Two seconds are 40 ticks, so nothing has run after 20 ticks and the command runs after
		// 40.
		edit("execution delay (sec)", 2);
		console("lc reload");
		assertTrue(output().contains("[CONSOLE] §aThe configuration has been reloaded"));
		console("lc add vip say hi");
		server.join("Steve", false, "logincommand.group.vip");
		ticks(20);
		assertFalse(output().contains("ran:"));
		ticks(20);
		assertTrue(output().contains("CONSOLE ran: say hi"));
	}

	@Test
	void senderWithoutAdminOrWithMalformedCommandGetsHelp() throws Exception {
		// Alex holds only a group permission, so the help is sent to Alex and nothing is added.
		Player player = server.join("Alex", false, "logincommand.group.vip");
		server.dispatchCommand(player, "lc add vip say hi");
		String printed = output();
		assertTrue(printed.contains("[Alex] §aLoginCommand help:"));
		assertTrue(printed.contains("[Alex] /lc reload | add"));
		assertFalse(printed.contains("reloaded"));
		assertEquals(List.of(), config().getList("config"));

		// A bare label and a reload with an extra word both give the usage.
		console("lc");
		console("lc reload now");
		printed = output();
		assertTrue(printed.contains("[CONSOLE] /logincommand remove <group> <command>"));
		assertFalse(printed.contains("reloaded"));
	}

	@Test
	void joinRunsGroupCommandsAfterTheDelayOncePerCooldown() throws Exception {
		// The placeholder matches regardless of case and becomes "Steve".
		console("lc add vip give %Name_Of_Player% diamond");
		console("lc add vip say hi");
		output();

		String id = server.join("Steve", false, "logincommand.group.vip").getUniqueId().toString();
		// 19 ticks is one short of the 20-tick delay.
		ticks(19);
		assertFalse(output().contains("ran:"));
		ticks(1);
		String printed = output();
		assertTrue(printed.contains("CONSOLE ran: give Steve diamond"));
		assertTrue(printed.contains("CONSOLE ran: say hi"));
		// The stamp counts minutes since the epoch; a difference of up to one allows for a minute
		// boundary.
		long stamp = config().getLong(TIMESTAMPS + id);
		assertTrue(Math.abs(System.currentTimeMillis() / 60000L - stamp) <= 1);

		// A second join within the 60-minute cooldown runs nothing.
		server.join("Steve", false, "logincommand.group.vip");
		ticks(20);
		assertFalse(output().contains("ran:"));

		// Moving the stamp back 60 minutes puts it at or past the cooldown, so the next join runs
		// the commands again.
		edit(TIMESTAMPS + id, stamp - 60);
		console("lc reload");
		server.join("Steve", false, "logincommand.group.vip");
		ticks(20);
		assertTrue(output().contains("CONSOLE ran: give Steve diamond"));

		console("lc add staff say hey");
		// A player in two groups gets the commands of both.
		server.join("Alex", false, "logincommand.group.vip", "logincommand.group.staff");
		ticks(20);
		printed = output();
		assertTrue(printed.contains("CONSOLE ran: give Alex diamond"));
		assertTrue(printed.contains("CONSOLE ran: say hey"));
	}

	@Test
	void exemptPlayersAndPlayersWithoutGroupGetNothing() throws Exception {
		console("lc add vip say hi");
		// Op is exempt by default, Alex by permission, and Bob's group has no commands.
		server.join("Op", true);
		server.join("Alex", false, "logincommand.exempt", "logincommand.group.vip");
		server.join("Bob", false, "logincommand.group.staff");
		ticks(20);
		assertFalse(output().contains("ran:"));

		edit("ops exempt", false);
		console("lc reload");
		// Admin is exempted by permission; the stub grants ops every permission anyway.
		Player exemptOp = server.join("Admin", true, "logincommand.exempt");
		server.join("Op", true);
		ticks(20);
		assertTrue(exemptOp.isOp());
		String printed = output();
		// The -1 limit keeps the trailing empty piece, so pieces minus one counts each occurrence:
		// only Op's.
		assertEquals(1, printed.split("CONSOLE ran: say hi", -1).length - 1);
	}
}

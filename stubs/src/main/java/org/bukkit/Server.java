// Stand-in for a Minecraft server, which cannot be had here: it loads plugin jars from plugins/ as a
// server does, passes them events and commands, and reads console lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File pluginsFolder;
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private PluginManager pluginManager = new PluginManager(this);
	private final List<Player> online = new ArrayList<>();
	private final List<URL> sources = new ArrayList<>();
	// Each command declared in a plugin.yml, by its declared name, with the plugin that handles it
	private final Map<String, JavaPlugin> commands = new LinkedHashMap<>();
	public final CommandSender console = this::show;

	public Server(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				show("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** A copy, so that a plugin may kick players while it walks through them. */
	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<>(online);
	}

	public Player getPlayer(String name) {
		for (Player player : online) {
			if (player.getName().equalsIgnoreCase(name))
				return player;
		}
		return null;
	}

	public void show(String line) {
		out.println(line);
	}

	/** Loads the plugin in a jar or folder through its plugin.yml, with a class loader of its own, and enables it. */
	@SuppressWarnings("unchecked")
	public void load(URL source) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { source }, Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(pluginsFolder, name));
		Map<String, Object> declared = (Map<String, Object>) description.get("commands");
		if (declared != null) {
			for (String command : declared.keySet())
				commands.put(command, plugin);
		}
		if (!sources.contains(source))
			sources.add(source);
		logger.info("Enabling " + name + " v" + description.get("version"));
		plugin.onEnable();
	}

	/** A fresh instance of each plugin, from a fresh class loader, enabled with the players still online. */
	public void reload() throws Exception {
		pluginManager = new PluginManager(this);
		commands.clear();
		for (URL source : sources)
			load(source);
	}

	public Player join(String name, UUID uuid, String host, String... permissions) {
		Player player = new Player(this, name, uuid, host, new HashSet<>(Arrays.asList(permissions)));
		online.add(player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
		pluginManager.callEvent(event);
		if (event.getJoinMessage() != null)
			show(event.getJoinMessage());
		return player;
	}

	/** A null leaveMessage shows none. */
	public void quit(Player player, String leaveMessage) {
		pluginManager.callEvent(new PlayerQuitEvent(player));
		online.remove(player);
		if (leaveMessage != null)
			show(leaveMessage);
	}

	/** Passes a command line to the plugin that declares its command. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().replaceFirst("^/", "").split(" +");
		for (Map.Entry<String, JavaPlugin> entry : commands.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(words[0])) {
				if (!entry.getValue().onCommand(sender, new Command(entry.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length)))
					sender.sendMessage("Usage: /" + entry.getKey());
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	/** Runs one console line; false for stop. */
	public boolean line(String line) throws Exception {
		String[] words = line.trim().split(" +");
		switch (words[0]) {
		case "":
			break;
		case "stop":
			return false;
		case "reload":
			reload();
			break;
		case "join":
			join(words[1], UUID.fromString(words[2]), words[3], Arrays.copyOfRange(words, 4, words.length));
			break;
		case "quit":
		case "as":
			Player player = getPlayer(words[1]);
			if (player == null)
				show("Unknown player: " + words[1]);
			else if (words[0].equals("quit"))
				quit(player, player.getName() + " left the game");
			else
				dispatch(player, line.trim().split(" +", 3)[2]);
			break;
		default:
			dispatch(console, line);
		}
		return true;
	}

	/** Loads every jar in ./plugins, then runs console lines until stop or the end of input. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"), System.out);
		File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars)
			server.load(jar.toURI().toURL());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				if (!server.line(line))
					break;
			} catch (Exception e) {
				server.show("Error: " + e);
			}
		}
	}
}

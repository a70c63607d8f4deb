/*
 * Bans accounts suspected of being alternates by tying each player UUID to a host name and letting
 * only one tracked account per host be online at a time. Bans, a whitelist and the UUID-to-host
 * and host-to-UUID pairings are kept in the plugin config. Bans are two lists, one of host names
 * and one of UUID strings, and a hit on either list spreads the ban to the other identifier. The
 * in-memory currentIPs list is filled by onJoin (and by onEnable after a reload) and emptied by
 * onQuit. The aa/antialts command lets admins unban, edit the whitelist and list bans.
 */
package fenlerio.antialts;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class is both the plugin and its own event listener, so one instance holds the config and
 * currentIPs for every handler and the command.
 */
public class Main extends JavaPlugin implements Listener {
	/**
	 * Points at this same instance, so plugin.getConfig() and getConfig() return the same
	 * configuration object.
	 */
	public Plugin plugin = this;
	/**
	 * Host names of online players who are neither bypassed nor whitelisted. The list is not
	 * persisted and may hold duplicates, so it starts empty on each enable.
	 */
	List<String> currentIPs = new ArrayList<>();

	@Override
	public void onEnable() {
		// Writes the bundled config file only if none exists yet.
		plugin.saveDefaultConfig();

		getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &7Enabling antialts..."));
		// Events are registered before the scan below, so join and quit handling is live while
		// already-online players are checked.
		getServer().getPluginManager().registerEvents(this, this);

		getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &7Checking suspected of Alt accounts..."));

		// Each list key is created empty when missing. Later code casts these entries straight to
		// List and calls contains or add, so a missing key would make those calls fail.
		if (!getConfig().isSet("bansuuid")) {
			plugin.getConfig().set("bansuuid", new ArrayList<String>());
		}

		if (!getConfig().isSet("bansip")) {
			plugin.getConfig().set("bansip", new ArrayList<String>());
		}

		if (!getConfig().isSet("whitelist")) {
			plugin.getConfig().set("whitelist", new ArrayList<String>());
		}

		plugin.getConfig().options().copyDefaults(true);

		// On a reload, players may already be online. The first non-bypass player from a host is
		// recorded, and each later one from the same host is banned by both host and UUID.
		// Example: A and B share a host and A is iterated first, so A's host is added at the
		// bottom of the loop and B then matches and is kicked.
		for (Player p : getServer().getOnlinePlayers()) {
			if (p.hasPermission("antialts.bypass"))
				continue;
			if (currentIPs.contains(p.getAddress().getHostName())) {
				List<String> whitelists = (List) plugin.getConfig().get("whitelist");
				// An exact match on either the UUID string or the host name exempts the player.
				if (!whitelists.contains(p.getUniqueId().toString()) && !whitelists.contains(p.getAddress().getHostName())) {

					getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&6" + p.getName() + "&e has detect alt by antialts."));
					List<String> dets = (List) plugin.getConfig().get("bansip");
					// The entry is added only if absent, so repeated detections don't grow the
					// list.
					if (!dets.contains(p.getAddress().getHostName())) {
						dets.add(p.getAddress().getHostName());
					}
					p.kickPlayer(ChatColor.translateAlternateColorCodes('&',
							"&cAnother account is already joined with your IP.\nWe guess you are alt account.\nContact server staff to appeal!"));
					plugin.getConfig().set("bansip", dets);

					List<String> detuids = (List) plugin.getConfig().get("bansuuid");
					if (!detuids.contains(p.getUniqueId().toString())) {
						detuids.add(p.getUniqueId().toString());
					}
					p.kickPlayer(ChatColor.translateAlternateColorCodes('&',
							"&cAnother account is already joined with your IP.\nWe guess you are alt account.\nContact server staff to appeal!"));
					plugin.getConfig().set("bansuuid", detuids);
					getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &e" + p.getName() + "(" + p.getUniqueId() + ") &6has banned for Alt detection!"));
					getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &e" + p.getName() + "(" + p.getUniqueId() + ") &6's IP has banned for Alt detection!"));

					// Saved only when something was banned; the flag-setting calls above change
					// the in-memory config alone.
					plugin.saveConfig();
				}
			}
			currentIPs.add(p.getAddress().getHostName());
		}

		getServer().getLogger().info(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &aDone! &bMade by. PluginAuthor"));
	}

	/**
	 * Returns false only when the command name matches neither alias or the first argument is not
	 * a known subcommand; in either case Bukkit shows the usage text from plugin.yml.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		if (command.getName().equalsIgnoreCase("aa") || command.getName().equalsIgnoreCase("antialts")) {
			// Only players are checked for the admin permission, so the console can always run the
			// command.
			if (sender instanceof Player) {
				Player p = (Player) sender;
				if (p.hasPermission("antialts.admin") == false) {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYou don't have permission!"));
					return true;
				}
			}
			// Without arguments, prints the help panel, plus the sender's UUID when the sender is
			// a player.
			if (args.length == 0) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6\u25ce&b---&9---&b---&9---&b---&9---&b---&9---&b---&6\u25ce"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e                  AntiAlts"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&f"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa unban [uuid/ip]"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa whitelist [add/remove] [uuid/ip]"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa banlist [uuid/ip]"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&bAuthor: PluginAuthor"));
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6Version: spigot-1.16.1 based."));

				if (sender instanceof Player) {
					Player p = (Player) sender;
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&bYour UUID : " + p.getUniqueId()));
				}
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6\u25ce&b---&9---&b---&9---&b---&9---&b---&9---&b---&6\u25ce"));

				return true;
			} else if (args[0].equalsIgnoreCase("unban")) {

				// Needs exactly one value after unban; otherwise only the usage line is sent.
				if (args.length != 2) {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa unban [uuid/ip]"));
				} else {
					List<String> ips = (List) plugin.getConfig().get("bansip");
					List<String> uuids = (List) plugin.getConfig().get("bansuuid");
					boolean unbanned = false;
					// The value is checked against both lists with exact, case-sensitive matching.
					// A value present in both is removed from both and produces two success
					// messages.
					if (ips.contains(args[1])) {
						// args[1] is a String, so this is List.remove(Object), which drops the
						// first equal entry rather than an index.
						ips.remove(args[1]);
						plugin.getConfig().set("bansip", ips);
						plugin.saveConfig();
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &6Success unbanned &e" + args[1] + " &6IP!"));
						unbanned = true;
					}
					if (uuids.contains(args[1])) {
						uuids.remove(args[1]);
						plugin.getConfig().set("bansuuid", uuids);
						plugin.saveConfig();
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &6Success unbanned &e" + args[1] + " &6UUID!"));
						unbanned = true;
					}
					if (!unbanned) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &cThat uuid/ip isn't banned!"));
					}
				}
				return true;
			} else if (args[0].equalsIgnoreCase("whitelist")) {
				// With no further arguments, lists every whitelist entry followed by a total.
				if (args.length == 1) {
					List<String> whitelists = (List) plugin.getConfig().get("whitelist");
					if (whitelists.isEmpty()) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cAny IP/uuid is whitelisted!"));
						return true;
					}
					for (String v : whitelists) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &7" + v));
					}
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &eTotal : " + whitelists.size()));
				} else if (args.length != 3) {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa whitelist [add/remove] [uuid/ip]"));
				} else {
					List<String> whitelists = (List) plugin.getConfig().get("whitelist");
					// The action word is case-insensitive, but the stored value is matched
					// exactly.
					if (args[1].equalsIgnoreCase("add")) {
						if (!whitelists.contains(args[2])) {
							whitelists.add(args[2]);
							plugin.getConfig().set("whitelist", whitelists);
							plugin.saveConfig();
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccess added!"));
						} else {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThat uuid/ip is already whitelisted!"));
						}
					} else if (args[1].equalsIgnoreCase("remove")) {
						if (whitelists.contains(args[2])) {
							whitelists.remove(args[2]);
							plugin.getConfig().set("whitelist", whitelists);
							plugin.saveConfig();
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccess removed!"));
						} else {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThat uuid/ip is not whitelisted!"));
						}
					} else {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cIncorrect usage."));
					}
				}
				return true;
			} else if (args[0].equalsIgnoreCase("banlist")) {
				if (args.length != 2) {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7/aa banlist [uuid/ip]"));
				} else {
					List<String> ips = (List) plugin.getConfig().get("bansip");
					List<String> uuids = (List) plugin.getConfig().get("bansuuid");
					// The type word picks which list to print; an empty list gets its own message
					// instead of a zero total.
					if (args[1].equalsIgnoreCase("uuid")) {
						if (uuids.isEmpty()) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aNo one uuid is not banned :)"));
						} else {
							for (String v : uuids) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &6" + v));
							}
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &eTotal : " + uuids.size()));
						}
						return true;
					} else if (args[1].equalsIgnoreCase("ip")) {
						if (ips.isEmpty()) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aNo one ip is not banned :)"));
						} else {
							for (String v : ips) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &6" + v));
							}
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e[AntiAlts] &eTotal : " + ips.size()));
						}
						return true;
					} else {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cIncorrect usage."));
					}
				}
				return true;
			}
		}
		return false;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// Bypass players skip every check and are never added to currentIPs.
		if (e.getPlayer().hasPermission("antialts.bypass"))
			return;
		List<String> whitelists = (List) plugin.getConfig().get("whitelist");
		// A whitelisted UUID or host skips the whole body. Such players are not recorded in
		// currentIPs and their pairings are never written.
		if (whitelists.contains(e.getPlayer().getUniqueId().toString()) || whitelists.contains(e.getPlayer().getAddress().getHostName())) {
		} else {
			// A banned host bans the joining UUID too. The change here is saved by a later
			// saveConfig in this method.
			List<String> bannedip = (List) plugin.getConfig().get("bansip");
			List<String> banneduuid = (List) plugin.getConfig().get("bansuuid");
			if (bannedip.contains(e.getPlayer().getAddress().getHostName())) {
				if (!banneduuid.contains(e.getPlayer().getUniqueId().toString())) {
					banneduuid.add(e.getPlayer().getUniqueId().toString());
					plugin.getConfig().set("bansuuid", banneduuid);
				}
				// Clearing the join message keeps the kicked player's arrival from being
				// broadcast. kickPlayer does not end this method, so the steps below still run.
				e.setJoinMessage(null);
				e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cThis account has been banned by AntiAlts\n\nAuthor: PluginAuthor"));
			}
			// The reverse rule: a banned UUID also bans the host it joined from.
			if (banneduuid.contains(e.getPlayer().getUniqueId().toString())) {
				if (!bannedip.contains(e.getPlayer().getAddress().getHostName())) {
					bannedip.add(e.getPlayer().getAddress().getHostName());
					plugin.getConfig().set("bansip", bannedip);
				}
				e.setJoinMessage(null);
				e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cThis account has been banned by AntiAlts\n\nAuthor: PluginAuthor"));
			}

			// Records the first host name seen for this UUID; only the old-IP check below moves it.
			// A UUID string has hyphens but no dots, so it is a single path element.
			if (!plugin.getConfig().isSet("uuids." + e.getPlayer().getUniqueId())) {
				plugin.getConfig().set("uuids." + e.getPlayer().getUniqueId(), e.getPlayer().getAddress().getHostName());
				e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYour UUID has logged in this ip!\n&cDO NOT LOGIN OTHER IP!"));
				plugin.saveConfig();

			}

			// dots in the address would be read as path separators in the config
			if (!plugin.getConfig().isSet("ips." + e.getPlayer().getAddress().getHostName().replace('.', '-'))) {
				plugin.getConfig().set("ips." + e.getPlayer().getAddress().getHostName().replace('.', '-'), e.getPlayer().getUniqueId().toString());
				e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYour IP has logged in this account!\n&cDO NOT LOGIN OTHER ACCOUNT!"));
				plugin.saveConfig();

			} else {
				String pairedUUID = (String) plugin.getConfig().get("ips." + e.getPlayer().getAddress().getHostName().replace('.', '-'));
				if (!pairedUUID.equalsIgnoreCase(e.getPlayer().getUniqueId().toString())) {
					List<String> dets = (List) plugin.getConfig().get("bansip");
					List<String> detuids = (List) plugin.getConfig().get("bansuuid");
					if (!dets.contains(e.getPlayer().getAddress().getHostName())) {
						dets.add(e.getPlayer().getAddress().getHostName());
					}
					if (!detuids.contains(e.getPlayer().getUniqueId().toString())) {
						detuids.add(e.getPlayer().getUniqueId().toString());
					}
					plugin.getConfig().set("bansip", dets);
					plugin.getConfig().set("bansuuid", detuids);
					plugin.saveConfig();
					e.setJoinMessage(null);
					e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&', "&cIs this account alt?\nThe ban is PERMANENT!"));
				}
				// The UUID's recorded host differs from the current one: the old host is banned,
				// the record moves to the current host, and the player is kicked and told to
				// reconnect. This is reached only when the host key already existed.
				String pairedIP = (String) plugin.getConfig().get("uuids." + e.getPlayer().getUniqueId().toString());
				if (!pairedIP.equalsIgnoreCase(e.getPlayer().getAddress().getHostName())) {
					List<String> dets = (List) plugin.getConfig().get("bansip");
					dets.add(pairedIP);
					plugin.getConfig().set("bansip", dets);
					plugin.getConfig().set("uuids." + e.getPlayer().getUniqueId(), e.getPlayer().getAddress().getHostName());
					e.setJoinMessage(null);
					e.getPlayer().kickPlayer(
							ChatColor.translateAlternateColorCodes('&', "&cYour old IP is banned because protect Alt!\n&aYou are not banned!\n\n&aPlease Reconnect"));
				}
			}

			// Re-reads both lists so that bans added earlier in this call also trigger this kick.
			// Both checks can fire for the same join.
			List<String> dets = (List) plugin.getConfig().get("bansip");
			List<String> detuids = (List) plugin.getConfig().get("bansuuid");
			if (dets.contains(e.getPlayer().getAddress().getHostName())) {
				List<String> detsdu = (List) plugin.getConfig().get("bansip");
				List<String> detuidsdu = (List) plugin.getConfig().get("bansuuid");
				if (!detsdu.contains(e.getPlayer().getAddress().getHostName())) {
					detsdu.add(e.getPlayer().getAddress().getHostName());
				}
				if (!detuidsdu.contains(e.getPlayer().getUniqueId().toString())) {
					detuidsdu.add(e.getPlayer().getUniqueId().toString());
				}
				plugin.getConfig().set("bansip", detsdu);
				plugin.getConfig().set("bansuuid", detuidsdu);
				plugin.saveConfig();
				e.setJoinMessage(null);
				e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&',
						"&cYou have banned by AntiAlts.\n\nBecause your log is suspected of Alt account!\nDo not try to login another pc.\nAlso you won't be unbanned by changing ip.\n\nAuthor: PluginAuthor"));
			}
			// Same as the host check above, but keyed on the UUID, so a banned account is kicked
			// from any host.
			if (detuids.contains(e.getPlayer().getUniqueId().toString())) {
				List<String> detsdu = (List) plugin.getConfig().get("bansip");
				List<String> detuidsdu = (List) plugin.getConfig().get("bansuuid");
				if (!detsdu.contains(e.getPlayer().getAddress().getHostName())) {
					detsdu.add(e.getPlayer().getAddress().getHostName());
				}
				if (!detuidsdu.contains(e.getPlayer().getUniqueId().toString())) {
					detuidsdu.add(e.getPlayer().getUniqueId().toString());
				}
				plugin.getConfig().set("bansip", detsdu);
				plugin.getConfig().set("bansuuid", detuidsdu);
				plugin.saveConfig();
				e.setJoinMessage(null);
				e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&',
						"&cYou have banned by AntiAlts.\n\nBecause your log is suspected of Alt account!\nDo not try to login another pc.\nAlso you won't be unbanned by changing ip.\n\nDetected by AntiAlts.\nAuthor: PluginAuthor"));
			}

			// Only one tracked account per host name may be online. A second join from a tracked
			// host bans both identifiers; otherwise the host is recorded, unless this join was kicked.
			// A kick quits the player at once, so onQuit has already run.
			if (currentIPs.contains(e.getPlayer().getAddress().getHostName())) {
				List<String> detsdu = (List) plugin.getConfig().get("bansip");
				List<String> detuidsdu = (List) plugin.getConfig().get("bansuuid");
				if (!detsdu.contains(e.getPlayer().getAddress().getHostName())) {
					detsdu.add(e.getPlayer().getAddress().getHostName());
				}
				if (!detuidsdu.contains(e.getPlayer().getUniqueId().toString())) {
					detuidsdu.add(e.getPlayer().getUniqueId().toString());
				}
				plugin.getConfig().set("bansip", detsdu);
				plugin.getConfig().set("bansuuid", detuidsdu);
				plugin.saveConfig();
				e.setJoinMessage(null);
				e.getPlayer().kickPlayer(ChatColor.translateAlternateColorCodes('&',
						"&cAnother account is already joined with your IP.\nWe guess you are alt account.\nThe ban is PERMANENT and can't be appealed!\n\nDetected by AntiAlts.\nAuthor: PluginAuthor"));
			} else if (e.getPlayer().isOnline()) {
				currentIPs.add(e.getPlayer().getAddress().getHostName());
			}

			// Persists config changes made above without their own save, such as the ban spread
			// and the moved UUID record.
			plugin.saveConfig();
		}

	}

	/**
	 * The list is only shrunk for hosts it actually holds.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Removes a single occurrence, so a host added twice stays tracked until its second player
		// leaves. Bypass players were never recorded, so their leaving removes nothing.
		if (!e.getPlayer().hasPermission("antialts.bypass") && currentIPs.contains(e.getPlayer().getAddress().getHostName())) {
			currentIPs.remove(e.getPlayer().getAddress().getHostName());
		}
		// Saves on every quit, whether or not anything changed.
		plugin.saveConfig();
	}

	/**
	 * Clearing the leave message hides the kick broadcast; every kick in this class goes through
	 * here.
	 */
	@EventHandler
	public void onKick(PlayerKickEvent e) {
		e.setLeaveMessage(null);
	}
}

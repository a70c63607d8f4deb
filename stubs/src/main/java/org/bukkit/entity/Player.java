// Stand-in for the Bukkit API, which no registry here serves: only what the plugin and the server call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final UUID uuid;
	private final InetSocketAddress address;
	private final Set<String> permissions;

	public Player(Server server, String name, UUID uuid, String host, Set<String> permissions) {
		this.server = server;
		this.name = name;
		this.uuid = uuid;
		// Unresolved, so getHostName() gives the host exactly as given, with no lookup.
		this.address = InetSocketAddress.createUnresolved(host, 0);
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public boolean isOnline() {
		return server.getOnlinePlayers().contains(this);
	}

	@Override
	public void sendMessage(String message) {
		server.show("[" + name + "] " + message);
	}

	/** Fires PlayerKickEvent, then the player quits at once; a player already gone is left alone. */
	public void kickPlayer(String reason) {
		if (!isOnline())
			return;
		PlayerKickEvent event = new PlayerKickEvent(this, name + " left the game");
		server.getPluginManager().callEvent(event);
		server.show(name + " was kicked: " + reason);
		server.quit(this, event.getLeaveMessage());
	}
}

// Stand-in for the Bukkit API, which no registry here serves: only what the plugin calls.
package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
	void saveDefaultConfig();

	FileConfiguration getConfig();

	void saveConfig();
}

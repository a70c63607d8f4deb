// Stand-in for the Bukkit API, which no registry here serves: only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML config whose dotted paths walk nested sections. */
public class FileConfiguration {
	private final Map<String, Object> root;
	private final Map<String, Object> defaults;

	public FileConfiguration(File file, URL defaults) throws IOException {
		this.root = read(file.exists() ? new FileInputStream(file) : null);
		this.defaults = read(defaults == null ? null : defaults.openStream());
	}

	/** The stored object itself, so a list read, changed and set again stays that list. */
	public Object get(String path) {
		Map<String, Object> section = section(path, false);
		return section == null ? null : section.get(key(path));
	}

	public boolean isSet(String path) {
		return get(path) != null;
	}

	/** A null value removes the path. */
	public void set(String path, Object value) {
		Map<String, Object> section = section(path, value != null);
		if (value != null) {
			section.put(key(path), value);
		} else if (section != null) {
			section.remove(key(path));
		}
	}

	public Options options() {
		return new Options();
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, writer);
		}
	}

	public class Options {
		/** true copies each key of the defaults that the config lacks. */
		public Options copyDefaults(boolean value) {
			if (value) {
				for (Map.Entry<String, Object> entry : defaults.entrySet()) {
					root.putIfAbsent(entry.getKey(), entry.getValue());
				}
			}
			return this;
		}
	}

	private static String key(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/** The section that holds the path's last key, made on the way when asked, else null if missing. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String path, boolean make) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				if (!make)
					return null;
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		return section;
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		if (in == null)
			return new LinkedHashMap<>();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			Map<String, Object> map = new Yaml().load(reader);
			return map == null ? new LinkedHashMap<>() : map;
		}
	}
}

/*
 * Drives the plugin end to end through console lines, the way an operator would. Before each test,
 * `start` builds a `Server` over a fresh plugins folder and loads the compiled classes through
 * their plugin.yml. `run` feeds lines to `Server.line` and returns only what they printed, while
 * `config` reads back the config.yml the plugin saved. `banAlt` and `reconnect` set up the two
 * scenarios several tests share.
 */
package fenlerio.antialts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The plugin as the stand-in server loads it from plugin.yml, driven by console lines. */
class MainTest {
	/**
	 * Valid inputs for `UUID.fromString` in a join line, and compared as plain text against
	 * messages and saved config.
	 */
	static final String A = "00000000-0000-4000-8000-00000000000a";
	static final String B = "00000000-0000-4000-8000-00000000000b";
	static final String C = "00000000-0000-4000-8000-00000000000c";

	/**
	 * JUnit makes this folder empty for each test, so saved bans never leak between tests; only
	 * `bansSurviveRestart` reuses it across two servers.
	 */
	@TempDir
	File dir;
	/**
	 * Holds everything the server prints; `run` clears it first, so each call returns only the
	 * output of its own lines.
	 */
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start() throws Exception {
		// Autoflush with UTF-8 so each line reaches the buffer at once, and the § colour prefix
		// survives the decode in `run`.
		server = new Server(new File(dir, "plugins"), new PrintStream(bytes, true, "UTF-8"));
		// Loads from the build output folder rather than a jar, so the classes and plugin.yml must
		// already be compiled there.
		server.load(new File("target/classes").toURI().toURL());
	}

	/** What the server shows for these console lines. */
	String run(String... lines) throws Exception {
		// Without this reset, an assertion could match text printed by an earlier call in the same
		// test.
		bytes.reset();
		for (String line : lines)
			server.line(line);
		return bytes.toString("UTF-8");
	}

	Map<String, Object> config() throws Exception {
		// The folder under plugins is named from plugin.yml, and only what the plugin has already
		// saved appears here.
		try (InputStream in = new FileInputStream(new File(dir, "plugins/AntiAlts/config.yml"))) {
			return new Yaml().load(in);
		}
	}

	// B joins from the host that A first joined from: both host and B are banned.
	String banAlt() throws Exception {
		return run("join A " + A + " h.example", "quit A", "join B " + B + " h.example");
	}

	@Test
	void enableWritesDefaultConfig() throws Exception {
		Map<String, Object> config = config();
		assertEquals(Collections.emptyList(), config.get("bansuuid"));
		assertEquals(Collections.emptyList(), config.get("bansip"));
		assertEquals(Collections.emptyList(), config.get("whitelist"));
	}

	@Test
	void reloadBansSecondOnlinePlayerOfOneHost() throws Exception {
		// Whitelisting the host lets B join while A is online; removing it afterwards leaves two
		// players on one host for the reload to find.
		run("join A " + A + " h.example", "aa whitelist add h.example", "join B " + B + " h.example", "aa whitelist remove h.example");
		// `reload` builds a fresh plugin that re-checks the players still online; the test expects
		// only the later arrival, B, to be kicked.
		String out = run("reload");
		assertTrue(out.contains("B was kicked: §cAnother account is already joined with your IP."), out);
		assertFalse(out.contains("A was kicked"), out);
		// Both lists in one run, so the text checks that the ip total is followed straight by B's
		// uuid entry.
		assertTrue(run("aa banlist ip", "aa banlist uuid").contains("§6h.example\n§e[AntiAlts] §eTotal : 1\n§e[AntiAlts] §6" + B + "\n"));
	}

	@Test
	void helpUnderBothNamesAndOnlyForAdmins() throws Exception {
		assertTrue(run("aa").contains("§7/aa whitelist [add/remove] [uuid/ip]"));
		// `dispatch` strips one leading slash, and antialts is the command's second accepted name.
		assertTrue(run("/antialts").contains("§7/aa banlist [uuid/ip]"));
		run("join A " + A + " one.example", "join C " + C + " two.example antialts.admin");
		String refused = run("as A aa");
		// Exact equality proves that a sender without antialts.admin gets nothing but the refusal.
		assertEquals("[A] §cYou don't have permission!\n", refused);
		assertTrue(run("as C antialts").contains("[C] §bYour UUID : " + C));
	}

	@Test
	void unbanLiftsHostAndUuidBans() throws Exception {
		banAlt();
		assertTrue(run("aa unban h.example").contains("Success unbanned §eh.example §6IP!"));
		assertTrue(run("aa unban " + B).contains("Success unbanned §e" + B + " §6UUID!"));
		assertTrue(run("aa unban " + B).contains("That uuid/ip isn't banned!"));
		assertTrue(run("aa banlist ip", "aa banlist uuid").contains("No one ip is not banned :)\n§aNo one uuid is not banned :)"));
	}

	@Test
	void whitelistListsAddsAndRemoves() throws Exception {
		assertTrue(run("aa whitelist").contains("Any IP/uuid is whitelisted!"));
		assertTrue(run("aa whitelist add " + A).contains("Success added!"));
		assertTrue(run("aa whitelist add " + A).contains("That uuid/ip is already whitelisted!"));
		assertTrue(run("aa whitelist").contains("§7" + A + "\n§e[AntiAlts] §eTotal : 1"));
		assertTrue(run("aa whitelist remove " + A).contains("Success removed!"));
		assertTrue(run("aa whitelist remove " + A).contains("That uuid/ip is not whitelisted!"));
	}

	@Test
	void banlistByUuidAndIp() throws Exception {
		banAlt();
		assertTrue(run("aa banlist UUID").contains("§6" + B + "\n§e[AntiAlts] §eTotal : 1"));
		assertTrue(run("aa banlist ip").contains("§6h.example\n§e[AntiAlts] §eTotal : 1"));
	}

	@Test
	void firstJoinPairsUuidAndHost() throws Exception {
		String out = run("join A " + A + " h.example");
		assertTrue(out.contains("[A] §aYour UUID has logged in this ip!"), out);
		assertTrue(out.contains("A joined the game"), out);
		// The host key is stored as "h-example" because `FileConfiguration` splits paths on dots,
		// so "h.example" would become a nested section.
		assertEquals(Collections.singletonMap(A, "h.example"), config().get("uuids"));
		assertEquals(Collections.singletonMap("h-example", A), config().get("ips"));
	}

	@Test
	void joinFromHostPairedWithAnotherUuidBansBoth() throws Exception {
		String out = banAlt();
		assertTrue(out.contains("B was kicked: §cIs this account alt?\nThe ban is PERMANENT!"), out);
		assertFalse(out.contains("B joined the game"), out);
		assertEquals(Collections.singletonList("h.example"), config().get("bansip"));
		assertEquals(Collections.singletonList(B), config().get("bansuuid"));
	}

	@Test
	void playerWhoQuitsCanJoinAgain() throws Exception {
		String out = run("join A " + A + " h.example", "quit A", "join A " + A + " h.example");
		assertTrue(out.contains("A left the game\nA joined the game"), out);
		assertFalse(out.contains("kicked"), out);
	}

	@Test
	void kickShowsNoLeaveMessage() throws Exception {
		String out = banAlt();
		assertTrue(out.contains("B was kicked"), out);
		// Passes only if the kick handler clears the leave message, since `kickPlayer` hands it to
		// `quit`, which shows nothing for null.
		assertFalse(out.contains("B left the game"), out);
	}

	@Test
	void bypassAndWhitelistSkipAllChecks() throws Exception {
		banAlt();
		// Words after the host in a join line become the player's permissions, here the bypass.
		assertTrue(run("join C " + C + " h.example antialts.bypass").contains("C joined the game"));
		run("quit C", "aa whitelist add " + C);
		assertTrue(run("join C " + C + " h.example").contains("C joined the game"));
		run("quit C", "aa whitelist remove " + C, "aa whitelist add h.example");
		assertTrue(run("join C " + C + " h.example").contains("C joined the game"));
		// None of the three allowed joins may have put C on the uuid ban list.
		assertFalse(run("aa banlist uuid").contains(C));
	}

	@Test
	void banOnHostOrUuidSpreadsToTheOther() throws Exception {
		banAlt();
		assertTrue(run("join C " + C + " h.example").contains("C was kicked: §cThis account has been banned by AntiAlts"));
		assertTrue(run("aa banlist uuid").contains("§6" + C));
		// A banned uuid joining from a new host spreads the ban to that host, just as a banned
		// host spreads it to C's uuid above.
		assertTrue(run("join B " + B + " other.example").contains("B was kicked: §cThis account has been banned by AntiAlts"));
		assertTrue(run("aa banlist ip").contains("§6other.example"));
	}

	@Test
	void bansSurviveRestart() throws Exception {
		banAlt();
		// A new `Server` over the same folder, so the bans must come back from the saved
		// config.yml.
		start();
		assertTrue(run("aa banlist ip").contains("§6h.example"));
		assertTrue(run("join B " + B + " new.example").contains("B was kicked"));
	}

	@Test
	void wrongUsageMessages() throws Exception {
		assertEquals("§7/aa unban [uuid/ip]\n", run("aa unban"));
		assertEquals("§7/aa whitelist [add/remove] [uuid/ip]\n", run("aa whitelist add"));
		assertEquals("§cIncorrect usage.\n", run("aa whitelist clear " + A));
		assertEquals("§7/aa banlist [uuid/ip]\n", run("aa banlist"));
		assertEquals("§cIncorrect usage.\n", run("aa banlist name"));
		// When `onCommand` returns false, `dispatch` prints the generic usage line for the
		// declared command.
		assertEquals("Usage: /aa\n", run("aa ban " + A));
	}

	// A joins from one host, then from a second twice: the second of those meets "Please Reconnect".
	String reconnect() throws Exception {
		// The first join pairs A with one.example; the later joins from two.example test how that
		// pairing changes.
		return run("join A " + A + " one.example", "quit A", "join A " + A + " two.example", "quit A", "join A " + A + " two.example");
	}

	@Test
	void reconnectBansTheOldHost() throws Exception {
		assertTrue(reconnect().contains("§aPlease Reconnect"));
		assertEquals("§e[AntiAlts] §6one.example\n§e[AntiAlts] §eTotal : 1\n", run("aa banlist ip"));
	}

	@Test
	void reconnectMovesThePairing() throws Exception {
		reconnect();
		assertEquals(Collections.singletonMap(A, "two.example"), config().get("uuids"));
		assertFalse(run("join A " + A + " two.example").contains("Please Reconnect"));
	}

	@Test
	void kickedJoinLeavesItsHostUntracked() throws Exception {
		banAlt();
		// A is kicked here because the host is banned; after both unbans, the next join from the
		// same host must be let in.
		run("join A " + A + " h.example", "aa unban h.example", "aa unban " + A);
		assertTrue(run("join A " + A + " h.example").contains("A joined the game"));
	}
}

/*
 * Integration tests that load the built plug-in jar through Bukkit's real plugin manager and
 * command map, then drive it with command lines and synthetic inventory clicks. Before each test,
 * loadPlugin builds a fresh plug-in in a temporary folder. report dispatches a command and returns
 * the menu the mocked server created, slot reads an item the plug-in put into that menu, click
 * fires an InventoryClickEvent at it, and count rereads config.yml from disk. The server mock is
 * shared by all tests and reset before each one, so its stubs are rebuilt every time.
 */
package me.pelratro.reportme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * Loads the packaged ReportMe.jar the way the server does, through Bukkit's own plugin manager,
 * command map and event bus; only the server, players, menus and the scheduler are mocks.
 */
public class ReportMeIT {
	/**
	 * Bukkit.setServer takes one server per JVM, so this mock is static, installed once, and reset
	 * rather than replaced.
	 */
	private static final Server server = mock(Server.class);

	/**
	 * A new folder per test means the plug-in's data folder and config.yml start empty, so counts
	 * and cooldowns never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SimplePluginManager pm;
	private SimpleCommandMap commands;
	/**
	 * JUnit makes a new instance per test, so verifications on this scheduler see only the current
	 * test's calls.
	 */
	private BukkitScheduler scheduler = mock(BukkitScheduler.class);
	private File data;
	/**
	 * Set by the createInventory answer and cleared by report, so it holds the menu opened by the
	 * latest command, or null.
	 */
	private Inventory menu;
	private Player alex = player("Alex");
	private Player steve = player("Steve");

	@BeforeClass
	public static void setServer(){
		// Bukkit.setServer logs through the server's logger, so this stub must exist before the
		// call.
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		Bukkit.setServer(server);
	}

	@Before
	public void loadPlugin() throws Exception {
		// reset drops stubs and recorded calls alike, so verify(server) counts only this test's
		// broadcasts and the logger must be stubbed again.
		reset(server);
		HandlerList.unregisterAll(); // the event bus is static: drop the last test's plug-in
		commands = new SimpleCommandMap(server);
		pm = new SimplePluginManager(server, commands);
		pm.registerInterface(JavaPluginLoader.class);
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		when(server.getPluginManager()).thenReturn(pm);
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		when(server.getPlayer("Steve")).thenReturn(steve);
		// Only nine-slot menus with a null holder match; any other createInventory call returns
		// null. The title, argument 2, becomes the menu's name.
		when(server.createInventory(isNull(), eq(9), anyString())).thenAnswer(a -> {
			menu = mock(Inventory.class);
			when(menu.getName()).thenReturn(a.getArgument(2));
			return menu;
		});

		File jar = new File(tmp.getRoot(), "ReportMe.jar");
		// The loader puts the data folder beside the jar, so copying it into tmp keeps config.yml
		// per test. The jar must already be built.
		Files.copy(new File("target/ReportMe.jar").toPath(), jar.toPath());
		Plugin plugin = pm.loadPlugin(jar);
		pm.enablePlugin(plugin);
		// The plugin manager leaves command registration to the server, so plugin.yml's commands
		// are registered here under the fallback prefix "reportme".
		commands.registerAll("reportme", PluginCommandYamlParser.parse(plugin));
		data = plugin.getDataFolder();
	}

	private static Player player(String name){
		Player p = mock(Player.class);
		when(p.getName()).thenReturn(name);
		// Random UUIDs stay unstubbed for getPlayer(UUID), so a lookup by UUID finds nobody.
		when(p.getUniqueId()).thenReturn(UUID.randomUUID());
		return p;
	}

	@Test
	public void enableWritesTheDefaultConfigAndReadsTheCooldown() throws Exception {
		assertEquals(Arrays.asList("cooldown-seconds: 60"), Files.readAllLines(new File(data, "config.yml").toPath()));
		// Arguments run left to right, so report sets menu before slot(menu, 0) reads it.
		click(alex, report(alex, "report Steve"), slot(menu, 0));
		assertNull(report(alex, "report Steve"));
		verify(alex).sendMessage(ChatColor.RED + "You may only use /report every 60 seconds!");
	}

	@Test
	public void reportOpensTheMenuOfReasons(){
		Inventory menu = report(alex, "report Steve");
		verify(alex).openInventory(menu);
		assertEquals("Reporting Steve", menu.getName());
		String[] names = {ChatColor.AQUA + "Hacking", ChatColor.GREEN + "Spamming", ChatColor.YELLOW + "Glitching",
				ChatColor.GOLD + "Advertising", ChatColor.GRAY + "Abuse", ChatColor.LIGHT_PURPLE + "Threats",
				ChatColor.RED + "Disrespect", ChatColor.DARK_GRAY + "Impersonation", ChatColor.DARK_GREEN + "Other"};
		for(int i = 0; i < 9; i++){
			assertEquals(names[i], slot(menu, i).getItemMeta().getDisplayName());
		}
		assertEquals(Arrays.asList("Click to report Steve for Spamming"), slot(menu, 1).getItemMeta().getLore());
	}

	@Test
	public void clickFilesTheReport(){
		Player bob = player("Bob");
		Inventory menu = report(alex, "report Steve");
		InventoryClickEvent e = click(alex, menu, slot(menu, 0));
		Inventory bobs = report(bob, "report Steve");
		click(bob, bobs, slot(bobs, 1));

		assertEquals(2, count("Steve"));
		verify(server).broadcastMessage(ChatColor.RED + "Alex Has reported Steve for Hacking.");
		verify(server).broadcastMessage(ChatColor.RED + "Bob Has reported Steve for Spamming.");
		assertTrue(e.isCancelled());
		verify(alex).closeInventory();
	}

	@Test
	public void reportCountsUnderTheFoundPlayersName(){
		// The server resolves the partial name; the plug-in must then use the name it gets back.
		when(server.getPlayer("ste")).thenReturn(steve);
		Inventory menu = report(alex, "report ste");
		assertEquals("Reporting Steve", menu.getName());
		click(alex, menu, slot(menu, 1));
		assertEquals(1, count("Steve"));
	}

	@Test
	public void cooldownEndsAfterItsTicksEvenForAReporterWhoLeft(){
		Inventory menu = report(alex, "report Steve");
		click(alex, menu, slot(menu, 0));
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// 60 seconds at 20 ticks per second gives 1200 ticks.
		verify(scheduler).scheduleSyncDelayedTask(any(Plugin.class), task.capture(), eq(60 * 20L));

		// Alex has left: the server finds no player under his UUID when the task runs.
		task.getValue().run();
		// Running the captured task by hand stands in for the scheduler firing it.
		assertNotNull(report(alex, "report Steve"));
	}

	@Test
	public void commandsThatOpenNoMenu(){
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		assertNull(report(console, "report Steve"));
		verify(console).sendMessage(ChatColor.RED + "Only players can report other players!");

		assertNull(report(alex, "report"));
		assertNull(report(alex, "report Steve extra"));
		verify(alex, times(2)).sendMessage(ChatColor.RED + "USAGE: /report [Player]");

		// getPlayer("Herobrine") is unstubbed, so the mock returns null.
		assertNull(report(alex, "report Herobrine"));
		verify(alex).sendMessage(ChatColor.RED + "Player Herobrine not found!");
	}

	@Test
	public void clicksThatFileNoReport(){
		Inventory menu = report(alex, "report Steve");
		// An empty slot and an item outside the menu's reasons must leave the event uncancelled.
		assertFalse(click(alex, menu, null).isCancelled());
		assertFalse(click(alex, menu, new ItemStack(Material.STONE)).isCancelled());
		verify(server, never()).broadcastMessage(anyString());

		click(alex, menu, slot(menu, 0));
		// Clicks the same, now closed, menu again while the cooldown from the first report is
		// active.
		InventoryClickEvent again = click(alex, menu, slot(menu, 1));
		verify(alex).sendMessage("You cannot report someone for another 60 seconds!");
		assertTrue(again.isCancelled());
		verify(alex, times(2)).closeInventory();
		assertEquals(1, count("Steve"));
	}

	/** Runs the command as the sender and returns the menu it made, or null. */
	private Inventory report(CommandSender sender, String line){
		// Cleared first, so a command that opens no menu yields null rather than an older menu.
		menu = null;
		commands.dispatch(sender, line);
		return menu;
	}

	private static ItemStack slot(Inventory menu, int slot){
		ArgumentCaptor<ItemStack> item = ArgumentCaptor.forClass(ItemStack.class);
		// verify defaults to times(1), so this fails unless the slot was set exactly once.
		verify(menu).setItem(eq(slot), item.capture());
		return item.getValue();
	}

	private InventoryClickEvent click(Player p, Inventory menu, ItemStack item){
		InventoryView view = mock(InventoryView.class);
		when(view.getTopInventory()).thenReturn(menu);
		when(view.getPlayer()).thenReturn(p);
		// The event below uses raw slot 0, and getCurrentItem reads the view at that slot, so this
		// stub decides the clicked item.
		when(view.getItem(0)).thenReturn(item);
		InventoryClickEvent e = new InventoryClickEvent(view, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL);
		pm.callEvent(e);
		return e;
	}

	private int count(String name){
		// Reloads from disk, so only saved counts are seen; getInt gives 0 when the key is absent.
		return YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getInt(name + ".reported-count");
	}
}

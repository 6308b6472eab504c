/*
 * Lets a player pick a reason for reporting an online player from a nine-slot menu, then records
 * and announces that report. onCommand builds the menu and titles it "Reporting " plus the
 * target's name. onInventoryClick reads that title back to find the target, adds one to a per-name
 * count in the config file, broadcasts the report and puts the reporter on cooldown. Both handlers
 * share the cooldown set: a UUID enters it on a successful report, and a delayed task removes it
 * after cooldownDuration seconds.
 */
package me.pelratro.reportme;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.java.JavaPlugin;

public class ReportMe extends JavaPlugin implements Listener{
	/**
	 * UUIDs of players who reported recently. Both /report and menu clicks refuse while the
	 * player's UUID is here. Only the delayed tasks scheduled in onInventoryClick remove entries.
	 */
	private HashSet<UUID> cooldown = new HashSet<UUID>();
	/**
	 * In seconds. The starting 60 holds only until onEnable replaces it with "cooldown-seconds".
	 * It becomes ticks by multiplying by 20, so 60 seconds is 1200 ticks.
	 */
	private int cooldownDuration = 60;

	public void onEnable(){
		// saveDefaultConfig writes the bundled config.yml only when no file exists yet.
		// reloadConfig then reads the file on disk, so the value read below comes from it.
		saveDefaultConfig();
		reloadConfig();
		// Registers this plugin as its own listener, so onInventoryClick receives click events.
		Bukkit.getPluginManager().registerEvents(this, this);
		// Read only after the config has been loaded above.
		cooldownDuration = getConfig().getInt("cooldown-seconds");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Non-player senders are answered here, before the cast below needs a Player.
		if (!(sender instanceof Player)){
			sender.sendMessage(ChatColor.RED + "Only players can report other players!");
			return true;
		}
		final Player p = (Player)sender;

		// Any other command routed to this plugin falls through to the final return with no
		// message.
		if (cmd.getName().equalsIgnoreCase("report")){	
			if(args.length != 1){
				p.sendMessage(ChatColor.RED + "USAGE: /report [Player]");
				return true;
			}

			// Checked before the menu is built, so a player on cooldown never sees it.
			if(cooldown.contains(p.getUniqueId())){
				p.sendMessage(ChatColor.RED + "You may only use /report every " + this.cooldownDuration + " seconds!");
				return true; 
			}

			if(args.length == 1){
				// Looks only among online players and can match a partial name. The title uses the
				// matched player's full name, while the lore text repeats args[0] as typed.
				Player target = Bukkit.getServer().getPlayer(args[0]);
				if(target != null){

					// The title has to start with "Reporting " followed by the found player's name,
					// because the click handler strips that prefix to recover the key it counts
					// under. For example, "/report Steve" gives the title "Reporting Steve" and
					// the key "Steve.reported-count".
					Inventory inv = Bukkit.createInventory(null, 9, "Reporting " + target.getName());

					// The click handler matches each option by this exact color code plus word.
					// Changing a color or a word here needs the same change in the matching check
					// in onInventoryClick.
					ItemStack Hacking = createItem(ChatColor.AQUA + "Hacking", "Click to report " + args[0]+ " for Hacking.", Material.IRON_BARDING);
					ItemStack Spamming = createItem(ChatColor.GREEN + "Spamming", "Click to report " + args[0] + " for Spamming", Material.LEATHER);
					ItemStack Glitching = createItem(ChatColor.YELLOW + "Glitching", "Click to report " + args[0] + " for Glitching", Material.ENDER_PEARL);
					ItemStack Advertising = createItem(ChatColor.GOLD + "Advertising", "Click to report " + args[0] + " for Advertising", Material.PAPER);
					ItemStack Abuse = createItem(ChatColor.GRAY + "Abuse", "Click to report " + args[0] + " for Abuse", Material.COMPASS);
					ItemStack Threats = createItem(ChatColor.LIGHT_PURPLE + "Threats", "Click to report " + args[0] + " for Threats", Material.IRON_DOOR);
					ItemStack Disrespect = createItem(ChatColor.RED + "Disrespect", "Click to report " + args[0] + " for Disrespect", Material.DIAMOND);
					ItemStack Impersonation = createItem(ChatColor.DARK_GRAY + "Impersonation", "Click to report " + args[0] + " for Impersonation", Material.IRON_INGOT);
					ItemStack Other = createItem(ChatColor.DARK_GREEN + "Other", "Click to report " + args[0] + " for Other", Material.BOOK);

					// Slots 0 to 8 fill all nine slots of the menu created above.
					inv.setItem(0, Hacking);
					inv.setItem(1, Spamming);
					inv.setItem(2, Glitching);
					inv.setItem(3, Advertising);
					inv.setItem(4, Abuse);
					inv.setItem(5, Threats);
					inv.setItem(6, Disrespect);
					inv.setItem(7, Impersonation);
					inv.setItem(8, Other);


					// Opening the menu does not start the cooldown. Only a click on a reason does.
					p.openInventory(inv);
					return true;


				}else{
					p.sendMessage(ChatColor.RED + "Player " + args[0] + " not found!");

				}

			}

			// Returning true marks the command as handled, so Bukkit does not also print the usage
			// text.
			return true;

		}
		return true;
		
	}
	
	/**
	 * Builds a stack of one item of the given material, with a display name and a single lore
	 * line.
	 */
	private ItemStack createItem(String name, String lore, Material m){
		ItemStack i = new MaterialData(m).toItemStack(1);
		ItemMeta im = i.getItemMeta();
		im.setDisplayName(name);
		im.setLore(Arrays.asList(lore));
		
		// setItemMeta writes the edited name and lore back onto the stack.
		i.setItemMeta(im);
		return i;
	}

	@EventHandler
	public void onInventoryClick(InventoryClickEvent e){
		// The clicker's UUID and name drive the cooldown checks and the broadcast.
		final Player p = (Player) e.getWhoClicked();
		
		
		// Menus are recognised only by this title prefix, so any inventory whose title starts with
		// "Reporting " comes through here.
		if(e.getInventory().getName().startsWith("Reporting ")){
			// A player still on cooldown gets the click cancelled and the menu closed, so no count
			// changes.
			if(cooldown.contains(p.getUniqueId())){
				p.sendMessage("You cannot report someone for another " + this.cooldownDuration + " seconds!");
				e.setCancelled(true);
				p.closeInventory();
				return;
			}
			// getCurrentItem can be null, for example for a click outside the menu window.
			if(e.getCurrentItem() != null){
				// Empty slots and unnamed items are not report options
				if(!e.getCurrentItem().hasItemMeta() || !e.getCurrentItem().getItemMeta().hasDisplayName()){
					return;
				}
				// Each of the nine branches takes the same steps: bump the count, save, broadcast,
				// start the cooldown, cancel, close. They differ only in the colored name they
				// match and the reason word in the broadcast.
				if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.AQUA + "Hacking")){
					// replace removes every "Reporting " in the title, not just the first one. For
					// the usual single-word names the result is the found player's name.
					String name = e.getInventory().getName().replace("Reporting ", "");
					// getInt returns 0 for a name that has never been reported, so the first
					// report stores 1. The count is kept under the player's own name, however
					// it was typed.
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					// saveConfig writes the whole config to disk on every report, so counts
					// survive a restart.
					saveConfig();
					// Sent to every online player, not only staff.
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Hacking.");
					
					
					final UUID uuid = p.getUniqueId();
					// The UUID is added before the removal task is scheduled, so the cooldown
					// starts at once.
					cooldown.add(uuid);
					// The task runs on the main server thread after cooldownDuration*20 ticks, for
					// example 30 seconds gives 600 ticks, and then frees the player to report
					// again. The 20L makes the multiplication run in long.
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					// Cancelling stops the player from picking up the clicked icon. Closing the
					// menu then ends this report.
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GREEN + "Spamming")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Spamming.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.YELLOW + "Glitching")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Glitching.");
					
					
					final UUID uuid = p.getUniqueId();
					// Every branch starts its own cooldown task for the same reporter. The check
					// at the top of this handler stops a second report until the UUID is removed.
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GOLD + "Advertising")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Advertising.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.GRAY + "Abuse")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Abuse.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.LIGHT_PURPLE + "Threats")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Threats.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.RED + "Disrespect")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Disrespect.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.DARK_GRAY + "Impersonation")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Impersonation.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				else if(e.getCurrentItem().getItemMeta().getDisplayName().equals(ChatColor.DARK_GREEN + "Other")){
					String name = e.getInventory().getName().replace("Reporting ", "");
					int reportcount = getConfig().getInt(name + ".reported-count");
					getConfig().set(name + ".reported-count", reportcount + 1);
					saveConfig();
					Bukkit.getServer().broadcastMessage(ChatColor.RED + p.getName() + " Has reported " + name + " for Other.");
					
					
					final UUID uuid = p.getUniqueId();
					cooldown.add(uuid);
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
						public void run(){
							cooldown.remove(uuid);
						}
					}, this.cooldownDuration*20L);
					
					// Like the other branches, this returns right after closing, so the click is
					// handled only once.
					e.setCancelled(true);
					p.closeInventory();
					return;
				}
				
			}
		}
		
	}

}

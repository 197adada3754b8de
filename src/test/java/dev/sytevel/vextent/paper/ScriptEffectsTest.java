/*
 * Runs scripts that change players and the world, then checks both the text players receive and
 * the state held by the server's player, scoreboard and inventory objects. A shared count helper
 * sums item amounts of one material across a player's inventory. The tests cover a long list of
 * effects in one command, a clickable inventory menu, and login denial, kicks and console
 * commands, including a config switch that turns console commands off.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInItemMeta;
import standin.StandInObjective;
import standin.StandInPlayer;
import standin.StandInScoreboard;

/** Script effects on players and the world, seen in the state the stand-in server keeps. */
class ScriptEffectsTest {

    @TempDir Path dir;

    /**
     * Sums stack amounts across all slots, skipping empty null slots, so split stacks of one
     * material add up; the result is 0 when none are held.
     */
    private static int count(StandInPlayer p, Material m) {
        return Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void effectsChangeWhatPlayersSeeAndHold() {
        // On join, the visit count starts from 0 through otherwise when the key is unset. In /fx,
        // giving 5 diamonds and removing 2 leaves 3, so "has 3" is sent and "has 4" is not; the
        // grant is checked with the minecraft: prefix, and after the revoke neither later check
        // may send "adv kept". {_nope} is never set, so the near and highest expressions run
        // without a location, and granting an unknown advancement throws into {_err}.
        String s = """
                on join:
                    show sidebar titled "&6Server" with "&7Online: %online player count%", "&7You: %player%" to player
                    set persistent data "visits" of player to ((persistent data "visits" of player) otherwise 0) + 1
                    send "Visit #%persistent data "visits" of player%"
                command /fx:
                    trigger:
                        send "hello"
                        broadcast "&6to all"
                        send title "&6Big" with subtitle "&esmall" to player
                        send action bar "bar!" to player
                        create bossbar "ann" titled "Announce" with color "yellow"
                        show bossbar "ann" to player
                        set bossbar "ann" progress to 0.5
                        create team "red"
                        add player to team "red"
                        set team "red" prefix to "[R] "
                        give 5 diamond to player
                        remove 2 diamond from inventory of player
                        if player has 3 diamond in inventory:
                            send "has 3"
                        if player has 4 diamond in inventory:
                            send "has 4"
                        set {_it} to emerald named "Tagged"
                        set persistent data "owner" of {_it} to "Steve"
                        give {_it} to player
                        teleport player to location(10, 70, -5, world("world"))
                        damage player by 5
                        send "hurt %health of player%"
                        heal player
                        send "healed %health of player%"
                        set player's gamemode to creative
                        set health of player to 7
                        grant advancement "story/mine_stone" to player
                        if player has advancement "minecraft:story/mine_stone":
                            send "adv granted"
                        revoke advancement "minecraft:story/mine_stone" from player
                        if player has advancement "story/mine_stone":
                            send "adv kept"
                        if player has advancement "Story/Mine Stone":
                            send "adv kept"
                        send "near %size of entities within 5 blocks of {_nope}%, high %highest block at {_nope}%"
                        try:
                            grant advancement "story/nope" to player
                        catch {_err}:
                            send "adv %{_err}'s message%"
                """;
        try (Harness h = new Harness(dir, null, "fx.vxt", s)) {
            // Join, quit, join raises Steve's visit count to 2, showing the persistent value
            // outlives the quit; Alex joins after Steve's sidebar is built and later receives the
            // broadcast.
            h.console("@join Steve");
            h.console("@quit Steve");
            h.console("@join Steve");
            h.console("@join Alex");
            h.console("@as Steve fx");
            StandInPlayer p = h.server.player("Steve");
            String got = h.received("Steve");
            // Health goes 20 - 5 = 15 after the damage and back to 20 after the heal; the title
            // and subtitle are expected joined as "Big / small".
            for (String line : new String[] {"Visit #2", "hello", "to all", "Big / small", "bar!", "Announce", "has 3", "hurt 15", "healed 20",
                    "adv granted", "adv Unknown advancement 'story/nope'.", "near 0, high"})
                assertTrue(got.contains(line), line + " in " + got);
            assertFalse(got.contains("has 4") || got.contains("adv kept"));
            assertTrue(h.received("Alex").contains("to all"));
            // The script creates a single bossbar, so the first one shown holds the 0.5 progress.
            assertEquals(0.5f, p.bossBars().iterator().next().progress());
            StandInObjective side = ((StandInScoreboard) p.getScoreboard()).getObjective(DisplaySlot.SIDEBAR);
            // Sidebar lines are scored top down, 2 for the first and 1 for the last, with &7
            // turned into §7; the count reads 1 because the sidebar was built at Steve's second
            // join, before Alex joined.
            assertEquals(java.util.Map.of("§7Online: 1", 2, "§7You: Steve", 1), side.scores());
            var team = h.server.getScoreboardManager().getMainScoreboard().getTeam("red");
            assertTrue(team.hasEntry("Steve"));
            // Five given minus two removed leaves 3.
            assertEquals(3, count(p, Material.DIAMOND));
            // The script's key "owner" is stored under the vextent namespace in the item's
            // persistent data.
            assertTrue(Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                    .anyMatch(i -> i.getType() == Material.EMERALD
                            && ((StandInItemMeta) i.getItemMeta()).getPersistentDataContainer().getKeys().contains(new NamespacedKey("vextent", "owner"))));
            assertEquals(10, p.getLocation().getBlockX());
            assertEquals(70, p.getLocation().getBlockY());
            assertEquals(GameMode.CREATIVE, p.getGameMode());
            // The value is 7 rather than 20 because setting health comes after the heal.
            assertEquals(7.0, p.getHealth());
        }
    }

    @Test
    void inventoryMenuReactsToClicks() {
        // Three rows give 27 slots; every click inside an inventory titled "Menu" is cancelled,
        // and only slot 13 pays an emerald and closes the menu.
        String s = """
                command /menu:
                    trigger:
                        set {_inv} to create inventory with 3 rows named "Menu"
                        set slot 13 of {_inv} to diamond named "&bFree diamond"
                        open {_inv} to player
                on inventory click:
                    if inventory title is "Menu":
                        cancel event
                        if slot is 13:
                            give 1 of emerald to player
                            close inventory of player
                """;
        try (Harness h = new Harness(dir, null, "menu.vxt", s)) {
            h.console("@join Steve");
            h.console("@as Steve menu");
            StandInPlayer p = h.server.player("Steve");
            assertNotNull(p.openedInventory());
            assertEquals(27, p.openedInventory().getSize());
            assertEquals(Material.DIAMOND, p.openedInventory().getItem(13).getType());
            // A click on slot 3 is cancelled but neither pays nor closes the menu.
            assertTrue(h.server.click("Steve", 3).isCancelled());
            assertNotNull(p.openedInventory());
            assertEquals(0, count(p, Material.EMERALD));
            h.console("@click Steve 13");
            assertNull(p.openedInventory());
            assertEquals(1, count(p, Material.EMERALD));
        }
    }

    @Test
    void loginsKicksAndConsoleCommandsFollowTheirRules() throws Exception {
        String s = """
                on pre login:
                    if name is "Griefer":
                        deny login with "&cBanned"
                command /cc:
                    trigger:
                        execute console command "/vextent debug on"
                        send "ran"
                command /kickme:
                    trigger:
                        kick player because "&cbye"
                """;
        try (Harness h = new Harness(dir, null, "adm.vxt", s)) {
            h.console("@join Griefer");
            // The denied login shows as a kick with the colour code removed, and the player is
            // never counted online.
            assertTrue(h.server.output().contains("[kick Griefer] Banned"));
            assertTrue(h.server.getOnlinePlayers().isEmpty());
            h.console("@join Steve");
            h.console("@as Steve cc");
            // Output of the console command lands in the console's received lines, not the
            // player's.
            assertTrue(h.server.consoleReceived().stream().anyMatch(l -> l.contains("Debug mode is now ON")));
            assertTrue(h.received("Steve").contains("ran"));
            // Replacing config.yml turns console commands off; after the reload the same /cc is
            // recorded as a security error.
            Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"), "security:\n  console-commands: false\n");
            h.console("vextent reload");
            h.console("@as Steve cc");
            assertTrue(h.console("vextent errors").contains("[Security] Running console commands from scripts is disabled"));
            h.console("@as Steve kickme");
            // The kick reason is the last text Steve received, after which he is offline.
            assertTrue(h.received("Steve").endsWith("bye"));
            assertFalse(h.server.player("Steve").isOnline());
            assertTrue(h.server.getOnlinePlayers().isEmpty());
        }
    }
}

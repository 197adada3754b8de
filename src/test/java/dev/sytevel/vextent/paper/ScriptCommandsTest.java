/*
 * Loads one script of six commands, adds players through console directives starting with @, and
 * runs commands as those players, judging each result only by the text that player receives. The
 * first test covers argument binding, defaults, aliases, subcommands and tab suggestions. The
 * second covers usage and parse errors, permission and cooldown refusals, the players-only rule,
 * and commands leaving and returning with the script on reload.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Script commands on the running stand-in server: arguments, options, subcommands and the command map. */
class ScriptCommandsTest {

    @TempDir Path dir;

    /**
     * The commands cover each argument shape: /pay has an optional note defaulting to "none" and
     * the alias give2, /shout takes text... for the rest of the line, one permission guards both
     * /vip and its subcommand, /daily adds a cooldown and a players-only rule, /shop uses typed
     * subcommand arguments, and /warp has fixed suggestions.
     */
    static final String CMDS = """
            command /pay <target: player> <amount: integer> [note: text = "none"]:
                aliases: give2
                trigger:
                    send "paid %amount% to %target% (%note%)"
            command /shout <words: text...>:
                usage: /shout <something>
                trigger:
                    send "shout %words%"
            command /vip:
                permission: demo.vip
                permission message: &cVIP only
                subcommand club:
                    trigger:
                        send "club ok"
                trigger:
                    send "vip ok"
            command /daily:
                cooldown: 1 minute
                cooldown message: &cWait %remaining%
                executable by: players
                trigger:
                    send "daily reward"
            command /shop:
                subcommand buy <item: material> [amount: integer = 1]:
                    trigger:
                        send "buying %amount% %item%"
                subcommand list:
                    trigger:
                        send "stone, diamond"
            command /warp <name: text>:
                suggestions:
                    name: ["spawn", "shop", "arena"]
                trigger:
                    send "warp %name%"
            """;

    /** Runs a command as a player and returns what the player was sent by it. */
    private static String as(Harness h, String player, String line) {
        // Taking the length first means the returned substring holds only replies to this command,
        // not text from earlier joins or commands.
        int before = h.received(player).length();
        h.console("@as " + player + " " + line);
        return h.received(player).substring(before);
    }

    @Test
    void commandsBindArgumentsOptionsAndSubcommands() {
        try (Harness h = new Harness(dir, null, "cmds.vxt", CMDS)) {
            h.console("@join Alex");
            // Steve is made operator; the second test shows this lets him pass the demo.vip
            // permission that Alex fails.
            h.console("@op Steve");
            h.console("@join Steve");
            assertTrue(as(h, "Alex", "pay Steve 5").contains("paid 5 to Steve (none)"));
            assertTrue(as(h, "Alex", "give2 Steve 7 thanks").contains("paid 7 to Steve (thanks)"));
            assertTrue(as(h, "Alex", "shout hello big world").contains("shout hello big world"));
            assertTrue(as(h, "Alex", "shop buy diamond 3").contains("buying 3 diamond"));
            assertTrue(as(h, "Alex", "shop list").contains("stone, diamond"));
            assertTrue(as(h, "Steve", "vip").contains("vip ok"));
            assertTrue(as(h, "Alex", "warp spawn").contains("warp spawn"));
            // Expects spawn and shop, the suggestions starting with s, in their declared order.
            h.console("@tab warp s");
            assertTrue(h.server.output().contains("[tab] spawn, shop"));
        }
    }

    @Test
    void badInputPermissionCooldownAndUnload() throws Exception {
        try (Harness h = new Harness(dir, null, "cmds.vxt", CMDS)) {
            h.console("@join Alex");
            h.console("@op Steve");
            h.console("@join Steve");
            // The generated usage line uses argument names with brackets around the optional note,
            // while /shout prints its declared usage text instead.
            assertTrue(as(h, "Alex", "pay Steve").contains("Usage: /pay <target> <amount> [note]"));
            assertTrue(as(h, "Alex", "shout").contains("Usage: /shout <something>"));
            assertTrue(as(h, "Alex", "pay Steve x").contains("'x' is not a valid integer."));
            assertTrue(as(h, "Alex", "pay Nobody 1").contains("'Nobody' is not a valid player."));
            assertTrue(as(h, "Alex", "shop").contains("Usage: /shop <buy|list>"));
            String vip = as(h, "Alex", "vip");
            assertTrue(vip.contains("VIP only") && !vip.contains("vip ok"), vip);
            String club = as(h, "Alex", "vip club");
            assertTrue(club.contains("VIP only") && !club.contains("club ok"), club);
            assertTrue(as(h, "Steve", "vip club").contains("club ok"));
            assertTrue(as(h, "Alex", "daily").contains("daily reward"));
            // Alex's second /daily inside the minute gets the cooldown message and the trigger is
            // skipped.
            String again = as(h, "Alex", "daily");
            assertTrue(again.contains("Wait ") && !again.contains("daily reward"), again);
            // Steve's first /daily is discarded, yet his second still gets the reward, unlike
            // Alex's.
            as(h, "Steve", "daily");
            assertTrue(as(h, "Steve", "daily").contains("daily reward"));
            assertTrue(h.console("daily").contains("Only players can use this command."));
            // Unloading the script takes its commands and aliases out of the command map.
            Files.delete(dir.resolve("plugins/Vextent/scripts/cmds.vxt"));
            h.console("vextent reload");
            assertTrue(as(h, "Alex", "pay Steve 5").contains("Unknown command"));
            assertTrue(as(h, "Alex", "give2 Steve 5").contains("Unknown command"));
            // Writing the same script back and reloading puts the alias into the command map
            // again.
            h.script("cmds.vxt", CMDS);
            h.console("vextent reload");
            assertTrue(as(h, "Alex", "give2 Steve 5").contains("paid 5"));
        }
    }
}

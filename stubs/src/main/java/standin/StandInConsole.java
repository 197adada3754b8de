// Stand-in for the Paper server API: the console sender, which records and prints what it is sent.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** The console: named "CONSOLE", has every permission; each message is kept and printed as {@code [console] text}. */
public final class StandInConsole implements ConsoleCommandSender {

    private final List<String> received = new ArrayList<>();
    private final Consumer<String> out;

    StandInConsole(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (received) {
            received.add(text);
        }
        out.accept("[console] " + text);
    }

    /** Every other sendMessage form of adventure ends here. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    /** Plain text of every message sent so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}

package dev.sytevel.vextent.paper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Converts between script text with {@code &} colour codes and adventure components. */
final class Text {
    private Text() {}

    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    /** Text with {@code &} colour codes as a component, for example "&cNo permission". */
    static Component color(String s) { return AMPERSAND.deserialize(s); }

    /** The plain text of a component, or null for none (join, quit and death messages can be null). */
    static String plain(Component c) { return c == null ? null : PlainTextComponentSerializer.plainText().serialize(c); }

    /** The {@code §}-coded string of a component, as sidebar entries and {@code colored} need. */
    static String section(Component c) { return LegacyComponentSerializer.legacySection().serialize(c); }

    /** Text without its {@code &} or {@code §} colour and format codes. */
    static String strip(String s) { return plain(AMPERSAND.deserialize(s.replace('§', '&'))); }
}

// Stand-in for the Paper server API: a plug-in's logger, printing "[Name] message" lines.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes each record as one line {@code [Name] message} (warnings and errors say their level),
 * followed by the stack trace of an attached exception. Records below INFO are dropped.
 */
final class StandInLogger extends Logger {

    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final String prefix;
    private final Consumer<String> out;

    StandInLogger(String pluginName, Consumer<String> out) {
        super(pluginName, null);
        this.prefix = "[" + pluginName + "] ";
        this.out = out;
        setUseParentHandlers(false);
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        Level level = record.getLevel();
        String tag = level.intValue() >= Level.SEVERE.intValue() ? "ERROR: "
                : level.intValue() >= Level.WARNING.intValue() ? "WARN: " : "";
        String text = prefix + tag + FORMAT.formatMessage(record);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            text += System.lineSeparator() + sw.toString().stripTrailing();
        }
        out.accept(text);
    }
}

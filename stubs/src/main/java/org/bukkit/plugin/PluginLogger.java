// Stand-in for the Paper API (org.bukkit.plugin.PluginLogger): the server's logger, each line prefixed with the plug-in name.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(String name, Logger server) {
        super(name, null);
        this.prefix = "[" + name + "] ";
        setParent(server);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}

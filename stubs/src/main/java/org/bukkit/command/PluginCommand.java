// Stand-in for the Paper API (org.bukkit.command.PluginCommand): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases) {
        super(name);
        this.aliases = aliases;
    }

    public List<String> getAliases() { return aliases; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}

// Stand-in for TAB (me.neznamy.tab.api.TabAPI).
package me.neznamy.tab.api;

import me.neznamy.tab.api.placeholder.PlaceholderManager;

public final class TabAPI {
    private static TabAPI instance = new TabAPI();
    private final PlaceholderManager placeholderManager = new PlaceholderManager();

    public static TabAPI getInstance() { return instance; }
    public static void reset() { instance = new TabAPI(); }

    public PlaceholderManager getPlaceholderManager() { return placeholderManager; }
}

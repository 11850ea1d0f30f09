package com.seltetec.vobilesyncapi;

import com.seltetec.vobilesyncapi.jsbridge.BridgeBase;
import com.seltetec.vobilesyncapi.jsbridge.BridgeHost;

import java.util.HashMap;

/**
 * This abstract class serves as the root of all Javascript plugins.
 * <p> Creating a new Javascript plugin is a easy two-step process.
 * <br><b>(1) </b>Create a new Plugin class that inherits from {@link JSPlugin}.
 * <br><b>(2) </b>Implement {@link #name()} to return a unique name for the plugin.</p>
 * <p>
 * Plugins are created once per class and cached until {@link #clear()} is called.
 * </p>
 */
public abstract class JSPlugin extends BridgeBase {

    /**
     * Keyed by the fully qualified class name, so there is at most one instance per plugin class,
     * shared by every host until clear().
     */
    private static HashMap<String, JSPlugin> plugins = new HashMap<>();

    /**
     * Constructs a plugin using a specified {@link BridgeHost}.
     *
     * @param instance
     *         a {@link BridgeHost} class where the plugin was originally called.
     * @param pluginClass
     *         plugin class
     *
     * @return
     *         instance of the newly created plugin.
     */
    public static JSPlugin plugin(BridgeHost instance, Class pluginClass) {
        String name = pluginClass.getName();

        // A cached plugin is returned unchanged and the given host is ignored, so it keeps the
        // host it was created with.
        if (plugins.containsKey(name)) {
            return plugins.get(name);
        }

        try {
            // Needs an accessible no-argument constructor. On failure the trace is printed, null
            // is returned and nothing is cached.
            JSPlugin plugin = (JSPlugin)pluginClass.newInstance();

            plugin.instance = instance;
            plugins.put(name, plugin);
            return plugin;
        }
        catch(InstantiationException ie) {
            ie.printStackTrace();
        }
        catch(IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieve the plugin referenced by a specified class.
     *
     * @param pluginClass
     *         plugin class
     *
     * @return
     *         the plugin definition
     */
    public static JSPlugin plugin(Class pluginClass) {
        // Lookup only: never creates, and returns null before the first creation or after clear().
        String name = pluginClass.getName();
        if (plugins.containsKey(name)) {
            return plugins.get(name);
        }
        return null;
    }

    public static void clear() {
        // Clears out any plugin references held.
        for(JSPlugin plugin: plugins.values()) {
            // Each plugin drops its host reference before the cache is emptied.
            plugin.clearPlugin();
        }

        plugins.clear();
    }

    public abstract String name();

    protected void clearPlugin() {
        this.instance = null;
    }
}

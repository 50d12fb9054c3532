package com.sun.kvem.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Creates the extension modules that META-INF/services/com.sun.kvem.extension.ExtensionModule
 * names on a class loader.
 */
public class ModuleFinder {

    private ClassLoader classLoader;

    public ModuleFinder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Returns the modules; those that are also listeners are added to the manager's multicaster.
     */
    public ExtensionModule[] createModules(DefaultExtensionManager manager) {
        List modules = new ArrayList();
        for (ExtensionModule module : ServiceLoader.load(ExtensionModule.class, classLoader)) {
            if (module instanceof EmulatorListener) {
                manager.getEventMulticaster().addEmulatorListener((EmulatorListener) module);
            }
            modules.add(module);
        }
        return (ExtensionModule[]) modules.toArray(new ExtensionModule[modules.size()]);
    }
}

/*
 * Creates one Guice injector from InstallerModuleGUI when the class is first initialized and
 * exposes static lookups on it, so GUI code can fetch the installer window, pages and helpers
 * without passing them around. Types bound as singletons in the module come back as the same
 * instance on every call.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.cymelia.xcm.patchengine.ui.FalconEnvUtil;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;

/**
 * Singleton  work manager injection provider
 *
 */
public class FalconInstallManagerGUI {

    private static Injector injector = null;

    static {
        synchronized (FalconInstallManagerGUI.class) {
            if (injector == null) {
                injector = Guice.createInjector(new InstallerModuleGUI());
            }
        }
    }

    public static <T> T getInstance(final Class<T> beanType) {
        return injector.getInstance(beanType);
    }

    public static FalconPatchInstallerGUI getFalconPatchInstallerGUI() {
        return injector.getInstance(FalconPatchInstallerGUI.class);
    }

    public static FalconInstallerPage getFalconInstallerPage(FalconInstallerStep currentStep) {
        // Resolves the page through the step's page class, so each step maps to its singleton page
        // instance.
        return injector.getInstance(currentStep.getPageClass());
    }

    public static FalconEnvUtil getFalconEnvUtil() {
        return injector.getInstance(FalconEnvUtil.class);
    }

    public static InstallerGUIUtil getInstallerGUIUtil() {
        return injector.getInstance(InstallerGUIUtil.class);
    }

    public static FalconInstallWorkerUtil getFalconInstallWorkerUtil() {
        return injector.getInstance(FalconInstallWorkerUtil.class);
    }
}

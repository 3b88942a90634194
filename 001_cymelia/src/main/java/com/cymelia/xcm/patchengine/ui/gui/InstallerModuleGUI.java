/*
 * Guice wiring for the installer GUI: binds the controller, pages, helpers and configuration
 * objects as singletons so every lookup and injection shares one instance. It also supplies one
 * card-layout panel under the name cardPanel for the window, pages and worker.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.jgoodies.binding.beans.BeanAdapter;
import com.cymelia.xcm.patchengine.ui.FalconEnvUtil;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;
import com.cymelia.xcm.patchengine.ui.InstallerGUIUtil;
import com.cymelia.xcm.patchengine.ui.ResourceManager;
import com.cymelia.xcm.patchengine.ui.RootDirectoryConfig;
import com.cymelia.xcm.patchengine.ui.UpdatesConfig;

import java.awt.CardLayout;

import javax.swing.JPanel;

/**
 * Module binding class
 *
 */

public class InstallerModuleGUI extends AbstractModule {

	@Override
	protected void configure() {
		bind(InstallerWizardController.class).in(Singleton.class);
		bind(ResourceManager.class).in(Singleton.class);
		bind(InstallerGUIUtil.class).in(Singleton.class);
		bind(FalconPatchInstallerGUI.class).in(Singleton.class);
		bind(SelectLocalePage.class).in(Singleton.class);
		bind(WelcomePage.class).in(Singleton.class);
		bind(SelectPatchesPage.class).in(Singleton.class);
		bind(InstallationFinishPage.class).in(Singleton.class);
		bind(InstallFalconPage.class).in(Singleton.class);
		bind(FalconEnvUtil.class).in(Singleton.class);
		bind(RootDirectoryConfig.class).in(Singleton.class);
		bind(UpdatesConfig.class).in(Singleton.class);
		bind(FalconInstallWorkerUtil.class).in(Singleton.class);
		// One panel is created when the module is configured and shared by every
		// @Named("cardPanel") injection point.
		bind(JPanel.class).annotatedWith(Names.named("cardPanel"))
				.toInstance(new JPanel(new CardLayout()));

	}

	@Provides
	@Singleton
	@Inject
        BeanAdapter<UpdatesConfig> provideUpdatesConfigConfig(final UpdatesConfig updatesConfig) {
		// Wraps the singleton UpdatesConfig, so the adapter and the rest of the GUI see the same
		// configuration object; @Singleton keeps a single adapter.
		return new BeanAdapter<UpdatesConfig>(updatesConfig, true);
	}
}

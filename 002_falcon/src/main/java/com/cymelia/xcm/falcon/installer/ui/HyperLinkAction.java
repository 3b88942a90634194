/*
 * Swing action that opens one URL in the system browser through java.awt.Desktop. If browsing is
 * unsupported, or the URL cannot be parsed or launched, it logs a warning and shows a localized
 * alert dialog instead.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class HyperLinkAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are set by the static injection that the module requests, so they stay null
	 * until the injector has been created.
	 */
	@Inject private static ResourceManager rm;
	@Inject private static Logger logger;
	
	private String url;
	
	public HyperLinkAction(String url) {
		this.url = url;
	}

	public void actionPerformed(ActionEvent e) {
		execute();
	}

	public void execute() {
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				desktop.browse(new URL(url).toURI());
				// Returning here is the only path that skips the alert dialog below.
				return;
			} else {
				logger.log(Level.WARNING, "Cannot launch browser");
			}
		} catch (IOException | URISyntaxException e) {
			logger.log(Level.WARNING, "Error launching URL: " + url, e);			
		}
		
		JOptionPane.showMessageDialog(null, rm.getMessage("error.url.launch"), rm.getMessage("title.alert"), JOptionPane.PLAIN_MESSAGE);
	}
}

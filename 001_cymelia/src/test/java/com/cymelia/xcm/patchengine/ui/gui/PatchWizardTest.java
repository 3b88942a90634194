/*
 * Launches the patch wizard on the event thread with one jar in patches/ and drives it by clicking
 * components found in the open frames. French is picked in the language box, Next is clicked three
 * times, and the test then polls for the Finish button before checking the extracted file and the
 * recorded tag. It needs a display.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import static com.cymelia.xcm.patchengine.PatchTestSupport.control;
import static com.cymelia.xcm.patchengine.PatchTestSupport.home;
import static com.cymelia.xcm.patchengine.PatchTestSupport.jar;
import static com.cymelia.xcm.patchengine.PatchTestSupport.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cymelia.xcm.patchengine.ui.FalconInstallerLocale;
import com.cymelia.xcm.patchengine.ui.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The patch wizard under a display, walked as a user walks it: language, welcome, patches, install, finish.
 */
public class PatchWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void walksFromLanguageChoiceToFinishInstallingThePatch() throws Exception {
		File workDir = tmp.newFolder();
		new File(workDir, "patches").mkdir();
		jar(tmp, control("TP1", "1.0.0.C1", "dsVersion=ALL", "cmd=extract:ALL:ALL:errorquit:f.txt:+DSH+/tp1.txt"), "f.txt", "TP1")
				.renameTo(new File(workDir, "patches/TP1.jar"));
		// user.dir is set before launch so that the wizard finds patches/ in the working folder
		// created here.
		System.setProperty("user.dir", workDir.getPath());
		File home = home(tmp, "1.0.0.C1");

		// Every UI step goes through invokeAndWait, so components are touched only on the event
		// thread and each step finishes before the next one starts.
		EventQueue.invokeAndWait(() -> FalconInstallManagerGUI.getFalconPatchInstallerGUI().launchInstaller(home.getPath()));
		EventQueue.invokeAndWait(() -> ((JComboBox<?>) find(JComboBox.class, null)).setSelectedItem(FalconInstallerLocale.FRENCH));
		for (int page = 0; page < 3; page++) {
			EventQueue.invokeAndWait(() -> ((AbstractButton) find(AbstractButton.class, "Next >")).doClick());
		}
		// The chosen language must reach the ResourceManager the GUI holds, not just the combo
		// box.
		assertEquals(FalconInstallerLocale.FRENCH.getLocale(), FalconInstallManagerGUI.getInstance(ResourceManager.class).getLocale());

		AtomicReference<Component> finish = new AtomicReference<Component>();
		// The install runs on after the last Next. The loop checks every half second for up to 120
		// tries, about a minute, until a showing Finish button appears.
		for (int i = 0; i < 120 && finish.get() == null; i++) {
			Thread.sleep(500);
			EventQueue.invokeAndWait(() -> finish.set(find(AbstractButton.class, "Finish")));
		}
		assertNotNull("the wizard reaches its Finish page", finish.get());
		assertTrue(new File(home, "tp1.txt").exists());
		assertEquals("TP1", props(home, "config/DSCommon.properties").getProperty("patchesInstalled"));
	}

	/**
	 * The first showing component of the type in any frame, with the given text when text is not null.
	 */
	private static Component find(Class<?> type, String text) {
		// Frames are searched in the order Frame.getFrames returns them, and the first match is
		// returned.
		for (Frame frame : Frame.getFrames()) {
			Component c = find(frame, type, text);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static Component find(Container parent, Class<?> type, String text) {
		for (Component c : parent.getComponents()) {
			// When text is given, the match is cast to AbstractButton, so text only fits button
			// types. isShowing skips components of wizard pages that are not on screen.
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return c;
			}
			// The search is depth-first, so a match nested inside an earlier child wins over one
			// in a later sibling.
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

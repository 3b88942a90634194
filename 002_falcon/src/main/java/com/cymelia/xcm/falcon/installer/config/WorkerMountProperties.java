/*
 * Rewrites the worker mount properties file so that requests for two URL roots map to
 * $(default.worker): the trimmed context root and the connect-key root. update() builds the mount
 * lines for each root. It covers the bare path, localhost, the local IP address, the host name
 * and, when it differs, the canonical host name. It then drops any existing line that matches one
 * of them and appends both groups at the end of the file, so a rerun replaces earlier entries
 * instead of duplicating them.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkerMountProperties implements ConfigurationFile {

	private static final Logger logger = Logger.getLogger(WorkerMountProperties.class.getName());

	private static final String WORKER_MOUNT_PROPERTIES_FILE = InstallerConstants.WORKER_MOUNT_PROPERTIES;

	private String contextRoot;
	private String connectkeyRoot;

	public WorkerMountProperties(String contextRoot, String connectkeyRoot) {
		// A null context root becomes empty, which later selects the bare * suffix; the
		// connect-key root is kept as given.
		this.contextRoot = contextRoot == null ? "" : contextRoot.trim();
		this.connectkeyRoot = connectkeyRoot;

	}

	@Override
	public void update() throws Exception {
		logger.log(Level.INFO, "Updating worker mount file for ISAPI Module: " + WORKER_MOUNT_PROPERTIES_FILE);

		// getLocalHost throws UnknownHostException when the local name cannot be resolved, and
		// update() then fails before the file is read.
		InetAddress inetAddr = InetAddress.getLocalHost();
		String hostName = inetAddr.getHostName();
		String canonicalHostName = inetAddr.getCanonicalHostName();

		String urlPrefix = contextRoot != null && !contextRoot.isEmpty() ? "/*" : "*";

		String workerMapProperty1 = MessageFormat.format("/{0}=$(default.worker)", contextRoot);
		String workerMapProperty2 = MessageFormat.format("/{0}{1}=$(default.worker)", contextRoot, urlPrefix);

		List<String> falconWorkerMountLines = new ArrayList<>();
		falconWorkerMountLines.add(workerMapProperty1);
		falconWorkerMountLines.add(workerMapProperty2);

		falconWorkerMountLines.add("/localhost" + workerMapProperty1);
		falconWorkerMountLines.add("/localhost" + workerMapProperty2);

		falconWorkerMountLines.add("/" + inetAddr.getHostAddress() + workerMapProperty1);
		falconWorkerMountLines.add("/" + inetAddr.getHostAddress() + workerMapProperty2);

		falconWorkerMountLines.add("/" + hostName + workerMapProperty1);
		falconWorkerMountLines.add("/" + hostName + workerMapProperty2);

		// Canonical host lines are added only when the lookup returns a different name, so each
		// group has eight or ten lines.
		if (!hostName.equals(canonicalHostName)) {
			falconWorkerMountLines.add("/" + canonicalHostName + workerMapProperty1);
			falconWorkerMountLines.add("/" + canonicalHostName + workerMapProperty2);
		}

		List<String> ckWorkerMountLines = new ArrayList<>();
		workerMapProperty1 = MessageFormat.format("/{0}=$(default.worker)", connectkeyRoot);
		workerMapProperty2 = MessageFormat.format("/{0}{1}=$(default.worker)", connectkeyRoot, urlPrefix);

		ckWorkerMountLines.add(workerMapProperty1);
		ckWorkerMountLines.add(workerMapProperty2);

		ckWorkerMountLines.add("/localhost" + workerMapProperty1);
		ckWorkerMountLines.add("/localhost" + workerMapProperty2);

		ckWorkerMountLines.add("/" + inetAddr.getHostAddress() + workerMapProperty1);
		ckWorkerMountLines.add("/" + inetAddr.getHostAddress() + workerMapProperty2);

		ckWorkerMountLines.add("/" + hostName + workerMapProperty1);
		ckWorkerMountLines.add("/" + hostName + workerMapProperty2);

		if (!hostName.equals(canonicalHostName)) {
			ckWorkerMountLines.add("/" + canonicalHostName + workerMapProperty1);
			ckWorkerMountLines.add("/" + canonicalHostName + workerMapProperty2);
		}
		
		// Holds every generated line, compared ignoring case, and is used only to find old copies
		// in the current file.
		TreeSet<String> caseInsensitiveWMLines = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		caseInsensitiveWMLines.addAll(ckWorkerMountLines);
		caseInsensitiveWMLines.addAll(falconWorkerMountLines);

		List<String> workerMountLines = Files.readAllLines(Paths.get(WORKER_MOUNT_PROPERTIES_FILE));
		
		workerMountLines.removeIf(line -> caseInsensitiveWMLines.contains(line.replaceAll("\\s+", " ").trim()));

		workerMountLines = FalconInstallerUtil.removeTrailingBlankLines(workerMountLines); // Remove blank lines in the
																							// end.

		workerMountLines.add("\n");
		// The "\n" entries put blank lines between the kept content and the falcon group, and
		// between the two groups.
		workerMountLines.addAll(falconWorkerMountLines);
		workerMountLines.add("\n");
		workerMountLines.addAll(ckWorkerMountLines);

		// Without CREATE the file must already exist, which readAllLines above also requires;
		// TRUNCATE_EXISTING drops old content past the new end.
		Files.write(Paths.get(WORKER_MOUNT_PROPERTIES_FILE), workerMountLines, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
		logger.log(Level.INFO, "################ Updated worker mount file successfully ################");
	}

}

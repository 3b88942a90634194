package com.cymelia.xcm.patchengine;

import com.cymelia.xcm.patchengine.silent.FalconPatchSilentInstallManager;
import com.cymelia.xcm.patchengine.ui.FalconEnv;
import com.cymelia.xcm.patchengine.ui.FalconInstallWorkerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.rules.TemporaryFolder;

/**
 * Builds Falcon homes and patch jars in a TemporaryFolder, and installs jars the way the installer does.
 */
public final class PatchTestSupport {

	private PatchTestSupport() {
	}

	/**
	 * Builds a Falcon home of the given version (major.minor.maint.level, build 100, PostgreSQL): config files, config.properties and logs/.
	 */
	public static File home(TemporaryFolder tmp, String version) throws IOException {
		File home = tmp.newFolder();
		// The version needs four dot-separated parts, or v[3] throws. For example, "1.0.0.C1"
		// gives major 1, minor 0, maint 0 and level C1.
		String[] v = version.split("\\.");
		// patchesInstalled starts empty, so a test can compare it with "" to show no tag was
		// recorded.
		write(home, "config/DSCommon.properties", "version=" + version + ".100\nmarket=XRX\nmarketName=XRX\npatchesInstalled=\n");
		write(home, "config/build.properties", "major=" + v[0] + "\nminor=" + v[1] + "\nmaint=" + v[2] + "\nlevel=" + v[3] + "\nbuild=100\n");
		write(home, "config/amber.properties", "locale_default=en\ninstalled_languages=en\n");
		write(home, "config/JDBCPropertyBean.xml", "<tables dbprovider=\"PostgreSQL\"/>");
		write(home, "config.properties", "com.cymelia.docushare.config.tomcat.port=18080\ncom.cymelia.docushare.config.idol.searchPort=19000\n");
		new File(home, "logs").mkdir();
		return home;
	}

	/**
	 * Text of the patchControl.properties of an fc_patch tagged tag that works with version and defines &lt;FalconHome&gt;,
	 * followed by the given lines (a repeated key overrides the one above).
	 */
	public static String control(String tag, String version, String... lines) {
		return "version=" + version + "\ntype=fc_patch\nlicense=no\ndisplay=Test patch " + tag + "\ndisplay_order=1\npatchTag=" + tag
				+ "\nworksWith=" + version + "\nvariables=<FalconHome>\n<FalconHome>=+DSH+\n" + String.join("\n", lines) + "\n";
	}

	/**
	 * Builds a patch jar holding manifest/patchControl.properties and the further entries given as name, content pairs.
	 */
	public static File jar(TemporaryFolder tmp, String control, String... entries) throws IOException {
		// Each call gets a unique name in the folder root, so several jars can coexist until a
		// test moves them.
		File jar = File.createTempFile("patch", ".jar", tmp.getRoot());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("manifest/patchControl.properties"));
			out.write(control.getBytes(StandardCharsets.UTF_8));
			// Entries come in name, content pairs. An odd count throws at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	/**
	 * The installer's worker, as the silent installer gets it.
	 */
	public static FalconInstallWorkerUtil worker() {
		return FalconPatchSilentInstallManager.getFalconInstallWorkerUtil();
	}

	/**
	 * Orders and installs the jars into home as the installer does, with env (null: the detected one);
	 * false as soon as one jar fails.
	 */
	public static boolean install(File home, FalconEnv env, File... jars) throws IOException {
		FalconInstallWorkerUtil util = worker();
		// The map keeps the caller's order; orderJarList decides the install order from it.
		LinkedHashMap<File, String> jarList = new LinkedHashMap<File, String>();
		for (File jar : jars) {
			jarList.put(jar, jar.getName());
		}
		// The same env is used to order the jars and, through the worker, to install them.
		util.orderJarList(home.getPath(), jarList, env != null ? env : util.getFalconEnvironment(home.getPath()));
		// The list holds jar paths. Jars that orderJarList leaves out are not installed and do not
		// make this return false.
		for (String jar : util.getInstallationPatchListOrdered()) {
			// Later jars are left uninstalled once one fails.
			if (!util.readyPatch(jar, home.getPath())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes text to the file at path under dir, creating its folders.
	 */
	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		// This replaces any earlier content, so tests use it to overwrite files that home() wrote.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Reads the properties file at path under dir.
	 */
	public static Properties props(File dir, String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, path))) {
			properties.load(in);
		}
		return properties;
	}
}

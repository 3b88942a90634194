/*
 * A plain bean holding the installation root directory, from which InstallerGUIUtil locates the
 * config file.
 */
package com.cymelia.xcm.patchengine.ui;

public class RootDirectoryConfig {
	public static final String FALCON_ROOT_DIRECTORY = "falconRootDirectory";
	
	private String falconRootDirectory;

	public String getFalconRootDirectory() {
		return falconRootDirectory;
	}

	public void setFalconRootDirectory(String falconRootDirectory) {
		this.falconRootDirectory = falconRootDirectory;
	}
}

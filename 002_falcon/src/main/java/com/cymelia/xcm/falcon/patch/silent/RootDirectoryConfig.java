package com.cymelia.xcm.falcon.patch.silent;

/**
 * Bound as a singleton, so every injected user shares one root directory value.
 */
public class RootDirectoryConfig
{
    
    /**
     * Equals the property name of the falconRootDirectory field.
     */
    public static final String FALCON_ROOT_DIRECTORY = "falconRootDirectory";
    
    private String falconRootDirectory;

	/**
	 * @return the FalconRootDirectory
	 */
	public String getFalconRootDirectory() {
		return falconRootDirectory;
	}

	/**
	 * @param falconRootDirectory the FalconRootDirectory to set
	 */
	public void setFalconRootDirectory(String falconRootDirectory) {
		this.falconRootDirectory = falconRootDirectory;
	}
}
//================================ END OF CODE ============================================================================

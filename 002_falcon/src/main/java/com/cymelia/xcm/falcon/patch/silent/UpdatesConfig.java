/*
 * A JGoodies Model bean holding the jar-file choices for an update: the last added file, an
 * insertion-ordered map of selected files to display names, and the list of displayed files.
 * validate and validateAll apply the same rule, that at least one jar must be selected, and return
 * an empty result otherwise. The ResourceManager used for the error text is set only by Guice
 * field injection, so the validation methods need an injector-built instance.
 */
package com.cymelia.xcm.falcon.patch.silent;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Domain class for handling falcon updates configurations.
 */
public class UpdatesConfig extends Model implements Validatable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled only when Guice creates or injects this object; an instance built with new keeps it
	 * null.
	 */
	@Inject
	private ResourceManager rm;
	
	/*
	 * Added File object
	 */
	private File addedFile;
	
	/*
	 * Map that contains the files selected in the file chooser against display names
	 */
	private LinkedHashMap<File, String> selectedJarFiles = new LinkedHashMap<File, String>();
	
	/*
	 * List of the jar files that are displayed
	 */
	private ArrayList<File> displayedJarFiles = new ArrayList<File>();
	
	/**
	 * Bound Properties.
	 */
	
	public static final String SELECTED_JAR_FILES = "selectedJarFiles";
	
	public File getAddedFile() {
		return addedFile;
	}

	public void setAddedFile(File addedFile) {
		this.addedFile = addedFile;
	}
	
	/**
	 * Returns the live map, so a caller's changes affect what validate later sees.
	 */
	public LinkedHashMap<File, String> getSelectedJarFiles() {
		return selectedJarFiles;
	}

	public ArrayList<File> getDisplayedJarFiles() {
		return displayedJarFiles;
	}

	public void setDisplayedJarFiles(ArrayList<File> displayedJarFiles) {
		this.displayedJarFiles = displayedJarFiles;
	}

	/**
	 * Replaces the field directly, without firing a property change event.
	 */
	public void setSelectedJarFiles(LinkedHashMap<File, String> selectedJarFiles) {
		this.selectedJarFiles = selectedJarFiles;
	}
	
	
	public void printSelectedJarFiles(){
		  System.out.println("===========SELECTED JAR FILES============");
		  // LinkedHashMap iterates in insertion order, so files print in the order they were
		  // selected.
		  for (Map.Entry<File, String> entry : selectedJarFiles.entrySet())
		  {
			  System.out.println("File = " + entry.getKey() + ", Display Name = " + entry.getValue());
		  }
		  System.out.println("=======================");
	}
	
	@Override
	public ValidationResult validate() {
		
		ValidationResult vr = new ValidationResult();
		
		// An empty map gives a result with one error, whose message text comes from the
		// ResourceManager key.
		if(selectedJarFiles.isEmpty()){
			vr.addError(rm.getMessage("falcon.jar.files.required"));
			return vr;
		}
		return vr;
	}
	
	public ValidationResult validateAll() {
		
		ValidationResult vr = new ValidationResult();
		
		// The same check as validate, giving the same result for the same state.
		if(selectedJarFiles.isEmpty()){
			vr.addError(rm.getMessage("falcon.jar.files.required"));
			return vr;
		}
		return vr;
	}
}
//================================ END OF CODE ============================================================================

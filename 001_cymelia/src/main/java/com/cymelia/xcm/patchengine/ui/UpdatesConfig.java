/*
 * Carries the installer's jar state through a BeanAdapter: the jars shown to the user, the
 * selected jars mapped to their display names, and one extra added file. InstallerGUIUtil reads
 * the displayed list and replaces it on every listing. Validation adds one localized error when
 * nothing is selected.
 */
package com.cymelia.xcm.patchengine.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdatesConfig extends Model implements Validatable {

	private static final long serialVersionUID = 1L;

	@Inject
	private ResourceManager rm;

	private File addedFile;
	
	/**
	 * Insertion-ordered, so selection order is kept. The getter returns this live map, so changes
	 * made by callers change the bean.
	 */
	private LinkedHashMap<File,String> selectedJarFiles = new LinkedHashMap<File,String>();
	
	private ArrayList<File> displayedJarFiles = new ArrayList<File>();

	public static final String SELECTED_JAR_FILES = "selectedJarFiles";

	public File getAddedFile() {
		return addedFile;
	}

	public void setAddedFile(File addedFile) {
		this.addedFile = addedFile;
	}

	public LinkedHashMap<File,String>  getSelectedJarFiles() {
		return selectedJarFiles;
	}
	
	public ArrayList<File>  getDisplayedJarFiles() {
		return displayedJarFiles;
	}
	
	/**
	 * Plain assignments with no change event fired, here and in setSelectedJarFiles.
	 */
	public void setDisplayedJarFiles(ArrayList<File>  displayedJarFiles) {
		this.displayedJarFiles = displayedJarFiles;
	}

	public void setSelectedJarFiles(LinkedHashMap<File,String> selectedJarFiles) {
		this.selectedJarFiles = selectedJarFiles;
	}
	
	public void printSelectedJarFiles(){
		System.out.println("===========SELECTED JAR FILES============");
		for (Map.Entry<File, String> entry : selectedJarFiles.entrySet())
		{
		    System.out.println("File = " + entry.getKey() + ", Display Name = " + entry.getValue());
		}
		System.out.println("=======================");
	}

	/**
	 * rm must already be injected, because an empty selection reads the error text from it; any
	 * selection gives an empty result. validateAll applies the same check.
	 */
	@Override
	public ValidationResult validate() {

		final ValidationResult result = new ValidationResult();
		
		if(selectedJarFiles.isEmpty()){
			result.addError(rm.getMessage("falcon.jar.files.required"));
			return result;
		}
		
		return result;
	}
	
	public ValidationResult validateAll() {
		
		final ValidationResult result = new ValidationResult();
		
		if(selectedJarFiles.isEmpty()){
			result.addError(rm.getMessage("falcon.jar.files.required"));
			return result;
		}

		return result;
	}

}

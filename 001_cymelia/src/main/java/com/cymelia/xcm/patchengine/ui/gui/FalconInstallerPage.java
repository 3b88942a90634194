/*
 * Contract for a wizard page: build and return its panel, with no-op defaults for the save, load
 * and reset hooks and a validate that returns true.
 */
package com.cymelia.xcm.patchengine.ui.gui;

import javax.swing.JPanel;

/**
 * Interface that all the pages extend
 */
public interface FalconInstallerPage {
	 JPanel createPagePanel();
	 default boolean validate(){
		 return true;
	 }
	 default void save(){
		 
	 }
	 default void onLoad(){
		 
	 }
	 default void reset(){
		 
	 }
	 JPanel getPagePanel();
	 
}

package com.cymelia.xcm.falcon.patch.silent;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>MacroDefinition</code> is the place where the macros and their corresponding commands are saved into the application memory.<br>
 */
public class MacroDefinition 
{
	public ArrayList<String> commandList = null;
	public ArrayList<String> argumentsList = null;
	String sArguments = null;
	
	public MacroDefinition(){
		System.out.println("Entered class MacroDefinition...");
	}
	/**
	 * This method adds the arguments to a macro definition 
	 * @param argList comma separated arguments
	 */
	public void addArguments(String argList){
		sArguments = argList;
		StringTokenizer token = null;
		// Each call replaces the list, so null or "" input leaves an empty list rather than null.
		argumentsList = new ArrayList<String>();
		
		if(sArguments != null && !sArguments.equals(""))
	    {
			System.out.println("sArguments is="+sArguments);
	        // To store the argument in the list
	        try{
	        	// StringTokenizer skips empty fields, so "a,,b" yields a and b. Spaces around
	        	// commas stay part of each argument.
	        	token = new StringTokenizer(sArguments,",");
	
	        	if(token != null){
	        		while (token.hasMoreTokens())
	        		{
					String argument = token.nextToken();
					argumentsList.add(argument);
					System.out.println("args in def class="+argument);
	        		}
	        	
	        	}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	    }
		
	}
	
	/**
	 * This method adds the commands to a macro definition 
	 * @param cmdList list of commands
	 */
	public void addCommands(ArrayList<String> cmdList)
	{
		// The caller's list is kept by reference, so later changes to it show in getCommandList.
		commandList = cmdList;
		   
	    // A null cmdList is stored and then throws NullPointerException here.
	    for(String cmd:commandList) 
	    {
	       
	          String sCommand = cmd;
	         
	          StringTokenizer token = null;
	          try{
	        	  token = new StringTokenizer(sCommand,":");
	          
	        	  while(token != null && token.hasMoreTokens())
	        	  {
	        		  token.nextToken();
	        	  }
	        	  
	          }catch(Exception e){
	        	  e.printStackTrace();
	          }
	         
	    }		
	}
	/**
	 * This method returns the arguments list
	 * return ArrayList<String> argumentsList
	 */
	public ArrayList<String> getArgumentList(){
		// Null until addArguments has been called.
		return argumentsList;
	}
	/**
	 * This method returns the commands list
	 * return ArrayList<String> commandList
	 */
	public ArrayList<String> getCommandList(){
		// Null until addCommands has been called.
		return commandList;
	}
}

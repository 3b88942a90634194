/*
 * Holds a macro's argument list and command list: addArguments splits a comma-separated string
 * into argumentsList, and addCommands stores the given command list. Each list stays null until
 * its add method is called, and the getters return the stored lists themselves. Progress is
 * printed to standard output.
 */
package com.cymelia.xcm.patchengine.impl;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * MacroDefinition
 *
 */
public class MacroDefinition {
    public ArrayList<String> commandList = null;
    public ArrayList<String> argumentsList = null;
    String sArguments = null;
    
    /**
     * MacroDefinition
     */
    public MacroDefinition(){
        System.out.println("Entered class MacroDefinition...");
    }

    /**
     * addArguments
     * 
     * @param otArgs String
     */
    public void addArguments(String otArgs){
        this.sArguments = otArgs;
        StringTokenizer stArgs = null;
        // Each call replaces argumentsList with a new list, so earlier arguments are dropped; a
        // null or empty string leaves an empty list, not null.
        argumentsList = new ArrayList<String>();
        if((this.sArguments != null) && (!this.sArguments.equals(""))){ 

            System.out.println("sArguments is="+this.sArguments);
            try{
                // StringTokenizer skips empty fields and keeps spaces, so "a,,b" yields "a" and
                // "b", and "a, b" yields "a" and " b".
                stArgs = new StringTokenizer(this.sArguments, ",");

                if(stArgs != null){
                    while (stArgs.hasMoreTokens()) {
                        String arg = stArgs.nextToken();
                        this.argumentsList.add(arg);
                        System.out.println("args in def class="+arg);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * addCommands
     * 
     * @param catList ArrayList
     */
    public void addCommands(ArrayList<String> catList){
        // The caller's list itself is stored, so later changes to it show up in getCommandList; a
        // null list throws NullPointerException in the loop below.
        this.commandList = catList;
        StringTokenizer stComm = null;
        for(String s:this.commandList){
         try{
            stComm = new StringTokenizer(s, ":");

            if(stComm != null){
                while (stComm.hasMoreTokens()) {
                    stComm.nextToken();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        }    
    }

    /**
     * getArgumentList
     * 
     * @return ArrayList
     */
    public ArrayList<String> getArgumentList(){
        return this.argumentsList;
    }

    /**
     * getCommandList
     * 
     * @return ArrayList
     */
    public ArrayList<String> getCommandList(){
        return this.commandList;
    }
        
}

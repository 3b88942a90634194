/*
 * Splits a string into tokens at any character of delim, keeping its position in pos so that each
 * nextToken call resumes where the last one stopped. A delimiter followed directly by the whole
 * delim text yields an empty token; any other run of delimiters is skipped. Once the input is used
 * up, nextToken throws NoSuchElementException.
 */
package com.cymelia.xcm.patchengine.impl;

import java.util.NoSuchElementException;

/**
 * FalconStringTokenizer
 *
 */
public class FalconStringTokenizer {
    
    int pos = 0;
    String delim = "";
    String str = "";
    int len = 0;
    
    /**
     * FalconStringTokenizer
     * 
     * @param s String
     * @param delim String
     */
    public FalconStringTokenizer(String s, String delim) {
        len = s.length();
        str = s;
        this.delim = delim;
        pos = 0;
    }    

    /**
     * nextToken
     * 
     * @return String
     * @throws NoSuchElementException
     */
    public String nextToken() throws NoSuchElementException {

        // a delimiter right after a delimiter at the current position yields an empty token
        if ((pos + 1 < len) && (delim.indexOf(str.charAt(pos)) >= 0)
                && (String.valueOf(str.charAt(pos + 1))).equals(delim)) {
          // For example, with "a,,b" and ",", the calls return "a", then "" from here (pos moves
          // onto the second comma), then "b", then they throw.
          do {
           pos++;
          } while ((pos < len) && (delim.indexOf(str.charAt(pos)) < 0));
          return "";
         }
        if ((pos < len) && (delim.indexOf(str.charAt(pos)) >= 0)) {
            do {
                pos++;
            } while ((pos < len) && (delim.indexOf(str.charAt(pos)) >= 0));
        }
        
        if (pos < len) {
            int firstPos = pos;
            do {
                pos++;
            } while ((pos < len) && (delim.indexOf(str.charAt(pos)) < 0));
            return str.substring(firstPos, pos);
        }
        // Reached when only delimiters or nothing remain, including at once for an empty input
        // string or after the trailing comma of "a,".
        throw new NoSuchElementException();
    }    

}

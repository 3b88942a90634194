package com.cymelia.xcm.falcon.patch.silent;

import java.util.NoSuchElementException;

/**
 * A simple tokenizer that breaks a string into tokens separated by the given
 * delimiter characters. It maintains a current position within the string and
 * returns tokens as substrings of the original string. An empty token is
 * returned when the character following the current position equals the
 * delimiter string.
 */
public class FalconStringTokenizer 
{
    int pos=0;
    String delim = "";
    String str = "";
    int len = 0;

    /**
     * constructor.
     * @param str1 string to be tokenized
     * @param delimiters - the delimiters
     */
    public FalconStringTokenizer(String str1, String delimiters)
    {
        // str1 must be non-null; its length is fixed here.
        len =  str1.length();
        
        str = str1;
        
        delim = delimiters;
        
        pos = 0;
    }   
    
    /**
     * return the next token.
     * @return the String of the next token.
     */
    public String nextToken() throws NoSuchElementException
    {
    	int start = 0;		// start position of token

      	// The empty-token case needs a delimiter at pos followed by a character equal to the whole
      	// delim string, so it can only fire with a one-character delimiter. For "a,,b" with ",":
      	// after "a", pos is 1, "" is returned and pos moves to 2, and the next call returns "b".
      	String tempPos=(pos + 1 < len) ? String.valueOf(str.charAt(pos + 1)) : null;
      	if(tempPos != null && delim.indexOf(str.charAt(pos)) >= 0 && tempPos.equals(delim))
      		
      	{
    		// scan until end of token i,e, a delimiter
     		while(++pos < len && delim.indexOf(str.charAt(pos)) < 0);
    		// return an empty token
    		return "";
    		
      	}
    		
	 	// skip delimiters
		if(pos < len && delim.indexOf(str.charAt(pos)) >= 0)
		{
		// if the char is the delimiter, read next for more
		while(++pos < len && delim.indexOf(str.charAt(pos)) >= 0);
		}
		
		// anything left ?
		if(pos < len) 
		{
	  		// store start of token
	  		start = pos;
	  		// scan until end of token i,e, a delimiter
	  		while(++pos < len && delim.indexOf(str.charAt(pos)) < 0);
	  		
	  		// return token
	  		return str.substring(start, pos);
		}
		else{
			// Thrown once only delimiters, or nothing, remain after pos.
			throw new NoSuchElementException();
		}
    }

}

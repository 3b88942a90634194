package com.cymelia.docushare.util.jaxen;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jaxen.SimpleVariableContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;

/**
 * DocuShare custom implementation of org.jaxen.VariableContext.
 *  
 * This class behaves like SimpleVariableContext, but keeps its variables
 * in its own map, so each instance holds its own set of variables.
 * 
 * The methods of SimpleVariableContext are overridden here.
 * 
 */
public class ExtendedSimpleVariableContext extends SimpleVariableContext implements VariableContext, Serializable {
    /**
     * Serial version UID to prevent compiler warning.
     */
    private static final long serialVersionUID = 961322093794516518L;

    /**
     * Variables live in this per-instance map, keyed by namespace URI plus local name. The
     * overridden setters and the getter below read and write only this map.
     */
    private Map<QualifiedName,Object> variables = new HashMap<QualifiedName,Object>();

    public ExtendedSimpleVariableContext() {
        super();
    }
    
	/**
	 * setVariableValue w/ namespaceURI
	 * @param namespaceURI String
	 * @param localName    String
	 * @param value        Object
	 */
	@Override
	public void setVariableValue(String namespaceURI, String localName, Object value) {
		// A later call with the same namespace and local name replaces the earlier value. A null
		// value is stored as a defined variable.
		variables.put(new QualifiedName(namespaceURI, localName), value);
	}
    
    /**
     * setVariableValue w/o namespaceURI, as in the jaxen superclass
     * SimpleVariableContext.
     * @param localName    String
     * @param value        Object
     */
    @Override
    public void setVariableValue(String localName, Object value) {
        // Stored under the empty namespace, so a lookup with a null or "" namespace URI finds it.
        variables.put(new QualifiedName(null, localName), value);
    }

    /**
	 * getVariableValue
	 * @param namespaceURI String
	 * @param prefix       String
	 * @param localName    String
	 * @return Object
	 */
	@Override
	public Object getVariableValue(String namespaceURI, String prefix, String localName) throws UnresolvableException {
		// The prefix is not part of the key; only the namespace URI and local name identify a
		// variable.
		QualifiedName name = new QualifiedName(namespaceURI, localName);
		// containsKey is used rather than a null check on get, so a variable set to null still
		// resolves, to null.
		if( variables.containsKey(name) ) {
			return variables.get(name);
		} else {
			throw new UnresolvableException("Variable " + name.getClarkForm());
		}
	}
 
    /**
     * isVariableDefined
     * @param localName String
     * @return boolean
     */
    public boolean isVariableDefined(String localName) {
        boolean bRet = false;
        // Builds the same key the one-argument setter writes.
        QualifiedName qn = new QualifiedName(null, localName);
        bRet = variables.containsKey(qn);

        return bRet;
    }

    /**
	 * isVariableDefined
	 * @param namespaceURI String
	 * @param prefix       String
	 * @param localName    String
	 * @return boolean
	 */
	public boolean isVariableDefined(String namespaceURI, 
									 String prefix, 
									 String localName) {
		boolean bRet = false;
		QualifiedName qn = new QualifiedName(namespaceURI, localName);
		bRet = variables.containsKey(qn);

		return bRet;
	}
	
	/**
	 * QualifiedName
	 *
	 */
	private static class QualifiedName implements Serializable {
        /**
         * Serial version UID to prevent compiler warning.
         */
        private static final long serialVersionUID = -1L;
        /**
         * localName must not be null, because hashCode and equals call methods on it. A null
         * namespace is turned into "" before it is stored.
         */
        private String namespaceURI;
		private String localName;
		
		/**
         * QualifiedName
         * @param namespaceURI String
         * @param localName    String
         */
        QualifiedName(String namespaceURI, String localName) {
            //a null namespace is kept as the empty string, so hashCode and equals can use it
            if (namespaceURI == null) namespaceURI = "";
			this.namespaceURI = namespaceURI;
			this.localName = localName;
		}
		
		/**
         * hashCode
         * @return int
         */
        @Override
        public int hashCode() {
            // Both parts go into the hash, as both are compared in equals, so equal keys give
            // equal hashes.
            return localName.hashCode() ^ namespaceURI.hashCode();
		}
		
		/**
         * equals
         * @param o Object
         * @return boolean
         */
        @Override
        public boolean equals(Object o) {
            QualifiedName other = (QualifiedName) o;
			return namespaceURI.equals(other.namespaceURI) &&
				other.localName.equals(localName);
		}
		
		/**
         * getClarkForm
         * @return String
         */
        String getClarkForm() {
            // With no namespace the plain local name is returned, e.g. "x". Otherwise it is
            // "{urn:a}:x" for namespace "urn:a".
            if( "".equals(namespaceURI) ) {
				return localName;
			} else {
				return "{" + namespaceURI + "}" + ":" + localName;
			}
		}
	}
}

package com.cymelia.xcm.patchengine.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyFileWrapper {

    private Properties valueMap = new Properties();

    public String getValue(String sPropertyName) {
        return (valueMap.getProperty(sPropertyName));
    }

    public void setValue(String sPropertyName, String sValue) {
        if (sValue == null) {
            sValue = "null";
        }

        valueMap.setProperty(sPropertyName, sValue);
    }

    public void store(String sFileName) throws IOException, FileNotFoundException {
        FileOutputStream p = new FileOutputStream(new File(sFileName));
        valueMap.store(p,
                "Property File Wrapper generated - DO NOT EDIT");
    }

    public void load(String sFileName) throws IOException, FileNotFoundException {
        FileInputStream p = new FileInputStream(new File(sFileName));
        valueMap.load(p);
    }

    public Enumeration propertyNames() {
        return valueMap.propertyNames();
    }

    public boolean merge(PropertyFileWrapper cConfigurationToMergeIn,
            String[] sExclude) {
        boolean bResult = true;

        Enumeration c1 = cConfigurationToMergeIn.propertyNames();
        String s1 = null;
        int i1 = 0;

        while (c1.hasMoreElements()) {
            s1 = (String) c1.nextElement();
            String s2 = s1.toLowerCase();

            boolean bInExcludeList = false;
            if (sExclude != null) {
                for (int j1 = 0; j1 < sExclude.length; j1++) {
                    // Case insensitive compare
                    if (s2.equals(sExclude[j1].toLowerCase())) {
                        bInExcludeList = true;
                        break;
                    }
                }
            }

            if (!bInExcludeList) {
                setValue(s1, cConfigurationToMergeIn.getValue(s1));
            }
        }

        return (bResult);
    }

}

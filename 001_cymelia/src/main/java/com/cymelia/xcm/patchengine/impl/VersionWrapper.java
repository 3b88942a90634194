/*
 * Parses a dotted version string into up to five parts and compares two versions of the same type.
 * The parts are kept as strings and converted to numbers or letters only when a getter or
 * comparison needs them, so a missing or non-numeric part fails there and not in the constructor.
 * equal and fullEqual compare parts numerically. compatible adds an ordering of build level
 * letters for the "falcon_lang_pack" type.
 */
package com.cymelia.xcm.patchengine.impl;

import java.util.StringTokenizer;

public class VersionWrapper {
    private String	_sVersion = null;
    private String  _sType = null;

    /**
     * Filled in order from the dot-separated tokens; any part without a token stays null.
     */
    private String _sMajor = null;
    private String _sMinor = null;
    private String _sMaintainance = null;
    private String _sBuildLevel = null;
    private String _sBuildNumber = null;

    /**
     * StringTokenizer skips empty tokens, and the sixth and later tokens are ignored. For example,
     * "5.1.2.B3.120" gives major 5, minor 1, maintenance 2, build level B3 and build number 120,
     * while "5.1" leaves the last three parts null.
     */
    public VersionWrapper(String sVersionIn, String sTypeIn) {
        _sVersion = sVersionIn;
        _sType = sTypeIn;

        int i1 = 0;
        StringTokenizer st1 = new StringTokenizer(_sVersion, ".");
        String s1 = null;
        while (st1.hasMoreElements()) {
            s1 = (String) st1.nextElement();
            if (i1 == 0) {
                _sMajor = s1;
            } else if (i1 == 1) {
                _sMinor = s1;
            } else if (i1 == 2) {
                _sMaintainance = s1;
            } else if (i1 == 3) {
                _sBuildLevel = s1;
            } else if (i1 == 4) {
                _sBuildNumber = s1;
            }

            i1++;
        }
    }

    public String getType() {
        return (_sType);
    }

    public String getVersion() {
        return (_sVersion);
    }

    public String getShortVersion() {
        return (getShortVersion(8));
    }

    /**
     * A value of 8 gives three parts and any other value gives four, so "5.1.2.B3.120" yields
     * "5.1.2" or "5.1.2.B3". A null part appears as the text "null".
     */
    public String getShortVersion(int iMaxValueIn) {
        String sResult = null;

        if (iMaxValueIn == 8) {
            sResult = _sMajor + "." + _sMinor + "." + _sMaintainance;
        } else {
            sResult = _sMajor + "." + _sMinor + "." + _sMaintainance + "." +
                    _sBuildLevel;
        }

        return (sResult);
    }

    /**
     * Parses the whole version, so it works only when the version has no dots, such as "7";
     * otherwise Integer throws NumberFormatException.
     */
    public int getVersionInt() {
        Integer iX = new Integer(_sVersion);
        return (iX.intValue());
    }

    public String getMajor() {
        return (_sMajor);
    }

    public int getMajorInt() {
        Integer iX = new Integer(_sMajor);
        return (iX.intValue());
    }

    public String getMinor() {
        return (_sMinor);
    }

    public int getMinorInt() {
        Integer iX = new Integer(_sMinor);
        return (iX.intValue());
    }

    public String getMaintainance() {
        return (_sMaintainance);
    }

    public int getMaintainanceInt() {
        Integer iX = new Integer(_sMaintainance);
        return (iX.intValue());
    }

    public String getBuildLevel() {
        return (_sBuildLevel);
    }

    public String getBuildLevelType() {
        String sResult = "UNKNOWN";

        // Letters are tested in the fixed order A, B, C, P, U, and the first one found anywhere in
        // the build level wins. So "B3" gives "B", and a level containing none of them gives
        // "UNKNOWN".
        if (_sBuildLevel.indexOf("A") >= 0) {
            sResult = "A";
        } else if (_sBuildLevel.indexOf("B") >= 0) {
            sResult = "B";
        } else if (_sBuildLevel.indexOf("C") >= 0) {
            sResult = "C";
        } else if (_sBuildLevel.indexOf("P") >= 0) {
            sResult = "P";
        } else if (_sBuildLevel.indexOf("U") >= 0) {
            sResult = "U";
        }

        return (sResult);
    }

    public int getBuildLevelNumber() {
        int iResult = -1;

        // Only a two-character level such as "B3" yields a number, here 3. "B12" or "B" gives -1,
        // and a non-digit second character throws NumberFormatException.
        if (_sBuildLevel.length() == 2) {
            String sTemp = _sBuildLevel.substring(1, 2);
            Integer iX = new Integer(sTemp);

            iResult = iX.intValue();
        }

        return (iResult);
    }

    public String getBuildNumber() {
        return (_sBuildNumber);
    }

    public int getBuildNumberInt() {
        Integer iX = new Integer(_sBuildNumber);
        return (iX.intValue());
    }

    // Compare two versions and see if they are the same or not

    public boolean equal(VersionWrapper vwIn) {
        return (equal(vwIn, 8));
    }

    public boolean equal(VersionWrapper vwIn, int iMaxValueIn) {
        // Type must match exactly. Major, minor and maintenance are compared as integers, so "05"
        // equals "5". Only a limit above 8 adds the build level letter and number; the build
        // number is not checked, and parse errors propagate to the caller.
        if (!_sType.equals(vwIn.getType())) {
            return (false);
        }

        if (getMajorInt() != vwIn.getMajorInt()) {
            return (false);
        }

        if (getMinorInt() != vwIn.getMinorInt()) {
            return (false);
        }

        if (getMaintainanceInt() != vwIn.getMaintainanceInt()) {
            return (false);
        }

        if (iMaxValueIn > 8) {
            if (!getBuildLevelType().equals(vwIn.getBuildLevelType())) {
                return (false);
            }

            if (getBuildLevelNumber() != vwIn.getBuildLevelNumber()) {
                return (false);
            }
        }

        return (true);
    }

    public boolean fullEqual(VersionWrapper vwIn) {
        // Checks everything equal checks with a limit above 8, plus the build number as an
        // integer.
        if (!_sType.equals(vwIn.getType())) {
            return (false);
        }

        if (getMajorInt() != vwIn.getMajorInt()) {
            return (false);
        }

        if (getMinorInt() != vwIn.getMinorInt()) {
            return (false);
        }

        if (getMaintainanceInt() != vwIn.getMaintainanceInt()) {
            return (false);
        }

        if (!getBuildLevelType().equals(vwIn.getBuildLevelType())) {
            return (false);
        }

        if (getBuildLevelNumber() != vwIn.getBuildLevelNumber()) {
            return (false);
        }

        if (getBuildNumberInt() != vwIn.getBuildNumberInt()) {
            return (false);
        }

        return (true);
    }

    // Determine if this version is compatible with the version in
    // the vwIn.
    //

    public boolean compatible(VersionWrapper vwIn) {
        boolean bResult = true;

        System.out.println("VersionWrapper.compatible: start");
        System.out.println("VersionWrapper.compatable: >" + getMajor() + "< >" +
                getMinor() + "< >" + getMaintainance() + "< >" + getType() +
                "<");
        System.out.println("VersionWrapper.compatable: >" + vwIn.getMajor() +
                "< >" + vwIn.getMinor() + "< >" + vwIn.getMaintainance() +
                "< >" + vwIn.getType() + "<");

        // Any exception, such as a non-numeric part, makes the result false instead of propagating
        // to the caller.
        try {
            if (!_sType.equals(vwIn.getType())) {
                bResult = false;
            } else {
                // For this type the first three parts must match exactly, and then the build
                // levels decide.
                if (_sType.equals("falcon_lang_pack")) {
                    System.out.println("VersionWrapper.compatable: one");
                    if (getMajorInt() != vwIn.getMajorInt()) {
                        bResult = false;
                    } else {
                        System.out.println("VersionWrapper.compatable: two");
                        if (getMinorInt() != vwIn.getMinorInt()) {
                            bResult = false;
                        } else {
                            System.out.println("VersionWrapper.compatable: three");
                            if (getMaintainanceInt() !=
                                    vwIn.getMaintainanceInt()) {
                                bResult = false;
                            } else {
                                System.out.println(
                                        "VersionWrapper.compatable: four");
                                // test build level: compare the letters first
                                System.out.println(
                                        "VersionWrapper.compatable: >" +
                                        getBuildLevelType() + "< >" +
                                        vwIn.getBuildLevelType() + "<");
                                // When the letters match, the build level numbers must be equal,
                                // so B3 with B3 is compatible but B3 with B4 is not.
                                if (getBuildLevelType().equals(vwIn.
                                        getBuildLevelType())) {
                                    System.out.println(
                                            "VersionWrapper.compatable: test build level type number");
                                    int iLocalBuildLevel = getBuildLevelNumber();
                                    System.out.println(
                                            "VersionWrapper.compatable: this build level number >" +
                                            iLocalBuildLevel + "<");
                                    int iVMBuildLevel = vwIn.
                                            getBuildLevelNumber();
                                    System.out.println(
                                            "VersionWrapper.compatable: vm build level number >" +
                                            iVMBuildLevel + "<");
                                    if (iVMBuildLevel != iLocalBuildLevel) {
                                        System.out.println(
                                                "VersionWrapper.compatable: returning false");
                                        bResult = false;
                                    } else {
                                        System.out.println(
                                                "VersionWrapper.compatable: returning true");
                                        bResult = true;
                                    }
                                } else {
                                    System.out.println(
                                            "VersionWrapper.compatable: test build level type letter");
                                    // With different letters, this version is compatible only when
                                    // the argument's letter comes later in the order A, B, C, P.
                                    // For example, this 1.0.0.A2 with argument 1.0.0.C1 gives
                                    // true, but this C1 with argument A2 gives false. A local
                                    // level of P, U or UNKNOWN is never compatible with a
                                    // different letter.
                                    if (getBuildLevelType().equals("A")) {
                                        if ((vwIn.getBuildLevelType().equals("B")) ||
                                                (vwIn.getBuildLevelType().
                                                 equals("C")) ||
                                                (vwIn.getBuildLevelType().
                                                 equals("P"))) {
                                            bResult = true;
                                        } else {
                                            bResult = false;
                                        }
                                    } else if (getBuildLevelType().equals("B")) {
                                        if ((vwIn.getBuildLevelType().equals("C")) ||
                                                (vwIn.getBuildLevelType().
                                                 equals("P"))) {
                                            bResult = true;
                                        } else {
                                            bResult = false;
                                        }
                                    } else if (getBuildLevelType().equals("C")) {
                                        if (vwIn.getBuildLevelType().
                                                    equals("P")) {
                                            bResult = true;
                                        } else {
                                            bResult = false;
                                        }
                                    } else if (getBuildLevelType().equals("P")) {
                                        bResult = false;
                                    } else {
                                        bResult = false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any other type uses equal with its default limit, comparing the type and the
                    // three leading parts only.
                    bResult = equal(vwIn);
                }
            }
        } catch (Exception e) {
            System.out.println("VersionWrapper.compatible: caught exception >" +
                               e.getMessage() + "<");
            bResult = false;
        }

        return (bResult);
    }
}

/*
 * Checks a pack's recorded requirements against a supplied list while respecting market prefixes,
 * scans a command manifest inside the patch jar for database commands that apply to a given
 * version, and records the installed pack in properties files. meetsUnmetRequirements,
 * containsSQLCommands and updateConfigFiles all read shared instance fields, so those fields must
 * hold values before the calls. These fields include the pack type, jar and manifest entry names,
 * market names, version strings and file paths. getTag derives an identifier from the same type
 * and version fields. The credentials provider is built lazily and reused for every credential set
 * on it.
 */
package com.cymelia.xcm.falcon.patch.silent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Holds the per-pack state that every method reads; the requirement, manifest and config-file
 * logic all key off the same type and market fields.
 */
public class PatchEngineImpl {

    /**
     * Asked for isWindows/isLinux when a versioned fc_patch is recorded; if it is still null then,
     * the resulting exception is caught and updateConfigFiles returns false.
     */
    private FalconEnv feTargetEnv = null;
    private String _sLanguageTag = null;
    /**
     * Path opened as a JarFile by containsSQLCommands; _propertyFile names the manifest entry read
     * from it.
     */
    private String _sPatchJar = null;
    private String _sFalconHome = null;
    /**
     * Written as version_<tag> for language packs and used as the suffix of the tag returned by
     * getTag.
     */
    private String _sManifestVersion = null;
    private String _sDisplay = null;
    private String _sPatchTag = null;
    /**
     * String elements, each optionally prefixed "MARKET:" and possibly holding "|"-separated
     * alternatives; meetsUnmetRequirements sorts it in place and needs it non-null, because the
     * sort runs before the try block.
     */
    private Vector _vUnmetRequirements = null;
    /**
     * Null or empty selects the patch-list branch of updateConfigFiles; any other value is written
     * as the build version instead.
     */
    private String _sPatchVersionString = null;
    /**
     * When true, updateConfigFiles empties patchesInstalled in the verify file after its fc_patch
     * work.
     */
    private boolean _bClearPatchList = false;
    private String _sType = null;
    private String _sLanguageKey = null;
    private String _propertyFile = null;
    /**
     * Compared case-insensitively with requirement market prefixes, alongside _sMarketName; a
     * prefix of "ALL" matches either way.
     */
    private String _sMarket = null;
    /**
     * Also written as marketName into the FCCommon file on every updateConfigFiles call.
     */
    private String _sMarketName = "XRX";
    private String _sVerifyPropertiesFile = null;
    /**
     * Replaced on each updateConfigFiles call, and reloaded from disk again before the patch list
     * is written into it.
     */
    private PropertyFileWrapper _pfwFCCommon = null;
    private String _sFCCommonFile = null;
    private String _sEffectiveServer = null;
    private String _sEffectivePack = null;
    /**
     * Shared static array; getTypes hands out this same reference rather than a copy.
     */
    private static final String[] _sTypes = FalconPatchConstants.PACK_TYPES;
    private String _sCurrentDatabase = null;

    // authentication state for the pack
    private boolean _bAuthRequired = false;
    /**
     * Created on the first setCredentialsProvider call and reused afterwards.
     */
    private CredentialsProvider credentialsProvider = null;

    /**
     * Returns true when every requirement that applies to this market is matched by charMatch
     * against an entry of vNew, or when no requirement is listed. Returns false for null vNew, for
     * an unmatched applicable requirement, or when an exception is thrown inside the try block.
     */
    public boolean meetsUnmetRequirements(Vector vNew) {
        logMessage("PatchEngineImpl.meetsUnmetRequirements: start");
        if (vNew == null) {
            return false;
        }
        // Both vectors are sorted in place, so the caller's vector and the field are reordered;
        // the positional AND comparison below relies on both being in the same order.
        Collections.sort(vNew);
        Collections.sort(_vUnmetRequirements);
        logMessage("PatchEngineImpl.meetsUnmetRequirements: This has >" +
                   new Integer(_vUnmetRequirements.size()).toString() +
                   "< unmet requirements");
        logMessage("vNew is " + vNew + " and eRequirements is " + _vUnmetRequirements);
        try {
            Enumeration eRequirements = _vUnmetRequirements.elements();
            Enumeration eNew = null;
            String sRequirement = null;
            String sNew = null;
            boolean bFound = false;
            // Stays true only while no requirement for this market has been examined; with bFound
            // this decides the final answer.
            boolean marketNeverChecking = true;
            outerloop:
            while (eRequirements.hasMoreElements()) {
                sRequirement = (String)eRequirements.nextElement();
                logMessage("PatchEngineImpl.meetsUnmetRequirements: requirements >" +
                           sRequirement + "<");
                // A "|" marks an OR group: one alternative for this market that matches an entry
                // of vNew is enough.
                if (sRequirement.indexOf("|") != -1) {
                    StringTokenizer stRequirements = new StringTokenizer(sRequirement, "|");
                    bFound = false;
                    boolean bORMarketMatched = false;
                    while (stRequirements.hasMoreElements()) {
                        String sORReqirement = (String)stRequirements.nextElement();
                        logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                   sORReqirement + "<");
                        String sORRequireMarket = "ALL";
                        // Splits at the first colon only: "XRX:p1" gives market "XRX" and
                        // requirement "p1"; text with no colon keeps market "ALL".
                        if (sORReqirement.indexOf(":") != -1) {
                            int orIdx1 = sORReqirement.indexOf(":");
                            sORRequireMarket = sORReqirement.substring(0, orIdx1);
                            sORReqirement = sORReqirement.substring(orIdx1 + 1);
                        }
                        logMessage("PatchEngineImpl.requirementsMet: sORReqirement >" +
                                   sORReqirement + "< sORRequireMarket =" +
                                   sORRequireMarket);

                        // skip requirements meant for another market
                        if (!(sORRequireMarket.equalsIgnoreCase("ALL") ||
                              sORRequireMarket.equalsIgnoreCase(_sMarket) ||
                              sORRequireMarket.equalsIgnoreCase(_sMarketName))) {
                            continue;
                        }

                        // a matching market was found
                        marketNeverChecking = false;
                        bORMarketMatched = true;
                        eNew = vNew.elements();
                        while (eNew.hasMoreElements()) {
                            sNew = (String)eNew.nextElement();
                            logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                       sORReqirement + "< == >" + sNew + "< ?");
                            // The first entry charMatch accepts ends the scan of vNew, and the
                            // break below ends the scan of the remaining alternatives.
                            if (charMatch(sNew, sORReqirement)) {
                                logMessage("PatchEngineImpl.meetsUnmetRequirements: or requirement >" +
                                        sORReqirement + "< == >" + sNew + "< yes");
                                bFound = true;
                                logMessage("Found the   match for " + sNew +
                                           " and " + sORReqirement);
                                break;
                            }
                        }
                        if (bFound) {
                            break;
                        }
                    }
                    // A group with no alternative for this market counts as met; a group with such
                    // alternatives but no hit stops the outer loop with bFound false, and since
                    // marketNeverChecking is then false the call returns false.
                    if (!bORMarketMatched) {
                        bFound = true;
                    } else if (!bFound) {
                        break;
                    }
                } else {
                    eNew = vNew.elements();
                    bFound = false;
                    // Works on a copy so the market prefix can be stripped without touching the
                    // element held in the vector.
                    String sSingleRequirement = new String(sRequirement);
                    logMessage("PatchEngineImpl.meetsUnmetRequirements: init sSingleRequirement=" +
                               sSingleRequirement);
                    String sSingleRequireMarket = "ALL";
                    if (sSingleRequirement.indexOf(":") != -1) {
                        int orIdx1 = sSingleRequirement.indexOf(":");
                        sSingleRequireMarket = sSingleRequirement.substring(0,
                                orIdx1);
                        sSingleRequirement = sSingleRequirement.substring(orIdx1 +
                                1);
                    }
                    logMessage("PatchEngineImpl.meetsUnmetRequirements: sSingleRequireMarket=" +
                               sSingleRequireMarket + " sSingleRequirement=" +
                               sSingleRequirement);

                    //if marketType doesn't match our market, skip check
                    if (!(sSingleRequireMarket.equalsIgnoreCase("ALL") ||
                          sSingleRequireMarket.equalsIgnoreCase(_sMarket) ||
                          sSingleRequireMarket.equalsIgnoreCase(_sMarketName))) {
                        bFound = true;
                        continue;
                    }

                    // a matching market was found
                    marketNeverChecking = false;
                    // With more than one requirement, the whole sorted requirement list is
                    // compared position by position with sorted vNew, starting again from the
                    // first requirement, and the break at the end decides the call. For example,
                    // with requirements [A,B] and vNew [A,B], where charMatch accepts each pair,
                    // the result is true; with vNew [A] it is false.
                    if (_vUnmetRequirements.size() > 1) {
                        eRequirements = _vUnmetRequirements.elements();
                        String sTempSingleRequirement = null;
                        while ((eNew.hasMoreElements()) &&
                               (eRequirements.hasMoreElements())) {
                            sNew = (String)eNew.nextElement();
                            sTempSingleRequirement = (String)eRequirements.
                                    nextElement();
                            logMessage(
                                    "PatchEngineImpl.meetsUnmetRequirements:Comparing AND requirements " +
                                    sNew + " and " +
                                    sTempSingleRequirement);
                            //Requirements Vector may contain an OR requirement that needs to be handled
                            if ((sTempSingleRequirement.indexOf("|") != -1)) {
                                StringTokenizer stRequirements = new StringTokenizer(
                                        sTempSingleRequirement, "|");
                                bFound = false;
                                while (stRequirements.hasMoreElements()) {
                                    String sORReqirement = (String)stRequirements.
                                            nextElement();
                                    logMessage(
                                            "PatchEngineImpl.meetsUnmetRequirements:Comparing AND OR requirements " +
                                            sNew + " and " + sORReqirement);

                                    if (charMatch(sNew, sORReqirement)) {
                                        logMessage("PatchEngineImpl.meetsUnmetRequirements: Found match for AND OR requirement >" +
                                                sNew + "< == >" + sORReqirement +
                                                "< yes");
                                        bFound = true;
                                        break;
                                    }
                                }
                                if (!bFound) {
                                    break outerloop;
                                }
                            } else if (!charMatch(sNew, sTempSingleRequirement)) {
                                //Need to fail because if we get here, we have an AND requirement that does not meet our current requirements.
                                bFound = false;
                                break outerloop;
                            } else {
                                bFound = true;
                                logMessage(
                                        "PatchEngineImpl.meetsUnmetRequirements: Found the AND Requirement match for " +
                                        sNew + " and " +
                                        sTempSingleRequirement + " size of unmet is" +
                                        _vUnmetRequirements.size());
                            }
                        }
                        // If vNew ran out before the requirements, a requirement was left
                        // unchecked, so the result is false; extra entries in vNew are never
                        // examined.
                        if (eRequirements.hasMoreElements()) {
                            bFound = false;
                        }
                        break outerloop;
                    } else {
                        // A lone requirement is met by any entry of vNew that charMatch accepts,
                        // regardless of position.
                        while ((eNew.hasMoreElements())) {
                            sNew = (String)eNew.nextElement();
                            logMessage(
                                    "PatchEngineImpl.meetsUnmetRequirements:Comparing requirements " +
                                    sNew + " and " + sSingleRequirement);
                            if (charMatch(sNew, sSingleRequirement)) {
                                bFound = true;
                                break;
                            }
                        }
                    }
                }
            }
            logMessage("meetsUnmetRequirements is returning  bfound -->" + bFound);
            if (bFound) {
                return true;
            }
            // Reached with bFound false only when the requirement list was empty, because every
            // skipped market sets bFound true; so an empty list counts as met.
            if (marketNeverChecking) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logMessage(
                    "PatchEngineImpl.meetsUnmetRequirements: meetsUnmetRequirements caught an exception is returning -->false");
            return false;
        }

    }

    /**
     * Returns the live field, which meetsUnmetRequirements leaves sorted.
     */
    public Vector getUnmetRequrements() {
        return _vUnmetRequirements;
    }

    /**
     * Returns true when the manifest in the patch jar lists, for sVersion, a database command
     * whose platform verifyDatabase accepts. Returns false at once when worksWith rejects the
     * version or when the jar has no manifest entry.
     */
    public boolean containsSQLCommands(String sVersion) throws IOException {

        boolean bCheckVersion = worksWith(sVersion);
        boolean bHasSQL = false;

        StringTokenizer stEquals = null;
        String sCommand = null;
        String sAction = null;
        String sJarVersion = null;

        if (!bCheckVersion) {
            return false;
        }

        JarFile jfPatchJar = new JarFile(_sPatchJar);

        // A missing manifest entry leaves bHasSQL false.
        ZipEntry zeManifest = jfPatchJar.getEntry(_propertyFile);
        boolean bRunCommands = false;

        if (zeManifest != null) {
            InputStream isManifest = jfPatchJar.getInputStream(zeManifest);
            if (isManifest != null) {
                InputStreamReader isr = new InputStreamReader(isManifest);
                BufferedReader br = new BufferedReader(isr);
                String sInputLine = null;
                boolean bDone = false;
                try {
                    // End of stream or a read failure ends the loop; the same handling repeats
                    // after each line.
                    sInputLine = br.readLine();
                    if (sInputLine == null) {
                        bDone = true;
                    }
                } catch (IOException e) {
                    bDone = true;
                }
                boolean bResult = false;
                while (!bDone) {
                    logMessage(sInputLine);
                    if (!sInputLine.equals("")) {
                        // Each non-empty line is read as key=value; a dsVersion or cmd key with no
                        // value makes nextToken throw NoSuchElementException, which is not caught
                        // here.
                        stEquals = new StringTokenizer(sInputLine, "=");
                        if (stEquals != null) {
                            sCommand = stEquals.nextToken();
                            // dsVersion lines open a section: cmd lines count only after a
                            // dsVersion of "ALL" or exactly sVersion, and lines before any
                            // dsVersion are ignored.
                            if (sCommand.equals("dsVersion")) {
                                sJarVersion = stEquals.nextToken();
                                if (sJarVersion.equals("ALL") ||
                                    sJarVersion.equals(sVersion)) {
                                    bRunCommands = true;
                                } else {
                                    bRunCommands = false;
                                }

                            } else if (sCommand.equals("cmd") && bRunCommands) {
                                sAction = stEquals.nextToken();
                                boolean bDoCheck = false;
                                // Only actions starting with sql, upgradeDB or updateLabels are
                                // treated as database work.
                                if (sAction.startsWith("sql") ||
                                    sAction.startsWith("upgradeDB") ||
                                    sAction.startsWith("updateLabels")) {
                                    bDoCheck = true;
                                }
                                if (bDoCheck) {
                                    String sPlatform = null;
                                    // The first platform name found wins, in this order;
                                    // "sqlPostgres_x" and "sqlPostgreSQL_x" both map to
                                    // PostgreSQL, and an action naming no listed platform is
                                    // ignored.
                                    if (sAction.indexOf("ALL") != -1) {
                                        sPlatform = "ALL";
                                    } else if (sAction.indexOf("Oracle") != -1) {
                                        sPlatform = "Oracle";
                                    } else if (sAction.indexOf("SQLServer") != -1) {
                                        sPlatform = "SQLServer";
                                    } else if (sAction.indexOf("PostgreSQL") !=
                                               -1) {
                                        sPlatform = "PostgreSQL";
                                    } else if (sAction.indexOf("Postgres") !=
                                               -1) {
                                        sPlatform = "PostgreSQL";
                                    } else if (sAction.indexOf("MSDE") != -1) {
                                        sPlatform = "MSDE";
                                    } else if (sAction.indexOf("DB2") != -1) {
                                        sPlatform = "DB2";
                                    }
                                    if (sPlatform != null) {
                                        // Short-circuit: once one platform verifies,
                                        // verifyDatabase is not called again for later commands.
                                        bHasSQL = bHasSQL ||
                                                verifyDatabase(sPlatform);
                                    }
                                }
                            }
                        }
                    }

                    try {
                        sInputLine = br.readLine();
                        if (sInputLine == null) {
                            bDone = true;
                        }
                    } catch (IOException e) {
                        bDone = true;
                    }
                }
                try {
                    isManifest.close();
                } catch (Exception e) {
                }

            }
        }
        return bHasSQL;
    }

    /**
     * Writes market details into the FCCommon file, then records the pack by type: installed
     * language details for falcon_lang_pack, and either the patch list or the build version for
     * fc_patch. Returns false only when the type-specific step throws.
     */
    public boolean updateConfigFiles() {
        boolean bResult = true;

        _pfwFCCommon = new PropertyFileWrapper();
        File fcCommon = new File(_sFCCommonFile);
        // Creates an empty file so the load below has something to read; creation failure is only
        // printed.
        if (!fcCommon.exists()) {
            try {
               fcCommon.createNewFile();
            }
            catch (IOException e) {
                System.out.println("Error creating FCCommon.properties file.");
            }
        }
        try {
            _pfwFCCommon.load(_sFCCommonFile);
            // Failures in this FCCommon step are only printed and do not change the returned
            // result.
            _pfwFCCommon.setValue("market", "XC");
            _pfwFCCommon.setValue("marketName", _sMarketName);
            _pfwFCCommon.store(_sFCCommonFile);
        }
        catch (Exception e) {
            System.out.println("Error updating FCCommon.properties file.");
        }
        //Only do this if the type is a language pack!
        if (_sType.equals("falcon_lang_pack"))

        {
            try {

                PropertyFileWrapper pfw = new PropertyFileWrapper();
                pfw.load(_sVerifyPropertiesFile);
                //update the version string
                String sLangKey = "version_" + _sLanguageTag;
                // Per-language keys: version_<tag> holds the manifest version and messages_<tag>
                // the display string.
                pfw.setValue(sLangKey, _sManifestVersion);

                //Add the display string
                sLangKey = "messages_" + _sLanguageTag;
                pfw.setValue(sLangKey, _sDisplay);
                String sInstalledLanguages = pfw.getValue(
                        "installed_languages");
                boolean bFound = false;
                // The tag is appended to the comma list only when no exact token equals it, e.g.
                // "en,fr" with tag "de" becomes "en,fr,de".
                StringTokenizer st = new StringTokenizer(sInstalledLanguages,
                        ",");
                String sTemp = null;
                while (st.hasMoreElements()) {
                    sTemp = st.nextToken();
                    if (sTemp.equals(_sLanguageTag)) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    sInstalledLanguages = sInstalledLanguages + "," +
                                          _sLanguageTag;
                    pfw.setValue("installed_languages",
                                 sInstalledLanguages);
                }

                pfw.store(_sVerifyPropertiesFile);

            } catch (Exception e) {
                bResult = false;
                appendPatchErrorMsg(
                        "PatchEngineImpl.updateConfigFiles: caught Exception = >" +
                        e.getMessage() + "< _sType=" + _sType);
            }

        } else if (_sType.equals("fc_patch")) {
            try {
                // Without a version string the patch tag goes into the installed-patch list;
                // otherwise the build version files are rewritten.
                if ((_sPatchVersionString == null) ||
                    (_sPatchVersionString.equals(""))) {
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(_sVerifyPropertiesFile);
                    String sPatchKey = "patchesInstalled";
                    String sCurrentPatches = pfw.getValue(sPatchKey);
                    // A missing patchesInstalled value is treated as an empty list so the
                    // tokenizer gets a string.
                    StringTokenizer stCurrentPatches = new StringTokenizer(
                            (sCurrentPatches == null) ? "" : sCurrentPatches, ",");
                    String sTemp = null;
                    boolean bFound = false;
                    while (stCurrentPatches.hasMoreElements()) {
                        sTemp = stCurrentPatches.nextToken();
                        if (sTemp.equals(_sPatchTag)) {
                            bFound = true;
                            break;
                        }
                    }
                    // Nothing is written when the tag is already listed; the membership test
                    // compares untrimmed tokens exactly.
                    if (!bFound) {
                        // Handles the special case when the patchesInstalled is null
                        if (sCurrentPatches == null ||
                            sCurrentPatches.equals("")) {
                            sCurrentPatches = _sPatchTag;
                        } else {
                            sCurrentPatches += "," + _sPatchTag;
                        }

                        //Delete the blank/empty patch string in the patch list.
                        StringTokenizer stNewCurrentPatches = new
                                StringTokenizer(sCurrentPatches, ",");
                        String sNewTemp = null;
                        String formatedPatchesStr = "";
                        boolean isFirst = true;
                        while (stNewCurrentPatches.hasMoreElements()) {
                            sNewTemp = stNewCurrentPatches.nextToken();
                            if (sNewTemp != null && sNewTemp.length() >= 1) {
                                String strimedTemp = sNewTemp.trim();
                                if (strimedTemp == null ||
                                    strimedTemp.length() <= 0 ||
                                    strimedTemp.equalsIgnoreCase("null")) {
                                   continue;
                                }
                                if (isFirst) {
                                    formatedPatchesStr = strimedTemp;
                                    isFirst = false;
                                } else {
                                    formatedPatchesStr +=
                                            ("," + strimedTemp);
                                }
                            }
                        }

                        pfw.setValue(sPatchKey, formatedPatchesStr);

                        pfw.store(_sVerifyPropertiesFile);
                        // FCCommon is reloaded from disk so the same cleaned list is written over
                        // its current contents.
                        _pfwFCCommon.load(_sFCCommonFile);
                        _pfwFCCommon.setValue("patchesInstalled", formatedPatchesStr);
                        _pfwFCCommon.store(_sFCCommonFile);
                    }
                } else {
                    // Both files live under <home>/config; DSCommon gets the version key plus the
                    // build key for each platform the target environment reports.
                    String sAmberProperties = _sFalconHome + File.separator +
                                              "config" + File.separator +
                                              "amber.properties";
                    String sDSCommonProperties = _sFalconHome +
                            File.separator + "config" + File.separator +
                                                 "DSCommon.properties";
                    //DSCommon.properties
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(sDSCommonProperties);
                    pfw.setValue("version", _sPatchVersionString);
                    // The two checks are independent, so an environment reporting both platforms
                    // gets both build keys.
                    if (feTargetEnv.isWindows()) {
                        pfw.setValue("buildWin32", _sPatchVersionString);
                    }
                    if (feTargetEnv.isLinux()) {
                        pfw.setValue("buildLinux", _sPatchVersionString);
                    }
                    pfw.store(sDSCommonProperties);
                    //amber.properties
                    pfw = new PropertyFileWrapper();
                    pfw.load(sAmberProperties);
                    pfw.setValue("amber_version", _sPatchVersionString);
                    pfw.store(sAmberProperties);
                }
                // clear the installed patch list when requested
                if (_bClearPatchList) {
                    PropertyFileWrapper pfw = new PropertyFileWrapper();
                    pfw.load(_sVerifyPropertiesFile);
                    pfw.setValue("patchesInstalled", "");
                    pfw.store(_sVerifyPropertiesFile);
                }
            } catch (Exception e) {
                bResult = false;
                appendPatchErrorMsg(
                        "PatchEngineImpl.updateConfigFiles: caught Exception = >" +
                        e.getMessage() + "< _sType=" + _sType);
            }
        }
        return bResult;
    }

    public String getLanguageKey() {
        return _sLanguageKey;
    }

    public String getLanguageTag() {
        return _sLanguageTag;
    }

    public String getJarVersion() {
        return _sManifestVersion;
    }

    public String getEffectiveServer() {
        return _sEffectiveServer;
    }

    public String getEffectivePack() {
        return _sEffectivePack;
    }
    
    public String[] getTypes() {
        return _sTypes;
    }

    /**
     * Builds the pack identifier from the type, e.g. ds_upgrade with manifest version 5.1 gives
     * "update-5.1"; an unrecognised type returns the bare manifest version, and _sType must be
     * non-null.
     */
    public String getTag() {
        if (_sType.equals("falcon_lang_pack")) {
            return _sLanguageTag;
        } else if (_sType.equals("fc_patch")) {
            return _sPatchTag;
        } else if (_sType.equals("ds_upgrade")) {
            return "update-" + _sManifestVersion;

        } else if (_sType.equals("ds_downgrade")) {
            return "downgrade-" + _sManifestVersion;
        } else if (_sType.equals("ds_maintainance")) {
            return "maintain-" + _sManifestVersion;
        } else if (_sType.equals("ds_web_upgrade")) {
            return "web-" + _sManifestVersion;
        } else if (_sType.equals("ds_license")) {
            return "license-" + _sManifestVersion;
        } else {
            return _sManifestVersion;
        }
    }

    public String getCurrentDatabase() {
        return _sCurrentDatabase;
    }

    public void setCurrentDatabase(String sCurrentDatabase) {
        this._sCurrentDatabase = sCurrentDatabase;
    }

    public FalconEnv getFeTargetEnv() {
        return feTargetEnv;
    }

    public void setFeTargetEnv(FalconEnv feTargetEnv) {
        this.feTargetEnv = feTargetEnv;
    }

    /**
     * Only logs and returns true; no connection or driver load is attempted.
     */
    public boolean canConnectToDatabase() {
        logMessage("PatchEngineImpl.canConnectToDatabase: start");
        logMessage("PatchEngineImpl.canConnectToDatabase: first check if we can load the config and drivers");
        return true;
    }

    public boolean isAuthRequired() {
        return _bAuthRequired;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Lazily creates the provider, then stores the credentials under AuthScope.ANY, so a later
     * call replaces the earlier pair for that scope; _bAuthRequired is not changed here.
     */
    public void setCredentialsProvider(String username, String password) {
        if (credentialsProvider == null) {
            credentialsProvider = new BasicCredentialsProvider();
        }
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
    }
}

package com.cymelia.xcm.patchengine.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchEngineImpl
{
	private String _sDeliminator = ":";

	private String reportError = "errorcontinue";

	private boolean replaceLineToFile(String sTargetFile, String sCheckString, String sFromString, String sToString, boolean bExactMatch, boolean bReplaceFirstOnly, boolean bOnlyDoOnce, int nOpt, String sExtraRegex, boolean bExpectedResult) throws FileNotFoundException
	{
		FileInputStream hInput = null;
		FileOutputStream hOutput = null;
		InputStreamReader hIn = null;
		BufferedReader hReader = null;
		OutputStreamWriter hOut = null;
		BufferedWriter hWriter = null;

		String sOutputFile = sTargetFile + ".hld";

		boolean bEof = false;
		String sInputLine = null;
		boolean bStopReplace = false;
		boolean bNeedToCompare = true;

		int	nTry 		= 5;

		try
		{
			hInput = new FileInputStream(sTargetFile);
			hIn = new InputStreamReader(hInput);
			hReader = new BufferedReader(hIn);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}

		try
		{
			hOutput = new FileOutputStream(sOutputFile);
			hOut = new OutputStreamWriter(hOutput);
			hWriter = new BufferedWriter(hOut);
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			sInputLine = hReader.readLine();

			if (sInputLine == null)
			{
				bEof = true;
			}
		}
		catch (IOException e)
		{
			bEof = true;
		}

		while (bEof == false)
		{
			boolean bMatched = false;
			if (bExactMatch)
			{
				if (sInputLine.equals(sCheckString) == true)
				{
					bMatched = true;

					logMessage("PatchEngineImpl.replaceLineToFile: Exact Match checkStr=" + sCheckString + " in line=" + sInputLine);
				}
			}
			else
			{
				if (sInputLine.indexOf(sCheckString) != -1)
				{
					bMatched = true;

					logMessage("PatchEngineImpl.replaceLineToFile: Contains Match checkStr=" + sCheckString + " in line=" + sInputLine);
				}
			}

			if (bMatched)
			{
				if (nOpt == 1)
				{
					try
					{
						hWriter.write(sInputLine);
						hWriter.newLine();
					}
					catch (IOException logException)
					{
						bEof = true;
					}

					if (bStopReplace == false)
					{
						try
						{
							sInputLine = hReader.readLine();
							if (sInputLine == null)
							{
								bEof = true;
								break;
							}
						}
						catch (IOException e)
						{
							bEof = true;
							break;
						}

						bNeedToCompare = true;
						if (null != sExtraRegex && sExtraRegex.length() > 0)
						{
							try
							{
								Pattern p = Pattern.compile(sExtraRegex);
								Matcher m = p.matcher(sInputLine);
								if (m.find() == bExpectedResult)
								{
									bNeedToCompare = true;
								}
								else
								{
									bNeedToCompare = false;
								}
							}
							catch (Exception e)
							{
								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
								bNeedToCompare = true;
							}
						}

						if (bNeedToCompare)
						{
							if (bReplaceFirstOnly)
							{
								sInputLine = sInputLine.replaceFirst(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
							}
							else
							{
								sInputLine = sInputLine.replaceAll(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: BEFORE LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
							}
						}

						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}
				}
				else if (nOpt == -1)
				{
					String sOrgInputLine = sInputLine;
					if (bStopReplace == false)
					{
						try
						{
							sInputLine = hReader.readLine();
							if (sInputLine == null)
							{
								bEof = true;
								break;
							}
						}
						catch (IOException e)
						{
							bEof = true;
							break;
						}

						bNeedToCompare = true;
						if (null != sExtraRegex && sExtraRegex.length() > 0)
						{
							try
							{
								Pattern p = Pattern.compile(sExtraRegex);
								Matcher m = p.matcher(sInputLine);
								if (m.find() == bExpectedResult)
								{
									bNeedToCompare = true;
								}
								else
								{
									bNeedToCompare = false;
								}
							}
							catch (Exception e)
							{
								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
								bNeedToCompare = true;
							}
						}

						if (bNeedToCompare)
						{
							if (bReplaceFirstOnly)
							{
								sInputLine = sInputLine.replaceFirst(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
							}
							else
							{
								sInputLine = sInputLine.replaceAll(sFromString, sToString);

								logMessage("PatchEngineImpl.replaceLineToFile: AFTER LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
							}
						}

						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}

					try
					{
						hWriter.write(sOrgInputLine);
						hWriter.newLine();
					}
					catch (IOException logException)
					{
						bEof = true;
					}
				}
				else
				{
					bNeedToCompare = true;
					if (null != sExtraRegex && sExtraRegex.length() > 0)
					{
						try
						{
							Pattern p = Pattern.compile(sExtraRegex);
							Matcher m = p.matcher(sInputLine);
							if (m.find() == bExpectedResult)
							{
								bNeedToCompare = true;
							}
							else
							{
								bNeedToCompare = false;
							}
						}
						catch (Exception e)
						{
							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Met Exception=" + e.getMessage() + " sExtraRegex=" + sExtraRegex + " bExpectedResult=" + bExpectedResult + " sInputLine=" + sInputLine);
							bNeedToCompare = true;
						}
					}

					String sOrgInputLine = sInputLine;

					if (bNeedToCompare)
					{
						if (bReplaceFirstOnly)
						{
							sInputLine = sInputLine.replaceFirst(sFromString, sToString);

							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Replace First after: From=" + sFromString + " To=" + sToString + " replace, line=" + sInputLine);
						}
						else
						{
							sInputLine = sInputLine.replaceAll(sFromString, sToString);

							logMessage("PatchEngineImpl.replaceLineToFile: SELF LINE" + " Replace All: From=" + sFromString + " To=" + sToString + " after replace, line=" + sInputLine);
						}
					}

					if (bStopReplace == false)
					{
						try
						{
							hWriter.write(sInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}

						if (bOnlyDoOnce)
						{
							bStopReplace = true;
						}
					}
					else
					{
						try
						{
							hWriter.write(sOrgInputLine);
							hWriter.newLine();
						}
						catch (IOException logException)
						{
							bEof = true;
						}
					}
				}
			}
			else
			{
				try
				{
					hWriter.write(sInputLine);
					hWriter.newLine();
				}
				catch (IOException logException)
				{
					bEof = true;
				}
			}

			try
			{
				sInputLine = hReader.readLine();
				if (sInputLine == null)
				{
					bEof = true;
				}
			}
			catch (IOException e)
			{
				bEof = true;
			}
		}

		try
		{
			hInput.close();
			hWriter.flush();
			hWriter.close();
		}
		catch (Exception logException)
		{
		}

		mySleep(250);

		boolean bReturnRet = true;

		int nTryOrg = nTry;

		File fTarget = new File(sTargetFile);
		File fOutput = new File(sOutputFile);

		System.gc();

		boolean bDoRename = true;

		while (nTry > 0)
		{
			bDoRename = fTarget.delete();
			mySleep(250);
			if (bDoRename == false)
			{
				logMessage("PatchEngineImpl.delete: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
				System.gc();
				bDoRename = true;
			}

			bReturnRet = bDoRename & fOutput.renameTo(fTarget);
			mySleep(250);
			if (bReturnRet == true)
			{
				break;
			}

			logMessage("PatchEngineImpl.renameTo: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
			nTry--;
			System.gc();
		}

		return bReturnRet;
	}

	private boolean removeLineFromFile(String sTargetFile, String sCheckString, boolean bExactMatch, boolean bRemoveFistOnly) throws FileNotFoundException
	{
		FileInputStream hInput = null;
		FileOutputStream hOutput = null;
		InputStreamReader hIn = null;
		BufferedReader hReader = null;
		OutputStreamWriter hOut = null;
		BufferedWriter hWriter = null;

		String sOutputFile = sTargetFile + ".hld";

		boolean bEof = false;
		String sInputLine = null;
		boolean bRemoved = false;

		int	nTry 		= 5;

		try
		{
			hInput = new FileInputStream(sTargetFile);
			hIn = new InputStreamReader(hInput);
			hReader = new BufferedReader(hIn);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}

		try
		{
			hOutput = new FileOutputStream(sOutputFile);
			hOut = new OutputStreamWriter(hOutput);
			hWriter = new BufferedWriter(hOut);
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			sInputLine = hReader.readLine();

			if (sInputLine == null)
			{
				bEof = true;
			}
		}
		catch (IOException e)
		{
			bEof = true;
		}

		while (bEof == false)
		{
			boolean bMatched = false;
			if (bExactMatch)
			{
				if (sInputLine.equalsIgnoreCase(sCheckString) == true)
				{
					bMatched = true;
				}
			}
			else
			{
				if (sInputLine.toLowerCase().indexOf(sCheckString.toLowerCase()) != -1)
				{
					bMatched = true;
				}
			}

			if ((bMatched == false) || (bRemoved))
			{
				try
				{
					hWriter.write(sInputLine);
					hWriter.newLine();
				}
				catch (IOException logException)
				{
					bEof = true;
				}
			}
			else
			{
				if (bRemoveFistOnly)
				{
					bRemoved = true;
				}
			}

			try
			{
				sInputLine = hReader.readLine();
				if (sInputLine == null)
				{
					bEof = true;
				}
			}
			catch (IOException e)
			{
				bEof = true;
			}
		}

		try
		{
			hInput.close();
			hWriter.flush();
			hWriter.close();
		}
		catch (Exception logException)
		{
		}

		mySleep(250);

		boolean bReturnRet = true;

		int nTryOrg = nTry;

		File fTarget = new File(sTargetFile);
		File fOutput = new File(sOutputFile);

		System.gc();

		boolean bDoRename = true;

		while (nTry > 0)
		{
			bDoRename = fTarget.delete();
			mySleep(250);
			if (bDoRename == false)
			{
				logMessage("PatchEngineImpl.delete: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
				System.gc();
				bDoRename = true;
			}

			bReturnRet = bDoRename & fOutput.renameTo(fTarget);
			mySleep(250);
			if (bReturnRet == true)
			{
				break;
			}

			logMessage("PatchEngineImpl.renameTo: file failed " + (nTryOrg - nTry) + " times. File=" + fTarget.getAbsolutePath());
			nTry--;
			System.gc();
		}

		return bReturnRet;
	}

	private boolean doRestorePropertyFile(String sCommand)
	{
		String logPrefix = "PatchEngineImpl.RestorePropertyFile:";

		logMessage(logPrefix + " >" + sCommand + "<");

		FalconStringTokenizer hToken = null;

		String sCommandName = null;
		String sPlatform = null;
		String sDatabase = null;
		String sLabel = null;
		String sTargetFile = null;

		String sExpandedTargetFile = null;

		boolean bReturn = true;

		try
		{
			hToken = new FalconStringTokenizer(sCommand, _sDeliminator);
			if (hToken == null)
			{
				return false;
			}

			sCommandName = hToken.nextToken();
			sPlatform = hToken.nextToken();
			sDatabase = hToken.nextToken();
			try
			{
				reportError = hToken.nextToken();

				if (reportError.equals(""))
				{
					reportError = "errorcontinue";
				}
			}
			catch (Exception logException)
			{
				reportError = "errorcontinue";
			}
			sLabel = hToken.nextToken();
			sTargetFile = hToken.nextToken();

			logMessage(logPrefix + " sCommand            = >" + sCommandName + "<");
			logMessage(logPrefix + " sPlatform           = >" + sPlatform + "<");
			logMessage(logPrefix + " sDatabase           = >" + sDatabase + "<");
			logMessage(logPrefix + " reportError         = >" + reportError + "<");
			logMessage(logPrefix + " sLabel              = >" + sLabel + "<");
			logMessage(logPrefix + " sTargetFile         = >" + sTargetFile + "<");
			sExpandedTargetFile = expandCommandLine(sTargetFile);
			logMessage(logPrefix + " sExpandedTargetFile = >" + sExpandedTargetFile + "<");

			if (verifyPlatform(sPlatform))
			{
				logMessage(logPrefix + " passed platform check");
				if (verifyDatabase(sDatabase))
				{
					logMessage(logPrefix + " passed database check");

					logMessage(logPrefix + " Update target property file");
					if (restorePropertyFile(sLabel, sExpandedTargetFile))
					{
						logMessage(logPrefix + " Updated property file");
						bReturn = true;
					}
					else
					{
						logMessage(logPrefix + " Update property file failed");
						bReturn = false;
						appendPatchErrorMsg(logPrefix + " [" + sCommand + "] on file:"
							+ sExpandedTargetFile + " failed<");
					}
					mySleep(250);
				}
			}
		}
		catch (Exception e)
		{
			logMessage(logPrefix + " caught Exception");
			logMessage(logPrefix + " " + e.getMessage());

			appendPatchErrorMsg(logPrefix + " [" + sCommand + "] caught Exception = >" + e.getMessage() + "<");

			bReturn = false;
		}
		return(bReturn);
	}

	private boolean doUpdatePropertyFile(String sCommand)
	{
		String logPrefix = "PatchEngineImpl.doUpdatePropertyFile:";
		logMessage(logPrefix + " >" + sCommand + "<");

		FalconStringTokenizer hToken = null;

		String sCommandName = null;
		String sPlatform = null;
		String sDatabase = null;
		String sLabel = null;
		String sTargetFile = null;
		String sSrcFile = null;
		String sOverWrite = null;

		String sExpandedTargetFile = null;
		String sExpandedSrcFile = null;
		String sExpandedOverWrite = null;

		boolean bRet = true;

		try
		{
			hToken = new FalconStringTokenizer(sCommand, _sDeliminator);
			if (hToken == null)
			{
				return false;
			}

			sCommandName = hToken.nextToken();
			sPlatform = hToken.nextToken();
			sDatabase = hToken.nextToken();
			try
			{
				reportError = hToken.nextToken();

				if (reportError.equals(""))
				{
					reportError = "errorcontinue";
				}
			}
			catch (Exception logException)
			{
				reportError = "errorcontinue";
			}
			sLabel = hToken.nextToken();
			sTargetFile = hToken.nextToken();
			sSrcFile = hToken.nextToken();
			//get overwrite type
			try
			{
				sOverWrite = hToken.nextToken();
				if (sOverWrite == null)
				{
					sOverWrite = "";
				}
			}
			catch (Exception logException)
			{
				sOverWrite = "";
			}

			logMessage(logPrefix + " sCommand            = >" + sCommandName + "<");
			logMessage(logPrefix + " sPlatform           = >" + sPlatform + "<");
			logMessage(logPrefix + " sDatabase           = >" + sDatabase + "<");
			logMessage(logPrefix + " reportError         = >" + reportError + "<");
			logMessage(logPrefix + " sLabel              = >" + sLabel + "<");
			logMessage(logPrefix + " sTargetFile         = >" + sTargetFile + "<");
			logMessage(logPrefix + " sSrcFile            = >" + sSrcFile + "<");
			logMessage(logPrefix + " sOverWrite          = >" + sOverWrite + "<");
			sExpandedTargetFile = expandCommandLine(sTargetFile);
			sExpandedSrcFile = expandCommandLine(sSrcFile);
			sExpandedOverWrite = expandCommandLine(sOverWrite);
			logMessage(logPrefix + " sExpandedTargetFile = >" + sExpandedTargetFile + "<");
			logMessage(logPrefix + " sExpandedSrcFile    = >" + sExpandedSrcFile + "<");
			logMessage(logPrefix + " sExpandedOverWrite  = >" + sExpandedOverWrite + "<");

			if (verifyPlatform(sPlatform))
			{
				logMessage(logPrefix + " passed platform check");
				if (verifyDatabase(sDatabase))
				{
					logMessage(logPrefix + " passed database check");

					logMessage(logPrefix + " Update target property file");
					if (updatePropertyFile(sLabel, sExpandedTargetFile, sExpandedSrcFile, sExpandedOverWrite))
					{
						logMessage(logPrefix + " Updated property file");

						bRet = true;
					}
					else 	// updatePropertyFile()
					{
						logMessage(logPrefix + " Update property file failed");
						bRet = false;
						appendPatchErrorMsg(logPrefix + " [" + sCommand + "] on file:"
							+ sExpandedTargetFile + " failed<");
					}
					mySleep(250);
				}
			}
		}
		catch (Exception e)
		{
			logMessage(logPrefix + " caught Exception");
			logMessage(logPrefix + " " + e.getMessage());

			appendPatchErrorMsg(logPrefix + " [" + sCommand + "] caught Exception = >" + e.getMessage() + "<");

			bRet = false;
		}

		return(bRet);
	}

	// update target proprty file by getting value from source property file or overwrite value, depending whether it is in overwrite property file.
	private boolean updatePropertyFile(String sLabel, String sTargetFile, String psrcFile, String sOverWriteFile) throws FileNotFoundException
	{
		PropertyFileWrapper targetPFW = new PropertyFileWrapper();
		PropertyFileWrapper srcPFW = new PropertyFileWrapper();
		PropertyFileWrapper overwritePFW = new PropertyFileWrapper();
		try
		{
			targetPFW.load(sTargetFile);
		}
		catch (Exception ee)
		{
			targetPFW = null;
		}
		try
		{
			srcPFW.load(psrcFile);
		}
		catch (Exception ee)
		{
			srcPFW = null;
		}
		try
		{
			overwritePFW.load(sOverWriteFile);
		}
		catch (Exception ee)
		{
			overwritePFW = null;
		}

		Properties newOverWriteProperties = genAppendProperties(targetPFW, srcPFW);
		Properties orgOverWriteProperties = genOverWriteValProperties(targetPFW, srcPFW, overwritePFW);

		return updatePropertyFile(sLabel, sTargetFile, targetPFW, orgOverWriteProperties, newOverWriteProperties);
	}

	// generate new property which is needed to be appended to target property file from source property file.
	// those propertys which is not included in target property file.
	private Properties genAppendProperties(PropertyFileWrapper targetPFW, PropertyFileWrapper srcPFW)
	{
		Properties newOverWriteProperties = new Properties();

		if (targetPFW == null || srcPFW == null)
		{
			return newOverWriteProperties;
		}

		Enumeration srcPropertys = srcPFW.propertyNames();

		String sKey = null;
		String sValue = null;

		while (srcPropertys.hasMoreElements())
		{
			sKey = (String) srcPropertys.nextElement();
			sValue = targetPFW.getValue(sKey);

			if (sValue == null)
			{
				newOverWriteProperties.setProperty(sKey, srcPFW.getValue(sKey));
			}
		}

		return newOverWriteProperties;
	}
	private Properties genOverWriteValProperties(PropertyFileWrapper targetPFW, PropertyFileWrapper srcPFW, PropertyFileWrapper overWritePFW)
	{
		Properties newOverWriteProperties = new Properties();

		if (targetPFW == null || srcPFW == null || overWritePFW == null)
		{
			return newOverWriteProperties;
		}

		Enumeration srcPropertys = srcPFW.propertyNames();

		String sKey = null;
		String sValue = null;
		String sOverWriteValue = null;
		while (srcPropertys.hasMoreElements())
		{
			sKey = (String) srcPropertys.nextElement();
			sValue = targetPFW.getValue(sKey);

			sOverWriteValue = overWritePFW.getValue(sKey);

			if ((sValue != null) && (sOverWriteValue != null))
			{
				newOverWriteProperties.setProperty(sKey, srcPFW.getValue(sKey));
			}
		}

		return newOverWriteProperties;
	}

}

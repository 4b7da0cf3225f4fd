/*
 * Loads localized strings from UTF-16 XML files into a static table keyed by language and id, and
 * looks them up by the current language. init stores the Context used to open files and sets the
 * language, so it must run first: loadStringFile does nothing while that Context is null. Each
 * load searches the app assets, then the app's files directory, then the external files directory.
 * A SAX handler files each string element's text under the language passed to the load, and
 * lookups that miss return a caller-given default.
 */
package com.zenlelor.util.LocalizedString;

import android.content.Context;
import android.util.Pair;
import android.util.Xml;

import com.zenlelor.nusdk.core.NuCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class LocalizedStringManager 
{	
	/**
	 * Entries last for the life of the process, and loading an id already present for that
	 * language replaces its text.
	 */
	private static HashMap<Pair<String, String>, String> m_LocalizedStrings =  new HashMap<Pair<String, String>, String>();
	private static String m_curLocale = null;
	private static Context m_curActivity = null;

	public static void init(Context curActivity, Locale localeOverride)
	{
		m_curActivity = curActivity;
		overrideLocale(localeOverride);
	}	

	public static void overrideLocale(Locale localeOverride)
	{
		// Only the language code is kept, so a region in the locale never changes which strings
		// are found.
		if (localeOverride != null)
			m_curLocale = localeOverride.getLanguage();
		else
			m_curLocale = Locale.getDefault().getLanguage();		
	
	}	

	public static String getLocalizedString(String id)
	{
		// The id is its own fallback, so a missing entry shows the raw id rather than null.
		return getLocalizedString(id, id);
	}

	public static String getLocalizedString(String id, String defaultReturn)
	{
		String ret = null;
		if (id != null)
		{
			Pair<String, String> temp = new Pair<String, String>(m_curLocale, id);
			ret = m_LocalizedStrings.get(temp);
		}
		
		// A null id and a miss for the current language both return defaultReturn.
		if (ret == null)
			ret = defaultReturn;

		return ret;
	}

	public static void loadStringFile(String fileName, Locale stringLocale)
	{
		InputStream iStream = null;
		// A null locale files the strings under the device's default language.
		if (stringLocale == null)
			stringLocale = Locale.getDefault();

		if (stringLocale != null && fileName != null && m_curActivity != null)
		{
			NUContentHandler nuch;
			boolean loaded = false;
			// from assets.
			try 
			{				
				iStream = m_curActivity.getAssets().open(fileName);
				loaded = true;
			}
			catch (IOException e) 
			{ 
			}
			// from internal app files
			if (!loaded){
				loaded = false;
				try {
					String temp = m_curActivity.getFilesDir().getAbsolutePath();
					// For "strings/en.xml" the directory becomes filesDir + "/strings/" and
					// fileName becomes "en.xml", and the external-storage step below then uses
					// that bare name.
					int end = fileName.lastIndexOf('/');
					if(end>-1){
						temp += "/" + fileName.substring(0,end+1);
						fileName = fileName.substring(end+1);
					}

					iStream = new FileInputStream(new File(temp,fileName));
					loaded = true;
				} catch (FileNotFoundException e) {
				}
			}
			// from external storage
			if (!loaded){

				File root = m_curActivity.getExternalFilesDir(null);
				if (root != null){

					try {
						iStream = new FileInputStream(root.getPath() + "/" + fileName);
					} catch (FileNotFoundException e) {
						// Only this last step reports a missing file, so nothing is reported when
						// external storage is unavailable.
						NuCore.notifyErrorListener(new LocalizedStringErrors.InvalidFile("No File with that name could be found."));
					}
					
				}
				
			}
			if (iStream != null) 
			{
				try
				{
					nuch = new NUContentHandler();
					nuch.m_Locale = stringLocale.getLanguage();
					android.util.Xml.parse(iStream, Xml.Encoding.UTF_16, nuch);
				} 
				catch (IOException | SAXException e)
				{
					// Entries stored before the parse error stay in the table.
					NuCore.notifyErrorListener(new LocalizedStringErrors.InvalidFile("File found, but invalid."));
				}
				try { iStream.close(); } catch (IOException e) { }
			}

		}

	}

	private static class NUContentHandler implements ContentHandler
	{
		String m_lastID = "";
		String m_Locale = "";
		String m_curText = "";

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException 
		{
			if (qName.equalsIgnoreCase("string"))
			{
				// The id is the element's first attribute, whatever that attribute is called.
				m_lastID = atts.getValue(0);
			}
			else
			{
				m_lastID = null;
			}
		}


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException 
		{
			if (m_lastID != null && m_lastID.length() > 0)
			{
				// The parser may deliver an element's text in several calls, so the pieces are
				// appended, and only the slice from start for length characters belongs to this
				// call.
				String txt = new String(ch);			
				txt = txt.substring(start, start+length);
				m_curText = m_curText + txt;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException 
		{
			if (qName.equalsIgnoreCase("string") && m_lastID != null && m_lastID.length() > 0)
			{
				// The language in the key comes from the load call, not from the manager's current
				// language.
				Pair<String,String> ID = new Pair<String, String>(m_Locale, m_lastID);
				m_LocalizedStrings.put(ID, m_curText);
				//Set up for the next string to be read in
				m_curText = "";
				m_lastID = null;
			}
		}

		@Override
		public void endDocument() throws SAXException {}
		@Override
		public void endPrefixMapping(String prefix) throws SAXException {}
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)throws SAXException {}
		@Override
		public void processingInstruction(String target, String data)	throws SAXException {}
		@Override
		public void setDocumentLocator(Locator locator) {}
		@Override
		public void skippedEntity(String name) throws SAXException {}
		@Override
		public void startDocument() throws SAXException {}
		@Override
		public void startPrefixMapping(String prefix, String uri)throws SAXException {}
	}

}

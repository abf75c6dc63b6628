package com.norlalor.mobilelibrary.core;

import android.os.Bundle;

import com.norlalor.mobilelibrary.core.parsers.ParseToBundle;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses fetched XML into a Bundle with ParseToBundle and adds the cache's last update time.
 */
public class FetchBundleBackgroundTask extends FetchBackgroundTask<Bundle> {
    
    public FetchBundleBackgroundTask(BackgroundTaskListener listener, boolean online, String cacheDirectory) {
	super(listener, online, cacheDirectory);
    }
    
    @Override
    public Bundle parseResult(InputStream in) {
	
	Bundle result = null;
	
	ParseToBundle handler = new ParseToBundle();
	
	SAXParserFactory spf = SAXParserFactory.newInstance();
	// ParseToBundle names entries by localName, which a parser gives only with namespaces on
	spf.setNamespaceAware(true);
	SAXParser sp;
	XMLReader rdr;
	
	try {
	    sp = spf.newSAXParser();
	    rdr = sp.getXMLReader();
	    rdr.setContentHandler(handler);
	} catch (SAXException e1) {
	    // Reader setup failures return null but, unlike parse failures, do not cancel the task.
	    error(21346, e1, "Something, somewhere, has gone wrong!");
	    e1.printStackTrace();
	    return null;
	} catch (ParserConfigurationException e) {
	    error(52314, e, "Parse Configuration exception in FBT");
	    e.printStackTrace();
	    return null;
	}
	
	// keep external entities out of the parsed document
	try {
	    // Features must be set before parse runs to affect it.
	    rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (SAXException e) {
	    // the reader doesn't know these features; go on with its defaults
	}
	
	InputSource src = new InputSource(new BufferedReader(new InputStreamReader(in)));
	src.setEncoding("UTF-8");
	try {
	    rdr.parse(src);
	} catch (IOException e1) {
	    error(43152, e1, "IOException while parsing XML");
	    e1.printStackTrace();
	    invalidateCache();
	    return null;
	} catch (SAXException e1) {
	    error(43452, e1, "SAXException while parsing XML");
	    // SAX errors and running out of memory cancel the task. An IOException only reports and
	    // returns null. A malformed answer is not kept in the cache.
	    invalidateCache();
	    cancel(true);
	    return null;
	} catch (OutOfMemoryError e1) {
	    error(32288, e1, "Out of memory while parsing XML");
	    cancel(true);
	    return null;
	}
	
	progress("Parsed");

	
	result = handler.getBundle();

	String lastUpdate = getLastUpdate();
	if (lastUpdate != null && result != null) {
	    // Added under "last_update" only when the cache has a time and the handler produced a
	    // bundle.
	    result.putString("last_update", lastUpdate);
	}
	
	return result;
    }
}

/*
 * Converts a CenPlistDictionary tree to and from property-list XML. save writes the dictionary
 * held in pdict, recursing into nested dictionaries. load fills pdict by streaming parser events
 * through a stack of open dictionaries, so after load getDictionary returns the outermost dict.
 * Strings, integers, booleans, dates and nested dictionaries are handled in both directions, and
 * on load any other tag is passed over. The parse state in pstack and keyName lives on the
 * instance and is shared by the begin-tag and end-tag handlers.
 */
package com.dalnemex.tinyterm;

import android.util.Xml;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class handles serializing and deserializing plist xml.
 */
public class CenPlistXml {
    /**
     * Dictionaries opened but not yet closed during load; the top of the stack is the one that
     * value tags are added to.
     */
    private Stack<CenPlistDictionary> pstack;
    /**
     * Root written by save. During load it is reassigned on every closing dict tag, so it holds
     * the outermost dict once that tag is reached.
     */
    private CenPlistDictionary pdict;
    /**
     * Text of the most recent key tag, which names the next value or nested dict. It is null until
     * a key has been read, and that is how the first dict is recognised as the root and not
     * attached to a parent.
     */
    private String keyName;

    public CenPlistXml() {
        pstack = new Stack<CenPlistDictionary>();
        pdict = null;
        keyName = null;
    }

    public CenPlistDictionary getDictionary() {
        return pdict;
    }

    public void setDictionary(CenPlistDictionary dict) {
        pdict = dict;
    }

    public void save(File path) throws CenCustomException, IOException {
        save(new FileOutputStream(path));
    }

    /**
     * Writes an XML declaration marked standalone, the property-list doctype, a plist element with
     * version 1.0, and the dictionary inside it; a null pdict leaves the plist element empty. The
     * writer is closed in finally even if serialization throws, and closing it closes the stream
     * as well.
     */
    public void save(OutputStream os) throws CenCustomException, IOException {
        BufferedWriter bw = null;
        XmlSerializer xml = android.util.Xml.newSerializer();

        try {
            bw = new BufferedWriter(new OutputStreamWriter(os));
    
            xml.setOutput(bw);
            xml.startDocument("UTF-8", true);
            xml.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
            xml.startTag("", "plist");
            xml.attribute("", "version", "1.0");
    
            writeXmlForDictionary(xml, pdict);
    
            xml.endTag("", "plist");
            xml.endDocument();
        } finally {
            if (bw != null)
                bw.close();
        }
    }

    /**
     * Writes a dict element in which each key tag is followed at once by its value element, the
     * pairing the reader relies on to match values to keys. A nested dictionary recurses, so the
     * value of a dictionary key is a complete inner dict element.
     */
    private void writeXmlForDictionary(XmlSerializer xml, CenPlistDictionary pdict) throws IOException {
        CenPlistDictionary.Type type;

        if (null == pdict)
            return;

        xml.startTag("", "dict");

        for (String key : pdict.keySet()) {
            createTag(xml, "key", key);

            type = pdict.getTypeForKey(key);
            switch (type) {
                case STRING:
                    createTag(xml, "string", pdict.getString(key));
                    break;
                case INTEGER:
                    createTag(xml, "integer", Integer.toString(pdict.getInteger(key)));
                    break;
                case BOOLEAN:
                    // Booleans carry no text: the element name itself is the value, written as an
                    // empty true or false element.
                    createTag(xml, pdict.getBoolean(key) ? "true" : "false");
                    break;
                case DATE:
                    createTag(xml, "date", createDateString(pdict.getDate(key)));
                    break;
                case DICTIONARY:
                    writeXmlForDictionary(xml, pdict.getDictionary(key));
                    break;
            }
        }
        xml.endTag("", "dict");
    }

    private void createTag(XmlSerializer xml, String tagName) throws IOException {
        xml.startTag("", tagName);
        xml.endTag("", tagName);
    }

    private void createTag(XmlSerializer xml, String tagName, String content) throws IOException {
        xml.startTag("", tagName);
        xml.text(content);
        xml.endTag("", tagName);
    }

    /**
     * Formats a calendar as a UTC timestamp of the form year-MM-ddTHH:mm:ssZ and drops
     * milliseconds. A null date leaves cal at the current time. Calendar months count from zero,
     * so a MONTH of 2 is written as 03.
     */
    private String createDateString(Calendar date) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (date != null)
            cal.setTimeInMillis(date.getTimeInMillis());
        int year     = cal.get(Calendar.YEAR);
        int month    = cal.get(Calendar.MONTH) + 1;
        int day      = cal.get(Calendar.DATE);
        int hour     = cal.get(Calendar.HOUR_OF_DAY);
        int min      = cal.get(Calendar.MINUTE);
        int sec      = cal.get(Calendar.SECOND);
            
        return (String.format(Locale.US, "%d-%02d-%02dT%02d:%02d:%02dZ", 
                    year, month, day, hour, min, sec));
    }

    public void load(File path) throws CenCustomException, IOException {
        load(new FileInputStream(path));
    }

    /**
     * Parse errors are logged and rethrown as CenCustomException, while IOException passes through
     * unchanged. Closing the reader in finally closes the given stream too.
     */
    public void load(InputStream is) throws CenCustomException, IOException {
        XmlPullParser xml = android.util.Xml.newPullParser();

        BufferedReader br = null;
        try {
            try {
                br = new BufferedReader(new InputStreamReader(is));

                xml.setInput(br);
                handleXmlParserEvent(xml);
            } catch (XmlPullParserException ex) {
                TEDebug.logException(ex);
                throw new CenCustomException("Error parsing plist xml file.");
            }
        } finally {
            if (br != null)
                br.close();
        }
    }

    /**
     * Starts from the parser's current event, which is the document start on a fresh parser, and
     * advances until the end of the document, acting only on start and end tags. Tags read with
     * nextText are consumed through their end tag, so only dict, true and false end tags reach the
     * end handler.
     */
    private void handleXmlParserEvent(XmlPullParser xml) throws XmlPullParserException, IOException {
        int eventType = xml.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    handleXmlParserBeginTag(xml);
                    break;
                case XmlPullParser.END_TAG:
                    handleXmlParserEndTag(xml);
                    break;
            }
            eventType = xml.next();
        }
    }

    /**
     * Each value tag is stored under keyName in the innermost open dict, the top of pstack.
     */
    private void handleXmlParserBeginTag(XmlPullParser xml) throws XmlPullParserException, IOException {
        String tagName = xml.getName();

        // A new dict is attached to its parent under the pending key before it is pushed, so the
        // values read after it go into it.
        if (tagName.equals("dict")) {
            CenPlistDictionary dict = new CenPlistDictionary();
            if (keyName != null) {
                CenPlistDictionary parent = pstack.peek();
                parent.putDictionary(keyName, dict);
            }
            pstack.push(dict);
        } else if (tagName.equals("key")) {
            keyName = xml.nextText();
        } else if (tagName.equals("string")) {
            pstack.peek().putString(keyName, xml.nextText());
        } else if (tagName.equals("integer")) {
            int value = Integer.parseInt(xml.nextText());
            pstack.peek().putInteger(keyName, value);
        } else if (tagName.equals("true")) {
            pstack.peek().putBoolean(keyName, true);
        } else if (tagName.equals("false")) {
            pstack.peek().putBoolean(keyName, false);
        } else if (tagName.equals("date")) {
            // Only the exact form written by createDateString is accepted; date text that does not
            // match leaves its key with no value.
            Pattern timestamp = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})Z");
            String dateString = xml.nextText();
            Matcher m = timestamp.matcher(dateString);
            if (m.matches()) {
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                int hour = Integer.parseInt(m.group(4));
                int min = Integer.parseInt(m.group(5));
                int sec = Integer.parseInt(m.group(6));

                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                // The month is turned back to zero-based, so 03 becomes MONTH 2, matching what
                // save wrote. Milliseconds are zeroed because set does not touch that field, which
                // would otherwise keep the value from the current time.
                cal.set(year, month - 1, day, hour, min, sec);
                cal.set(Calendar.MILLISECOND, 0);

                pstack.peek().putDate(keyName, cal);
            }
        }
    }

    /**
     * Every closing dict pops the stack and stores the popped dict in pdict; the last one closed
     * is the outermost, so pdict ends as the root.
     */
    private void handleXmlParserEndTag(XmlPullParser xml) {
        String tagName = xml.getName();
        if (tagName.equals("dict"))
            pdict = pstack.pop();
    }
}

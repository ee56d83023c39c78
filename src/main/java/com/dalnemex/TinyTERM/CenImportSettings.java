/*
 * Holds the boolean flags that steer an import and reads or writes them as an Apple-style property
 * list. Only flags that are true are kept, as their string identifiers in a set; load adds a key
 * when it is followed by <true/>, and save writes every known identifier with <true/> or <false/>.
 * The Property enum and the identifier array are tied by position, since each lookup indexes the
 * array with the enum ordinal.
 */
package com.dalnemex.tinyterm;

import android.util.Xml;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CenImportSettings
{
    /**
     * Order must match propertyIdentifiers: ordinal 0 maps to removeAll, 1 to overwrite, 2 to
     * silient.
     */
    public enum Property
    {
        REMOVE_ALL,
        OVERWRITE,
        SILIENT
    }
    
    private final static String[] propertyIdentifiers =
    {
        "com.dalnemex.removeAll",
        "com.dalnemex.overwrite",
        "com.dalnemex.silient"
    };
    
    /**
     * Identifiers of the properties that are currently true; absence means false.
     */
    private Set<String> set = new HashSet<String>();
    
    /**
     * Parses the plist with a pull parser, tracking whether it is inside a dict and the text of
     * the last <key>. A <true/> element adds that key to the set; <false/> and other values are
     * ignored, and the set is not cleared first, so existing entries stay. Identifiers outside
     * propertyIdentifiers are stored too but are never read back or saved.
     */
    public void load(File file) throws CenCustomException, IOException
    {
        BufferedReader br = null;
        
        try
        {
            XmlPullParser xml = Xml.newPullParser();
            boolean inDict = false;
            String key = "";
            
            br = new BufferedReader(new FileReader(file));
            
            xml.setInput(br);
            
            for ( int type = xml.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xml.next() )
            {
                switch ( type )
                {
                    case XmlPullParser.START_TAG:
                    {
                        if ( xml.getName().equals("dict")
                                && inDict == false )
                        {
                            inDict = true;
                        }
                        else if ( xml.getName().equals("key")
                            && inDict == true )
                        {
                            // nextText consumes the key's text and its end tag, leaving the parser
                            // on </key> for the loop's next().
                            key = xml.nextText();
                        }
                        else if ( xml.getName().equals("true")
                            && inDict == true
                            && key.isEmpty() == false )
                        {
                            set.add(key);
                        }
                        
                        break;
                    }
                    default:
                        break;
                    case XmlPullParser.END_TAG:
                    {
                        if ( xml.getName().equals("dict") )
                        {
                            inDict = false;
                        }
                        
                        break;
                    }
                }
            }
        }
        catch ( XmlPullParserException e )
        {
            // Parse errors are logged and turned into CenCustomException; I/O errors propagate
            // unchanged.
            TEDebug.logException(e);
            throw new CenCustomException("Failed to parse import settings file.");
        }
        finally
        {
            if ( br != null )
            {
                br.close();
            }
        }
    }
    
    /**
     * Writes a plist dict listing all three identifiers in array order, each followed by an empty
     * <true/> or <false/> element, so a file saved here reads back to the same flags through load.
     */
    public void save(File file) throws CenCustomException, IOException
    {
        XmlSerializer xml = Xml.newSerializer();
        BufferedWriter bw = null;
        
        try
        {
            bw = new BufferedWriter(new FileWriter(file));
            
            xml.setOutput(bw);
            xml.startDocument("UTF-8", true);
            xml.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
            xml.startTag("", "plist");
            xml.attribute("", "version", "1.0");
            xml.startTag("", "dict");
            
            for ( int i = 0; i < CenImportSettings.propertyIdentifiers.length; i++ )
            {
                String identifier = CenImportSettings.propertyIdentifiers[i];
                
                xml.startTag("", "key");
                xml.text(identifier);
                xml.endTag("", "key");
                
                if ( set.contains(identifier) )
                {
                    xml.startTag("", "true");
                    xml.endTag("", "true");
                } else {
                    xml.startTag("", "false");
                    xml.endTag("", "false");
                }
            }
            
            xml.endTag("", "dict");
            xml.endTag("", "plist");
            xml.endDocument();
        }
        finally
        {
            if ( bw != null )
            {
                bw.close();
            }
        }
    }
    
    /**
     * Example: OVERWRITE has ordinal 1, so this checks the set for "com.dalnemex.overwrite".
     */
    public boolean getPropertyValue(Property property)
    {
        return set.contains(CenImportSettings.propertyIdentifiers[property.ordinal()]);
    }
    
    public void setPropertyValue(Property property, boolean value)
    {
        if ( value )
        {
            set.add(CenImportSettings.propertyIdentifiers[property.ordinal()]);
        }
        else
        {
            set.remove(CenImportSettings.propertyIdentifiers[property.ordinal()]);
        }
    }
    
    public static String getPropertyIdentifier(Property property)
    {
        return CenImportSettings.propertyIdentifiers[property.ordinal()];
    }
    
    /**
     * Returns fixed display text per flag; every constant has a case, so the empty default is
     * never returned.
     */
    public static String getPropertyLabel(Property property)
    {
        String label = "";
        
        switch ( property )
        {
            case REMOVE_ALL:
                label = "Remove Existing Config";
                break;
            case OVERWRITE:
                label = "Overwrite Existing Config";
                break;
            case SILIENT:
                label = "Silient Import";
                break;
        }
        
        return label;
    }
}

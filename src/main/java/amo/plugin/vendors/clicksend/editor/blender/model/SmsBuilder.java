package amo.plugin.vendors.clicksend.editor.blender.model;

import amo.editor.blender.model.MergingData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Concrete Builder, used to create SMS Messge using *required parameters
 * 
 */
public class SmsBuilder
{
    
    /**
     * SMS object
     * 
     */
    protected JSONObject jsonMessageObj;
    
    
    /**
     * Returns a new SMS Message
     * the *required parameters are:
     * - to : link to amo-sms-recipient-phone
     * - body : amo output HTML file
     * the optional parameters are:
     * - source : plugin name
     * - from : amo-sms-emitter-phone
     * - custom_string :  extraction using parseCustomString
     * @param data the MergingData of the current document
     * @param outputFile the amo output html file
     * @throws java.io.IOException if the amo output html file not found
     * @throws MissingRequiredDataException if a required parameter is missing or empty
     * @return new SMS Message
     * 
     * 
     */
    public JSONAware  getMessage(MergingData data, File outputFile) 
            throws IOException, MissingRequiredDataException
    {
        // Each call uses a new object, so fields from the previous message never carry over into
        // this one.
        jsonMessageObj = new JSONObject();
        // The body is read first, so a missing output file throws IOException before any field is
        // checked.
        String message = getSmsBody(data, outputFile);
        // Required fields are checked in order, body then "to". Optional fields are omitted when
        // null or empty.
        appendData(message, "body",        true);
        appendData(data, "amo-sms-recipient-phone", "to",             true);
        appendData("EditBlender Clicksend plugin",        
                                   "source", false);
        // Both null and "" leave custom_string out of the message.
        appendData(parseCustomString(data),                    
                                   "custom_string",    false);
        appendData(data, "amo-sms-emitter-phone",     
                                   "from",   false);
        
        return jsonMessageObj;
    }

    /**
     * Return the "cid" field of the JSON held in amo-custom-id.
     * Returns the value itself if it is null or empty, null if it is not a JSON object.
     * @param data
     * @return the custom string
     */
    String parseCustomString(MergingData data)
    {
        // A non-String value throws ClassCastException here.
        String value = (String) data.extractVarData("amo-custom-id");
        if(null == value) return value;
        if(value.length() == 0) return value;
            
        JSONParser parser = new JSONParser();
        try 
        {
            Object result = parser.parse(value);
            if(!(result instanceof JSONObject)) {
                return null;
            }
            // {"cid":"A1"} gives "A1". {"x":1} gives "", which appendData then omits.
            return ((JSONObject)result).getOrDefault("cid", "").toString();
            
        } catch(ParseException ex) {
            // Parse errors are only logged, and the message is still built without custom_string.
            Logger.getLogger(ClicksendClient.class.getName()).log(Level.SEVERE, null, ex);            
        }     
        return null;
    }
    
    protected boolean appendData(String value, String outputPrptName, boolean isRequired) 
            throws MissingRequiredDataException
    {
        // Null and empty strings are treated the same.
        if (value != null && !value.isEmpty()) {
            jsonMessageObj.put(outputPrptName, value);
            return true;
        }
        if (isRequired) {
            throw new MissingRequiredDataException("The Required property \""
                    + outputPrptName + "\" is empty or not provied");
        }
        return false;
    }

    /**
     * The three-argument form is always optional.
     */
    protected boolean appendData(MergingData data, String varName, String prptName) 
            throws MissingRequiredDataException
    {
        return appendData(data, varName, prptName, false);
    }


    /**
     * Copies the variable varName of data into the message property outputPrptName
     * @param data
     * @param varName
     * @param outputPrptName
     * @param isRequired
     * @return true if the value was added
     * @throws MissingRequiredDataException if the value is required and missing or empty
     * 
     */
    protected boolean appendData(MergingData data, String varName, String outputPrptName, 
                                       boolean isRequired) 
            throws MissingRequiredDataException
    {
        // The error message names the source variable, not the output property as in the String
        // overload.
        String value = (String) data.extractVarData(varName);
        if (value != null && !value.isEmpty()) {
            jsonMessageObj.put(outputPrptName, value);
            return true;
        }
        if (isRequired) {
            throw new MissingRequiredDataException("The Required data \""
                    + varName + "\" is empty or not provied");
        }
        return false;
    }

    

    /**
     * 
     * @param data
     * @param outputFile  AMO output HMTL Facture
     * @return the content of the output file
     * @throws IOException if the output document file dos not exist
     * 
     */
    String getSmsBody(MergingData data, File outputFile) throws IOException
    {
        // Fails early when the file is missing or unreadable.
        if(!outputFile.canRead()) {
            throw new IOException("output file not exist or not readable : " + outputFile.getAbsolutePath());
        }
        // Read the AMO output document
        StringBuilder sb = new StringBuilder();
        // FileReader uses the platform default charset. Lines are joined with "\n" and get no
        // trailing newline.
        try (BufferedReader br = new BufferedReader(new FileReader(outputFile))) {
            String line;
            String cr = "";
            while (null != (line = br.readLine())) {
                sb.append(cr).append(line);
                cr = "\n";
            }
        }
        
        return sb.toString();
    }
    
}

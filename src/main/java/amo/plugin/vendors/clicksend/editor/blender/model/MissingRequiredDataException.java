package amo.plugin.vendors.clicksend.editor.blender.model;

/**
 * Exception Throws when a any required parameter is missing or empty
 * 
 */
public class MissingRequiredDataException extends Exception
{
    /**
     * Thrown by SmsBuilder when a required field, "body" or "to", has no non-empty value.
     */
    public MissingRequiredDataException(String message)
    {
        super(message);
    }

    public MissingRequiredDataException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MissingRequiredDataException(Throwable cause)
    {
        super(cause);
    }
   
}

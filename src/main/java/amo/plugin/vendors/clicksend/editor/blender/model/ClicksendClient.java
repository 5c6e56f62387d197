package amo.plugin.vendors.clicksend.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Concrete Clicksend client
 */
public class ClicksendClient implements ClicksendClientInterface
{
    /**
     * flush() appends "sms/send" to this value, so the trailing slash is required.
     */
    public static final String CLICKSEND_API_BASEURL = "https://rest.clicksend.com/v3/";
    
    /**
     * Upper bound for the number of messages sent in one request
     */    
    public static final int CLICKSEND_MAX_MESSAGES_COUNT = 200;
    
    protected AbstractConfig config ;
    protected String apiKey;
    protected String apiSecret;  
    protected String baseUrl;
    protected Map<String, String> proxyParams = new HashMap<>();      
    
     /**
     * List of pending Messages
     */    
    protected JSONArray messages = new JSONArray();
    protected SmsBuilder smsBuilder = new SmsBuilder();
    /**
     * With the default of 1, each send() first posts the one pending message, so only the newest
     * message stays queued until flush() is called.
     */
    protected int maxMessagesPerRequest = 1;

    public int getMaxMessagesPerRequest() {
        return maxMessagesPerRequest;
    }

    /**
     * Clamps the batch size: a value below 1 becomes 1 and anything above 200 becomes 200, e.g.
     * 500 gives 200 and -3 gives 1.
     */
    public void setMaxMessagesPerRequest(int maxMessagesPerRequest) {
        if(maxMessagesPerRequest < 1 ) {
            this.maxMessagesPerRequest = 1;
        } else if(maxMessagesPerRequest > CLICKSEND_MAX_MESSAGES_COUNT) {
            this.maxMessagesPerRequest = CLICKSEND_MAX_MESSAGES_COUNT;
        } else {
            this.maxMessagesPerRequest = maxMessagesPerRequest;
        }
    }
    
    @Override
    public void setConfig(AbstractConfig config) {
        // Pending messages are posted under the old credentials before they are replaced. This
        // only happens when a previous config exists.
        if(this.config != null && messages.size() > 0) {
            // flush pending messages with the old config
            flush();      
        }
        this.config = config;
        this.apiKey = config.getValue(WsDataConsumer.CONFIG_KEY_API_KEY);
        this.apiSecret = config.getValue(WsDataConsumer.CONFIG_KEY_API_SECRET);
        String configuredBaseUrl = config.getValue(WsDataConsumer.CONFIG_KEY_BASEURL);
        this.baseUrl = (configuredBaseUrl == null || configuredBaseUrl.isEmpty()) ? CLICKSEND_API_BASEURL : configuredBaseUrl;
        proxyParams.put(WsDataConsumer.CONFIG_KEY_PROXY_HOST, config.getValue(WsDataConsumer.CONFIG_KEY_PROXY_HOST));
        proxyParams.put(WsDataConsumer.CONFIG_KEY_PROXY_PORT, config.getValue(WsDataConsumer.CONFIG_KEY_PROXY_PORT));
        // Basic auth value "key:secret" is Base64-encoded once here. getPasswordEncoded() returns
        // this cached value, so the credentials only change through setConfig.
        encodedPassword = Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes());
    }

    @Override
    public boolean send(MergingData data, File outputFile) 
    {   
        try {
            // Builder failures are logged and reported as false, and nothing is queued.
            return send(smsBuilder.getMessage(data, outputFile));
        } catch(IOException|MissingRequiredDataException ex) {
            Logger.getLogger(ClicksendClient.class.getName()).log(Level.SEVERE, null, ex);            
        }
        return false;
    }    
    
    
    /**
     * Queues a message; the pending messages are flushed first when the batch is full
     * @param formatedMessage new MergingData formated as a Clicksend SMS POST Body
     * @return true if the message is queued, false if the full batch could not be posted
     */
    boolean send(JSONAware formatedMessage) 
    {   
        Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINER, formatedMessage.toJSONString());
        // The check runs before adding, so the queue never grows past maxMessagesPerRequest. When
        // the full batch is not posted, it stays queued and the new message is not queued.
        if(messages.size() >= maxMessagesPerRequest && !flush()){
            return false;
        }
        messages.add(formatedMessage); 
        return true;
    }
    
    /*
     * Flush the messages stack, sending all pending messages in one request
     * @return true if the all message is sent
     */
    @Override
    public boolean flush() 
    {
        Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE, "Flusing messages");
        // An empty queue returns false without any request, which the list-level consumer treats
        // as not consumed.
        if(messages.size() < 1) {
            Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINE, "No messages to send");
            return false;
        }
        
        /*
        Body sample
            {
                "messages": [
                    {
                        "body": "testing clicksend",
                        "to": "<recipient phone>"
                    }
                ]
            }
        
        */
       JSONObject sendSmsJsonBody = new JSONObject();
       sendSmsJsonBody.put("messages", messages); 
       // The body is serialized here, before messages.clear() empties the shared array.
       String formatedMessages = sendSmsJsonBody.toJSONString();
        
        Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINER, formatedMessages);
        
        try{
            URL apiClientUrl = new URL(baseUrl + "sms/send");
            // Connects through the HTTP proxy when a proxy host is set, else directly
            String proxyHost = proxyParams.get(WsDataConsumer.CONFIG_KEY_PROXY_HOST);
            HttpURLConnection clientConnection = (HttpURLConnection) ((proxyHost == null || proxyHost.isEmpty())
                    ? apiClientUrl.openConnection()
                    : apiClientUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                            Integer.parseInt(proxyParams.get(WsDataConsumer.CONFIG_KEY_PROXY_PORT))))));
            clientConnection.setDoOutput(true);
            clientConnection.setDoInput(true);
            clientConnection.setRequestMethod("POST");
            clientConnection.setRequestProperty("Authorization", "Basic " + getPasswordEncoded());
            clientConnection.setRequestProperty("Content-Type", "application/json");
            clientConnection.setRequestProperty("Accept", "application/json");

            OutputStreamWriter wr= new OutputStreamWriter(clientConnection.getOutputStream(), "utf-8");
            wr.write(formatedMessages);
            wr.close();

            // Throws IOException on a non-200 status or an unparsable body. In that case the clear
            // below is skipped and the messages stay queued for the next flush.
            JSONObject result = readServerResponse(clientConnection);
            Logger.getLogger(WsDataConsumer.class.getName()).log(Level.FINER, result.toJSONString());
            // Cleared once a 200 response is parsed, even when the body reports a failure.
            messages.clear();
            // Both fields of the response body must match, case-insensitively. A missing field
            // defaults to a failing value.
            return result.getOrDefault("http_code", "500").toString().equalsIgnoreCase("200")
                    && result.getOrDefault("response_code", "FAIL").toString().equalsIgnoreCase("SUCCESS");
        }catch (MalformedURLException ex ){
            Logger.getLogger(ClicksendClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ClicksendClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    /**
     * Read the server response. If the JSON parse is ok, then return it (null if it is not a JSON object), else throw Exception
     * @param clientConnection current client HttpURLConnection
     * @return JSONObject server responce
     * @throws IOException if the response contan invalid data, or IOException
     */
    public JSONObject readServerResponse(HttpURLConnection clientConnection) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // getResponseCode() completes the request, so the body must already be written above.
        if(clientConnection.getResponseCode() == HttpURLConnection.HTTP_OK){  
            
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(clientConnection.getInputStream(), "utf-8"));
            String line;
            String cr = "";
            // Lines are rejoined with "\n" and the final line gets no trailing newline.
            while ((line = br.readLine()) != null) {
                sb.append(cr).append(line);
                cr = "\n";
            }
            br.close();
            JSONParser parser = new JSONParser();
            try 
            {
                Object result = parser.parse(sb.toString());
                // A valid JSON body that is not an object, such as an array, returns null instead
                // of throwing.
                if(!(result instanceof JSONObject)) {
                    return null;
                }
                return (JSONObject)result;
                
               }catch(ParseException ex) {
                Logger.getLogger(ClicksendClient.class.getName()).log(Level.SEVERE, null, ex);            
                throw new IOException("Invalid JSON response : " + sb, ex);
            }

        }else{
            throw new IOException("Invalid server response : " + clientConnection.getResponseMessage());
        }
    }    
       

    protected String getPasswordEncoded() {
        return this.encodedPassword;
    }
        
    private String encodedPassword;
}

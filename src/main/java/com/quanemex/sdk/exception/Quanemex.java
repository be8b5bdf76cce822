package com.quanemex.sdk.exception;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;

import java.util.Map;

/**
 * This class is required in order to initialize Quanemex and access its instance methods.
 */
public final class Quanemex {

    private static final String TAG = "Quanemex";
    /**
     * Only initialize assigns this. It stays null until then.
     */
    public static Quanemex quanemexInstance = null;
    private static String error = "";
    private static boolean create_ServiceAccount_SUCCESS = false;
 
    /**
     * Enable or disable logging of SDK output to the device
     * 
     * @param enabled boolean
     */
    public static void enableLogging(boolean enabled) {
        QuanemexLog.enableLogging(enabled);
    }

    private Quanemex(Activity context, String clientId, String clientSecret, String serviceCode, String serviceRegion)
    {
    	QuanemexCore.requestQuanemex(context, clientId, clientSecret, serviceCode, serviceRegion);
    }     
    
    /** Main initializer for Quanemex
     * @param context  The activity that will be used to display the modal Quanemex WebView when such is needed.
     */

    public static void initialize(Activity context, String clientId, String clientSecret, String serviceCode, String serviceRegion) {

        // Set before QuanemexCore.requestQuanemex so the IPv4 preference is in place before the
        // SDK starts its requests.
        System.setProperty("java.net.preferIPv4Stack", "true");
        
        // This always turns logging on, overriding an earlier enableLogging(false). Call
        // enableLogging after initialize to silence it.
        QuanemexLog.enableLogging(true);
        
        QuanemexLog.i(TAG, "----------------------------------------");
        // Only the client secret is masked. The client ID, service code and region are logged as
        // given.
        QuanemexLog.i(TAG, String.format("Calling Quanemex initilize with clientId=%1$s, clientSecret=%2$s, serviceCode=%3$s, serviceRegion=%4$s", clientId, "****", serviceCode, serviceRegion));
        QuanemexLog.i(TAG, "----------------------------------------");

        // Each call replaces the stored instance and issues a new core request.
        quanemexInstance = new Quanemex(context, clientId, clientSecret, serviceCode, serviceRegion);
        
        return;
    }
    
    /**
     * Retrieve the singleton instance of Quanemex.  Needs to be called after initialize
     * has been executed.
     * 
     * @return  The singleton instance of Quanemex.
     */
    public static Quanemex getQuanemexInstance() {
        // This returns null instead of throwing when initialize has not run, so callers must check
        // the result.
        if (quanemexInstance == null) {
        	
            QuanemexLog.e(TAG, "----------------------------------------");
            QuanemexLog.e(TAG,"ERROR -- call Quanemex before any other Quanemex methods");            
            QuanemexLog.e(TAG, "----------------------------------------");
            
        }
        return quanemexInstance;
    }


    /**
     * Notify the Quanemex SDK to start the login process and display the
     * Quanemex login modal dialog on screen.
     */

    public static void quanemexLogin() {
    	
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG, "Calling quanemexLogin");
        QuanemexLog.i(TAG, "----------------------------------------");
   	
    	// This goes straight to QuanemexCore.getInstance() and does not check quanemexInstance.
    	QuanemexCore.getInstance().quanemexLoginV2(CreateWebViewCompleteListener());
    	
    	return;
    }

    /**
     * Return the last error message set on the Quanemex SDK.
     * 
     * @return  The last error message.
     */
    
    public static String getErrorMessage() {
        QuanemexLog.i(TAG,"Calling getErrorMessage with error: "+ error);
        return error;
    }

    /*
     *  WebView Complete Listeners
     */
    
    private static QuanemexHandler.Listener CreateWebViewCompleteListener() {
    	return new QuanemexHandler.Listener() {
            
    		@Override
            public void onResponse(int statusCode, byte[] byteArray, Map<String,String> headers) 
            {
            	String responseString = new String(byteArray);
            	
                QuanemexLog.i(TAG, "CreateWebViewComplete - onResponse with responseString=" + responseString);
                QuanemexLog.i(TAG, "Current Joymobeestate=" + getQuanemexStateString());
                
                QuanemexState state = QuanemexCore.getInstance().getState();
                
                // Only these four states forward the response as a login notification. In any
                // other state the response is logged and dropped.
                if(state == QuanemexState.CREATE_ACCOUNT ||  
                   state == QuanemexState.PLAY_BY_QUANEMEX ||
                   state == QuanemexState.START_LOGIN ||
                   state == QuanemexState.LOAD)
                {
                	QuanemexCore.getInstance().sendLoginNotification();
                }
            }

            // An error response is recorded as the ERROR state with its message.
            @Override
            public void onErrorResponse(int statusCode, String responseString) 
            {
                setErrorMessage(responseString);
                QuanemexCore.getInstance().setState(QuanemexState.ERROR);
            }
        };
    }

    /**
     * Retrieve the currently set client ID.
     */
    public final String getClientId() {
        return QuanemexCore.getInstance().getClientId();
    }
    /**
     * Return the current access token.
     */
    public final String getAccessToken() {
        return QuanemexCore.getInstance().getAccessToken();
    }
    
    /**
     * Get the active activity.
     */
    public static Activity getActivity() {
        return QuanemexCore.getInstance().getActivity();
    }

    /*
     *      set error
     */
    public static void setErrorMessage(String msg) 
    {

    	QuanemexLog.i(TAG,"Calling setErrorMessage with message: "+ msg);
    	error = msg;
    }
    

    /*
     *      calls createServiceAccount with the given listener
     */
    
    public void quanemexCreateServiceAccount(final String gameId, QuanemexHandler.Listener onCompleteListener)
    {
    	QuanemexLog.i(TAG,"Calling quanemexCreateServiceAccount with gameId: "+ gameId);
    	QuanemexCore.getInstance().CreateServiceAccount( gameId,  onCompleteListener);
    }  
    
    /*
     *      calls createServiceAccount
     */
    
    public static void quanemexCreateServiceAccount(final String gameId)
    {
    	QuanemexLog.i(TAG,"Calling quanemexCreateServiceAccount with gameId: "+ gameId);
    	
        QuanemexCore.getInstance().CreateServiceAccount(gameId, new QuanemexHandler.Listener() {
            
    		@Override
            public void onResponse(int statusCode, byte[] byteArray, Map<String,String> headers) 
            {
            	String responseString = new String(byteArray);
    	
                QuanemexLog.i(TAG, "CreateServiceAccountComplete - onResponse with responseString=" + responseString);
                QuanemexLog.i(TAG, "Current Joymobeestate=" + getQuanemexStateString());
                
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(responseString).getAsJsonObject();
                
                String code = obj.get("Code").getAsString();
                    
                // "Code" is compared as text, case-insensitively, and only "1" counts as success.
                // A body that is not a JSON object, or lacks "Code", throws before the state check
                // below.
                if(code.equalsIgnoreCase("1"))
                {
                    // Once true, this flag stays true for the life of the process. No shown path
                    // sets it back to false.
                    create_ServiceAccount_SUCCESS = true;	
                    QuanemexLog.i(TAG, "Calling SendMessageToUnity message(ACCOUNT_CREATED) ");
            		QuanemexCore.getInstance().saveInfo(gameId, "");
                    // The state is set before it is read below, so a successful creation always
                    // reaches sendLoginNotification.
                    QuanemexCore.getInstance().setState(QuanemexState.PLAY_BY_QUANEMEX);  
                }
                
                QuanemexState state = QuanemexCore.getInstance().getState();
                
                if(state == QuanemexState.CREATE_ACCOUNT ||  
                		state == QuanemexState.PLAY_BY_QUANEMEX ||
                		state == QuanemexState.START_LOGIN ||
                		state == QuanemexState.LOAD)
                {                	
                	QuanemexCore.getInstance().sendLoginNotification();
                }
            }

            // A failure is recorded as the ERROR state with its message, and leaves
            // create_ServiceAccount_SUCCESS untouched.
            @Override
            public void onErrorResponse(int statusCode, String responseString) 
            {
                setErrorMessage(responseString);
                QuanemexCore.getInstance().setState(QuanemexState.ERROR);
            }
        }); 
    	
    }

    
    /**
     * Get the current login state of the Quanemex SDK.
     * 
     * @return  The current login state as a String of the enum {@link QuanemexState}.
     */
	public final static String getQuanemexStateString() { 
		
		QuanemexLog.i(TAG,"Calling getQuanemexStateString: "+ QuanemexCore.getInstance().getState().toString());
		
        return QuanemexCore.getInstance().getState().toString();
	}
	
    /**
     * Get the current error state of the Quanemex SDK.
     * 
     * @return  Returns true if the Quanemex SDK has encountered an error.
     */
	public final static boolean hasError() { 
        return QuanemexCore.getInstance().hasError();
	}
	
    /**
     * Get the current login state of the Quanemex SDK.
     * 
     * @return  The value of the current {@link QuanemexState}.
     */

	public final QuanemexState getQuanemexState() { 
		
		QuanemexLog.i(TAG,"Calling getQuanemexState: "+ QuanemexCore.getInstance().getState().toString());
        return QuanemexCore.getInstance().getState();
	}	
	
    /**
     * This reports the static flag shared by all callers, not the result of the most recent
     * request.
     */
    public static boolean isCreateServiceAccountSuccess() {
    	QuanemexLog.i(TAG,"Calling isCreateServiceAccountSuccess: "+ create_ServiceAccount_SUCCESS);
    	return create_ServiceAccount_SUCCESS;
    }
    
    /*
     *  Logs a message intended for Unity.
     */
    public static void SendMessageToUnity(String message) {       	
        // This only writes to the SDK log. Nothing is sent anywhere else.
        QuanemexLog.i(TAG,"Calling SendMessageToUnity message( " +message+")");
}


}

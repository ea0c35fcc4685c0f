/*
 * Declares an account session contract: connect with a login and password or disconnect, each
 * reporting back through a listener. It also declares accessors for the stored credentials and the
 * connected flag.
 */
package com.velnemex.telestar.util;

/**
 * Telestar Account Connection and Disconnection Helper
 * 
 */
public interface AccountConnectorHelper
{
    public void doConnectWithLogin(String _login, String _password, AccountConnectorHelperListener _listener);
    public void doDisconnect(AccountConnectorHelperListener _listener);
    
    // Listener
    public static interface AccountConnectorHelperListener
    {
        /**
         * The constants below give 0 for no error and negative values for errors.
         */
        public void onCompletion(int errorCode);
    }
    
    // Accessors
    public boolean isConnected();
    public String getLogin();
    public String getPassword();
    public void setConnected(boolean connected);
    
    // Constants
    public static final int COMPLETION_NO_ERROR = 0;
    public static final int COMPLETION_ERROR_FAILURE = -2;
    public static final int COMPLETION_ERROR_DEFAULT = -1;
}

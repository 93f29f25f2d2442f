package com.selberix.jdbc;

import java.io.InputStreamReader;

public final class ConnectionInfo implements Cloneable {
  int protocolVersion = CacheConnection.PROTOCOL_VERSION;
  String serverLocale = "ISO8859_1";
  boolean isUnicodeServer = false;
   
  boolean useIEEEDouble = true;
  private static String defaultEncoding;
  static{
     try{
    	 defaultEncoding = new InputStreamReader(System.in).getEncoding();
    	 if (defaultEncoding.equals("Cp1252")) {
   		    defaultEncoding = "ISO8859_1";
   		 }
     }  
     catch(Throwable t){
    	 t.printStackTrace();
     }
     finally{
    	 if (defaultEncoding == null) {
      		 defaultEncoding = "ISO8859_1";
      	 }
     }
  } 

  int sqlEmptyString = 0;

   /**
    *  Creates a ConnectionInfo object that defaults to unicode.
    */
    public ConnectionInfo()
    {
        isUnicodeServer = true;
    }
   
   /**
    * Creates a ConnectionInfo object that will allow a connection to be in unicode 
    * or to use the client's locale.
    */
  public ConnectionInfo(boolean supportsIEEEDouble, boolean unicode, String locale) {
    isUnicodeServer = unicode;
    useIEEEDouble = supportsIEEEDouble;
    
  	setupLocale(locale);
  }	

  /**
   *  Creates a ConnectionInfo object.
   *  If unicode is true then the driver will only used unicode strings between the client and server.
   *  If unicode is false then the given locale, or the client's default encoding, is used.
   */
  public ConnectionInfo(int protocol, String locale, boolean unicode) {
	  
	 // A protocol of 0 or less keeps 52 but still falls under 41. For example, protocol 0 gives
	 // version 52 with IEEE doubles off.
	 if(protocol > 0)
        	protocolVersion = protocol;
	 if(protocol < 41)
		 useIEEEDouble = false;

	 isUnicodeServer=unicode;
	 
	 setupLocale(locale);
  }
  
  private void setupLocale(String locale){
	 // Unicode connections always record ISO8859_1. Others use the given locale, or the default
	 // encoding when it is null.
	 if (!isUnicodeServer) 
	   serverLocale = locale==null ? defaultEncoding : locale;
	 else
		 // Unicode
		 serverLocale = "ISO8859_1";
  }

  public boolean isIEEEDoubleSupported() {
	   return useIEEEDouble;
  }

  public Object clone() {	
        try {
            // Every field is a primitive or a String, so the shallow copy shares nothing that can
            // change.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
   	}
}

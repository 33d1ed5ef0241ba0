/*
 * Declares the scripting variables the ping tag gives the page: each id attribute that is given
 * names one variable, Boolean for the error flag and String for the message, declared new and
 * usable after the end tag, where PingTag's doEndTag stores them in page scope.
 */
package com.cj.weblog;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Ping Tag extra info
 */

public class PingVars extends TagExtraInfo {

  /**
   * Returns null when neither id is given, otherwise one entry per given id, with the error flag
   * first.
   */
  public VariableInfo[] getVariableInfo(TagData data) {

    // A null here means the attribute was not given, so no variable is declared for it.
    String idError   = data.getAttributeString("idError");
    String idMessage    = data.getAttributeString("idMessage");

    
    // both null
    if((idError == null)&&(idMessage==null))
       return null;
    // only idError
    if((idError != null)&&(idMessage==null)){
      VariableInfo info = new VariableInfo(idError, 
                "java.lang.Boolean",
                true,
                VariableInfo.AT_END);
      return new VariableInfo[] { info };
    }
    // only idMessage
    if((idError == null)&&(idMessage!=null)){
      VariableInfo info = new VariableInfo(idMessage, 
                "java.lang.String",
                true,
                VariableInfo.AT_END);
        return new VariableInfo[] { info };
    }
    // both not null
    {
      VariableInfo info = new VariableInfo(idError, 
                "java.lang.Boolean",
                true,
                VariableInfo.AT_END);
      VariableInfo info2 = new VariableInfo(idMessage, 
                "java.lang.String",
                true,
                VariableInfo.AT_END);
        return new VariableInfo[] { info, info2 };
    }
   
  }
}

package com.allezo.xml;

public class XMLDocumentException extends Exception {
   int status;
   
   /**
   * The constructor is used to set the status
   *
   *@param status Status of the driver
   */   
   public XMLDocumentException(int status) {
      this.status = status;
   }

/**
   * Get status of the driver
   *
   *@return returns the status
   */   
   public int getStatus() {
      return status;
   }

   public String getMessage() {
      // The text comes from the native library through XMLErrorCode, so the library must already
      // be loaded.
      return XMLErrorCode.getMessage(status);
   }  
}

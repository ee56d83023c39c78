/*
 * Holds the single result of a license-server exchange, either a parsed JSON message or a
 * downloaded file, tagged with which of the two it is.
 */
package com.dalnemex.tinyterm;

import java.io.File;

public class CenLCSResponse {

	public enum ResponseType {
		MESSAGE,
		DOWNLOAD
	}
	
	private Object object;
	private ResponseType responseType;

	public CenLCSResponse(File downloadFile){
		this.object = downloadFile;
		responseType = ResponseType.DOWNLOAD;
	}
	
	public CenLCSResponse(CenLCSMessage responseObject){
		this.object = responseObject;
		responseType = ResponseType.MESSAGE;
	}
	
	public ResponseType getResponseType(){
		return responseType;
	}
	
	/**
	 * Casts without checking, so callers must test getResponseType first; the wrong getter throws
	 * ClassCastException.
	 */
	public CenLCSMessage getAsMessage(){
		return (CenLCSMessage) object;
	}
	
	public File getAsFile(){
		return (File) object;
	}
}

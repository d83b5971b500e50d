/*
 * Response carrying a status, an encoding name and encoded result bytes. OK and CANCEL are shared
 * instances with null encoding and result, and the convenience constructors default the status to
 * OK.
 */
package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.ITEResponse;
import com.norlator.tworkbench.ttman.server.api.Status;
import com.norlator.tworkbench.ttman.server.api.StatusKind;

import java.io.UnsupportedEncodingException;

public class TEResponse implements ITEResponse {
	public static final TEResponse OK = new TEResponse(StatusImpl.OK, null, null);
	public static final TEResponse CANCEL = new TEResponse(StatusImpl.CANCELLED, null, null);
	
	private Status status;
	private String encoding;
	private byte[] encodedResult;
	
	public TEResponse(Status status, String encoding, byte [] encodedResult){
		this.status = status;
		this.encoding = encoding;
		this.encodedResult = encodedResult;
	}
	
	public TEResponse(String encoding, byte [] encodedResult){
		this(StatusImpl.OK, encoding, encodedResult);
	}
	
	/**
	 * Encodes the string as UTF-8 with an empty encoding name; if encoding fails the result stays
	 * null and the status becomes ERROR with the exception message.
	 */
	public TEResponse(String xmlEncodedResult){
		this.status = StatusImpl.OK;
		this.encoding = "";
		this.encodedResult = null;
		try {
			this.encodedResult = xmlEncodedResult.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.encodedResult = null;
			this.status = new StatusImpl(StatusKind.ERROR, e.getMessage());
		}
	}

	@Override
	public Status getStatus(){
		return this.status;
	}
	
	@Override
	public String getEncoding(){
		return this.encoding;
	}
	
	@Override
	public byte[] getEncodedResult(){
		return this.encodedResult;
	}
}

package com.norlator.tworkbench.ttman.server.impl;

import com.norlator.tworkbench.ttman.server.api.Status;

import java.math.BigInteger;

/**
 * Stores the value as minimal two's-complement big-endian BigInteger bytes with an empty encoding;
 * e.g. 255 gives 0x00 0xFF, and -1 gives 0xFF.
 */
public class IntegerTEResponse extends TEResponse {
	/**
	 * Creates a successful response with the value as BigNum.
	 * 
	 * @param value
	 *            is the integer value.
	 */
	public IntegerTEResponse(int value) {
		super(StatusImpl.OK, "", BigInteger.valueOf(value).toByteArray());
	}

	/**
	 * Creates a response with the given status and the value as BigNum.
	 * 
	 * @param status
	 *            is the assigned status.
	 * @param value
	 *            is the integer value.
	 */
	public IntegerTEResponse(Status status, int value) {
		super(status, "", BigInteger.valueOf(value).toByteArray());
	}
}

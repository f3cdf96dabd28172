/*
 * Tests tell refusals apart by these constants, which they read through
 * APIException.getProtocol().
 */
package com.daldalin.beans.protocol;

/**
 * Result of a request.
 */
public enum Protocol {

	SUCCESS, NOT_SIGNED_IN, NOT_SIGNED_OUT, FILE_DOESTN_EXIST, PIECE_DOESTN_EXIST, NOT_AVAILABLE_SPACE,
	PIECE_ALREADY_EXIST, CRC32_MATCH_FAILED

}

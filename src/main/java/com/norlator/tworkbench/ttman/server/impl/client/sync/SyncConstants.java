package com.norlator.tworkbench.ttman.server.impl.client.sync;

/**
 * basic constants shared between the client and the server end of the sync
 */
public interface SyncConstants {

	/**
	 * Both ends send this in the handshake and refuse a peer with a different value.
	 */
	int PROTOCOL_VERSION = 1;

	/**
	 * Tags are written as protobuf field numbers; checkTag compares only the field number.
	 */
	int TAG_OK = 100;

	int TAG_ERROR = 101;

	int TAG_DONE = 0;

	int TAG_VERSION = 1000;

	int TAG_FILENAME = 1001;

	int TAG_FILE_KIND = 1002;

	int TAG_FILE_LASTMODIFIED = 1003;

	int TAG_FILE_SIZE = 1004;

	int TAG_FOLDER_LIST = 1005;

	int TAG_FOLDER_NAME = 1006;

	int TAG_RECEIVE_FILE = 1007;

	int TAG_RECEIVE_FOLDER = 1008;

	int TAG_BUFFER_SIZE = 1009;

	int TAG_DELETE = 2001;

	int TAG_MISSING = 2002;

	int KIND_DIRECTORY = 0;

	int KIND_FILE = 1;

}

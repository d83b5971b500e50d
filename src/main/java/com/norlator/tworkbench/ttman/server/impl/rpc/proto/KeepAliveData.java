/*
 * Holds one connection's next keep-alive due time, compared so the earliest time sorts first in
 * KeepAliveThread's queue.
 */
package com.norlator.tworkbench.ttman.server.impl.rpc.proto;

class KeepAliveData implements Comparable<KeepAliveData> {
	
	FullDuplexProtobufRPC<?,?> connection;
	

	long nextMessageTime = Long.MAX_VALUE;

	public KeepAliveData(FullDuplexProtobufRPC<?,?> connection) {
		this.connection = connection;
		this.nextMessageTime = System.currentTimeMillis();
	}
	
	@Override
	public int compareTo(KeepAliveData o) {
		return Long.signum(nextMessageTime - o.nextMessageTime);
	}
	
}

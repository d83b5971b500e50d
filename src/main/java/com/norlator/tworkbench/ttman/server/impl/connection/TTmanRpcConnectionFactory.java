package com.norlator.tworkbench.ttman.server.impl.connection;

import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.channel.ClientChannelDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a direction dependent (send, receive) access to a single, on demand created service connection.<br>
 * Use it when a persistent connection with the given service is needed.
 * 
 * @see BaseTTmanRpcConnectionFactory
 * 
 */
public class TTmanRpcConnectionFactory extends BaseTTmanRpcConnectionFactory {

	protected ClientChannelDispatcher connectionDispatcher;
	protected int serviceId;
	protected List<Channel> openChannels = new ArrayList<Channel>();

	public TTmanRpcConnectionFactory(int serviceId, ClientChannelDispatcher connectionDispatcher, Direction direction) {
		super(direction);
		this.serviceId = serviceId;
		this.connectionDispatcher = connectionDispatcher;
	}

	@Override
	protected ConnectionAdapter initRpcConnection(Direction direction) throws IOException {
		Channel ttManConnection = connectionDispatcher.connectToChannel(serviceId);
		// Tracked for close(). This runs under the base class lock, normally once per factory, and
		// again only if an earlier attempt threw.
		openChannels.add(ttManConnection);
		return new ConnectionAdapter(ttManConnection, direction);
	}

	@Override
	public void close() throws IOException {
		// Channels already closed are skipped, so a second close() leaves them alone. The list is
		// never cleared.
		for (Channel channel : openChannels) {
			if (!channel.isClosed()) {
				channel.close();
			}
		}
	}

}

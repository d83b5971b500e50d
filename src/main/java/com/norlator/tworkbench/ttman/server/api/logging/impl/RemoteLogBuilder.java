/*
 * Receives a forwarded test log over a channel on a background thread and fills a persistent log
 * model with it. The constructor prepares a temporary working directory for attachment files.
 * start launches the reader thread, which reads one command byte per record and hands off to event
 * or attachment parsing. It stops on a done command, a read failure or a disconnect. The running
 * flag is shared between that thread and disconnect, which clears it and closes the channel.
 * waitForFullLog joins the reader thread, so start must have been called first.
 */
package com.norlator.tworkbench.ttman.server.api.logging.impl;

import com.norlator.ttthree.logging.IPersistentLogModel;
import com.norlator.ttthree.logging.impl.binary.BinaryBasicInfoDecoder;
import com.norlator.ttthree.logging.impl.model.PersistentLogModel;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.tworkbench.ttman.server.api.logging.ILogForwardingConstants;
import com.norlator.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class RemoteLogBuilder implements ILogForwardingConstants {
	private static final Logger logger = LoggerFactory.getLogger(RemoteLogBuilder.class);
	private static final Marker LOG_BUILDER_DETAILS = MarkerFactory.getMarker("log_builder_details");
	/**
	 * Evaluated once when the class loads, so enabling the marker later does not turn on the
	 * detail output.
	 */
	private static final boolean DEBUG_LOG_BUILDER_DETAILS = logger.isDebugEnabled(LOG_BUILDER_DETAILS);

	private Thread clientThread;
	private volatile boolean running;
	private IPersistentLogModel logModel;
	private File workingDir;
	private Channel channel;

	public IPersistentLogModel getLogModel() {
		return logModel;
	}

	public RemoteLogBuilder(final IPersistentLogModel logModel) {
		assert logModel != null : "log model must not be null";

		this.logModel = logModel;
		try {
			this.workingDir = FileUtil.createNamedTmpDir("TTmanClient");
		} catch (IOException e) {
			logger.error("Cannot create working dir", e);
			// Falls back to a plain temp directory; if that also fails workingDir stays null and
			// createTempFile later uses the system default temp directory.
			try {
				workingDir = FileUtil.createTempDirectory();
			} catch (IOException e1) {
				logger.error("Cannot create working dir", e1);
			}
		}
	}

	/**
	 * Waits for the full log to come to the client.
	 * 
	 * @throws InterruptedException
	 *             is thrown on any interrupted exception.
	 */
	public void waitForFullLog() throws InterruptedException {
		this.clientThread.join();
	}

	/**
	 * Disposes log model and disconnects client.
	 */
	public void dispose() {
		this.disconnect();
		logModel.dispose();
	}

	/**
	 * Disconnects client.
	 */
	public void disconnect() {
		synchronized (this) {
			// Cleared before closing, so an IOException raised in the reader after the close is
			// not logged as an error.
			this.running = false;
		}
		channel.close();
	}

	public void start(Channel liveLogChannel) {
		this.channel = liveLogChannel;
		logger.info("Retrieve live log");
		// Set before the thread starts so the loop condition is already true on its first check.
		this.running = true;
		this.clientThread = new Thread("RemoteLogBuilder [" + this.logModel + "]") {

			@Override
			public void run() {
				logger.info("Receiving live log");
				boolean fullReceive = false;
				try {
					final DataInputStream inputStream = new DataInputStream(channel.getInputStream());
					while (running) {
						// Each record begins with one command byte; a value matching no case is
						// skipped and the next byte is read as a command.
						final byte cmd = inputStream.readByte();

						switch (cmd) {
						case FORWARD_DONE:
							running = false;
							fullReceive = true;
							break;
						case FORWARD_EVENT:
							this.readLogEvent(inputStream);
							break;
						case FORWARD_ATTACHMENT:
							this.readAttachment(inputStream);
							break;
						}
					}
				} catch (final IOException e) {
					if (running) {
						logger.error("Exception while reading remote log events", e);
					}
				} finally {
					// Runs on full, partial and failed receipt alike; the cast requires the model
					// given to the constructor to be a PersistentLogModel.
					logModel.flush();
					((PersistentLogModel) logModel).logComplete();
					if (fullReceive) {
						logger.info("Live log fully received ({} events)", logModel.size());
					} else {
						logger.info("Live log partially received ({} events)", logModel.size());
					}
					channel.close();
				}
			}

			private void readAttachment(final DataInputStream inputStream) throws IOException {
				// Attachment record layout: short index, short path length, that many UTF-8 path
				// bytes, long content length, then the content.
				final int index = inputStream.readShort();
				final short pathLen = inputStream.readShort();
				final byte[] pathBytes = new byte[pathLen];
				inputStream.readFully(pathBytes);
				final long contentLength = inputStream.readLong();

				final String origPath = new String(pathBytes, "UTF-8");

				final File attachmentFile = File.createTempFile("attachment-" + index + "-", ".bin", workingDir);

				if (DEBUG_LOG_BUILDER_DETAILS) {
					logger.debug(LOG_BUILDER_DETAILS, "Receiving attachment index: {} origPath: \"{}\" len: {}", index,
							origPath, contentLength);
				}
				try {

					final FileOutputStream fos = new FileOutputStream(attachmentFile);
					final BufferedOutputStream out = new BufferedOutputStream(fos);
					try {
						int len;

						final byte[] buf = new byte[4096];
						int read = 0;
						// Chunks never exceed the remaining length, so bytes of the next record
						// are not consumed; for a length of 10000 the reads ask for 4096, 4096,
						// then 1808.
						int bufSz = (int) Math.min(contentLength - read, buf.length);
						while (read < contentLength) {
							len = inputStream.read(buf, 0, bufSz);
							// Stream end stops the copy early instead of looping forever.
							if (len < 0) {
								break;
							}
							read += len;
							out.write(buf, 0, len);

							bufSz = (int) Math.min(buf.length, contentLength - read);
						}
						out.flush();
						if (DEBUG_LOG_BUILDER_DETAILS) {
							logger.debug(LOG_BUILDER_DETAILS, "Received attachment index: {} => read: {}", index,
									read);
						}
						assert contentLength == read : "read more than the attachment size";
					} finally {
						out.close();
					}

					logModel.addAttachment(origPath, "", attachmentFile);
				} catch (final Throwable t) {
					logger.error("Failed to retreive attachment", t);
					if (t instanceof IOException) {
						throw (IOException) t;
					}
				}
			}

			private void readLogEvent(final DataInputStream inputStream) throws IOException {
				final int length = inputStream.readInt();
				// A non-positive length reads no payload, so the following byte is taken as the
				// next command.
				if (length <= 0) {
					logger.warn("Unexpected event length: {}", length);
					return;
				}
				final byte[] rawEntry = this.readEventBytes(inputStream, length);
				if (DEBUG_LOG_BUILDER_DETAILS) {
					logger.debug(LOG_BUILDER_DETAILS, "Received {} bytes\n{}", rawEntry.length,
							BinaryBasicInfoDecoder.decodeBasicInfo(rawEntry));
				}
				logModel.addLogEvent(rawEntry);
			}

			private byte[] readEventBytes(final DataInputStream inputStream, final int length) throws IOException {
				final byte[] buf = new byte[8192];
				// For length 20000 the reads ask for at most 8192, 8192, then 3616 bytes; an early
				// stream end raises EOFException, which ends the receive as partial.
				final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
				int remaining = length;
				while (remaining > 0) {
					final int len = inputStream.read(buf, 0, Math.min(remaining, buf.length));
					if (len < 0) {
						throw new EOFException();
					}
					out.write(buf, 0, len);
					remaining -= len;
				}
				return out.toByteArray();
			}
		};
		this.clientThread.start();
	}
}

package com.norlator.tworkbench.ttman.server.impl.client.sync;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync a remote project to a local project.
 */
public class SyncClient implements SyncConstants {

	private static Logger logger = LoggerFactory.getLogger(SyncClient.class);

	/**
	 * sync project in projectRoot with remote project on the channel.
	 * 
	 * The traffic protocol roughly looks like this:
	 * 
	 * client: <i>Hello</i>, protocol version<br>
	 * server: False, writeError; True ok<br>
	 * client: send information about local subfolders<br>
	 * server: send changes for that folder<br>
	 * client: receive and update content, descend into subfolders ...<br>
	 * 
	 * @param projectRoot
	 *            local project root that shall be updated from remote project.
	 * @param channel
	 *            channel to the remote end, closed afterwards
	 * 
	 * @throws IOException
	 */
	public void sync(File projectRoot, Channel channel) throws IOException {
		String filename = projectRoot.getName();
		try {
			logger.info("Syncing \"{}\" ", filename);

			final CodedInputStream in = CodedInputStream.newInstance(channel.getInputStream());
			// Lifts the protobuf size limit so large transfers are not rejected; the byte counter
			// is also reset after each received file.
			in.setSizeLimit(Integer.MAX_VALUE);
			final CodedOutputStream out = CodedOutputStream.newInstance(channel.getOutputStream());

			// client-side handshake
			SyncUtil.handshake(in, out, "server");
			// Sync starts at the project root, so the first folder name sent is the root's own
			// relative path.
			syncFolder(in, out, projectRoot, projectRoot);

			// Ends the session; the server stops its folder loop when it reads this tag instead of
			// a folder name.
			out.writeBool(TAG_DONE, true);
			out.flush();

			logger.info("\"{}\" synced successfully", filename);
		} finally {
			channel.close();
		}
	}

	/**
	 * sync folder (sends folder contents to the server and applies the changes
	 * received from it) every folder is sent to the server with
	 * <li>TAG_FOLDER_NAME folder</li>
	 * <li>TAG_FOLDER_LIST #children</li>
	 * <li>For each child
	 * <ul>
	 * <li>TAG_FILENAME name (relative)</li>
	 * <li>TAG_FILE_KIND kind (directory, file)</li>
	 * <li>TAG_FILE_LASTMODIFIED _lastModified</li>
	 * <li>TAG_FILE_SIZE _fileSize</li>
	 * </ul>
	 * </li>
	 * 
	 * This is then followed by some commands sent by the server.
	 * 
	 * <li>TAG_RECEIVE_FOLDER, RELATIVE_FOLDER (a fresh version of that folder
	 * has been received)
	 * <li>OR (all tags)
	 * <ul>
	 * <li>TAG_RECEIVE_FILE, RELATIVE_FILENAME, TAG_FILE_LASTMODIFIED,
	 * TAG_FILE_SIZE</li>
	 * <li>TAG_BUFFER_SIZE buffer.size (for each buffer)
	 * <li>n raw bytes (for each buffer)
	 * <li>TAG_BUFFER_SIZE 0 (after last buffer)
	 * </ul>
	 * </li>
	 * <li>OR TAG_DELETE, RELATIVE_FOLDER/FILENAME (folder or file must be
	 * deleted)
	 * </ul>
	 * 
	 * DIRECTORY/FILENAME is relative to the project_root dir.
	 * 
	 * The commands for a folder end with TAG_OK, boolean.
	 * 
	 * @param in
	 * @param out
	 * @param folder
	 * @param projectRoot
	 * @throws IOException
	 */
	private void syncFolder(CodedInputStream in, CodedOutputStream out, File folder, File projectRoot)
			throws IOException {

		// Makes sure folder is a directory before it is listed: a plain file in its place is
		// deleted, and a missing folder is created.
		deleteAndCreateFolder(folder);

		// send information about folder contents.
		File[] children = folder.listFiles();
		out.writeString(TAG_FOLDER_NAME, FileUtil.relativePath(folder, projectRoot));
		// Tells the server how many child records follow; it must equal the number of entries
		// written below.
		out.writeInt32(TAG_FOLDER_LIST, children.length);
		for (File file : children) {
			out.writeString(TAG_FILENAME, FileUtil.relativePath(file, projectRoot));
			out.writeEnum(TAG_FILE_KIND, (file.isDirectory() ? KIND_DIRECTORY : KIND_FILE));
			// Milliseconds; the server compares this at whole-second precision.
			out.writeInt64(TAG_FILE_LASTMODIFIED, file.lastModified());
			out.writeInt64(TAG_FILE_SIZE, file.length());
		}
		out.flush();

		// receive updates.
		boolean done = false;
		// Server commands for this folder arrive until TAG_OK; any other tag aborts the sync with
		// an IOException.
		do {
			int tag = SyncUtil.checkTag(in, TAG_OK, TAG_RECEIVE_FILE, TAG_RECEIVE_FOLDER, TAG_DELETE);
			switch (tag) {
			case TAG_RECEIVE_FOLDER: {
				// readFile rejects any path that resolves outside projectRoot.
				File f = readFile(in, projectRoot);
				deleteAndCreateFolder(f);
			}
				break;
			case TAG_RECEIVE_FILE: {
				// Receive the files contents
				File f = readFile(in, projectRoot);
				SyncUtil.checkTag(in, TAG_FILE_LASTMODIFIED);
				long lastModified = in.readInt64();
				SyncUtil.checkTag(in, TAG_FILE_SIZE);
				long size = in.readInt64();
				FileOutputStream fout = new FileOutputStream(f);
				try {
					while (true) {
						SyncUtil.checkTag(in, TAG_BUFFER_SIZE);
						int bufferSize = in.readInt32();
						// The server always ends a file with a zero-length buffer, even an empty file.
						if (bufferSize == 0) {
							// End of the data stream
							break;
						}
						// Write buffer to destination file
						byte[] buf = in.readRawBytes(bufferSize);
						fout.write(buf);
					}
				} finally {
					fout.close();
				}
				// Set only after all bytes are written and the stream is closed, otherwise writing
				// would replace the timestamp.
				f.setLastModified(lastModified);
				if (f.length() != size) {
					throw new IOException(MessageFormat.format(
							"Could not create {0}, size mismatch: expected {1} bytes but wrote on disk {2} bytes",
							f.getAbsolutePath(), size, f.length()));
				}
				// Resets the running byte count of CodedInputStream so each file is counted on its
				// own against the size limit.
				in.resetSizeCounter();
			}
				break;
			case TAG_DELETE: {
				File f = readFile(in, projectRoot);
				boolean res = FileUtil.deleteDir(f);
				if (!res)
					throw new IOException(MessageFormat.format("Could not delete {0}", f.getAbsolutePath()));
			}
				break;
			case TAG_OK:
				in.readBool(); // read out the Boolean value.
				done = true;
				break;
			}
		} while (!done);

		// all got newly downloaded, so we have to descend ourselves.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// Descend into subfolder.
				syncFolder(in, out, file, projectRoot);
			}
		}

	}

	/**
	 * Ensures f is a directory: a non-directory at that path is deleted first, then any missing
	 * folders are created.
	 */
	public void deleteAndCreateFolder(File f) throws IOException {
		if (f.exists() && !f.isDirectory()) {
			boolean res = FileUtil.deleteDir(f);
			if (!res)
				throw new IOException(MessageFormat.format("Could not delete {0}", f.getAbsolutePath()));
		}
		if (!f.exists()) {
			boolean res = f.mkdirs();
			if (!res)
				throw new IOException(MessageFormat.format("Could not create {0}", f.getAbsolutePath()));
		}
	}

	/**
	 * Reads a path relative to projectRoot and throws an IOException if, after normalizing, it
	 * falls outside the root, e.g. "../x".
	 */
	public File readFile(final CodedInputStream in, File projectRoot) throws IOException {
		String relativePath = in.readString();
		File f = new File(projectRoot, relativePath);
		Path root = projectRoot.getAbsoluteFile().toPath().normalize();
		Path target = f.getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(root)) {
			throw new IOException(MessageFormat.format("Path {0} is outside of {1}", relativePath,
					projectRoot.getAbsolutePath()));
		}
		return f;
	}

}

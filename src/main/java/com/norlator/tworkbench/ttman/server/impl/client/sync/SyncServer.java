package com.norlator.tworkbench.ttman.server.impl.client.sync;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.norlator.tworkbench.ttman.server.api.channel.Channel;
import com.norlator.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes a project directory: for each folder the client describes, it replies with files to
 * receive, folders to create and paths to delete.
 */
public class SyncServer implements SyncConstants {
	private static Logger logger = LoggerFactory.getLogger(SyncServer.class);

	private File project;

	/**
	 * constructor
	 * 
	 * @param project
	 *            the project to publish
	 * @throws IOException
	 *             in case project is null, doesn't exist or is not a directory
	 */
	public SyncServer(File project) throws IOException {
		this.project = project;
		if (project == null || !project.exists() || !project.isDirectory()) {
			IOException e = new IOException("Invalid project " + project);
			logger.error("Error publishing \"{}\"", project, e);
			throw e;
		}
	}

	/**
	 * creates a sync server handshake using the provided channel and synchronize files between this and the remote end of the channel
	 * @param channel
	 * @throws IOException
	 */
	public void publish(Channel channel) throws IOException {
		try {
			logger.info("Publishing \"{}\"", project);

			final CodedInputStream in = CodedInputStream.newInstance(channel.getInputStream());
			final CodedOutputStream out = CodedOutputStream.newInstance(channel.getOutputStream());

			// server-side handshake
			SyncUtil.handshake(in, out, "client");
			// One buffer is reused for every file; its length caps each TAG_BUFFER_SIZE chunk.
			byte[] buffer = new byte[8096];

			boolean done = false;
			// Each call answers one folder; only TAG_DONE from the client ends the loop.
			while (!done) {
				done = processFolder(in, out, buffer);
			}

			logger.info("Project \"{}\" published", project);
		} catch (IOException e) {
			logger.error("Error publishing \"{}\"", project, e);
			throw e;
		} finally {
			channel.close();
		}
	}

	/**
	 * @param in
	 * @param out
	 * @param buffer
	 * @return returns true if sync process is complete
	 * @throws IOException
	 */
	protected boolean processFolder(final CodedInputStream in, final CodedOutputStream out, byte[] buffer)
			throws IOException {
		boolean done;
		int tag = SyncUtil.checkTag(in, TAG_FOLDER_NAME, TAG_DONE);
		if (tag == TAG_DONE)
			return true;
		
		// read folder information
		String relativeFolderName = in.readString();	// TAG_FOLDER_NAME
		SyncUtil.checkTag(in, TAG_FOLDER_LIST);
		long remoteChildrenCount = in.readInt32();

		// Convert folder information to <name, file> map
		File localFolder = resolveInProject(relativeFolderName);
		// Keyed by plain name; entries left after the client's list is matched exist only here and
		// are sent as new below.
		Map<String, File> localFiles = new HashMap<>();
		for (File file : localFolder.listFiles()) {
			localFiles.put(file.getName(), file);
		}

		// process children
		for (int i = 0; i < remoteChildrenCount; i++) {
			SyncUtil.checkTag(in, TAG_FILENAME);	// 1001
			String relativePath = in.readString();
			SyncUtil.checkTag(in, TAG_FILE_KIND);
			int kind = in.readEnum(); 
			SyncUtil.checkTag(in, TAG_FILE_LASTMODIFIED);
			long lastModified = in.readInt64();
			SyncUtil.checkTag(in, TAG_FILE_SIZE);
			long size = in.readInt64();
			
			// find local equivalent
			File localFile = resolveInProject(relativePath);
			// A path the client has that does not exist here is deleted at the client.
			if (localFile.exists()) {
				// transfer file only if changed
				localFiles.remove(localFile.getName());
				// Resent when sizes differ or timestamps differ in whole seconds, e.g. 5999 ms and
				// 5001 ms count as equal.
				if (!localFile.isDirectory()) {
					// A folder the client has in place of this file is deleted there, then the file
					// is sent whatever its size and time.
					if (kind == KIND_DIRECTORY)
						out.writeString(TAG_DELETE, relativePath);
					// check for file size and last modify time
					// compared at second precision
					if (kind == KIND_DIRECTORY || localFile.length() != size || localFile.lastModified() / 1000 != lastModified / 1000)
						writeFile(out, buffer, relativePath, localFile);
				} else {
					// handle case where local and remote folder structures
					// are different.
					if (kind != KIND_DIRECTORY) {
						// The client replaces its file with an empty folder and fills it when it
						// descends into that folder.
						writeFolder(out, relativePath);
					}
				}
			} else {
				// if the respective file does not exist at this end
				// instruct client to remove remote representation
				out.writeString(TAG_DELETE, relativePath);
			}
		}

		// transfer new local files to remote folder
		for (File localFile : localFiles.values()) {
			// Relative to the project root, as the client's readFile expects.
			String relativePath = FileUtil.relativePath(localFile, project);
			if (localFile.isDirectory()) {
				// if directory create the folder at the remote end
				writeFolder(out, relativePath);
			} else {
				// finally if it is a new file we just send it
				writeFile(out, buffer, relativePath, localFile);
			}
		}
		// Only the TAG_DONE check above returns true; a processed folder always continues the
		// loop.
		done = false;

		// send return status OK, this finishes the commands for this folder
		SyncUtil.writeOK(out);

		return done;
	}

	/**
	 * Write folder.
	 * 
	 * @param out
	 * @param relativePath
	 * @throws IOException
	 */
	public void writeFolder(final CodedOutputStream out, String relativePath) throws IOException {
		out.writeString(TAG_RECEIVE_FOLDER, relativePath);
	}

	/**
	 * Resolves a client-supplied path and throws an IOException if it normalizes to a location
	 * outside project.
	 */
	private File resolveInProject(String relativePath) throws IOException {
		File f = new File(project, relativePath);
		Path root = project.getAbsoluteFile().toPath().normalize();
		Path target = f.getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(root)) {
			throw new IOException(MessageFormat.format("Path {0} is outside of {1}", relativePath,
					project.getAbsolutePath()));
		}
		return f;
	}

	/**
	 * Write file.
	 * 
	 * @param out
	 * @param buffer
	 * @param relativePath
	 * @param localFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void writeFile(final CodedOutputStream out, byte[] buffer, String relativePath, File localFile)
			throws IOException, FileNotFoundException {
		out.writeString(TAG_RECEIVE_FILE, relativePath);
		// Sent ahead of the content so the client can stamp the file after writing it.
		out.writeInt64(TAG_FILE_LASTMODIFIED, localFile.lastModified()); // required for storing local.
		out.writeInt64(TAG_FILE_SIZE, localFile.length());
		FileInputStream fin = new FileInputStream(localFile);
		int read;
		try {
			// Each chunk is at most buffer.length bytes, e.g. a 20000-byte file goes as 8096, 8096,
			// 3808.
			while ((read = fin.read(buffer)) > 0) {
				out.writeInt32(TAG_BUFFER_SIZE, read);
				out.writeRawBytes(buffer, 0, read);
			}
		} finally {
			fin.close();
		}
		// Zero-length chunk marks the end of the file for the client.
		out.writeInt32(TAG_BUFFER_SIZE, 0);
	}

}

package com.brivirex.linkit.service;

import com.brivirex.linkit.exception.ErrorReturnedException;
import com.brivirex.linkit.exception.MessageSendFailedException;
import com.brivirex.linkit.exception.NoConnectionException;
import com.brivirex.linkit.exception.OtaException;
import com.brivirex.linkit.util.ErrorsProps;
import com.brivirex.linkit.util.UnicodeUtil;
import com.brivirex.linkit.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Service de manipulation de fichier.
 *
 */
public class FileService {

	/** {@link Logger} for this class. */
	private static final Logger logger = Logger.getLogger(FileService.class);

	/**
	 * Shared by all instances and only touched inside the static synchronized getCount, so names
	 * generated on different threads still get distinct counters.
	 */
	private static long currentTimeMs = System.currentTimeMillis();
	private static int count = 0;

	private int nbMessageToSend = 0;
	private int nbMessageSent = 0;

	/**
	 * Retourne le nombre de message déjà envoyé.
	 * 
	 * @return Le nombre de message déjà envoyé.
	 */
	public int getNbMessageSent() {
		return nbMessageSent;
	}

	/**
	 * Retourne le nombre de message à envoyé.
	 * 
	 * @return Le nombre de message à envoyé.
	 */
	public int getNbMessageToSend() {
		return nbMessageToSend;
	}

	/**
	 * Supprime les messages dans les répertoires send et sent, pour remettre à zéro
	 * le buffer avant l'utilisation du service.
	 * 
	 * 
	 */
	public void clearDirectory() {
		// mkdirs first guarantees the directory exists, then deleteDir removes its content and the
		// directory itself. After this call both directories are absent until writeMessage
		// recreates them.
		File sendDir = new File(Config.sendDir);
		sendDir.mkdirs();
		FileService.deleteDir(sendDir);

		File sentDir = new File(Config.sentDir);
		sentDir.mkdirs();
		FileService.deleteDir(sentDir);
	}

	/**
	 * Supprime les messages dans le répertoire de traitement.
	 */
	public synchronized void cleanProcessingDir() {
		File file = new File(Config.processingDir);
		if (!file.isDirectory())
			return;
		for (File f : file.listFiles()) {
			FileUtils.deleteQuietly(f);
		}
	}

	/**
	 * Remplis le répertoire send(à envoyé) avec un nouveau message.
	 * 
	 * @param type
	 *            Le type de document XML.
	 * @param cpaid
	 *            L'identifiant de cpa.
	 * @param message
	 *            Le contenu du message à stocké.
	 * 
	 */
	public void createNewMessageToSend(String type, String cpaid, String message) throws OtaException {
		writeMessage(message, Config.sendDir, generateFilename(type, cpaid));

	}

	/**
	 * Sequence number within one millisecond: the first call for a new ms value returns "00",
	 * later calls with the same ms return "01", "02"… Example: three calls at ms 1000 give "00",
	 * "01", "02". Past 99 the value grows to three digits, such as "100". The counter restarts
	 * only when ms differs from the last value seen.
	 */
	private static synchronized String getCount(long ms) {
		if (ms == currentTimeMs) {
			count++;
			return (count < 10) ? "0" + count : "" + count;
		} else {
			currentTimeMs = ms;
			count = 0;
			return "00";
		}
	}

	/**
	 * Génère un nom de fichier destiné à être stocké dans le répertoire send(message
	 * à envoyé).
	 * <tt>[CURRENT_TIME_IN_MS]-[TYPE_OF_MESSAGE]-[CPAID]-[COUNT].xml.</tt>
	 * 
	 * @param type
	 *            Le type de document XML.
	 * @param cpaid
	 *            L'identifiant de cpa.
	 * @return Le nom de fichier généré.
	 */
	public String generateFilename(String type, String cpaid) {
		long curMs = System.currentTimeMillis();
		String c = getCount(curMs);
		// Example: type "T", cpaid "C" at ms 1000, first call in that ms, gives "1000-T-C-00.xml".
		return "" + curMs + "-" + type + "-" + cpaid + "-" + c + ".xml";
	}

	/**
	 * Génère un nom de fichier destiné à être stocké dans le répertoire send(à
	 * envoyé). <tt>[CURRENT_TIME_IN_MS]-[ACTION]-[COUNT].xml.</tt>
	 */
	public String generateFilename(String action) {
		long curMs = System.currentTimeMillis();
		String c = getCount(curMs);
		return "" + curMs + "-" + action + "-" + c + ".xml";
	}

	public String generateFilenameAck(String action) {
		long curMs = System.currentTimeMillis();
		String c = getCount(curMs);
		return "" + curMs + "-" + action + "-" + "ACK" + "-" + c + ".xml";
	}

	/**
	 * Ecrit dans le fichier XML le contenu message
	 * 
	 * @param message
	 *            Le contenu à stocké.
	 * @param directory
	 *            Répertoire.
	 * @param fileName
	 *            Le nom du fichier XML.
	 */
	public void writeMessage(String message, String directory, String fileName) throws OtaException {
		FileOutputStream ostream = null;
		try {
			new File(directory).mkdirs();

			File session_file = new File(directory + "/" + fileName);
			// createNewFile returns false for an existing file. The stream opened below truncates
			// it, so the old content is replaced.
			session_file.createNewFile();
			if (logger.isInfoEnabled()) {
				logger.info("File writed:" + session_file.getAbsolutePath());
				logger.info("-   Content:" + message);
			}
			ostream = new FileOutputStream(session_file);
			ostream.write(UnicodeUtil.convert(message.getBytes(Config.charset), Config.charset));

		} catch (Exception e) {
			logger.error("writeMessage", e);
			// Any failure, including an encoding error, becomes an OtaException naming the
			// directory. The cause is only logged.
			throw new OtaException(ErrorsProps.CREATE_FILE_ERROR + directory);
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String convertStreamToString(InputStream is) throws Exception {
		/*
		 * To convert the InputStream to String we use the BufferedReader.readLine()
		 * method. We iterate until the BufferedReader return null which means there's
		 * no more data to read. Each line will appended to a StringBuilder and returned
		 * as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, Config.charset));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops "\r\n" and "\r" as well as "\n", so every line is rejoined with "\n",
			// including a trailing one after the last line.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				// The caller's stream is always closed here, even if reading failed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public void writeFile(InputStream is, String directory, String fileName) throws OtaException {
		FileOutputStream ostream = null;
		int BUFFER = 2048;
		byte data[] = new byte[BUFFER];

		try {
			new File(directory).mkdirs();
			File session_file = new File(directory + "/" + fileName);
			session_file.createNewFile();
			if (logger.isInfoEnabled()) {
				logger.info("file created:" + session_file.getAbsolutePath());
			}
			ostream = new FileOutputStream(session_file);
			int c = 0;
			// Copies in 2048-byte chunks until end of stream. The input stream is left open for
			// the caller to close.
			while ((c = is.read(data, 0, BUFFER)) != -1) {
				ostream.write(data, 0, c);
			}

		} catch (Exception e) {
			throw new OtaException(ErrorsProps.CREATE_FILE_ERROR + directory);
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Déplace un fichier dans un répertoire.
	 * 
	 * @param fileAbsolutePath
	 *            Le chemin absolue du fichier à déplacé
	 * @param directory
	 *            Le répertoire destiné à recevoir le fichier déplacé.
	 */
	private synchronized boolean moveFileToDirectory(String fileAbsolutePath, String directory) {
		File srcFile = new File(fileAbsolutePath);
		File destDir = new File(directory);

		try {
			// Creates destDir if needed. A file of the same name already in destDir makes
			// commons-io throw, which is reported here as false instead of an exception.
			FileUtils.moveFileToDirectory(srcFile, destDir, true);
		} catch (IOException e) {
			logger.error(
					"Could not move file [destDir.canWrite = " + destDir.canWrite() + "]"
							+ " [srcFile = " + srcFile.canWrite() + "]",
					e);
			return false;
		}
		return true;
	}

	/**
	 * Copies the first file to the second file. Instead of using
	 * Input/OutputStream, we use the NIO channel transfer.
	 * 
	 * @param fileToCopy
	 * @param fileCopied
	 * @throws IOException
	 */
	public static void copyFile(File fileToCopy, File fileCopied) throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;

		try {
			sourceChannel = new FileInputStream(fileToCopy).getChannel();
			// FileOutputStream truncates an existing target file.
			destinationChannel = new FileOutputStream(fileCopied).getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		} finally {
			try {
				if (sourceChannel != null) {
					sourceChannel.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}

			try {
				if (destinationChannel != null) {
					destinationChannel.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Ecrit le contenue d'un {@link InputStream} dans un fichier.
	 * 
	 * @param from
	 *            {@link InputStream} contenant les données à copier.
	 * @param to
	 *            Le fichier cible.
	 * @throws IOException
	 */
	public static void copyFile(InputStream from, File to) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(to);
			IOUtils.copy(from, fos);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Takes ownership of the stream: it is closed even when writing fails.
				from.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compte le nombre de messages à envoyer.
	 * 
	 * @return Le nombre de messages à envoyer.
	 */
	public int countMessagesToSend() {
		return getFilesToSend().length;
	}

	/**
	 * Retourne un tableau contenant les fichiers à envoyer.
	 * 
	 * @return Le tableau contenant les fichiers à envoyer.
	 */
	public File[] getFilesToSend() {
		File dir = new File(Config.sendDir);
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only regular files ending in ".xml" directly in the send directory.
				// Subdirectories are not searched and the order is not guaranteed.
				return !file.isDirectory() && file.getName().endsWith(".xml");
			}
		};
		File[] returning = dir.listFiles(fileFilter);
		// listFiles returns null when the directory is missing, which happens after
		// clearDirectory, so callers get an empty array and a count of 0.
		return ((returning != null) ? returning : new File[0]);
	}

	/**
	 * Envoie tous les fichiers XML stockés dans le répertoire send.
	 * 
	 * @param stopWhenResponseReturnAnError
	 * @param moveToToSendIfErrorReturned
	 * @return List<{@link AnalysingBean}>
	 * @throws OtaException
	 * @throws MessageSendFailedException
	 * @throws NoConnectionException
	 * @throws ErrorReturnedException
	 */
	public synchronized List sendingAllMessage(boolean stopWhenResponseReturnAnError,
			boolean moveToToSendIfErrorReturned)
			throws OtaException, MessageSendFailedException, NoConnectionException, ErrorReturnedException {

		List ret = new ArrayList();

		// Récupération des messages à envoyer.
		File[] files = getFilesToSend();

		// Infos
		if (logger.isInfoEnabled()) {
			if (files.length == 0)
				logger.info("No message to send.");
			else
				logger.info(new StringBuffer("Number of messages to send: ").append(files.length).toString());
		}

		// Initialisation.
		nbMessageToSend = files.length;
		// Counters restart on each call. nbMessageSent counts handled files, including those that
		// returned null.
		nbMessageSent = 0;

		// Parcours des fichiers XML.
		for (int i = 0; i < files.length; i++) {

			// Envoi d'un message.
			if (logger.isInfoEnabled())
				logger.info(new StringBuffer("Sending message n° ").append((i + 1)).append("...").toString());

			// Each call can move or delete the file. An exception from it ends the loop and leaves
			// the remaining files in the send directory.
			AnalysingBean analysingBean = sendingMessage(files[i].getName(), files[i], moveToToSendIfErrorReturned);

			// On lève une exception si un message retourne une erreur.
			if (analysingBean != null && stopWhenResponseReturnAnError && analysingBean.hasError())
				throw new ErrorReturnedException(analysingBean, ret);

			// Ajout dans le lot des résultats.
			if (analysingBean != null)
				ret.add(analysingBean);

			// Incrémentation.
			nbMessageSent++;
		}

		return ret;
	}

	public AnalysingBean sendingMessage(String fileName, String responseName, boolean moveToToSendIfErrorReturned)
			throws OtaException, MessageSendFailedException, NoConnectionException {

		// Looks the file up in the send directory and returns null, not an exception, when it is
		// missing or unreadable.
		String path = Config.sendDir + "/" + fileName;
		File sendFile = new File(path);
		path = sendFile.getAbsolutePath();

		if (!sendFile.exists()) {
			logger.error(new StringBuffer("File ").append(path).append(" doesn't exist.").toString());
			return null;
		}

		if (!sendFile.canRead()) {
			logger.error(new StringBuffer("File ").append(path).append(" can't be read.").toString());
			return null;
		}
		return sendingMessage(responseName, sendFile, moveToToSendIfErrorReturned);
	}

	/**
	 * Envoie un fichier XML
	 * 
	 * @param responseName
	 *            Nom du fichier qui contiendra la réponse.
	 * @param sendFile
	 *            Le fichier xml à envoyé..
	 * @param moveToToSendIfErrorReturned
	 * @return {@link AnalysingBean}
	 * @throws OtaException
	 * @throws MessageSendFailedException
	 * @throws NoConnectionException
	 */
	public synchronized AnalysingBean sendingMessage(String responseName, File sendFile,
			boolean moveToToSendIfErrorReturned)
			throws OtaException, MessageSendFailedException, NoConnectionException {
		String fileAbsolutePath = null;
		try {

			fileAbsolutePath = sendFile.getAbsolutePath();

			// The file is moved out of the send directory before it is read. If the move fails,
			// null is returned and the file stays where it was. From here on sendFile points at
			// the moved copy, so the later moves and the delete act on the processing directory.
			if (Config.MOVE_FILE_TO_PROCESSING_DIR) {
				if (!moveFileToDirectory(fileAbsolutePath, Config.processingDir)) {
					return null;
				}
				sendFile = new File(Config.processingDir + "/" + sendFile.getName());
			}
			fileAbsolutePath = sendFile.getAbsolutePath();

			// 1 - Contenu message.
			String message = getMessageContent(fileAbsolutePath);

			// 2 - Envoi
			AnalysingBean analysingBean = new HttpService().processMessageSend(message);
			// Failures, an interrupted retry wait included, come as exceptions. A null result would
			// send the file to the error directory and fail the call instead of returning null.
			if (analysingBean == null) {
				moveFileToDirectory(fileAbsolutePath, Config.errorDir);
				throw new OtaException(ErrorsProps.CREATE_FILE_ERROR);
			}
			// 3 - Résultats
			Document[] otaResponses = analysingBean.getDocuments();
			for (int i = 0; i < otaResponses.length; i++) {
				StringBuffer responseToWrite = new StringBuffer();
				Document otaResponse = otaResponses[i];
				responseToWrite.append(XMLUtils.getString(otaResponse, true, Config.charset)).append("\n");

				// Création du fichier de réponse.
				if (Config.writeToFileResponse) {
					// The first response keeps responseName and later ones get an index suffix.
					// Example: 3 documents for "R" give "R", "R.1", "R.2".
					if (i > 0) {
						writeMessage(responseToWrite.toString(), Config.responseDir, responseName + "." + i);
					} else {
						writeMessage(responseToWrite.toString(), Config.responseDir, responseName);
					}

				}
			}

			// Gestion du fichier d'origine.
			if (Config.ALTER_FILE_WHEN_SENT_SUCCESS) {

				// optional
				if (moveToToSendIfErrorReturned && analysingBean.hasError()) {
					moveFileToDirectory(fileAbsolutePath, Config.sendDir);
				} else {

					// optionnal
					if (Config.moveSentFile) {

						moveFileToDirectory(fileAbsolutePath, Config.sentDir);

					} else {
						sendFile.delete();
					}
				}

			}
			return analysingBean;
		} catch (Exception e) {
			// Transport failures put the file back in the send directory so the next run sends it
			// again. Any other failure sends it to the error directory.
			if (e instanceof MessageSendFailedException) {
				moveFileToDirectory(fileAbsolutePath, Config.sendDir);
				throw (MessageSendFailedException) e;
			}
			if (e instanceof NoConnectionException) {
				moveFileToDirectory(fileAbsolutePath, Config.sendDir);
				throw (NoConnectionException) e;
			}
			try {
				moveFileToDirectory(fileAbsolutePath, Config.errorDir);
			} catch (Exception t) {
				logger.error("FileService:sendingMessage(responseName:" + responseName + ",sendFile:" + sendFile + ")");
			}
			// OtaException is rethrown as is. Anything else is logged and replaced by a generic
			// OtaException.
			if (e instanceof OtaException) {
				throw (OtaException) e;
			}
			logger.error("Problem in sendingMessage(String, File)", e);
			throw new OtaException(ErrorsProps.CREATE_FILE_ERROR);
		}
	}

	private String getMessageContent(String fileAbsolutePath) throws Exception {
		File file = new File(fileAbsolutePath); // initialize File
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(file);
			long size = file.length();
			byte[] b = new byte[(int) size];
			// The whole file is read in one call, and a short read is treated as an error.
			int bytesRead = fis.read(b, 0, (int) size);// read all bytes
			if (bytesRead != size) {
				throw new IOException("cannot read file");
			}

			// Skip the UTF-8 byte order mark if present. A file shorter than the mark has none.
			byte[] srcBytes = (b.length < 3) ? new byte[3] : b;
			int b0 = (srcBytes[0] & 0xFF), b1 = (srcBytes[1] & 0xFF), b2 = (srcBytes[2] & 0xFF);

			String message;
			if ((b0 == 0xEF) && (b1 == 0xBB) && (b2 == 0xBF)) {
				message = new String(b, 3, b.length - 3, Config.charset);
			} else {
				message = new String(b, Config.charset);

			}
			return message;

		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	// Deletes all files and subdirectories under dir, then dir itself.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	public static boolean deleteDir(File dir) {
		// A plain file is deleted directly. A missing path falls through to delete() and returns
		// false.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

}

package it.jrc.langtech.timex.io;

import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.DocumentClusterReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a plain-text file (UTF-8) as one document: the whole file is its content, its name is the
 * document id, and, the text carrying no date of its own, the file's last-modified time is the
 * document's creation date. The title is empty. The first call returns a one-document cluster,
 * later calls return null.
 */
public class PlainTextReader extends DocumentClusterReader {

	private File file;

	public PlainTextReader(File file) {
		this.file = file;
	}

	@Override
	public DocumentCluster readNextCluster() throws Exception {
		if (file == null)
			return null;
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		DocumentCluster dc = new DocumentCluster(1);
		// The date comes from the file, not the text; a missing file has already made readAllBytes
		// throw.
		dc.addDoc(new PlainTextDocument(file.getName(), new Date(file.lastModified()), "", content,
				new SimpleDateFormat("yyyy-MM-dd")));
		// Clearing file makes the next call return null, so readAllClusters stops after one
		// cluster.
		file = null;
		return dc;
	}
}

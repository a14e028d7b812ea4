/*
 * Turns a directory tree into an iterator of TextDocuments. getDocumentIterator checks the root
 * and collects every file path beneath it, recursively and up front, then wraps that list in an
 * inner iterator. Each call to next reads one whole file with the configured charset and passes
 * the text to the DocumentInterpreter given at construction. Read or interpretation failures are
 * logged and make next return null instead of ending the iteration, so callers must check each
 * element for null.
 */
package it.jrc.lt.core.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FileSystemDocumentLoader{
	/**
	 * Non-static inner class, so it reads files through the enclosing loader's charset and
	 * interpreter.
	 */
	private class DocumentSetIterator implements Iterator<TextDocument> {
		private Iterator<String> filePathIterator;
		
		DocumentSetIterator(List<String> filePaths){
			filePathIterator = filePaths.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return filePathIterator.hasNext();
		}

		@Override
		public TextDocument next() {
			String filePath = filePathIterator.next();
			// Files are opened and parsed only when requested, one per call.
			return readDocumentText(filePath);
		}
	}
	
	protected static Logger logger = Logger.getLogger(FileSystemDocumentLoader.class);
	private Charset charset;
	private DocumentInterpreter docInterpreter;
	
	public FileSystemDocumentLoader(Charset charset, DocumentInterpreter docInterpreter){
		this.charset = charset;
		this.docInterpreter = docInterpreter;
	}
	
	public FileSystemDocumentLoader(DocumentInterpreter docInterpreter){
		this(StandardCharsets.UTF_8, docInterpreter);
	}
	
	/**
	 *
	 * @param documentRootFolderPath - path to the folder containing all documents
	 * @return iterator of documents
	 */
	public Iterator<TextDocument> getDocumentIterator(String documentRootFolderPath){
		File rootFolder = new File(documentRootFolderPath);
		// Accepts any existing path that is not a regular file.
		if(!rootFolder.exists() || rootFolder.isFile()){
			logger.error("Not a path to a directory: " + documentRootFolderPath);
			throw new IllegalArgumentException("Please provide an existing path to a folder in the file system");
		}
		
		List<String> documentFilePaths = getFilesOfDirectory(documentRootFolderPath);
		
		return new DocumentSetIterator(documentFilePaths);
	}
	
	private List<String> getFilesOfDirectory(String path) {
		List<String> filePaths = new ArrayList<String>();
		
		traverseDirectory(path, filePaths);
		
		return filePaths;
	}
	
	private void traverseDirectory(String directoryPath, List<String> filePaths){
		File directory = new File(directoryPath);
		
		// Non-directories passed in are ignored, which also ends the recursion.
		if(!directory.isDirectory()){
			return;
		}
		
		File[] children = directory.listFiles();
		// File.listFiles returns null when the directory cannot be listed, for example on an I/O
		// error, so that directory is skipped.
		if(children == null){
			return;
		}

		// Paths are added in whatever order listFiles returns them. Subdirectory contents are
		// inserted in place, depth first.
		for (File child : children) {
			if (child.isDirectory()) {
				traverseDirectory(child.getAbsolutePath(), filePaths);
			}else{
				filePaths.add(child.getAbsolutePath());
			}
		}
	}
	
	private TextDocument readDocumentText(String filePath) {
		StringBuffer fileData = new StringBuffer();
		 
        try (BufferedReader reader = new BufferedReader(
        		new InputStreamReader(new FileInputStream(filePath), charset))
        		) {
            char[] buf = new char[1024];
            int numRead=0;
            // Reads in 1024-char chunks until end of stream, so the whole file is kept in memory.
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
        } catch (IOException e) {
            logger.error("Failed to read text of " + filePath + " --> " + e.getMessage());
            return null;
        }
        
        TextDocument tDocument = null;
        try {
        	tDocument = docInterpreter.interpretDocument(fileData.toString());
		} catch (Exception e) {
			logger.error("Failed to interpret the content of the document stored in " + filePath + 
					" Problem: " + e.getMessage());
			return null;
		}
        
        if(tDocument == null){
        	logger.error("Failed to interpret the content of the document stored in " + filePath);
			return null;
        }
		
		return tDocument;
	}
}

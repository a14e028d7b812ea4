package it.jrc.langtech;

import java.util.ArrayList;

/**
 * Reads documents cluster by cluster from some source.
 */
public abstract class DocumentClusterReader {

	/**
	 * @return the next cluster, or null when the input is exhausted
	 */
	public abstract DocumentCluster readNextCluster() throws Exception;

	/**
	 * Calls readNextCluster until it returns null, so a reader whose input never ends never
	 * returns from here.
	 */
	public ArrayList<DocumentCluster> readAllClusters() throws Exception {
		ArrayList<DocumentCluster> clusters = new ArrayList<DocumentCluster>();
		DocumentCluster dc;
		while ((dc = readNextCluster()) != null) {
			clusters.add(dc);
		}
		return clusters;
	}
}

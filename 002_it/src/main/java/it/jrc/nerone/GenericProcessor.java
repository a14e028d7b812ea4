/*
 * Base processor that holds a resource directory for its subclasses.
 */
package it.jrc.nerone;

import java.io.File;

public abstract class GenericProcessor  implements Processor{

	private File resDir;

	public File getResourceDir() {
		return resDir;
	}

	public void setResourceDir(File resDir) {
		this.resDir = resDir;
	}
}

/*
 * Posts one fixed RSS file, whole, to the local NEROne endpoint, ignores the reply, then exits.
 */
package it.jrc.nerone.debug.gui;

public class MainSingleFile {
	public static void main(String[] args) {
		try{
			// Instance 
			Main main = new Main();
			main.postAFile("http://localhost:8080/NEROne/NEROne",
					"test/cert-problem.rss",null);
			// Reached only if the post raised no exception.
			System.exit(0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}

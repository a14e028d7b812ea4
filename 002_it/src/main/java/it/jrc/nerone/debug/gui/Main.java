/*
 * Compares the entity annotations of RSS items in two output directories, pairing files by the
 * name prefix before the first hyphen and items by guid. go() parses both files of each pair and
 * checks every old item against its match with areDifferent. For each differing item, showGui
 * fills a single reused DiffFiles frame and blocks the calling thread on mylock. Only a listener
 * that hides the frame and then notifies lets go() move on to the next item. The test button posts
 * the new file, cut down to the current item, to a local service and redraws the reply.
 */
package it.jrc.nerone.debug.gui;

import it.jrc.nerone.debug.gui.FilePanel.TEntrie;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Debugging tool that compares the entities of old and new output files.
 */
public class Main {
	/**
	 * When true, areDifferent prints each item's guid, its entity count and every pair of names it
	 * compares.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Only matters when the disambiguate box is ticked: true selects the
	 * JustDisambiguateSkipGuessed endpoint instead of JustDisambiguate.
	 */
	private static final boolean SKIP_GUESS = false;
	// Show the gui!
	private static final boolean SHOW_GUI = true;
	public static void main(String[] args) {
		try {
			// Syncrhonus
			new Main().go();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A relative path, so it is resolved against the process working directory.
	 */
	File outputDIr = new File("apache-tomcat-8.5.4/webapps/output");
	File oldDir = new File(outputDIr, "oldone/guessing.coref");
	File newDir = new File(outputDIr, "newone/guessing.coref");
	RSSParser parser = new RSSParser();
	/**
	 * count is the number of items found equal; total is every old item seen, including ones
	 * missing from the new file.
	 */
	private int count =0;
	private int total =0;
	private void go() throws Exception {
		if (!oldDir.exists() || !newDir.exists())
			throw new RuntimeException("Can't find test directories..");
		// A file name without a hyphen makes indexOf return -1, and the substring call below then
		// throws.
		for (File oldFile : oldDir.listFiles()) {
			// Get a file to start with
			String name = oldFile.getName().substring(0, oldFile.getName().indexOf("-"));
			// Only the pair with prefix "2" is compared; for example, "2-foo.xml" gives "2".
			if (!name.equals("2"))
				continue;
			// Throws unless exactly one xml file with the same prefix exists in the new directory.
			File newFile = lookFor(name, newDir);
			RSS oldRss = parse(oldFile);
			RSS newRss = parse(newFile);
			// Found both files; we need only a single sentence that has different behaviour
			System.out.println("File : "+newFile);
			System.out.println("     : "+oldFile);
			for (RSSItem oldItem: oldRss.getItems()){
				total ++;
				// Null when the new file has no item with this guid; such items are reported and
				// skipped.
				RSSItem newItem = getItem(newRss,oldItem);
				if (newItem == null){
					System.out.println("Missing in new file: "+oldItem.getGuid());
					continue;
				}
				// When SHOW_GUI is true, showGui returns only after the user dismisses the frame,
				// so items are reviewed one at a time.
				if (areDifferent(oldItem,newItem)){
					if (SHOW_GUI)
						showGui(oldItem,newItem,oldFile, newFile);
					else{
						System.out.println("File : "+newFile);
						System.out.println("     : "+oldFile);
					}
				}
				else
					count ++;
			}
		}
		// Releases the shared frame once every file has been compared.
		df.dispose();
		System.out.println("Count "+count+"/"+total);
	}
	/**
	 * A monitor shared by the thread blocked in showGui and the listener callbacks that wake it.
	 */
	String mylock = "mylock";
	DiffFiles df = new DiffFiles();
	/**
	 * Stops listeners from piling up on the reused frame across calls.
	 */
	private boolean listenersAdded = false;
	public void showGui(RSSItem oldItem, RSSItem newItem, File oldFile,
			File newFile){
		refresh(df.oldOne, oldItem);
		refresh(df.newOne,newItem);
		df.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// Listeners are added only on the first call; the frame is reused for later items.
		if (!listenersAdded){
		listenersAdded = true;
		// Hides the frame before notifying, so the waiting loop ends instead of waiting again.
		df.refresh.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				df.setVisible(false);
				synchronized (mylock) {
					mylock.notify();
				}
			}
		});
		df.refresh.setText("Next..");
		df.addWindowListener(new WindowAdapter(){
			// The frame is hidden here, before notifying, so the wait loop sees it invisible and
			// returns.
			public void windowClosing(WindowEvent arg0) {
				df.setVisible(false);
				synchronized (mylock) {
					mylock.notify();
				}
			}
		});
		// Test rss
		df.testRss.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try{
					// Picks the service endpoint from the checkbox: disambiguation only, with or
					// without guesses, or the full pipeline.
					if (df.disambiguate.isSelected()){
						if (SKIP_GUESS)
							testCurrentFile("http://localhost:8080/NEROne/JustDisambiguateSkipGuessed");
						else
							testCurrentFile("http://localhost:8080/NEROne/JustDisambiguate");
					}
					else
						testCurrentFile("http://localhost:8080/NEROne/NEROne");
				}
				catch(Exception ex){
					ex.printStackTrace();
					new ErrorDialog(df,ex).setVisible(true);
				}

			}
		});
		// Escape closes the window and wakes the waiting thread
		AbstractAction escapeAction = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				df.setVisible(false);
				synchronized(mylock){
					try{
						mylock.notify();
					}
					catch(Exception e){ }
				}

			}
		};


		// Binds Escape to the hide-and-notify action whenever any part of the window has focus.
		df.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		df.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		}

		df.newOne.fileName.setText(newFile.getAbsolutePath());
		df.oldOne.fileName.setText(oldFile.getAbsolutePath());
		// testCurrentFile reads this guid back to choose which item to send.
		df.currentGuid.setText(newItem.getGuid());
		df.setVisible(true);
		synchronized(mylock){
			// wait() releases mylock so the listeners can take it and notify; re-checking
			// visibility means a wake-up while the frame is still shown just waits again.
			while (df.isVisible()){
				try {
					mylock.wait();
					System.out.println("Ciao "+df.isVisible());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("YAWN");
	}

	/**
	 * Builds the same sorted entity lists that refresh displays. Items differ when the lists
	 * differ in size, or when any two entries at the same position differ in name or color. With
	 * one entity on each side, same name but RED versus YELLOW, the result is true. Sorting first
	 * makes the comparison ignore element order.
	 */
	private boolean areDifferent(RSSItem oldItem, RSSItem newItem) {
		ArrayList<TEntrie> oldEnt = new ArrayList<TEntrie>();
		oldEnt.addAll(extract(oldItem,"emm:georss",Color.GREEN));
		oldEnt.addAll(extract(oldItem,"emm:fullgeo",Color.MAGENTA));
		oldEnt.addAll(extract(oldItem,"emm:entity",Color.RED));
		oldEnt.addAll(extract(oldItem,"emm:guess",Color.YELLOW));
		Collections.sort(oldEnt);

		ArrayList<TEntrie> newEnt = new ArrayList<TEntrie>();
		newEnt.addAll(extract(newItem,"emm:georss",Color.GREEN));
		newEnt.addAll(extract(newItem,"emm:fullgeo",Color.MAGENTA));
		newEnt.addAll(extract(newItem,"emm:entity",Color.RED));
		newEnt.addAll(extract(newItem,"emm:guess",Color.YELLOW));
		Collections.sort(newEnt);
		if (DEBUG){
			// DEbugging..
			System.out.println();
			System.out.println("  "+oldItem.getGuid()+"  "+oldEnt.size());
			System.out.println("  "+newItem.getGuid()+"  "+newEnt.size());
		}
		if (oldEnt.size()!= newEnt.size())
			return true;
		for (int i = 0 ; i< oldEnt.size();i++ ){
			TEntrie oldOne = oldEnt.get(i);
			TEntrie newOne = newEnt.get(i);
			if (DEBUG){
				System.out.println("size "+oldOne.name+" == "+newOne.name);
			}
			if (!oldOne.name.equals(newOne.name)){
				return true;
			}
			if (!oldOne.color.equals(newOne.color))
				return true;
		}
		return false;
	}

	/**
	 * Linear scan that returns the first new item with an equal guid, or null if there is none.
	 */
	private RSSItem getItem(RSS newRss, RSSItem oldItem) {
		for (RSSItem newItem : newRss.getItems()){
			if (newItem.getGuid().equals(oldItem.getGuid()))
				return newItem;
		}
		return null;
	}

	private RSS parse(File f) throws Exception {
		// Decodes the file as UTF-8 before it reaches the parser.
		InputStreamReader reader =  new InputStreamReader( new FileInputStream(f), "utf-8");
		RSS ret = parser.parse(reader);
		reader.close();
		return ret;
	}
	private File lookFor(String name, File dir) {
		ArrayList<File> ret = new ArrayList<File>();
		// A file needs the prefix plus a hyphen: name "2" matches "2-a.xml" but not "21-a.xml",
		// and it must also end in "xml".
		for (File f : dir.listFiles()){
			if (f.getName().startsWith(name+"-")){
				if (f.getName().endsWith("xml"))
					ret.add(f);
			}
		}
		if (ret.size()==0)
			throw new RuntimeException("I found NO FILES in "+dir+" for "+name+"!!!! ");
		else 
			if (ret.size()==1)
				return ret.get(0);
			else
				// Found too many files...
				throw new RuntimeException("I found multiple files!!! "+ret);

	}
	/**
	 * Collects georss, fullgeo, entity and guess elements tagged with their colors, then sorts
	 * them before handing them to the panel.
	 */
	public void refresh(FilePanel one, RSSItem item){
		ArrayList<TEntrie> ent = new ArrayList<TEntrie>();
		ent.addAll(extract(item,"emm:georss",Color.GREEN));
		ent.addAll(extract(item,"emm:fullgeo",Color.MAGENTA));
		ent.addAll(extract(item,"emm:entity",Color.RED));
		ent.addAll(extract(item,"emm:guess",Color.YELLOW));
		Collections.sort(ent);
		one.setNers(ent);
	}
	private void testCurrentFile(String url) {
		try {
			// Sends the file and guid currently shown, then displays the first item of the reply.
			// A reply with status 300 or higher gives null, so getItems throws and the error
			// dialog is shown.
			currentRss = postAFile(url,df.newOne.fileName.getText(),df.currentGuid.getText());
			refresh(df.newOne,currentRss.getItems().get(0));
		} catch (Exception e) {
			new ErrorDialog(df,e).setVisible(true);
			e.printStackTrace();
		}
	}
	private RSS currentRss;
	// HTTP POST request
	 RSS postAFile(String url, String fileName,String guid) throws Exception {
		// The file text travels as the single form field "xml", URL-encoded as UTF-8. With a
		// non-null guid, the text is first reduced by leaveOnlyGuid.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		System.out.println();

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		String xml = getFileContent(fileName);
		if (guid!= null)
			xml = leaveOnlyGuid(xml,guid).toString();
		urlParameters.add(new BasicNameValuePair("xml", xml));

		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		HttpResponse response = client.execute(post);
		System.out.println("\nSending 'POST' request to URL : " + url);
		System.out.println("Response Code : " + 
		                response.getStatusLine().getStatusCode());

		// Any status below 300 is read as success. The response lines are joined without
		// separators and parsed as RSS.
		if (response.getStatusLine().getStatusCode() <300){
			BufferedReader rd = new BufferedReader(
				        new InputStreamReader(response.getEntity().getContent()));

			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			System.out.println("RESULTS "+result.toString());
			return parser.parse(new StringReader(result.toString()));
		}else
			return null;
	}
	 /**
	  * Rebuilds the file text with each line ending in "\n", whatever line endings the file had.
	  */
	 private String  getFileContent(String text) throws IOException {
		StringBuilder ret = new StringBuilder();
		try (BufferedReader read = new BufferedReader(
				new InputStreamReader( new FileInputStream(text), "utf-8"))) {
			String line = null;
			while ((line= read.readLine())!= null)
				ret.append(line+"\n");
			return ret.toString();
		}
	}
	/**
	 * Parses the XML before checking the guid, so an empty guid still parses it and then returns
	 * null. Each item whose guid matches is kept, with its georss, fullgeo, guess and entity
	 * elements removed; every other item is dropped through the iterator. For example, items a, b,
	 * c with guid "b" leave only b, stripped of its entities.
	 */
	public RSS leaveOnlyGuid(String xml, String guid) throws Exception{
		RSS rss = parser.parse(new StringReader(xml));
		if ("".equals(guid))
			return null;
		boolean found=false;
		boolean leaveFirst = false;
		Vector<RSSItem> items = rss.getItems();
		Iterator<RSSItem> iter =items.iterator();
		while (iter.hasNext()){
			RSSItem rssItem = iter.next();
			// If matches, then ...
			if (!(guid.length()>0 && !rssItem.getGuid().equals(guid))&& 
					!("".equals(guid) && leaveFirst))
			{
				found=true;
				// remove all entities in this item
				removeFromItem(rssItem,"emm:georss");
				removeFromItem(rssItem,"emm:fullgeo");
				removeFromItem(rssItem,"emm:guess");
				removeFromItem(rssItem,"emm:entity");
			} 
			else{
				// remove this item from rss
				iter.remove();
			}
			leaveFirst = true;
		}
		return rss;
	}
	/**
	 * Removes each element returned for the tag whose name equals that tag.
	 */
	public static void removeFromItem(RSSItem rssItem, String tag) {
		Iterator<SimpleElement> iterator = rssItem.getElements(tag).iterator();
		while (iterator.hasNext()){
			SimpleElement se = iterator.next();
			if (tag.equals(se.getName())){
				rssItem.removeElement(se);
			}
		}
	}
	/**
	 * The label is the tag name, except for tags containing "guess", where it is the element's
	 * type attribute. Each entry receives the element value, the color and the full element list
	 * for that tag.
	 */
	private Collection<? extends TEntrie> extract(RSSItem item, String name, Color color) {
		ArrayList<TEntrie> ret = new ArrayList<TEntrie>();
		ArrayList<SimpleElement> elems = item.getElements(name);
		for(SimpleElement se : elems){
			String label = se.getName();
			if (se.getName().contains("guess"))
				label = se.getAttribute("type").value;
			ret.add(new TEntrie(se.getValue(),color,label,elems));
		}
		return ret;
	}
}

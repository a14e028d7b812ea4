/*
 * Compares two directories of annotated RSS output item by item and shows each differing pair in a
 * Swing diff window. go finds the one new file sharing the old file's prefix, parses both, pairs
 * items by guid and calls showGui for pairs whose annotation entries differ. showGui blocks the
 * main thread on mylock until the Next button, window closing or Escape hides the window and
 * notifies. initGui wires those listeners once, plus buttons that post the current item to a local
 * servlet or show both texts with annotations highlighted. The same colour per annotation kind is
 * used in areDifferent, refresh and getColorfor, so lists and highlights agree.
 */
package it.jrc.nerone.debug.gui;

import it.jrc.nerone.debug.gui.FilePanel.TEntrie;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.steuu.SteUtils;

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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LastOne {

  /**
   * Gates the extra console dump at the start of refresh.
   */
  private static final boolean DEBUG = true;
  private static final boolean SKIP_GUESS = false;
  private static final boolean SHOW_GUI = true;

  public static void main(String[] args) {
    try {
      new LastOne().go();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resolved against the working directory, so the program must be started from the directory that
   * contains the server folder.
   */
  File outputDIr = new File("apache-tomcat-8.5.4/webapps/output");
  File oldDir = new File(outputDIr, "oldone/guessing.coref");
  File newDir = new File(outputDIr, "newone/guessing.coref");
  RSSParser parser = new RSSParser();
  /**
   * Number of matched pairs judged equal, printed as count/total at the end.
   */
  private int count = 0;
  /**
   * Incremented for every old item, including those with no guid match in the new file, so
   * count/total can stay below one even when all matched pairs agree.
   */
  private int total = 0;

  private void go() throws Exception {
    System.out.println("oldFiles " + oldDir + " " + oldDir.listFiles().length);
    System.out.println("newOne   " + newDir + " " + newDir.listFiles().length);
    if (oldDir.exists() && newDir.exists()) {
      for (File f : oldDir.listFiles()) {
        String name = f.getName().substring(0, f.getName().indexOf("-"));
        // Only the old file whose prefix before the first dash is exactly "2" is compared; every
        // other file is passed over.
        if (name.equals("2")) {
          File newFile = lookFor(name, newDir);
          RSS oldRss = parse(f);
          RSS newRss = parse(newFile);
          System.out.println("File : " + newFile);
          System.out.println("     : " + f);
          for (RSSItem oldItem : oldRss.getItems()) {
            total++;
            // The matching new item is found by guid; when none matches it is null and the
            // item is skipped.
            RSSItem newItem = getItem(newRss, oldItem);
            if (newItem == null) {
              continue;
            }
            // showGui returns only after the user dismisses the window, so items are reviewed one
            // at a time in file order.
            if (areDifferent(oldItem, newItem)) {
              showGui(oldItem, newItem, f, newFile);
            } else {
              count++;
            }
          }
        }
      }
      // Releases the window once, after every pair has been handled, since showGui only hides it
      // between items.
      df.dispose();
      System.out.println("Count " + count + "/" + total);
    } else {
      throw new RuntimeException("Can't find test directories..");
    }
  }

  /**
   * Monitor shared by showGui's wait loop and the three dismiss handlers in initGui.
   */
  String mylock = "mylock";
  DiffFiles df = new DiffFiles();
  /**
   * Set at the end of initGui so the listeners are added only once even though showGui calls
   * initGui for every differing item.
   */
  boolean inited = false;
  /**
   * Holds the last RSS parsed from the servlet response in testCurrentFile.
   */
  private RSS currentRss;

  private void initGui() {
    if (inited) {
      return;
    }
    // Hiding instead of disposing keeps the same window reusable for the next item; the window
    // listener below still notifies the waiting thread.
    df.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    // Hiding before notifying matters: showGui loops while the window is visible, so a notify with
    // the window still shown would just wait again.
    df.refresh.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        df.setVisible(false);
        synchronized (mylock) {
          mylock.notify();
        }
      }
    });
    df.refresh.setText("Next..");
    df.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent arg0) {
        df.setVisible(false);
        synchronized (mylock) {
          mylock.notify();
        }
      }
    });
    df.testRss.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          testCurrentFile("http://localhost:8080/NEROne/NEROne");
        } catch (Exception ex) {
          ex.printStackTrace();
          new ErrorDialog(df, ex).setVisible(true);
        }
      }
    });

    df.showFile.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Reads both files named in the panels and shows, in one dialog, the old item's text and
        // then the new item's, each with annotations coloured.
        String file = df.newOne.fileName.getText();
        String content = SteUtils.getFileContent(file);
        String content2 = df.oldOne.fileName.getText();
        content2 = SteUtils.getFileContent(content2);
        try {
          // Parsing the new file first makes malformed XML fail here and land in the error dialog
          // before anything is shown.
          new RSSParser().parse(new StringReader(content));
          ErrorDialog mom = new ErrorDialog(df, "");
          RSSItem one = getItem(df.currentGuid.getText(), content2);
          setColoredText(mom, one.getTitle() + ". " + one.getText(), one);
          one = getItem(df.currentGuid.getText(), content);
          setColoredText(mom, one.getTitle() + ". " + one.getText(), one);
          System.out.println("ok");
          mom.setVisible(true);
        } catch (Exception e1) {
          e1.printStackTrace();
          new ErrorDialog(df, e1).setVisible(true);
        }
      }
    });

    AbstractAction escapeAction = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent ae) {
        df.setVisible(false);
        synchronized (mylock) {
          try {
            mylock.notify();
          } catch (Exception e) {
          }
        }
      }
    };
    // Escape anywhere in the window acts like Next: hide, then wake showGui.
    df.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
    df.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

    inited = true;
  }

  /**
   * Parses the whole content and returns the first item whose guid equals the text in the window's
   * current-guid field, or null when none does.
   */
  RSSItem getItem(String guid, String content) throws Exception {

    RSS rss = new RSSParser().parse(new StringReader(content));
    for (RSSItem it1 : rss.getItems()) {
      if (it1.getGuid().equals(df.currentGuid.getText())) {
        return it1;
      }
    }
    return null;
  }

  /**
   * Gathers the four annotation kinds, orders them by first offset and turns the text into
   * alternating plain and highlighted runs appended to the dialog's pane.
   */
  protected void setColoredText(ErrorDialog mom, String string, final RSSItem it1) {
    ArrayList<SimpleElement> elems = new ArrayList<SimpleElement>();

    elems.addAll(it1.getElements("emm:georss"));
    elems.addAll(it1.getElements("emm:entity"));
    elems.addAll(it1.getElements("emm:fullgeo"));
    elems.addAll(it1.getElements("emm:guess"));
    // Ascending order by first offset is required by tokenize, which walks the text left to right.
    Collections.sort(elems, new Comparator<SimpleElement>() {
      @Override
      public int compare(SimpleElement o1, SimpleElement o2) {
        int ret = getFirst(o1) - getFirst(o2);
        return ret;
      }
    });
    ArrayList<MyToken> toks = tokenize(string, elems);
    for (MyToken tok : toks) {
      appendToPane(mom.textArea, tok);
    }
  }

  /**
   * The pos attribute may list several comma-separated offsets; only the first is used, so "12,40"
   * gives 12.
   */
  public int getFirst(SimpleElement se) {

    return Integer.parseInt(se.getAttributeValue("pos").split(",")[0]);
  }

  /**
   * Falls back to the element's own value length when no wordlen attribute exists; otherwise takes
   * the first comma-separated length.
   */
  private int getFirstLen(SimpleElement se) {
    if (se.getAttributeValue("wordlen") == null) {
      return se.getValue().length();
    }
    return Integer.parseInt(se.getAttributeValue("wordlen").split(",")[0]);
  }

  /**
   * Splits str into runs with a cursor curr: white gap text, then the coloured annotated span.
   * Example: "In Rome today" with one element at pos 3, length 4 gives "In ", "3Rome" and "
   * today".
   */
  private ArrayList<MyToken> tokenize(String str, ArrayList<SimpleElement> elems) {
    int curr = 0;
    ArrayList<MyToken> ret = new ArrayList<MyToken>();
    MyToken newone = null;
    for (SimpleElement el : elems) {
      int pos = getFirst(el);
      // An element starting before the cursor overlaps the previous span; it is reported on stderr
      // and dropped.
      if (curr > pos) {
        System.err.println("Problem with " + el);
        continue;
      }
      newone = new MyToken();
      newone.text = str.substring(curr, pos);
      newone.bck = Color.WHITE;
      ret.add(newone);
      newone = new MyToken();
      // The offset is prefixed to the highlighted text so each span shows where it was placed.
      newone.text = pos + "" + str.substring(pos, pos + getFirstLen(el));
      newone.bck = getColorfor(el.getName());
      ret.add(newone);
      // Cursor moves past the span so the next gap starts right after it.
      curr = pos + getFirstLen(el);
    }
    // Trailing text after the last span, or the whole string when there are no elements.
    newone = new MyToken();
    newone.text = str.substring(curr, str.length());
    newone.bck = Color.white;
    ret.add(newone);
    return ret;

  }

  /**
   * Widens [start, end) by three characters on each side, clamped to the string: start 1, end 5 on
   * a 10-character string gives substring(0, 8).
   */
  String mysubstring(String str, int start, int end) {
    return str.substring(Math.max(0, start - 3), Math.min(end + 3, str.length()));
  }

  private static final Color myGreen = new Color(60, 222, 111);
  private static final Color myGreenL = new Color(60, 255, 130);

  /**
   * Returns null for any name outside the four annotation kinds; the colours match those given to
   * extract elsewhere.
   */
  private Color getColorfor(String name) {

    switch (name) {
    case "emm:georss":
      return myGreen;
    case "emm:fullgeo":
      return myGreenL;
    case "emm:entity":
      return Color.RED;
    case "emm:guess":
      return Color.YELLOW;
    default:
      break;
    }
    return null;
  }

  /**
   * One run of text and the background it is drawn with.
   */
  private class MyToken {
    Color bck;
    String text;
  }

  private void appendToPane(JTextPane tp, MyToken tok) {
    StyleContext sc = StyleContext.getDefaultStyleContext();
    AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Background, tok.bck);
    aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
    aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
    // Moving the caret to the end with no selection makes replaceSelection append, and
    // setCharacterAttributes then sets the input attributes the inserted text receives.
    int len = tp.getDocument().getLength();
    tp.setCaretPosition(len);
    tp.setCharacterAttributes(aset, false);

    tp.replaceSelection(tok.text);
  }

  /**
   * The panels are filled before initGui, so the first call shows data as soon as the listeners
   * exist.
   */
  private void showGui(RSSItem oldItem, RSSItem newItem, File oldFile, File newFile) {
    refresh(df.oldOne, oldItem);
    refresh(df.newOne, newItem);
    initGui();
    df.newOne.fileName.setText(newFile.getAbsolutePath());
    df.oldOne.fileName.setText(oldFile.getAbsolutePath());
    df.currentGuid.setText(newItem.getGuid());
    df.setVisible(true);
    // The visibility check runs while holding mylock, and the dismiss handlers need that lock to
    // notify, so a notify cannot slip in between the check and wait; the loop also absorbs wakeups
    // that arrive while the window is still shown.
    synchronized (mylock) {
      while (df.isVisible()) {
        try {
          mylock.wait();
          System.out.println("Ciao " + df.isVisible());
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    System.out.println("YAWN");
  }

  /**
   * Builds sorted entry lists for both items; they differ when counts differ or when entries at
   * the same index differ in name or colour.
   */
  private boolean areDifferent(RSSItem oldItem, RSSItem newItem) {
    ArrayList<TEntrie> oldEnt = new ArrayList<TEntrie>();
    oldEnt.addAll(extract(oldItem, "emm:georss", myGreen));
    oldEnt.addAll(extract(oldItem, "emm:fullgeo", myGreenL));
    oldEnt.addAll(extract(oldItem, "emm:entity", Color.RED));
    oldEnt.addAll(extract(oldItem, "emm:guess", Color.YELLOW));
    Collections.sort(oldEnt);

    ArrayList<TEntrie> newEnt = new ArrayList<TEntrie>();
    newEnt.addAll(extract(newItem, "emm:georss", myGreen));
    newEnt.addAll(extract(newItem, "emm:fullgeo", myGreenL));
    newEnt.addAll(extract(newItem, "emm:entity", Color.RED));
    newEnt.addAll(extract(newItem, "emm:guess", Color.YELLOW));
    Collections.sort(newEnt);
    System.out.println();
    System.out.println("  " + oldItem.getGuid() + "  " + oldEnt.size());
    System.out.println("  " + newItem.getGuid() + "  " + newEnt.size());
    if (oldEnt.size() != newEnt.size()) {
      return true;
    }
    for (int i = 0; i < oldEnt.size(); i++) {
      TEntrie oldOne = oldEnt.get(i);
      TEntrie newOne = newEnt.get(i);
      System.out.println("size???  " + oldOne.name + " == " + newOne.name);
      if (!oldOne.name.equals(newOne.name) || !oldOne.color.equals(newOne.color)) {
        return true;
      }
      // For entries other than red entities and myGreen georss, the element lists are compared by
      // size and element name; a mismatch throws instead of returning true.
      for (int j = 0; j < newEnt.size(); j++) {
        TEntrie ne = newEnt.get(i);
        if (ne.color.equals(Color.RED)) {
          continue;
        }
        if (ne.color.equals(myGreen)) {
          continue;
        }
        TEntrie oe = oldEnt.get(i);
        if (ne.elems.size() != oe.elems.size()) {
          System.err.println(ne.elems + "\n" + oe.elems);
          throw new RuntimeException();

        }
        for (int k = 0; k < ne.elems.size(); k++) {
          SimpleElement nse = ne.elems.get(k);
          SimpleElement ose = oe.elems.get(k);
          if (!nse.getName().equals(ose.getName())) {
            throw new RuntimeException("Somethingis different!!!! " + nse + "  " + ose);
          } else {
            System.out.println("The same!! " + nse);
          }
        }
      }
    }

    return false;
  }

  /**
   * Linear scan; the first item with an equal guid wins, null when none.
   */
  private RSSItem getItem(RSS newRss, RSSItem oldItem) {
    for (RSSItem it1 : newRss.getItems()) {
      if (it1.getGuid().equals(oldItem.getGuid())) {
        return it1;
      }
    }
    return null;
  }

  /**
   * Decodes as UTF-8 with the shared parser and closes the reader after parsing.
   */
  private RSS parse(File f) throws Exception {

    InputStreamReader isr = new InputStreamReader(new FileInputStream(f), "utf-8");
    RSS ret = parser.parse(isr);
    isr.close();
    return ret;
  }

  /**
   * Requires exactly one match; none or several throw. Name "2" matches "2-a.xml" but not
   * "20-a.xml", because the dash is part of the prefix.
   */
  private File lookFor(String name, File dir) {

    ArrayList<File> ret = new ArrayList<File>();
    for (File file : dir.listFiles()) {
      if (file.getName().startsWith(name + "-") && file.getName().endsWith("xml")) {
        ret.add(file);
      }
    }
    if (ret.size() == 0) {
      throw new RuntimeException("I found NO FILES in " + dir + " for " + name + "!!!! ");
    }
    if (ret.size() > 1) {
      throw new RuntimeException("I found multiple files!!! " + ret);
    } else {
      return ret.get(0);
    }
  }

  /**
   * Hands the panel the same sorted, coloured entry list that areDifferent builds, so the display
   * matches the comparison.
   */
  public void refresh(FilePanel one, RSSItem item) {
    if (DEBUG) {
      System.out.println("Refreshing!");
      System.out.println(extract(item, "emm:georss", myGreen));
      System.out.println(extract(item, "emm:fullgeo", myGreen));
      System.out.println(extract(item, "emm:entity", myGreen));
      System.out.println("1  " + extract(item, "emm:entity", myGreen).toString().replaceAll(", ", ",\n"));
      System.out.println("2  " + extract(item, "emm:entity", myGreen).toString().replaceAll(", ", ",\n"));
    }
    ArrayList<TEntrie> ent = new ArrayList<TEntrie>();
    ent.addAll(extract(item, "emm:georss", myGreen));
    ent.addAll(extract(item, "emm:fullgeo", myGreenL));
    ent.addAll(extract(item, "emm:entity", Color.RED));
    ent.addAll(extract(item, "emm:guess", Color.YELLOW));
    Collections.sort(ent);
    one.setNers(ent);
  }

  /**
   * Posts the current item, stripped of its annotations, as form field "xml"; on a status below
   * 300, the response is parsed and its first item replaces the new-side panel.
   */
  private void testCurrentFile(String url) {
    try {
      HttpClient client = new DefaultHttpClient();
      HttpPost post = new HttpPost(url);
      System.out.println();

      List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
      String xml = getFileContent(df.newOne.fileName.getText());
      System.out.println(df.newOne.fileName);
      urlParameters.add(new BasicNameValuePair("xml", leaveOnlyGuid(xml, df.currentGuid.getText()).toString()));

      post.setEntity(new UrlEncodedFormEntity(urlParameters));
      HttpResponse response = client.execute(post);
      System.out.println("\nSending 'POST' request to URL : " + url);
      System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
      if (response.getStatusLine().getStatusCode() < 300) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

        StringBuffer result = new StringBuffer();
        String line = "";
        // readLine drops line breaks, so the response lines are joined without newlines before
        // parsing.
        while ((line = rd.readLine()) != null) {
          result.append(line);
        }
        System.out.println("RESULTS " + result.toString());
        this.currentRss = parser.parse(new StringReader(result.toString()));
        refresh(df.newOne, this.currentRss.getItems().get(0));
      }

    } catch (Exception e) {
      new ErrorDialog(df, e).setVisible(true);
      e.printStackTrace();
    }

  }

  /**
   * Reads the file as UTF-8, appending a newline after every line, including the last.
   */
  private String getFileContent(String text) throws IOException {
    StringBuilder ret = new StringBuilder();
    try (BufferedReader read = new BufferedReader(new InputStreamReader(new FileInputStream(text), "utf-8"))) {
      String line = null;
      while ((line = read.readLine()) != null) {
        ret.append(line + "\n");
      }
      return ret.toString();
    }
  }

  /**
   * Returns null for an empty guid. Otherwise removes every item whose guid differs and strips the
   * four annotation kinds from each kept item.
   */
  private RSS leaveOnlyGuid(String xml, String guid) throws Exception {
    RSS rss = parser.parse(new StringReader(xml));
    if ("".equals(guid)) {
      return null;
    }
    boolean found = false;
    boolean leaveFirst = false;
    Vector<RSSItem> items = rss.getItems();
    for (Iterator<RSSItem> iter = items.iterator(); iter.hasNext();) {
      RSSItem rssItem = iter.next();
      if (guid.length() > 0 && !rssItem.getGuid().equals(guid) || ("".equals(guid) && leaveFirst)) {
        iter.remove();
      } else {
        found = true;
        removeFromItem(rssItem, "emm:georss");
        removeFromItem(rssItem, "emm:fullgeo");
        removeFromItem(rssItem, "emm:guess");
        removeFromItem(rssItem, "emm:entity");
      }
      leaveFirst = true;
    }
    return rss;
  }

  /**
   * Removes each element of the given name from the item.
   */
  private void removeFromItem(RSSItem rssItem, String string) {
    for (Iterator<SimpleElement> it1 = rssItem.getElements(string).iterator(); it1.hasNext();) {
      SimpleElement se = it1.next();
      if (string.equals(se.getName())) {
        rssItem.removeElement(se);
      }
    }
  }

  /**
   * One entry per element of the given name, labelled by its name and id attribute values, such as
   * "Rome 7". For guess elements, the type attribute replaces the element name, and every entry
   * carries the whole element list.
   */
  private Collection<? extends TEntrie> extract(RSSItem item, String name, Color color) {
    ArrayList<TEntrie> ret = new ArrayList<TEntrie>();
    ArrayList<SimpleElement> elems = item.getElements(name);
    for (SimpleElement se : elems) {
      String nnn = se.getName();
      if (se.getName().contains("guess")) {
        nnn = se.getAttribute("type").value;
      }
      ret.add(new TEntrie(se.getAttributeValue("name") + " " + se.getAttributeValue("id"), color, nnn, elems));
    }
    return ret;
  }

}

package it.jrc.steuu;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Some simple statics.
 */
public class SteUtils {

    /**
     * Does a fast xpath processing.
     *
     * @param expr
     * @param doc
     * @param type
     * @return the result of evaluating the expression
     * @throws XPathExpressionException
     */
    public static Object fastXpath(String expr, Document doc, QName type) throws XPathExpressionException {
        XPath xpath = getXPath();
        XPathExpression messExpr = xpath.compile(expr);
        return messExpr.evaluate(doc, type);
    }

    /**
     * Returns a new Xpath instance
     *
     * @return the Xpath.
     */
    public static XPath getXPath() {
        // A new XPath is made on each call because XPath objects are not thread-safe; the shared
        // factory is only used to create them.
        return xfactory.newXPath();
    }

    static XPathFactory xfactory = XPathFactory.newInstance();

    /**
     * Gets the entire content of a (small?) text file.
     *
     * @param filename
     * @return the content.
     */
    public static String getFileContent(String filename) {
        try (BufferedReader read = new BufferedReader((new InputStreamReader(new FileInputStream(filename), "utf-8")));) {

            String line = null;
            // Each line ends with "\n" whatever the file used, so a final line without a newline
            // gets one. Returns null on any error.
            String ret = "";
            while ((line = read.readLine()) != null) {
                ret += line + "\n";
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Makes a copy of the supplied RSS (without the old RSS items).
     *
     * @param original
     * @return a reasonable copy of the RSS.
     */
    public static RSS copyRss(RSS original) {
        RSS ret = new RSS();
        ret.setTitle(original.getTitle());
        ret.setLink(original.getLink());
        ret.setDescription(original.getDescription());
        ret.setPubDate(original.getPubDate());
        // The copy gets an empty guid and no items; the "emm" and "iso" namespaces are left out.
        ret.setGuid("");
        HashMap<String, String> map = original.getNamespace();
        for (String ns : map.keySet()) {
            if (!"emm".equals(ns) && !"iso".equals(ns)) {
                ret.addNamespace(ns, map.get(ns));
            }
        }
        // The category objects are shared with the original, not copied.
        ret.getCategories().addAll(original.getCategories());
        return ret;
    }

    /**
     * Stringifies an array.
     *
     * @param arr
     * @param separator
     * @return the stringified array using the given separator.
     */
    public static String arrayToString(Object[] arr, String separator) {
        if (arr != null) {
            StringBuilder ret = new StringBuilder();
            if (arr.length > 0) {
                // The prefix is taken from the class of the first element; if that element is
                // null, this call throws.
                ret.append(arr[0].getClass().getSimpleName() + "[");
            } else {
                ret.append("[");
            }
            for (Object object : arr) {
                if (object == null) {
                    ret.append("null" + separator);
                } else {
                    ret.append(object.toString() + separator);
                }
            }
            String thisone = ret.toString();
            // drop the trailing separator
            if (thisone.endsWith(separator)) {
                thisone = thisone.substring(0, thisone.length() - separator.length());
            }
            return thisone + "]";
        } else {
            // A null array gives the fixed text "NULL![]", not null.
            return "NULL![]";
        }
    }

    /**
     * Stringifies an array.
     *
     * @param arr
     * @return the stringified array using ", " as a separator.
     */
    public static String arrayToString(Object[] arr) {
        return arrayToString(arr, ", ");
    }

    /**
     * Copies the file to its name with ".old" appended and optionally deletes the original file.
     *
     * @param file
     * @param deleteOriginal
     * @throws IOException
     */
    public static void backup(File file, boolean deleteOriginal) throws IOException {
        if (file.exists()) {
            File backup = new File(file.getAbsolutePath() + ".old");
            if (backup.exists()) {
                // Any existing .old file is replaced; the copy's streams are handed to Utils.copy
                // and not closed here.
                backup.delete();
            }
            Utils.copy(new FileInputStream(file), new FileOutputStream(backup));
            if (deleteOriginal) {
                file.delete();
            }
        }
    }

    /**
     * Invokes methods with arguments.
     *
     * @param method
     * @param obj
     * @param parms
     * @return the return of the method
     */
    public static Object invoke(String method, Object obj, Object[] parms) {
        try {
            Class<? extends Object> classe = obj.getClass();
            // Argument classes are taken from the runtime classes of the values, so getMethod
            // needs exact parameter types: a method taking a superclass or a primitive is not
            // found. A null argument is matched as Object.
            Class[] parClasses = null;
            if (parms != null) {
                parClasses = new Class[parms.length];
                for (int i = 0; i < parClasses.length; i++) {
                    if (parms[i] == null) {
                        System.err.println("nul!?!??!?");
                        parClasses[i] = Object.class;
                    } else {
                        parClasses[i] = parms[i].getClass();
                    }
                }
            }
            Method theMet = classe.getMethod(method, parClasses);
            return theMet.invoke(obj, parms);
        } catch (Exception ex) {
            System.err.println("The original Exception was : ");
            ex.printStackTrace();
            // Any reflection or target failure is printed and rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Turns the first letter of each element in the array into capitals.
     *
     * @param arr
     * @return a new array with the capitalized strings
     */
    public static String[] capitalize(String[] arr) {
        // Null elements stay null; arr itself must not be null.
        String[] ret = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            String string = capitalize(arr[i]);
            ret[i] = string;
        }
        return ret;
    }

    /**
     * Test only
     *
     * @param args
     */
    public static void main(String[] args) {
        String[] ss = new String[5];
        ss[0] = "";
        ss[2] = "c";
        ss[3] = "ciao";
        ss[4] = "Ciao";
        String[] pippo = ss;
        System.out.println(arrayToString(SteUtils.capitalize(pippo)));
        System.out.println(SteUtils.invoke("toUpperCase", "ciao", null));
    }

    /**
     * Returns the first letter made capital.
     *
     * @param string a String
     * @return the capitalized string
     */
    public static String capitalize(String string) {
        if (string != null && string.length() > 0) {
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        } else {
            return string;
        }
    }

    /**
     * Escapes every character other than ASCII letters and digits as a numeric
     * HTML entity. Whitespace becomes a space, control and undefined characters
     * are dropped.
     *
     * @param s input String
     * @return escaped (encoded) String with only ASCII characters.
     */
    public static String escapeHtmlFull(String s) {
        if (s == null) {
            return null;
        }

        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // Only ASCII letters and digits pass through; everything else, even punctuation,
            // becomes an entity or is dropped.
            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
                b.append(ch);
            } else if (Character.isWhitespace(ch)) {
                b.append(" ");
            } else if (Character.isISOControl(ch)) {
                // control characters are dropped
            } else if (Character.isHighSurrogate(ch)) {
                if (i + 1 < s.length()) {
                    if (Character.isSurrogatePair(ch, s.charAt(i + 1))) {
                        int codePoint = Character.toCodePoint(ch, s.charAt(i + 1));
                        if (Character.isDefined(codePoint)) {
                            // Example: U+1F600 arrives as two chars and comes out as &#128512;.
                            b.append("&#").append(codePoint).append(";");
                        }
                    }
                }
                // The next char is skipped even when it does not form a pair with this one, so a
                // lone high surrogate also takes the char after it.
                i++;
            } else if (Character.isLowSurrogate(ch)) {
                // A lone low surrogate is dropped, and so is the char after it.
                i++;
            } else if (Character.isDefined(ch)) {
                b.append("&#").append((int) ch).append(";");
            }
        }
        return b.toString();

    }

    /**
     * Roughly decides the size of a news item in characters.
     *
     * @return the approximate size of an item.
     */
    public static long guessSize(RSSItem item) {
        // Every field has to be non-null or this call throws.
        long ret = item.getDescription().length()
                + item.getLink().length()
                + item.getTitle().length()
                + item.getText().length();
        return ret;

    }

    /**
     * Cuts the string to the length provided if it is longer.
     *
     * @param text
     * @param length
     * @return the possibly shortened text.
     */
    public static String cutoff(String text, int length) {
        // A negative length throws from substring; null comes back unchanged.
        if (text != null && text.length() > length) {
            return text.substring(0, length);
        } else {
            return text;
        }
    }

    /**
     * Stringifies a collection.
     *
     * @param coll
     * @param sep
     * @return stringified collection.
     */
    public static String arrayToString(Collection<String> coll, String sep) {
        return arrayToString(coll.toArray(), sep);
    }

    /**
     * Scorched earth delete of a directory
     *
     * @param dir
     */
    public static void delDir(File dir) {
        // listFiles gives null when dir is not a directory or cannot be read, and the loop then
        // throws.
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                delDir(child);
            }
            child.delete();
        }
        dir.delete();

    }

    /**
     * Despite the variable names, this path is a directory that holds all.properties.
     */
    static String propfilename = System.getProperty("user.dir") + "/.steuuutils";

    /**
     * Saves a generic properties.
     *
     * @param obj the owner object.
     * @param name the property id.
     * @param text the property content.
     */
    public static void saveProperty(Object obj, String name, String text) {
        File dir = new File(propfilename);
        if (!dir.exists()) {
            dir.mkdir();
        }
        Properties prop = new Properties();
        dir = new File(dir, "all.properties");
        if (dir.exists()) {
            try {
                prop.load(new FileInputStream(dir));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Keys are the owner's class name plus "." plus the name, so all instances of the same
        // class share one value.
        prop.setProperty(obj.getClass().getName() + "." + name, text);
        try {
            FileOutputStream stream = new FileOutputStream(dir);
            prop.store(stream, "Created on" + new Date());
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared between calls and never cleared: keys removed from the file stay visible after an
     * earlier load.
     */
    static Properties prop = new Properties();

    /**
     * Loads a generic properties.
     *
     * @param obj the owner object.
     * @param name the property id.
     * @return the property value, or "" if the file is missing or unreadable.
     */
    public static String loadProperty(Object obj, String name) {
        File dir = new File(new File(propfilename), "all.properties");
        if (dir.exists()) {
            try {
                prop.load(new FileInputStream(dir));
                // Gives null, not "", when the file exists but lacks the key.
                return prop.getProperty(obj.getClass().getName() + "." + name);
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

}

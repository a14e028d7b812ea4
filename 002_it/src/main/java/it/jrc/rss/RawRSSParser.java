package it.jrc.rss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* This class parses a stream that should provide a single channel RSS element
* This class is hardcoded to parse item elements
*/
public class RawRSSParser {

  /**
   * A single static logger shared by every instance.
   */
  private static Logger logger = LogManager.getLogger("RawRSSParser");

  /**
   * Each instance has its own date formats, all with an English locale so that day and month names
   * such as "Mon" or "Jan" parse. Channel dates are written back with rfc822 and item dates with
   * dc.
   */
  private SimpleDateFormat rfc822 = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", new Locale("en"));
  private SimpleDateFormat dc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", new Locale("en"));
  private SimpleDateFormat dc2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", new Locale("en"));
  private SimpleDateFormat dc3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", new Locale("en"));
  private SimpleDateFormat dc4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", new Locale("en"));
  /**
   * When false, checkDate accepts every date.
   */
  private boolean dateCheck = false;
  /**
   * This is static but is set by each constructor. checkDate compares against it, so it must be
   * set before any date check runs.
   */
  private static Date year2000;

  /**
   * Maps entity text, including the leading '&' and trailing ';', to a single char. Numeric keys
   * such as "&#146;" let unicode() map code points below 160 to typographic quotes, dashes and
   * bullets. A key added twice keeps the last value, which here is the same char.
   */
  private static HashMap<String, Character> toUC = new HashMap<String, Character>();

  static {
    // populate characters list
   toUC.put("&copy;", new Character('\u00a9'));
   toUC.put("&euro;", new Character('\u20ac'));
   toUC.put("&#145;", new Character('\u2018'));
   toUC.put("&#146;", new Character('\u2019'));
   toUC.put("&#147;", new Character('\u201c'));
   toUC.put("&#148;", new Character('\u201d'));
   toUC.put("&#149;", new Character('\u2022'));
   toUC.put("&#151;", new Character('\u2014'));
   toUC.put("&quot;", new Character('"'));
   toUC.put("&amp;", new Character('&'));
   toUC.put("&apos;", new Character('\''));
   toUC.put("&lt;", new Character('<'));
   toUC.put("&gt;", new Character('>'));
   toUC.put("&nbsp;", new Character('\u00a0'));
   toUC.put("&iexcl;", new Character('\u00a1'));
   toUC.put("&cent;", new Character('\u00a2'));
   toUC.put("&pound;", new Character('\u00a3'));
   toUC.put("&curren;", new Character('\u00a4'));
   toUC.put("&yen;", new Character('\u00a5'));
   toUC.put("&brvbar;", new Character('\u00a6'));
   toUC.put("&sect;", new Character('\u00a7'));
   toUC.put("&uml;", new Character('\u00a8'));
   toUC.put("&copy;", new Character('\u00a9'));
   toUC.put("&ordf;", new Character('\u00aa'));
   toUC.put("&laquo;", new Character('\u00ab'));
   toUC.put("&not;", new Character('\u00ac'));
   toUC.put("&shy;", new Character('\u00ad'));
   toUC.put("&reg;", new Character('\u00ae'));
   toUC.put("&macr;", new Character('\u00af'));
   toUC.put("&deg;", new Character('\u00b0'));
   toUC.put("&plusmn;", new Character('\u00b1'));
   toUC.put("&sup2;", new Character('\u00b2'));
   toUC.put("&sup3;", new Character('\u00b3'));
   toUC.put("&acute;", new Character('\u00b4'));
   toUC.put("&micro;", new Character('\u00b5'));
   toUC.put("&para;", new Character('\u00b6'));
   toUC.put("&middot;", new Character('\u00b7'));
   toUC.put("&cedil;", new Character('\u00b8'));
   toUC.put("&sup1;", new Character('\u00b9'));
   toUC.put("&ordm;", new Character('\u00ba'));
   toUC.put("&raquo;", new Character('\u00bb'));
   toUC.put("&frac14;", new Character('\u00bc'));
   toUC.put("&frac12;", new Character('\u00bd'));
   toUC.put("&frac34;", new Character('\u00be'));
   toUC.put("&iquest;", new Character('\u00bf'));
   toUC.put("&Agrave;", new Character('\u00c0'));
   toUC.put("&Aacute;", new Character('\u00c1'));
   toUC.put("&Acirc;", new Character('\u00c2'));
   toUC.put("&Atilde;", new Character('\u00c3'));
   toUC.put("&Auml;", new Character('\u00c4'));
   toUC.put("&Aring;", new Character('\u00c5'));
   toUC.put("&AElig;", new Character('\u00c6'));
   toUC.put("&Ccedil;", new Character('\u00c7'));
   toUC.put("&Egrave;", new Character('\u00c8'));
   toUC.put("&Eacute;", new Character('\u00c9'));
   toUC.put("&Ecirc;", new Character('\u00ca'));
   toUC.put("&Euml;", new Character('\u00cb'));
   toUC.put("&Igrave;", new Character('\u00cc'));
   toUC.put("&Iacute;", new Character('\u00cd'));
   toUC.put("&Icirc;", new Character('\u00ce'));
   toUC.put("&Iuml;", new Character('\u00cf'));
   toUC.put("&ETH;", new Character('\u00d0'));
   toUC.put("&Ntilde;", new Character('\u00d1'));
   toUC.put("&Ograve;", new Character('\u00d2'));
   toUC.put("&Oacute;", new Character('\u00d3'));
   toUC.put("&Ocirc;", new Character('\u00d4'));
   toUC.put("&Otilde;", new Character('\u00d5'));
   toUC.put("&Ouml;", new Character('\u00d6'));
   toUC.put("&times;", new Character('\u00d7'));
   toUC.put("&Oslash;", new Character('\u00d8'));
   toUC.put("&Ugrave;", new Character('\u00d9'));
   toUC.put("&Uacute;", new Character('\u00da'));
   toUC.put("&Ucirc;", new Character('\u00db'));
   toUC.put("&Uuml;", new Character('\u00dc'));
   toUC.put("&Yacute;", new Character('\u00dd'));
   toUC.put("&THORN;", new Character('\u00de'));
   toUC.put("&szlig;", new Character('\u00df'));
   toUC.put("&agrave;", new Character('\u00e0'));
   toUC.put("&aacute;", new Character('\u00e1'));
   toUC.put("&acirc;", new Character('\u00e2'));
   toUC.put("&atilde;", new Character('\u00e3'));
   toUC.put("&auml;", new Character('\u00e4'));
   toUC.put("&aring;", new Character('\u00e5'));
   toUC.put("&aelig;", new Character('\u00e6'));
   toUC.put("&ccedil;", new Character('\u00e7'));
   toUC.put("&egrave;", new Character('\u00e8'));
   toUC.put("&eacute;", new Character('\u00e9'));
   toUC.put("&ecirc;", new Character('\u00ea'));
   toUC.put("&euml;", new Character('\u00eb'));
   toUC.put("&igrave;", new Character('\u00ec'));
   toUC.put("&iacute;", new Character('\u00ed'));
   toUC.put("&icirc;", new Character('\u00ee'));
   toUC.put("&iuml;", new Character('\u00ef'));
   toUC.put("&eth;", new Character('\u00f0'));
   toUC.put("&ntilde;", new Character('\u00f1'));
   toUC.put("&ograve;", new Character('\u00f2'));
   toUC.put("&oacute;", new Character('\u00f3'));
   toUC.put("&ocirc;", new Character('\u00f4'));
   toUC.put("&otilde;", new Character('\u00f5'));
   toUC.put("&ouml;", new Character('\u00f6'));
   toUC.put("&divide;", new Character('\u00f7'));
   toUC.put("&oslash;", new Character('\u00f8'));
   toUC.put("&ugrave;", new Character('\u00f9'));
   toUC.put("&uacute;", new Character('\u00fa'));
   toUC.put("&ucirc;", new Character('\u00fb'));
   toUC.put("&uuml;", new Character('\u00fc'));
   toUC.put("&yacute;", new Character('\u00fd'));
   toUC.put("&thorn;", new Character('\u00fe'));
   toUC.put("&yuml;", new Character('\u00ff'));
   toUC.put("&OElig;", new Character('\u0152'));
   toUC.put("&oelig;", new Character('\u0153'));
   toUC.put("&Scaron;", new Character('\u0160'));
   toUC.put("&scaron;", new Character('\u0161'));
   toUC.put("&Yuml;", new Character('\u0178'));
   toUC.put("&fnof;", new Character('\u0192'));
   toUC.put("&circ;", new Character('\u02c6'));
   toUC.put("&tilde;", new Character('\u02dc'));
   toUC.put("&Alpha;", new Character('\u0391'));
   toUC.put("&Beta;", new Character('\u0392'));
   toUC.put("&Gamma;", new Character('\u0393'));
   toUC.put("&Delta;", new Character('\u0394'));
   toUC.put("&Epsilon;", new Character('\u0395'));
   toUC.put("&Zeta;", new Character('\u0396'));
   toUC.put("&Eta;", new Character('\u0397'));
   toUC.put("&Theta;", new Character('\u0398'));
   toUC.put("&Iota;", new Character('\u0399'));
   toUC.put("&Kappa;", new Character('\u039a'));
   toUC.put("&Lambda;", new Character('\u039b'));
   toUC.put("&Mu;", new Character('\u039c'));
   toUC.put("&Nu;", new Character('\u039d'));
   toUC.put("&Xi;", new Character('\u039e'));
   toUC.put("&Omicron;", new Character('\u039f'));
   toUC.put("&Pi;", new Character('\u03a0'));
   toUC.put("&Rho;", new Character('\u03a1'));
   toUC.put("&Sigma;", new Character('\u03a3'));
   toUC.put("&Tau;", new Character('\u03a4'));
   toUC.put("&Upsilon;", new Character('\u03a5'));
   toUC.put("&Phi;", new Character('\u03a6'));
   toUC.put("&Chi;", new Character('\u03a7'));
   toUC.put("&Psi;", new Character('\u03a8'));
   toUC.put("&Omega;", new Character('\u03a9'));
   toUC.put("&alpha;", new Character('\u03b1'));
   toUC.put("&beta;", new Character('\u03b2'));
   toUC.put("&gamma;", new Character('\u03b3'));
   toUC.put("&delta;", new Character('\u03b4'));
   toUC.put("&epsilon;", new Character('\u03b5'));
   toUC.put("&zeta;", new Character('\u03b6'));
   toUC.put("&eta;", new Character('\u03b7'));
   toUC.put("&theta;", new Character('\u03b8'));
   toUC.put("&iota;", new Character('\u03b9'));
   toUC.put("&kappa;", new Character('\u03ba'));
   toUC.put("&lambda;", new Character('\u03bb'));
   toUC.put("&mu;", new Character('\u03bc'));
   toUC.put("&nu;", new Character('\u03bd'));
   toUC.put("&xi;", new Character('\u03be'));
   toUC.put("&omicron;", new Character('\u03bf'));
   toUC.put("&pi;", new Character('\u03c0'));
   toUC.put("&rho;", new Character('\u03c1'));
   toUC.put("&sigmaf;", new Character('\u03c2'));
   toUC.put("&sigma;", new Character('\u03c3'));
   toUC.put("&tau;", new Character('\u03c4'));
   toUC.put("&upsilon;", new Character('\u03c5'));
   toUC.put("&phi;", new Character('\u03c6'));
   toUC.put("&chi;", new Character('\u03c7'));
   toUC.put("&psi;", new Character('\u03c8'));
   toUC.put("&omega;", new Character('\u03c9'));
   toUC.put("&thetasym;", new Character('\u03d1'));
   toUC.put("&upsih;", new Character('\u03d2'));
   toUC.put("&piv;", new Character('\u03d6'));
   toUC.put("&ensp;", new Character('\u2002'));
   toUC.put("&emsp;", new Character('\u2003'));
   toUC.put("&thinsp;", new Character('\u2009'));
   toUC.put("&zwnj;", new Character('\u200c'));
   toUC.put("&zwj;", new Character('\u200d'));
   toUC.put("&lrm;", new Character('\u200e'));
   toUC.put("&rlm;", new Character('\u200f'));
   toUC.put("&ndash;", new Character('\u2013'));
   toUC.put("&mdash;", new Character('\u2014'));
   toUC.put("&lsquo;", new Character('\u2018'));
   toUC.put("&rsquo;", new Character('\u2019'));
   toUC.put("&sbquo;", new Character('\u201a'));
   toUC.put("&ldquo;", new Character('\u201c'));
   toUC.put("&rdquo;", new Character('\u201d'));
   toUC.put("&bdquo;", new Character('\u201e'));
   toUC.put("&dagger;", new Character('\u2020'));
   toUC.put("&Dagger;", new Character('\u2021'));
   toUC.put("&bull;", new Character('\u2022'));
   toUC.put("&hellip;", new Character('\u2026'));
   toUC.put("&permil;", new Character('\u2030'));
   toUC.put("&prime;", new Character('\u2032'));
   toUC.put("&Prime;", new Character('\u2033'));
   toUC.put("&lsaquo;", new Character('\u2039'));
   toUC.put("&rsaquo;", new Character('\u203a'));
   toUC.put("&oline;", new Character('\u203e'));
   toUC.put("&frasl;", new Character('\u2044'));
   toUC.put("&euro;", new Character('\u20ac'));
   toUC.put("&image;", new Character('\u2111'));
   toUC.put("&weierp;", new Character('\u2118'));
   toUC.put("&real;", new Character('\u211c'));
   toUC.put("&trade;", new Character('\u2122'));
   toUC.put("&alefsym;", new Character('\u2135'));
   toUC.put("&larr;", new Character('\u2190'));
   toUC.put("&uarr;", new Character('\u2191'));
   toUC.put("&rarr;", new Character('\u2192'));
   toUC.put("&darr;", new Character('\u2193'));
   toUC.put("&harr;", new Character('\u2194'));
   toUC.put("&crarr;", new Character('\u21b5'));
   toUC.put("&lArr;", new Character('\u21d0'));
   toUC.put("&uArr;", new Character('\u21d1'));
   toUC.put("&rArr;", new Character('\u21d2'));
   toUC.put("&dArr;", new Character('\u21d3'));
   toUC.put("&hArr;", new Character('\u21d4'));
   toUC.put("&forall;", new Character('\u2200'));
   toUC.put("&part;", new Character('\u2202'));
   toUC.put("&exist;", new Character('\u2203'));
   toUC.put("&empty;", new Character('\u2205'));
   toUC.put("&nabla;", new Character('\u2207'));
   toUC.put("&isin;", new Character('\u2208'));
   toUC.put("&notin;", new Character('\u2209'));
   toUC.put("&ni;", new Character('\u220b'));
   toUC.put("&prod;", new Character('\u220f'));
   toUC.put("&sum;", new Character('\u2211'));
   toUC.put("&minus;", new Character('\u2212'));
   toUC.put("&lowast;", new Character('\u2217'));
   toUC.put("&radic;", new Character('\u221a'));
   toUC.put("&prop;", new Character('\u221d'));
   toUC.put("&infin;", new Character('\u221e'));
   toUC.put("&ang;", new Character('\u2220'));
   toUC.put("&and;", new Character('\u2227'));
   toUC.put("&or;", new Character('\u2228'));
   toUC.put("&cap;", new Character('\u2229'));
   toUC.put("&cup;", new Character('\u222a'));
   toUC.put("&int;", new Character('\u222b'));
   toUC.put("&there4;", new Character('\u2234'));
   toUC.put("&sim;", new Character('\u223c'));
   toUC.put("&cong;", new Character('\u2245'));
   toUC.put("&asymp;", new Character('\u2248'));
   toUC.put("&ne;", new Character('\u2260'));
   toUC.put("&equiv;", new Character('\u2261'));
   toUC.put("&le;", new Character('\u2264'));
   toUC.put("&ge;", new Character('\u2265'));
   toUC.put("&sub;", new Character('\u2282'));
   toUC.put("&sup;", new Character('\u2283'));
   toUC.put("&nsub;", new Character('\u2284'));
   toUC.put("&sube;", new Character('\u2286'));
   toUC.put("&supe;", new Character('\u2287'));
   toUC.put("&oplus;", new Character('\u2295'));
   toUC.put("&otimes;", new Character('\u2297'));
   toUC.put("&perp;", new Character('\u22a5'));
   toUC.put("&sdot;", new Character('\u22c5'));
   toUC.put("&lceil;", new Character('\u2308'));
   toUC.put("&rceil;", new Character('\u2309'));
   toUC.put("&lfloor;", new Character('\u230a'));
   toUC.put("&rfloor;", new Character('\u230b'));
   toUC.put("&lang;", new Character('\u2329'));
   toUC.put("&rang;", new Character('\u232a'));
   toUC.put("&loz;", new Character('\u25ca'));
   toUC.put("&spades;", new Character('\u2660'));
   toUC.put("&clubs;", new Character('\u2663'));
   toUC.put("&hearts;", new Character('\u2665'));
   toUC.put("&diams;", new Character('\u2666'));
   
   logger.info("static UC lookup initialized");
  }

  /**
   * Lower-case names. parseRSS lower-cases element names before looking them up, so "Item" or
   * "ENTRY" also match.
   */
  private static ArrayList<String> containerNames;
  private static ArrayList<String> itemNames;

  static {
    itemNames = new ArrayList<String>();
    itemNames.add("item");
    itemNames.add("entry");
    itemNames.add("contentitem");
    
    containerNames = new ArrayList<String>();    
    containerNames.add("feed");
    containerNames.add("channel");
    containerNames.add("content");

    logger.info("static names initialized");
  }

  /**
   * Parses the reference date that checkDate uses. The pattern and text are fixed, so the ignored
   * exception is not expected.
   */
  public RawRSSParser() {
    try {
      year2000 = dc.parse("2000-01-01T00:00+0000");
    } catch (Exception ignore) {
    }
  }

  /**
  * Activate checking of date (within a week of today)
  * default = false
  */
  public void setDateCheck(boolean check) {
    dateCheck = check;
  }

  /**
   * Maps a numeric character reference to a char. Code points of 160 or more are taken as they
   * are. Lower values are first looked up by their "&#N;" form in toUC. If not found, values above
   * 32 are taken as they are and control values become a space. Examples: 146 gives U+2019, 65
   * gives 'A', 9 gives ' '. This method never returns null.
   */
  private Character unicode(String sval, int ival) {
    Character uc = null;
    if (ival >= 160) {
      uc=new Character((char) ival);
    }
    
    else uc=(Character) toUC.get(sval);
    if (uc == null) {
      if (ival > 32) {
        uc=new Character((char) ival);
      }
      else uc = ' ';
    }
    return uc;
  }

  /**
  * util.
  * read char from reader, mapping any whitespace character to a plain space
  */
  private int read(Reader r) throws IOException {
    int c = r.read();
    if (Character.isWhitespace(c)) {
      return ' ';
    } else {
      return c;
    }
  }

  /**
   * Replaces "&...;" references in s with chars and copies all other text. State 0 is plain text,
   * 1 is just after '&', 2 is decimal "&#", 3 is named and 4 is hex "&#x". A reference is kept as
   * literal text when it reaches whitespace, a tenth char, or an unknown name before ';'. A null s
   * gives "". A trailing reference that is never closed is kept as literal text.
   */
  private String resolveCharRef(String s) {
    StringBuilder result = new StringBuilder();
    StringBuilder temp = null;
    int len = 0;
    String sval = "&amp;";
    int ival = 0;
    if (s != null) {
      int i = 0;
      int state = 0;
      while (i < s.length()) {

        char c = s.charAt(i++);
        switch (state) {
          case 0: {
            if (c == '&') {
              state = 1;
              len = 0;
              temp = new StringBuilder();
              temp.append(c);
            } else {
              result.append(c);
            }
            break;
          }

          // The first char after '&' is stored without counting toward len. This gives a named
          // entity up to 10 counted chars after it.
          case 1: { // get char after &
            temp.append(c);
            if (c == '#') {
              ival = 0;
              len = 0;
              state = 2;
            } else {
              state = 3;
            }
            break;
          }

          // Chars that are neither digits, 'x', ';' nor whitespace are kept in temp but do not
          // change ival. For example, "&#1a2;" resolves as 12.
          case 2: { // got #
            temp.append(c);
            if ((c == 'x') || (c == 'X')) {
              state = 4;
            } else if (c == ';') { // process code;
              sval = new String("&#" + ival + ";");
              Character myEntity = unicode(sval, ival);
              if (myEntity == null) {
                result.append(temp);
              } else {
                result.append(myEntity);
              }
              state = 0;
            } else if ((Character.isWhitespace(c)) || (len == 10)) {
              result.append(temp);
              logger.debug("found {} but no ';'. Will not perform entity substitution", temp.toString());
              state = 0;
            } else if (c >= '0' && c <= '9') {
              ival = ival * 10 + (c - '0');
              len++;
            }

            break;
          }

          // len also counts the closing ';'. For "&thetasym;", 't' is stored in state 1 and
          // "hetasym;" gives len 8.
          case 3: { // normal
            // non numeric entity
            temp.append(c);
            len++;
            if (c == ';') {
              Character myEntity = toUC.get(temp.toString());
              if (myEntity == null) {
                result.append(temp);
              } else {
                result.append(myEntity);
              }
              state = 0;
            } else if ((Character.isWhitespace(c)) || (len == 10)) {
              result.append(temp);
              logger.debug("found {} but no ';'. Will not perform entity substitution", temp.toString());
              state = 0;
            }
            // continue on anything else
            break;
          }

          // Hex digits are normalised to upper case and then to values 10..15. For 'A' (65),
          // subtracting 7 gives 58, and 58 - '0' is 10. So "&#x41;" accumulates 4*16+1 = 65 and
          // resolves to 'A'. The subtraction of 32 for lower case is applied to any char at or
          // above 'a', not just hex letters.
          case 4: { // got #x
            // get int part of hex number
            temp.append(c);
            if (c != ';') {
              if (c >= 'a') {
                c -= ('a' - 'A');
              } // convert lc to uc
            }
            if (c == ';') { // process code;
              sval = new String("&#" + ival + ";");
              Character myEntity = unicode(sval, ival);
              if (myEntity == null) {
                result.append(temp);
              } else {
                result.append(myEntity);
              }
              state = 0;
              // reset
            } else if ((Character.isWhitespace(c)) || (len == 10)) {
              result.append(temp);
              logger.debug("found {} but no ';'. Will not perform entity substitution", temp.toString());
              state = 0;
            } else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
              if (c > '9') {
                c -= 7;
              }
              ival = ival * 16 + (c - '0');
              len++;
            }
            // continue on anything else
          }
            break;
        }
      }
      if (state != 0) {
        result.append(temp);
      }
    }

    return result.toString();
  }

  /**
  * this method will check whether or not the pub date is valid
  * return true if the date is valid
  *
  */
  private boolean checkDate(Date pubDate) {
    boolean bResult = true;
    if (dateCheck) {
      if (pubDate != null && pubDate.after(year2000)) {  // x-check date
        long now = (new Date()).getTime();
        if ((now - pubDate.getTime()) > (7L * 24 * 3600 * 1000)) {
          bResult = false;
          logger.warn("pubdate too far in the past: {}", pubDate);
        }
      }
    }
    return bResult;
  }

  /**
   * Copies one channel-level element into rss. It returns false only when a pubDate or updated
   * value fails checkDate. parseRSS then stops before reading any items. "subtitle" and "id" are
   * Atom names stored in the RSS description and guid fields.
   */
  public boolean addRSSElement(SimpleElement elem, RSS rss) {
    boolean bResult = true;
    String elemName = elem.getName();
    String elemValue = elem.getValue();
    logger.debug("adding RSS/Channel element <{}> with value >{}< ", elemName, elemValue);
    if (elemName.equals("title")) {
      rss.setTitle(elemValue);
    } else if (elemName.equals("description")) {
      rss.setDescription(elemValue);
    } else if (elemName.equals("subtitle")) {
      rss.setDescription(elemValue);
    } else if (elemName.equals("guid")) {  // hard coded handling of some RSS elements
      rss.setGuid(elemValue);
    } else if (elemName.equals("category")) {
      rss.addCategory(elemValue);
    } else if (elemName.equals("id")) {
      rss.setGuid(elemValue);
    } else if (elemName.equals("icon")) {
      rss.addElement(new SimpleElement("emm:favicon", elemValue));
    } else if (elemName.equals("link")) {
      String link = getLink(elem);
      if (link != null) {
        rss.setLink(link);
      }
    } else if (elemName.equalsIgnoreCase("pubdate")) {
      Date pubDate = getPubDate(elemValue);
      bResult = checkDate(pubDate);
      if (pubDate != null && bResult) {
        rss.setPubDate(rfc822.format(pubDate));
      }
    } else if (elemName.equalsIgnoreCase("updated")) {
      Date pubDate = getAtomDate(elemValue);
      bResult = checkDate(pubDate);
      if (pubDate != null && bResult) {
        rss.setPubDate(rfc822.format(pubDate));
      }
    } else {
      rss.addElement(elem);
      // add everything that is not recognized, such as some Atom elements
    }
    return bResult;
  }

  /**
   * For Atom links, an href is used only when rel is "alternate" or "self" and type is missing or
   * "text/html". In every other case, including a link with no rel, the element's text value is
   * returned. For an empty Atom link, that value can be null.
   */
  private String getLink(SimpleElement elem) {
    String link = null;
    // links may have attributes in Atom
    if (elem.hasAttributes()) {
      String rel = null;
      String type = null;
      String href = null;
      String title = null;
      for (SimpleAttribute att : elem.getAttributes()) {
        if (att.name.equals("rel")) {
          rel = att.value;
        } else if (att.name.equals("type")) {
          type = att.value;
        } else if (att.name.equals("href")) {
          href = att.value;
        } else if (att.name.equals("title")) {
          title = att.value;
        }
      }
      if (href != null) {
        if (rel != null && (rel.equals("alternate") || rel.equals("self"))) {
          if ((type == null) || (type.equals("text/html"))) {
            link = href;
          }
        } else if (rel != null && rel.equals("enclosure") && type != null && type.equals("image/jpeg")) {
          // image enclosures are not handled
        }
      }
    }
    // if not atom / no href attribute, use contents
    if (link == null) {
      link = elem.getValue();
    }
    return link;
  }

  /**
   * Tries each format in turn and returns the first successful parse, or null.
   * SimpleDateFormat.parse accepts a matching prefix, so the order matters: the first format that
   * can read the start of the string wins, and any trailing text is ignored.
   */
  private Date getPubDate(String date) {
    Date pubDate = null;
    try {
      pubDate = rfc822.parse(date);
    } catch (Exception ignore) {
    }
    if (pubDate == null) {
      try {
        pubDate = dc.parse(date);
      } catch (Exception ignore) {
      }
    }
    if (pubDate == null) {
      try {
        pubDate = dc2.parse(date);
      } catch (Exception ignore) {
      }
    }
    if (pubDate == null) {
      try {
        pubDate = dc3.parse(date);
      } catch (Exception ignore) {
      }
    }

    if (pubDate == null) {
      try {
        pubDate = dc4.parse(date);
      } catch (Exception ignore) {
      }
    }
    return pubDate;
  }


  /**
  * parse atom date
  * this is RFC 3339 which is dc2 plus an extra : in the <timezone> part, e.g.
  * 2005-04-01T00:12:19+02:00
  */
  private Date getAtomDate(String date) {
    Date pubDate = null;
    String atomDate = date;
    int iColon = date == null ? -1 : date.lastIndexOf(":");
    if (iColon > 0 && iColon == date.length() - 3) {
      atomDate = date.substring(0, iColon) + date.substring(iColon + 1);
    } else if (date != null && date.endsWith("Z")) {
      atomDate = date.substring(0, date.length() - 1) + "+0000";
    }
    // fractional seconds are dropped: items keep minutes only
    int iDot = atomDate == null ? -1 : atomDate.indexOf('.');
    if (iDot > 0) {
      int iEnd = iDot + 1;
      while (iEnd < atomDate.length() && Character.isDigit(atomDate.charAt(iEnd))) iEnd++;
      atomDate = atomDate.substring(0, iDot) + atomDate.substring(iEnd);
    }
    try {
      pubDate = dc2.parse(atomDate);
    } catch (Exception ignore) {
    }
    return pubDate;
  }

  /**
   * Copies one child element into an item. A false result marks the whole item invalid, and
   * parseRSS then leaves it out. This happens for a link that resolves to null, a "span" not
   * ending in .htm or .html, and a date rejected by checkDate. Item dates are stored in dc format,
   * for example "2005-04-01T00:12+0200".
   */
  public boolean addItemElement(SimpleElement elem, RSSItem item) {
    boolean bResult = true;
    String elemName = elem.getName();
    String elemValue = elem.getValue();
    logger.debug("adding item element <{}> with value >{}< ", elemName, elemValue);
    if (elemName.equals("title")) {
        item.setTitle(elemValue);
    } else if (elemName.equals("description")) {
        item.setDescription(elemValue);
    } else if (elemName.equals("summary")) {
        item.setDescription(elemValue);
    } else if (elemName.equals("link")) {
      String link = getLink(elem);
      if (link != null) {
        item.setLink(link);
      } else {
        bResult = false;
      }
    } else if (elemName.equals("span")) {
        // A span with no text has a null value and is rejected.
        String link = elem.getValue();
        if (link != null && (link.endsWith(".htm") || link.endsWith(".html"))) {
          item.setLink(link);
        } else {
           bResult = false; // reject this one
        }
    } else if (elemName.equalsIgnoreCase("pubdate")) {
        Date pubDate = getPubDate(elemValue);
        bResult = checkDate(pubDate);
        if (pubDate != null && bResult) {
          item.setPubDate(dc.format(pubDate));
        }
    } else if (elemName.equalsIgnoreCase("updated")) {
        Date pubDate = getAtomDate(elemValue);
        bResult = checkDate(pubDate);
        if (pubDate != null && bResult) {
          item.setPubDate(dc.format(pubDate));
        }
    } else if (elemName.equalsIgnoreCase("headline")) {
      //convert headline -> title    
      item.setTitle(elemValue);
    } else if (elemName.equalsIgnoreCase("abstract")) {
      //convert abstract -> description
      item.setDescription(elemValue);
    } else if (elemName.equalsIgnoreCase("url")) {
      //convert url -> link
      item.setLink(elemValue);
    } else if (elemName.equalsIgnoreCase("media")) {
      // handling NewsML's media without a real parser!
      Enclosure e = new Enclosure();
      // Attribute names are matched as written, in upper case. A missing attribute is passed on as
      // returned by getAttributeValue.
      e.setText(elem.getAttributeValue("CAPTION"));
      e.setUrl(elem.getAttributeValue("SRC"));
      e.setType("jpg");
      item.addElement(e);
    } else {
      item.addElement(elem);
      // add everything that is not recognized, such as some Atom elements
    }
    return bResult;
  }

  /**
   * Reads element text after the start tag's '>' up to and including the next '<'. Leading spaces
   * are skipped, and CDATA contents are copied without entity resolution. Returns '/' when the
   * first markup met is an end tag. In that case the value is not set, which covers empty elements
   * such as <a></a>. Otherwise it returns 0 and stores the entity-resolved text. Text after a
   * CDATA section is skipped by state 90. The reader is left just past the '<', which is where
   * skiptoEnd expects it.
   */
  private int parseElementValue(Reader r, SimpleElement e) throws Exception {
    int endChar = 0; // end of element character / if used
    int state = 0;
    int ch = read(r);
    StringBuilder value = new StringBuilder();
    while (ch >= 0 && state != 99) {
      // Tab, LF and CR have already become ' ' in read(). Any other control char is turned into a
      // space here, so it never enters the value.
      if (Character.isISOControl((char) ch) && ch != 9 && ch != 10 && ch != 13) {
        ch = ' ';
      }
      switch (state) {
        case 0:
        // intervening between contents and element
        if (ch == '<') {
          state = 50;
        } else if (Character.isWhitespace(ch)) {
                // ignore extraneous character
        } else {
            value.append((char) ch);
            state = 10;
          }
        break;
        case 10:
          // in element content
        if (ch == '<') {
          state = 99;
        } else {
          value.append((char) ch);
        }
        break;

        case 50: // attempting start element for close
        if (ch == '/') {
          endChar = '/';
          state = 99;
        } else if (ch == '!') {
           // have xml construct - don't know which
          state = 51;
        } else {
          // A nested start tag such as <b> ends collection. Any text gathered so far is kept.
          state = 90; // fast forward to next > and ignore element
        }
        break;

        case 51: // detecting either CDATA or a comment
        if (ch == '[') { // e.g. [CDATA[
          state = 52;
        } else if (ch == '>') {
          state = 99;
        }
        break;
        case 52: // skipping to the second [ of <![CDATA[
        if (ch == '[') {
          state = 60;
        } else if (ch == '>') {
          state = 99;
        }
        break;

        case 60: // inside CDATA section
        if (ch == ']') {
          state = 61;
        } else {
          value.append((char) ch);
        }
        break;
        case 61:
        if (ch == ']') {
          state = 62;
        } else {
          value.append(']').append((char) ch);
          state = 60;
        }
        break;
        case 62:
        if (ch == '>') {
          state = 90;
        } else if (ch == ']') {
          value.append(']');
        } else {
          value.append("]]").append((char) ch);
          state = 60;
        }
        break;
        case 90: // fast forward to > character (ignoring others)
        if (ch == '<') {
          state = 99;
        }
        break;
      }
      if (state != 99) {
        ch = read(r);
      }
    }
    if (endChar == 0) {
      e.setValue(resolveCharRef(value.toString()));
    }
    return endChar;
  }

  /**
  * after we have parsed the <xxx(white space) string, parse attributes to element e
  * returns 1 if a '/' was seen (element closed in the tag), 0 otherwise
  * (so we can decide whether or not to continue)
  */
  private int parseAttributes(Reader r, SimpleElement e) throws Exception {
    int nState = 0;
    int state = 0;
    int ch = read(r);
    StringBuilder name = null;
    StringBuilder value = null;
    int quote = '"';
    while (ch >= 0 && state != 99) {
      switch (state) {
        case 0:
          // intervening between attributes
        if (ch == '>') {
          state = 99;
        } else if (ch == '/') {
          nState = 1; // bit unfriendly as we stay at 0 to check no stuff after /
        } else if (ch != ' ') {
            // store anything other than / and > as attribute name
          name = new StringBuilder();
          name.append((char) ch);
          state = 10;
        }
        break;
        case 10:
          // in attribute name
        if (ch == '=') {
          state = 20;
        } else if (ch == '>') {
          state = 99;
        } else {
          name.append((char) ch);
        }
        break;
        case 20:
          // attribute value - looking for start of value / " or anything else
        if (ch == '"' || ch == '\'') {
          quote = ch;
          value = new StringBuilder();
          state = 30;
        } else if (ch == '>') {
          state = 99;
        } else if (ch != ' ') {
            value = new StringBuilder();
            state = 60;
          }
        break;
        case 30:
          // attribute value in quotes
        if (ch == quote) {
          SimpleAttribute att = new SimpleAttribute(name.toString(),resolveCharRef(value.toString()));
          e.addAttribute(att);
          state = 0;
        } else if (ch == '>') {
          state = 99;
        } else {
          value.append((char) ch);
        }
        break;
        case 60:
          // attribute value in single quote
        if (ch == ' ') {
          SimpleAttribute att = new SimpleAttribute(name.toString(),resolveCharRef(value.toString()));
          e.addAttribute(att);
          state = 0;
        } else if (ch == '/') {
          nState = 1; // bit unfriendly as we stay at 0 to check no stuff after /
        } else if (ch == '>') {
          SimpleAttribute att = new SimpleAttribute(name.toString(),resolveCharRef(value.toString()));
          e.addAttribute(att);
          state = 99;
        } else {
          value.append((char) ch);
        }
        break;

      }
      if (state != 99) {
        ch = read(r);
      }
    }
    return nState;
  }

  /**
  *
  * returns the character that stopped parsing
  */
  private int startElement(Reader r, SimpleElement elem) throws Exception {
    String elemName = null;
    StringBuilder name = null;
    int state = 0;
    int ch = read(r);
    while (ch >= 0 && state < 99) {
      switch (state) {
        case 0:
          // intervening characters between open and close elements
        if (ch == '<') {
          // start of new element
          name = new StringBuilder();
          state = 10; // -> getting elem name
        }
        break;

        case 10:
          // have <
        if (ch == '/') {
          state = 0; // end element: skip back outside name
        } else if (ch == '!') { // may be comment
          state = 60;
        } else if (ch == '?') { // may be xml declaration
          state = 90;
        } else {
            // store anything another name
          name.append((char) ch);
          state = 20;
        }
        break;

        case 20:
        if ((ch == ' ') || (ch == '>')) {
          elemName = name.toString();
          elem.setName(elemName);
          state = 99;
        } else if (ch == '/') {   // handle element/ without space
          elemName = name.toString();
          elem.setName(elemName);
          state = 21;
        } else {
          name.append((char) ch);
        }
        break;

        case 21:
        if (ch != '>') {
          // warning wait for element end
          logger.warn("end of element / not followed by '>' for {}", elem);
        } else {
          // 0 tells completeElement that the element is already complete.
          ch=0; // so we can check if completeness
        }
        state = 99; // stop
        break;

        case 60: // checking for comment
        if (ch == '-') {
          state = 61;
        } else {
          state = 80; // not a comment -> on skip any html until closed
        }
        break;

        // The char after "<!-" is not checked.
        case 61:
        state = 70; // waiting for -- to get into comment
        break;

        //<!-- if it's a comment -- -> then: skip until -->
        case 70:  //might be start of end comment tag
        if (ch == '-') {
          state = 71;
        }
        break;
        case 71:
        if (ch == '-') {
          state = 72;   // have -- cannot be end of comment
        } else {
          state = 70;   // only got one - -- > seq -> back to getting comment
        }
        break;
        case 72:
        if (ch == '>') {
          state = 0;
        } else if (ch != '-') {
          state = 70;
        }
        // else stay on - in here to allow --> for end comment
        break;

        case 80: // incl CDATA
        if (ch == '>') {
          state = 0;
        }
        break;

        case 90: // get xml declaration (allowing ?> only at end)
        if (ch == '?') {
          state = 91;
        }
        break;

        case 91: // checking for xml declaration
        if (ch == '>') {
          state = 0;
        } else if (ch != '?') {
            state = 90;
          }
      }

      if (state < 99) {
        ch = read(r);
      }
    }
    return ch;
  }

  /**
  * skip to end element elemName
  * used in some processing
  */
  private void skiptoEnd(Reader r, String elemName) throws Exception {

    StringBuilder name = new StringBuilder();
    int state = 40;
    int ch = read(r);
    if (ch == '/') {
      ch = read(r); // strip off / for end
    }

    while (ch >= 0 && state < 99) {
      switch (state) {

        case 40: // comparing name with elemName
        if (ch == '>') {
          if (name.toString().equals(elemName)) {
            state = 99;
          } else {
            state = 41;
          }
        } else {
          name.append((char) ch);
        }
        break;
        case 41: // not the element we are looking for -> skip to start of next thing
        if (ch == '<') {
          state = 42;
        }
        break;
        case 42: // getting element name
        if (ch == '/') {
          state = 40; // have an </ -> get end name
          name = new StringBuilder();
        } else if (ch != '<') {
            state = 41; // not end element - skip out
          }
      }

      if (state < 99) {
        ch = read(r);
      }
    }
  }

  /**
   * ch is the value returned by startElement. If it is ' ', attributes are read first. When the
   * tag was self-closed, either by "/>" (ch 0) or by a '/' among the attributes, there is no value
   * and no end tag to skip. If ch is '>', the value is read directly.
   */
  private void completeElement(Reader r, int ch,SimpleElement elem) throws Exception {
    // element already closed by '/>'
    if (ch == 0) {
      return;
    }

    int transition = 0;

    if (ch == ' ') {
      transition = parseAttributes(r, elem);
    }

    if (transition == 0) {
      parseElementValue(r, elem);
      skiptoEnd(r, elem.getName());
    }
  }

  /**
   * Collects "xmlns:prefix" declarations into nameSpaces, except the xsd and xsi prefixes. A
   * repeated prefix keeps the last URI.
   */
  private void getNameSpace(ArrayList<SimpleAttribute> atts, HashMap<String, String> nameSpaces) {
    if (atts != null) {
      for (SimpleAttribute att : atts) {
        if (att.name.startsWith("xmlns:")) {
          String name = att.name.substring(6);
          if (!name.equals("xsd") && !name.equals("xsi")) {
            String ns = att.value;
            nameSpaces.put(name, ns);
          }
        }
      }
    }
  }

  /**
  * check element for namespace
  */
  private void checkNameSpace(SimpleElement elem, RSS rss, HashMap<String, String> nameSpaces) {
    // Registers on rss the namespace of a prefixed element name the first time it is seen.
    // Prefixes that were not declared on the rss or container element are ignored.
    int ind = elem.getName().indexOf(':');
    if (ind > 0) {
      String name = elem.getName().substring(0, ind);
      String nameSpace = (String) nameSpaces.get(name);
      if (nameSpace != null && !rss.getNamespace().containsKey(name)) {
        rss.addNamespace(name, nameSpace);
      }
    }
    elem.getName();
  }

  public RSS parseRSS(Reader r) throws Exception {
    return parseRSS(r, null);
  }

  /**
   * The steps are: skip leading tags until a container or item name; read rss and container
   * attributes for namespaces; read channel elements until the first item; then read items.
   * sourceIdentifier is used only to prefix the error message.
   */
  public RSS parseRSS(Reader r, String sourceIdentifier) throws Exception {
    RSS rss=null;
    // prepare namespace list
    HashMap<String, String> nameSpaces = new HashMap<String, String>();

    SimpleElement elem = new SimpleElement();
    int ch = startElement(r, elem);

    // The attributes of any tag other than rss are not consumed here. startElement then skips them
    // as text until the next '<'.
    while (elem.getName() != null && (!containerNames.contains(elem.getName().toLowerCase())) && (!itemNames.contains(elem.getName().toLowerCase()))) {
      // may find <?xml version="1.0" encoding="UTF-8"?>
      // or <rss version="0.91">
      if (elem.getName().equalsIgnoreCase("rss") && ch == ' ') {
        parseAttributes(r, elem);
        getNameSpace(elem.getAttributes(), nameSpaces);
      }
      elem = new SimpleElement();
      ch = startElement(r, elem);
    }
    // Reached when the input ended before any known container or item tag.
    if (elem.getName() == null) {
      StringBuilder errorMessage = new StringBuilder();
      if (sourceIdentifier != null) {
        errorMessage.append(sourceIdentifier).append(": ");
      }
      errorMessage.append("Not recognized as XML data feed (No <feed>, <channel>, <item> or <entry> etc. element found");
      String message = errorMessage.toString();
      logger.error(message);
      throw new Exception(message);
    }
    if (containerNames.contains(elem.getName().toLowerCase()) && ch == ' ') {
      parseAttributes(r, elem);
      getNameSpace(elem.getAttributes(),nameSpaces);
    }

    rss = new RSS();

    // A feed that starts directly with an item skips the channel step.
    if (!itemNames.contains(elem.getName().toLowerCase())) {
      elem = new SimpleElement();
      ch = startElement(r, elem);
    }

    // now check if item
    boolean recent = true; // tells us whether old content found
    while (recent && elem.getName() != null && (!itemNames.contains(elem.getName().toLowerCase()))) {
      completeElement(r, ch, elem);
      recent = addRSSElement(elem, rss);
      checkNameSpace(elem, rss, nameSpaces);
      elem = new SimpleElement();
      ch = startElement(r, elem);
    }
    // An outdated channel date means no items are read. The RSS is returned without the
    // emm:itemsParsed element.
    if (!recent) {
      return rss; // got old data - return rss with title etc. from feed information only
    }


    // parse all the RSS items
    int nItems = 0;
    // Each pass reads one item. Child elements are read until the next tag whose name equals the
    // item's name, ignoring case, or until EOF. That next item tag is reused as elem for the
    // following pass.
    while (elem.getName() != null && itemNames.contains(elem.getName().toLowerCase())) {
      // we have an item
      String itemName = elem.getName();

      RSSItem item = new RSSItem();
      // Item attributes are stored on the item itself, which parseAttributes accepts as a
      // SimpleElement.
      if (ch == ' ') {
        parseAttributes(r,item);
      }
      boolean valid = true;   // selectively turned off by bad items

      elem = new SimpleElement();
      ch = startElement(r, elem);

      while (elem.getName() != null && (!elem.getName().equalsIgnoreCase(itemName))) {
        completeElement(r, ch, elem);
        // After the first rejected child, the later children are still read to advance the stream,
        // but they are not added to the item.
        valid = valid && addItemElement(elem, item);
        checkNameSpace(elem, rss,nameSpaces);
        elem = new SimpleElement();
        ch = startElement(r, elem);
      }
      if (valid) {
        rss.addItem(item);
      }
      // Counts every item read, including items left out as invalid.
      nItems++;
    }

    // adding processing details
    rss.addElement(new SimpleElement("emm:itemsParsed", Integer.toString(nItems)));

    return rss;
  }



  /**
   * Parses the UTF-8 file named by the first argument and writes the result as UTF-8 XML to a
   * fixed output path. It throws if no argument is given.
   */
  public static void main(String[] args) throws Exception {
    RawRSSParser parser = new RawRSSParser();

    File f = new File(args[0]);
    InputStreamReader r = new InputStreamReader(new FileInputStream(f), "utf-8");

    RSS rss = parser.parseRSS(r);
    System.out.println("got my RSS :)");
    File fOut = new File("c:/temp/rsstest.xml");
    OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(fOut), "utf-8");
    rss.toXML(w);
    w.flush();
    w.close();
  }

}

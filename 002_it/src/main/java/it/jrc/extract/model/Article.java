package it.jrc.extract.model;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Article hold a RSS representation of an article and all extraction
 * evidences associated with it.
 */
public final class Article {
    /**
     * a convenient marker around something in the text of an article
     * which is an utterance of a piece of evidence; it will be used
     * to place deco html tags around it.
     */
    public final class Marker {
        private int _pos;
        private String _att;

        private Marker(int pos, String att) {
            _pos = pos;
            _att = att;
        }

        public int getPos() {
            return _pos;
        }

        public String getAtt() {
            return _att;
        }
    }

    /**
     * Construct Article from RSSItem.
     *
     * @param rssitem supplies the RSSItem
     */
    public Article(RSSItem rssitem) {
        _rssi = rssitem;
        // convert SimpleElement to Evidence and merge into _evidences
        _evidences = new ArrayList<Evidence>();
        // Order matters: the first Evidence seen for a uid is kept and later elements with that
        // uid are merged into it.
        String[] as = new String[]{"emm:entity", "emm:georss", "emm:guess", "emm:extractg"};
        for (String s : as) {
            for (SimpleElement se : this.getElements(s)) {
                Evidence e = new Evidence(se);
                // if Evidence matches another Evidence in _evidences, then keep
                // the latter and merge current SimpleElement, otherwise
                // insert current Evidence
                int i = _evidences.indexOf(e);
                if (i == -1) {
                    _evidences.add(e);
                } else {
                    _evidences.get(i).merge(se);
                }
            }
        }
    }

    /**
     * Expose article id (guid).
     *
     * @return article id
     */
    public String getGuid() {
        return _rssi.getGuid();
    }

    /**
     * Expose article edited timestamp (pubDate).
     *
     * @return article edited timestamp
     */
    public String getPubDate() {
        // Takes characters at fixed offsets of a "yyyy-MM-ddTHH:mm..." string to give
        // "yyyyMMddHHmm"; a string shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        return _rssi.getPubDate().substring(0, 4) +
                _rssi.getPubDate().substring(5, 7) +
                _rssi.getPubDate().substring(8, 10) +
                _rssi.getPubDate().substring(11, 13) +
                _rssi.getPubDate().substring(14, 16);
    }

    /**
     * Expose article language (2 letters ISO).
     *
     * @return article language (2 letters ISO)
     */
    public String getLanguage() {
        return _rssi.getLanguage();
    }

    /**
     * Expose SimpleElement by name.
     *
     * @param name specifies the element name
     * @return the SimpleElements, possibly empty
     */
    private Collection<SimpleElement> getElements(String name) {
        Collection<SimpleElement> result = new ArrayList<SimpleElement>();
        Collection<SimpleElement> alse = _rssi.getElements(name);
        if (alse != null) {
            for (SimpleElement se : alse) {
                result.add(se);
            }
        }
        return result;
    }

    /**
     * Expose Evidence container.
     *
     * @return Evidence container
     */
    public Collection<Evidence> getEvidences() {
        return _evidences;
    }

    /**
     * Expose filtered Evidence container.
     *
     * @param flavor specifies the filter
     * @return filtered Evidence container
     */
    public Collection<Evidence> getEvidences(String flavor) {
        Collection<Evidence> result = new ArrayList<Evidence>();
        for (Evidence e : _evidences) {
            // The flavor is the uid's first letter: "e", "l", "c" or "g".
            if (e.getUid().startsWith(flavor)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Internal purposes.
     *
     * @return List of Marker
     */
    private List<Marker> getMarkers() {
        /**
         * a convenient marker around something in the text of an article
         * which is an utterance of a piece of evidence; it will be used
         * to place deco html tags around it.
         */
        final class ShadowMeta {
            ShadowMeta(String key, String pos, String originaltext) {
                // The trailing comma separates keys once they are concatenated into one attribute.
                _key = key + ",";
                _start = Integer.parseInt(pos);
                // The stop offset is exclusive and is the position plus the length of the matched
                // text.
                _stop = _start + originaltext.length();
            }

            private String _key;
            private int _start;
            private int _stop;
        }

        List<ShadowMeta> alsm = new ArrayList<ShadowMeta>();
        for (Evidence ev : this.getEvidences()) {
            for (Map.Entry<String, List<String>> e : ev.getPositions().entrySet()) {
                for (String p : e.getValue()) {
                    alsm.add(new ShadowMeta(ev.getUid(), p, e.getKey()));
                }
            }
        }

        List<Marker> alm = new ArrayList<Marker>();

        // add 2 markers around title
        alm.add(new Marker(0, "<span id=\"articletitle\" class=\"articletitle\">"));
        // getText builds " " + title + ". " + body, so title length + 3 is the first body
        // character; e.g. title "Foo" puts this marker at 6.
        alm.add(new Marker(_rssi.getTitle().length() + 3, "</span><br>"));

        Set<Integer> tsi = new TreeSet<Integer>();
        for (ShadowMeta sm : alsm) {
            tsi.add(sm._start);
            tsi.add(sm._stop);
        }
        for (Integer i : tsi) {
            List<String> lkeysstart = new ArrayList<String>();

            boolean bover = false;
            boolean bstop = false;
            // Each boundary closes the previous span and opens one listing every evidence covering
            // the text from here on, so spans never nest even when evidences overlap.
            for (ShadowMeta sm : alsm) {
                if (i == sm._start) {
                    lkeysstart.add(sm._key);
                }
                if (i > sm._start && i < sm._stop) {
                    lkeysstart.add(sm._key);
                    bover = true;
                }
                if (i == sm._stop) {
                    bstop = true;
                }
            }

            if (bstop || bover) {
                // The +1 accounts for the leading space getText puts before the title.
                alm.add(new Marker(i + 1, "</span>"));
            }

            if (! lkeysstart.isEmpty()) {
                Collections.sort(lkeysstart);
                StringBuilder sbkeys = new StringBuilder(256);
                for (String k : lkeysstart) {
                    sbkeys.append(k);
                }
                alm.add(new Marker(i + 1, "<span id=\"articleshadow\" keys=\"" + sbkeys.toString() + "\">"));
            }
        }

        // Ties sort "</span>" before "<span" because '/' precedes 's'; after reversing, getText
        // emits a close before an open at the same position.
        Collections.sort(alm, new Comparator<Marker>() {
            public int compare(Marker obj1, Marker obj2) {
                int result = obj1._pos - obj2._pos;
                if (result == 0) {
                    result = obj1._att.compareTo(obj2._att);
                }
                return result;
            }
        });
        Collections.reverse(alm);

        return alm;
    }

    /**
     * Expose text of Article with markers around relevant parts.
     *
     * @return text of Article with markers around relevant parts
     */
    public String getText() {
        String text = " " + _rssi.getTitle() + ". " + _rssi.getText() + " ";
        StringBuilder sb = new StringBuilder(text.length() * 2);
        int end = text.length();
        for (Marker ma : this.getMarkers()) {
            int pos = ma.getPos();
            // Markers come from the highest position down; each prepends its tag and the text
            // slice up to the previously handled position.
            sb.insert(0, ma.getAtt() + escapeHtml(text.substring(pos, end)));
            end = pos;
        }
        sb.insert(0, escapeHtml(text.substring(0, end)));
        String result = sb.toString();
        result = result.replaceAll("'", "&#39") // apostrophes messes with JavaScript
                .replaceAll("\n", " "); // newlines messes with style CSS
        return result;
    }

    /**
     * Escapes only & < > and "; apostrophes are handled later in getText.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private RSSItem _rssi;
    private List<Evidence> _evidences;
}

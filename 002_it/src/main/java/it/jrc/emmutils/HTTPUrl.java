package it.jrc.emmutils;

/** Parses a URL string without using the java URL class. It does the following
 *   - creates a new url using an existing base url if 
 *     the new url is relative
 *   - separates the different parts of the url. For example for
 *     url = http://www.example.com/docs/incl/f1.html?p=d&v=x
 *       getPrefix() returns  http://www.example.com/docs/incl
 *       getQuery() returns p=d&v=x
 *       getHost() returns www.example.com
 *       getProtocol() returns http
 *   - builds a safe url in which path, query and fragment characters
 *     are percent-encoded.
 */
public class HTTPUrl 
{
    /** StringBuilder containing the safe URL */
    StringBuilder safe = new StringBuilder(256);
    /** the safe URL  */
    String safeUrl = null;
    /** the target host for this URL */
    StringBuilder host = new StringBuilder(64);
    /** the port for this URL */
    StringBuilder port = null; 
    /** the file path of this URL */
    StringBuilder path = new StringBuilder(64);
    /** the absolute path of this URL (host + path). This 
     * also contains the port 
     */
    StringBuilder absPath = new StringBuilder(128);
    /** the prefix of this URL (everything before the last '/' of the path) */ 	
    StringBuilder prefix = null;
    /** the fragment of this URL (word after #) */
    StringBuilder fragment = null;
    /**  the query string of this URL (without the leading '?') */
    StringBuilder query = null;
    /** the protocol  (http) */
    StringBuilder protocol = new StringBuilder();
    /**  the position of last '.' in the url */
    int lastIndexOfdot = -1;
    /** the position of last '/' in the path*/
    int lastIndexOfSlash = -1;

    /** this static field creates a map that, for each character, contains
     *  its encoding
     */
    private static String[] charMap = new String[256];
    static {
        // The one-byte array feeds Utils.hexDigest so each escape is built from the low byte of
        // the char, which for c < 256 is the char itself.
        byte [] thebyte = new byte[1];
        for (char c=0; c < 256; c++) {
            thebyte[0]=(byte) c;
            switch(c) {
            case '-': 
            case '_':
            case '.': 
            case '+':
            case ',': 
            case ';': 
            case '?': 
            case '/': 
            case '~': 
            case '&': 
            case '=': 
            case ':':
            case '%':
                charMap[c]=Character.toString(c);
                break;
            case ' ':
                charMap[c]="%20";
                break;
            case '\\':
                charMap[c]="%5c";
                break;
            case '|':
                charMap[c]="%7C";
                break;
            default: 
                // Only ASCII letters and digits fall through unchanged here; every other byte
                // value, including controls and 128-255, becomes a '%' escape.
                if (!( // these characters are not encoded
                    (c >= 'a' && c <= 'z')      || 
                    (c >= 'A' && c <= 'Z')   ||
                    (c >= '0' && c <= '9')   
                    ))
                    // other characters are encoded
                    charMap[c]= "%"+ Utils.hexDigest(thebyte);
                else
                    charMap[c]=Character.toString(c);
                break; 
            }
        } 
    };

    /**
     * Chars at or above 256 have no table entry and are returned as they are, so non-Latin text
     * reaches Utils.urlEncode unescaped by this step.
     */
    private static String encode(char c) {
        if (c < 256)
            return charMap[c];
        // characters outside the map are kept as they are
        return Character.toString(c);
    }
    /**
     * Splits the url into protocol://host:port/path?query#fragment
     * with a character-by-character state machine.
     * @param url A URL
     */

    public HTTPUrl(String url)
    {
        // Indices are positions in raw; 0 doubles as "not seen" for iport and iendofpath, while
        // iprotocol, iquery and ifragment use -1 because a '?' or '#' can sit at position 0.
        int iprotocol = -1, ihost = 0,  iport=0, ipath = 0, iendofpath = 0, ifragment=-1, iquery = -1;
        int i=0,state = 0;
        char [] raw=url.toCharArray();

        // State 99 ends the scan, so everything after a '#' or a control char is taken from the
        // indices recorded so far.
        for ( i = 0;  i < raw.length && state < 99; i++) 
        {
            char c=raw[i]; 
            // A control character (below 32) stops parsing; the rest of the string is ignored,
            // except that a fragment already begun still runs to the end of raw.
            if (c < 32) { state = 99; }
            switch (state)
            {
            case 0: // start of url (read character)
                if (c == '.') 
                    state = 2;
                else if (c=='/') 
                    state = 50;
                else if (c=='?') {
                    state = 60;
                    iquery = i;
                } else if (c=='#') {
                    ifragment = i;
                    state = 99;
                } else 
                    state = 5;
                break;
            case 2:  // start of a relative path
                state = 50;
                break;
            case 5: //  waiting for protocol or host
                if (c == ':') // ':' ends the protocol
                    state = 10;
                else if (c == '/') {
                    state = 50;
                } 
                else if (c == '.') {
                    lastIndexOfdot = i;
                    state = 30;
                } else if (c == '?') {
                    state = 60;
                    iendofpath=i-1;
                    iquery = i;
                }
                else if (c== '#') {
                    iendofpath=i-1;
                    ifragment = i;
                    state = 99;
                }
                break;
            case 10: // waiting for first /
                if (c == '/')
                    state=20;
                break;
            case 20: // waiting for second '/' to determine protocol
                if (c == '/') {
                    iprotocol= i;
                    state = 30; 
                }
                break;
            case 30: // reading host
                if (c == ':')
                    state=40; // reading port
                else if (c == '/') { // start of path
                    ipath = i;
                    iendofpath = i;
                    state = 50;
                    // lastIndexOfSlash and lastIndexOfdot inside the path are offsets from ipath,
                    // not from the start of raw, matching the path buffer.
                    lastIndexOfSlash = 0;
                }	else if (c == '?') {
                    iquery = i;
                    if (iprotocol >=0) 
                        state  = 60; 
                    else { // emm link of the type moh?id=3751
                        // Without "//" the text read as host is really a relative document name,
                        // so ihost is reset and the text up to '?' becomes the path.
                        ihost = 0;
                        iendofpath = i - 1;
                        state = 60; 
                    }
                } else if (c== '#') {
                    // this is to handle the case 
                    // http://www.example.com#menu
                    ifragment = i;
                    if (iprotocol < 0) {
                        iendofpath=i-1;
                        ihost = 0;
                    }
                    state = 99;
                } else { // reading host
                    // ihost tracks the last host character, so the host spans iprotocol+1 to ihost
                    // inclusive.
                    ihost = i;
                }
                break;
            case 40: // waiting for / for port
                if (c == '/') {
                    iport = i;
                    ipath = i;
                    lastIndexOfSlash = 0;
                    iendofpath= i;
                    state = 50;
                } else if (c == '#') {
                    iport = i;
                    ifragment = i;
                    state = 99;
                }
                break;
            case 50: // part of path
                if (c == '?') {
                    iquery = i;
                    state = 60;
                } else if (c == '#') {
                    ifragment = i;
                    state = 99;
                } else {
                    if (c == '.')  {
                        lastIndexOfdot = i - ipath;
                    }
                    else if (c == '/') 
                        lastIndexOfSlash = i-ipath;
                    iendofpath =i;
                }
                break;
            case 60:  // we are in the query string
                if (c == '#') {
                    ifragment = i;
                    state = 99;
                }
                break;
            } 
        }
        // Input that ended while still in the start state or reading a host with no protocol, e.g.
        // "page.html", is treated as a relative path covering the whole string.
        if (state == 0 || state == 5 || (state == 30 && iprotocol < 0)) { // target in the current directory
            iendofpath=raw.length-1;
            ihost = 0;
        }

        if (iprotocol > 0)
            protocol.append(raw,0,iprotocol-2);
        if (ihost > 0) 
        {
            int skip = 0;
            // A trailing space as the last host character is dropped from the host.
            if(raw[ihost]==32)
                skip = 1;
            host.append(raw,iprotocol+1,ihost-iprotocol - skip);
        }
        if (iport - ihost > 0) { // there is a port, a absolute path
            port = new StringBuilder(4);
            port.append(raw,ihost+2,iport-ihost-2);
        }
        if (iendofpath > 0) {
            path.append(raw,ipath,iendofpath-ipath+1);
        }

        int iendofquery = ifragment;
        if (iquery >= 0) {
            iquery++; // skip '?'
            query =  new StringBuilder(32);
            // Without a fragment, ifragment is -1 and the query runs to the end of the string.
            if (iendofquery < 0) iendofquery = raw.length;
            query.append(raw,iquery,iendofquery-iquery);
        }
        if (ifragment >= 0) {
            ifragment++; // skip '#'
            fragment =  new StringBuilder(16);
            fragment.append(raw,ifragment,raw.length-ifragment);
        }
        if (protocol.length() > 0)
            absPath.append(protocol).append("://");
        if (host.length() > 0)
            absPath.append(host);
        if (port != null && !port.toString().equals("80"))
            absPath.append(":").append(port);
        // Here we create an encoded safe url
        
        safe.append(absPath);
        absPath.append(path);
        if (iendofpath > 0)              
            for (i = ipath; i < iendofpath+1; i++) {
                safe.append(encode(raw[i]));
            }
        
        if (query != null) {
            safe.append("?");
            for (i = iquery; i < iendofquery; i++) {
                safe.append(encode(raw[i]));
            }
        }
        if (fragment != null) {
            safe.append("#");
            for (i = ifragment; i < raw.length; i++) {
                safe.append(encode(raw[i]));
            }
        }
        safeUrl  = Utils.urlEncode(safe.toString());
    }

    /**
     * Builds up the link into a absolute reference to the target page
     * @param url A URL, maybe reletive
     * @param base The base URL, absolute.
     */
    public HTTPUrl(HTTPUrl base, String url)
    {
        this (url);
        // An empty host marks a relative link; protocol, host and port are copied from base and
        // the result is resolved against its prefix.
        if (host.length() == 0) { // it is a local path
            host.append(base.getHost());
            protocol.append(base.getProtocol());
            if(base.getPort() != null && !base.getPort().equals("80"))
                port = new StringBuilder(base.getPort());
            StringBuilder sb = new StringBuilder();                
            sb.append(protocol).append("://").append(host);
            if (port != null)
                sb.append(":").append(port);
            if (safeUrl.startsWith("/")) {
                absPath.insert(0,sb);
                safeUrl=sb+safeUrl;
            }
            else if (safeUrl.startsWith("../")) {
                int ind=base.getPrefix().lastIndexOf("/");

                // a '/' beyond the scheme's "://" means the base prefix has a directory to go up from
                if(ind>Math.max(6, base.getPrefix().indexOf("://")+2)) {
                    // absPath still begins with "../" here; removing three chars before prepending
                    // the parent keeps exactly one '/' between them.
                    absPath.replace(0,3,"");
                    absPath.insert(0,base.getPrefix().substring(0,ind+1));
                    safeUrl=base.getPrefix().substring(0,ind+1)+safeUrl.substring(3);
                }
                else {
                    absPath.replace(0,2,"");
                    absPath.insert(0,base.getPrefix());
                    // the prefix has no trailing '/' here, so the one after ".." is kept
                    safeUrl=base.getPrefix()+safeUrl.substring(2);	
                }

            } else if (safeUrl.startsWith("#")) {
                // a fragment-only link points into the base document itself
                String doc = base.getUrl();
                int hash = doc.indexOf('#');
                if (hash >= 0)
                    doc = doc.substring(0, hash);
                absPath.insert(0,base.getAbsPath());
                safeUrl=doc+safeUrl;
            } else if (safeUrl.length() > 0) {
                // A plain relative name such as "a.html" is joined to the base prefix with a '/'.
                absPath.insert(0,base.getPrefix()+"/");
                safeUrl=base.getPrefix()+"/"+safeUrl;
            }
            else { //  example.com/?p=20
                absPath.insert(0,base.getPrefix());
                safeUrl=base.getPrefix();
            }
        }
    }


    /**  Returns the href value */
    public String getUrl() {
        return safeUrl;
    }
    /** Returns the host for this URL */
    public String getHost() {
        return host.toString();
    }
    /** Returns the path (without host) for this URL */
    public String getPath() {
        return path.toString();
    }

    /** Returns the path (include host) for this URL.
     * @return Absolute path without query string or fragment 
     */
    public String getAbsPath() {
        return absPath.toString();
    }

    /** Returns the name document (string after last / */
    public String getDocName() {
        // lastIndexOfSlash is -1 when the path has no '/', so the whole path is then returned.
        if (path.length() > lastIndexOfSlash)
            return path.substring(lastIndexOfSlash+1);
        else return "";
    }

    /** Returns the fragment (text after #) */
    public String getFragment() {
        if (fragment != null) return fragment.toString();
        return null;
    }

    /** Returns the query extracted from the url */
    public String getQuery() {
        if (query != null) return query.toString();
        return null;
    }

    /** Returns the protocol */
    public String getProtocol() {
        return protocol.toString();
    }
    /** Returns the suffix (e.g. ".html") */
    public String getSuffix() { 
        // lastIndexOfdot is an offset into path only when the dot was met in the path; a dot met
        // earlier in the host records its index in raw.
        if (lastIndexOfdot > 0)
            return path.substring(lastIndexOfdot);
        else return null;
    }
    /** Returns the port of this URL */
    public String getPort() {
        // A missing port reports "80", which is why the callers compare against "80" rather than
        // null.
        if (port == null) return "80";
        else return port.toString();
    }
    /** This method returns the path (including host) of the 
     *  URL up to, but excluding, the last '/'.
     */
    public String getPrefix() {
        // The prefix is computed once and cached; later changes to absPath or path are not
        // reflected.
        if (prefix == null) {
            prefix = new StringBuilder(64);
            int ind = absPath.length();
            // With an empty path the whole absPath, i.e. scheme and host, is the prefix.
            if (path.length() > 0) 
                ind = absPath.lastIndexOf("/");
            if (ind >= 0)
                prefix.append(absPath.substring(0,ind));
        }
        return prefix.toString();
    }

    /** Builds the URL a redirect points to, resolving a location
     *  relative to this URL's protocol, host and port.
     *  @param redirectLocation a location string obtained from a redirect.
     */
    public HTTPUrl redirect(String redirectLocation) {
        // Absolute locations are parsed as given; anything else is resolved against this URL's
        // protocol, host and port.
        if (redirectLocation.startsWith("http://")) {
            return new HTTPUrl(redirectLocation);
        }
        if (redirectLocation.startsWith("https://")) {
            return new HTTPUrl(redirectLocation);
        }
        StringBuilder newLocation = new StringBuilder(128);
        // for instance when a redirect returns a location like
        // /docs/examples/hello
        newLocation.append(protocol);
        newLocation.append("://");
        newLocation.append(host);
        if (port  != null)
            newLocation.append(":").append(port);
        // A location with no leading '/' is still placed directly under the host root, not under
        // this URL's directory.
        if (!redirectLocation.startsWith("/"))
            newLocation.append("/");
        newLocation.append(redirectLocation);
        return new HTTPUrl(newLocation.toString());
    }


    /** Does this URL point to a local site? */
    public boolean isLocal(HTTPUrl base) {
        String baseHost = base.getHost();
        String urlHost  = host.toString();
        if (baseHost.equals(urlHost)) return true;
        if (baseHost.equals("www."+urlHost)) return true;
        if (urlHost.equals("www."+baseHost)) return true;
        int check = baseHost.lastIndexOf('.');
        int i=baseHost.indexOf('.');
        // The base host must have at least two dots (e.g. "a.example.com") before suffix matching
        // applies, so "example.com" will not match every ".com" host.
        if ((i>0) && (i < check)) {
            int j=urlHost.indexOf('.');
            if ((i>0)&&(j>0)) {
                if (baseHost.substring(i).equals(urlHost.substring(j))) { 
                    return true;
                }
            }
        }

        return false;
    }

    /** Method which strips the ;jsessionid=... part from a url, for example
     * http://www.example.com/hello;jsessionid=2uog3h3rd?p=d becomes
     * http://www.example.com/hello?p=d
     * @param href is the href contained in the anchor
     */
    public static String stripJSessionId(String href) {
        StringBuilder url = new StringBuilder(256);
        String start      = ";jsessionid=";
        char [] chars     = start.toCharArray();
        int endPattern    = start.length();
        int state = 0, i=0,s=0;
        while (i < href.length())
        {
            char c = href.charAt(i++);
            switch(state)
            {
            case 0: // reading string sampled
                // The pattern is compared in lower case, so ";JSESSIONID=" is stripped as well.
                if (Character.toLowerCase(c) == chars[s]) {	
                    s++; // could be a jsessionid
                    state = 1;
                } else url.append(c);
                break;
            case 1: // reading string sampled
                if (Character.toLowerCase(c) == chars[s]) {	
                    s++;
                    if (s == endPattern) {
                        state = 2;
                        s=0;
                    }
                } else { // dump to url 
                    // On a partial match the already matched pattern chars are written back in
                    // lower case, followed by the char that broke the match.
                    for (int j=0;j<s;j++) url.append(chars[j]);
                    url.append(c);
                    s=0;
                    state = 0;
                }
                break;
            case 2: // skip the session id up to the next separator
                // The separator that ends the session id is kept; if none follows, the id and the
                // rest of the string are dropped.
                if ((c == '?') || (c == '#') || (c == '/') || (c == '&') || (c == ';')) {
                    url.append(c);
                    state=3;
                } 
                break;
            // Only the first session id is stripped; everything after its end is copied verbatim.
            case 3: // from here on we serialise on URL
                url.append(c);
                break;
            }
        }
        return url.toString();
    }

    public static void main(String [] args) throws Exception {
        HTTPUrl base = new HTTPUrl("http://www.moh.gov.cn/");
        HTTPUrl url = new HTTPUrl(base, "../zhuzhan/index.shtml");

        System.out.println("getUrl: " + url.getUrl());
        System.out.println("getHost: " + url.getHost());
        System.out.println("getPath: " + url.getPath());
        System.out.println("getAbsPath: " + url.getAbsPath());
        System.out.println("getQuery :" + url.getQuery());
        System.out.println("getFragment :" + url.getFragment());
        System.out.println("getPort :" + url.getPort());
        System.out.println("getProtocol :" + url.getProtocol());
        System.out.println("getSuffix :" + url.getSuffix());
        System.out.println("getDocName :" + url.getDocName());
        System.out.println("getPrefix :" + url.getPrefix());
    }


    private static final boolean DEBUG=false;
}

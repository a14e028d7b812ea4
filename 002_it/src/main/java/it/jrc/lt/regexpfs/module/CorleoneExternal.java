/*
 * Converts per-thread lists of externally supplied SimpleElement records into typed feature
 * structures, following mapping rules read once from the module configuration. initialize loads a
 * type file and the External.1, External.2, ... properties into static Transformation rules shared
 * by all instances; term clears them so the next initialize reloads. For the current thread,
 * callers store elements with setData, plus an optional window and offset. performTask matches
 * each rule against each element and expands comma-separated positions into one structure apiece.
 * It keeps only structures inside the window and shifts them by the offset. convertResult then
 * sorts the structures by start position.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparatorAccordingToStartPos;
import it.jrc.lt.regexpfs.results.ResultPool;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CorleoneExternal extends Module {

    protected CorleoneExternal() {
    }

    @Override
    protected boolean initialize() {

        Properties myProperties = getModulesConfiguration();

        // The configuration check runs on every call, even when the shared rules are already
        // loaded.
        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
            return false;
        }

        // load _types, _attributes and _transformations only the first time
        synchronized (Runtime.getRuntime()) {
            // The JVM-wide Runtime object serves as the lock, so concurrent initializations parse
            // the rules once; a later call finds _transformations set and returns true without
            // reading TypeFile or External properties again.
            if (_transformations == null) {
                String typefile = myProperties.getProperty("TypeFile");
                if (typefile == null) {
                    Module.loggerMessage("Missing property [TypeFile] in configuration file of the module [" + getComponentName() + "]");
                    return false;
                }
                if (!new File(typefile).exists()) {
                    Module.loggerMessage("property [TypeFile] in configuration file of the module [" + getComponentName() + "] refers to a file [" + typefile + "] that doesn\'t exist");
                    return false;
                }

                // read the typing information
                Map<String, ArrayList<String>> mta = new LinkedHashMap<String, ArrayList<String>>();
                // Types keep their file order here, but type ids are assigned later by first use
                // in the rules.
                boolean b = loadTypesFromFile(getComponentName(), typefile, mta);
                if (!b) {
                    Module.loggerMessage("Could not initialize the configuration for the module [" + getComponentName() + "]");
                    return false;
                }

                // read the mapping rules
                ArrayList<String> types = new ArrayList<String>(); // types in use
                Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>(); // attributes for types
                List<Transformation> transformations = new ArrayList<Transformation>(); // mapping instructions

                // Rules are read from External.1 upward and stop at the first missing number, so
                // with External.1 and External.3 only External.1 is read.
                int i = 1;
                while (true) {
                    String external = myProperties.getProperty("External." + i);
                    if (external == null) {
                        break;
                    }
                    // Commas separate the type part from the attribute mappings, so no mapping or
                    // constant can contain a comma.
                    String[] aexternal = external.split(",");
                    if (aexternal.length < 2) {
                        Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] is not of the correct format (element=type,attribute=attribute...)");
                        return false;
                    }

                    // element, optional (filterattribute=filtervalue), then =type
                    Matcher m = Pattern.compile("(.+?)(\\((.+?)=(.+?)\\))?=(.+?)").matcher(aexternal[0]);
                    // For entity(kind=person)=Person, group 1 is entity, groups 3 and 4 are kind
                    // and person, and group 5 is Person; without the parenthesised filter, groups
                    // 3 and 4 are null.
                    if (!m.matches()) {
                        Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] type is not of the correct format (element=type)");
                        return false;
                    }
                    String eelement = m.group(1);
                    String etype = m.group(5);
                    if (!mta.containsKey(etype)) {
                        Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] refers to a type [" + etype + "] that doesn\'t exist");
                        return false;
                    }
                    // Type ids are positions in the list of types the rules use, in order of first
                    // use, not positions in the type file; if the first rule uses Place and the
                    // second Person, Place is 0 and Person is 1.
                    if (!types.contains(etype)) {
                        types.add(etype);
                        attributes.put(etype, mta.get(etype));
                    }
                    Transformation tra = new Transformation();
                    tra._element = eelement;
                    tra._typeid = (short) types.indexOf(etype);
                    // Each structure later gets this many attribute slots, the number of
                    // attributes the type file lists for the type.
                    tra._typeattributessize = (byte) attributes.get(etype).size();
                    if (m.group(3) != null && m.group(4) != null) {
                        tra._filtername = m.group(3);
                        // The filter value is lowercased here and element values are lowercased in
                        // performTask, so filtering ignores case.
                        tra._filtervalue = m.group(4).toLowerCase();
                    }

                    for (int j = 1; j < aexternal.length; j++) {
                        // The lazy left group splits each mapping at its first equals sign, e.g.
                        // pos=$START gives left pos and right $START.
                        m = Pattern.compile("(.+?)=(.+?)").matcher(aexternal[j]);
                        if (!m.matches()) {
                            Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] attribute [" + aexternal[j] + "] is not of the correct format (attribute=attribute)");
                            return false;
                        }
                        String attributeleft = m.group(1);
                        String attributeright = m.group(2);
                        // $START and $LENGTH on the right name the element attributes holding
                        // positions and lengths; for $LENGTH the left side may also be $value,
                        // meaning the element text's length. Any other right side is a target
                        // attribute of the type, filled from the left source.
                        if ("$START".equals(attributeright)) {
                            tra._start = attributeleft;
                        } else if ("$LENGTH".equals(attributeright)) {
                            tra._length = attributeleft;
                        } else if (attributeleft.startsWith("\"") && !attributeleft.endsWith("\"") || !attributeleft.startsWith("\"") && attributeleft.endsWith("\"")) {
                            Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] attribute [" + aexternal[j] + "] is not of the correct format (\"constant\"=attribute)");
                            return false;
                        } else {
                            int attributeidx = attributes.get(etype).indexOf(attributeright);
                            if (attributeidx == -1) {
                                Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] refers to an attribute [" + attributeright + "] that type [" + etype + "] doesn\'t have");
                                return false;
                            }
                            // The index is the slot within the type's attribute list, so it is
                            // always below _typeattributessize.
                            tra.addAttribute(attributeleft, (byte) attributeidx);
                        }
                    }

                    // Both position sources are required, since performTask cannot place a
                    // structure without them.
                    if (tra._start == null) {
                        Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] does not define mandatory attribute [$START] (<something>=$START)");
                        return false;
                    }
                    if (tra._length == null) {
                        Module.loggerMessage("property [External." + i + "] in configuration file of the module [" + getComponentName() + "] does not define mandatory attribute [$LENGTH] (<something>=$LENGTH)");
                        return false;
                    }
                    transformations.add(tra);
                    i++;
                }
                // this is the moment we actually commit
                _types = types;
                _attributes = attributes;
                _transformations = transformations;
            }
            return true;
        }
    }

    /**
     * Clears the shared rules so the next initialize on any instance reloads them; getTypes
     * returns null until then.
     */
    public static void term() {
        _types = null;
        _attributes = null;
        _transformations = null;
    }

    @Override
    protected ArrayList<String> getTypes() {
        return _types;
    }

    @Override
    protected ArrayList<String> getAttributeNames(String type) {
        return _attributes.get(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object performTask(char[] inputText, ResultPool resultPool) {
        // Elements and constraints come from this thread's setData call, so threads sharing the
        // module do not see each other's input.
        List<SimpleElement> lse = _data.get();
        List<InputFeatureStructure> result = new ArrayList<InputFeatureStructure>();
        if (lse == null || lse.isEmpty()) {
            return result;
        }

        int[] constraints = _constraints.get();
        // -1 = FREE
        // 0 <= .. = USER WANTS AN INTERVAL
        // Start and stop are positions before the offset shift, so the cut text covers
        // [offset, offset + inputText.length].
        int shift = constraints[2] > 0 ? constraints[2] : 0;
        // Example: offset 100 and 50 characters of text give shift 100 and limit 150, so a free
        // start becomes 100 and a free stop 150.
        int limit = inputText.length + shift;
        // The resolved defaults are written back into this thread's array, so they remain until
        // the next setData.
        if (constraints[0] == -1) {
            constraints[0] = shift;
        }

        if (constraints[0] < -1 || constraints[0] > limit) {
            Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint start [" + constraints[0] + "] is incompatible with inputText length [" + inputText.length + "]");
            return result;
        }
        if (constraints[1] == -1) {
            constraints[1] = limit;
        }
        if (constraints[1] < -1 || constraints[1] > limit) {
            Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint stop [" + constraints[1] + "] is incompatible with inputText length [" + inputText.length + "]");
            return result;
        }
        if (constraints[1] < constraints[0]) {
            Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint start [" + constraints[0] + "] and stop [" + constraints[1] + "] are incompatible");
            return result;
        }

        if (constraints[2] < -1 || constraints[2] > limit) {
            Module.loggerMessage("the module [" + getComponentName() + "] will not performTask() because constraint offset [" + constraints[2] + "] is incompatible with inputText length [" + inputText.length + "]");
            return result;
        }

        // Rules form the outer loop, so results are grouped by rule rather than by position;
        // convertResult restores start order.
        for (Transformation tra : _transformations) {
            for (SimpleElement se : lse) {
                if (!tra._element.equals(se.getName())) {
                    continue;
                }

                // filter...
                if (tra._filtername != null) {
                    // Elements lacking the filter attribute are skipped just like those with a
                    // different value.
                    String value = se.getAttributeValue(tra._filtername);
                    if (value == null || !tra._filtervalue.equals(value.toLowerCase())) {
                        continue;
                    }
                }

                String pos = se.getAttributeValue(tra._start);
                if (pos == null) {
                    Module.loggerMessage("the element [" + se.getName() + "] cannot be used because it doesn\'t have the [" + tra._start + "] attribute");
                    continue;
                }
                // The start attribute may list several positions separated by commas, each
                // yielding its own structure; a non-numeric entry makes Integer.parseInt throw,
                // and this method does not catch it.
                String[] aspos = pos.split(",");
                int[] aipos = new int[aspos.length];
                for (int i = 0; i < aspos.length; i++) {
                    aipos[i] = Integer.parseInt(aspos[i]);
                }

                int length = -1;
                int[] ailen = null;
                // length taken from the element value
                if ("$value".equals(tra._length)) {
                    // Every start then shares this one length.
                    length = se.getValue().length();
                } // else lengths listed in the length attribute
                else {
                    String len = se.getAttributeValue(tra._length);
                    if (len == null) {
                        Module.loggerMessage("the element [" + se.getName() + "] cannot be used because it doesn\'t have the [" + tra._length + "] attribute");
                        continue;
                    }
                    String[] aslen = len.split(",");
                    ailen = new int[aslen.length];
                    for (int i = 0; i < aslen.length; i++) {
                        ailen[i] = Integer.parseInt(aslen[i]);
                    }
                    // Starts and lengths pair up by index, so their counts must agree; otherwise
                    // the element is logged and skipped.
                    if (aipos.length != ailen.length) {
                        Module.loggerMessage("the element [" + se.getName() + "] cannot be used because the [" + tra._start + "] attribute and the [" + tra._length + "] attribute are not of the same number of elements");
                        continue;
                    }
                }

                for (int i = 0; i < aipos.length; i++) {
                    InputFeatureStructure ifs = new InputFeatureStructure();

                    ifs.setRuleID(InputFeatureStructure.UNBOUND);
                    ifs.setType(tra._typeid);

                    int start = aipos[i];
                    int end = -1;
                    if (length != -1) {
                        // End is inclusive: start 120 with length 5 gives end 124.
                        end = start + length - 1;
                    } else {
                        end = start + ailen[i] - 1;
                    }

                    // Only structures wholly inside [start, stop] are kept, compared before the
                    // shift; with offset 100, 120..124 is kept and becomes 20..24, so positions
                    // index inputText.
                    if (constraints[0] <= start && end <= constraints[1]) {
                        if (constraints[2] > 0) {
                            start -= constraints[2];
                            end -= constraints[2];
                        }
                        ifs.setPosition(start, end);
                        String[] atta = new String[tra._typeattributessize];
                        // Every slot starts as an empty string, so type attributes that no mapping
                        // fills come out empty.
                        Arrays.fill(atta, "");
                        ifs.setAttributes(tra._typeattributessize, atta);
                        int numAttributeNames = tra._attributenames == null ? 0 : tra._attributenames.length;
                        for (int j = 0; j < numAttributeNames; j++) {
                            String val = null;
                            // Sources: $value is the element text, $text the covered slice of
                            // inputText using the shifted positions, $hash the element's hashCode,
                            // a quoted name its unquoted constant, and anything else the element
                            // attribute of that name.
                            if ("$value".equals(tra._attributenames[j])) {
                                val = se.getValue();
                            } else if ("$text".equals(tra._attributenames[j])) {
                                val = new String(inputText, ifs.getStart(), ifs.getEnd() - ifs.getStart() + 1);
                            } else if ("$hash".equals(tra._attributenames[j])) {
                                val = String.valueOf(se.hashCode());
                            } else if (tra._attributenames[j].startsWith("\"") && tra._attributenames[j].endsWith("\"")) {
                                val = tra._attributenames[j].substring(1, tra._attributenames[j].length() - 1);
                            } else {
                                val = se.getAttributeValue(tra._attributenames[j]);
                            }
                            // _attributeids[j] is the target slot recorded under the same index j
                            // in addAttribute.
                            ifs.setAttribute(tra._attributeids[j], val);
                        }
                        result.add(ifs);
                    } // else the ifs does not fit in the constraints
                }
            }
        }
        // One element can yield several structures, one per matching rule and listed position, or
        // none.
        Module.loggerMessage("created #[" + result.size() + "] InputFeatureStructure out of #[" + lse.size() + "] SimpleElement");
        return result;
    }

    @Override
    protected InputFSArrayList convertResult(Object obj, char[] inputText) {
        if (obj == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        ArrayList<InputFeatureStructure> ifsarr = (ArrayList<InputFeatureStructure>) obj;
        InputFSArrayList result = new InputFSArrayList(ifsarr.size());
        for (InputFeatureStructure ifs : ifsarr) {
            result.add(ifs);
        }
        // Sorting by start position puts structures from different rules and elements back into
        // text order.
        result.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
        return result;
    }

    /**
     * One mapping rule from an External.N property: the element name it accepts, an optional
     * filter, where positions and lengths come from, and parallel arrays of source names and
     * target slots.
     */
    private static final class Transformation {

        private String _element;
        private short _typeid;
        private byte _typeattributessize;
        /**
         * _filtername and _filtervalue are both null unless the rule has a filter; the value is
         * stored lowercased.
         */
        private String _filtername;
        private String _filtervalue;
        /**
         * Element attribute holding comma-separated start positions.
         */
        private String _start;
        /**
         * Element attribute holding comma-separated lengths, or $value to use the element text's
         * length.
         */
        private String _length;
        /**
         * Parallel to _attributenames: entry j is the slot in the type's attributes that source j
         * fills.
         */
        private byte[] _attributeids;
        private String[] _attributenames;

        private Transformation() {
            _element = null;
            _typeid = -1;
            _attributeids = null;
            _attributenames = null;
        }

        /**
         * Appends one source name and one slot id, growing each array by a copy so indices stay
         * aligned; both arrays stay null until the first call.
         */
        private void addAttribute(String name, byte id) {
            // this won't scale well if we have thousands of attributes to map; who can have thousands of attributes anyway?
            if (_attributenames == null) {
                _attributenames = new String[]{name};
            } else {
                String[] a = new String[_attributenames.length + 1];
                System.arraycopy(_attributenames, 0, a, 0, _attributenames.length);
                a[a.length - 1] = name;
                _attributenames = a;
            }
            if (_attributeids == null) {
                _attributeids = new byte[]{id};
            } else {
                byte[] a = new byte[_attributeids.length + 1];
                System.arraycopy(_attributeids, 0, a, 0, _attributeids.length);
                a[a.length - 1] = id;
                _attributeids = a;
            }

        }
    }
    /**
     * Static and shared by all instances and threads; set together by initialize under the lock
     * and cleared by term.
     */
    private static List<Transformation> _transformations;
    private static ArrayList<String> _types;
    private static Map<String, ArrayList<String>> _attributes;

    /**
     * Per-thread element list; setData replaces its contents and performTask reads it.
     */
    private static final ThreadLocal<List<SimpleElement>> _data = new ThreadLocal<List<SimpleElement>>() {
        @Override
        public List<SimpleElement> initialValue() {
            return new ArrayList<SimpleElement>();
        }
    };

    /**
     * Per-thread start, stop and offset, -1 meaning unset; the initial zeros are never read while
     * the element list is empty, because performTask returns before using them.
     */
    private static final ThreadLocal<int[]> _constraints = new ThreadLocal<int[]>() {
        @Override
        public int[] initialValue() {
            return new int[3];
        }
    };

    /**
     *
     * @param data a list of SimpleElements
     */
    public static void setData(ArrayList<SimpleElement> data) {
        // All three constraints free: the whole text, with no shift.
        setData(data, -1, -1, -1);
    }

    /**
     *
     * @param data a list of SimpleElements
     * @param start the start offset
     * @param stop the stop offset
     * @param offset the offset subtracted from the positions
     */
    public static void setData(ArrayList<SimpleElement> data, int start, int stop, int offset) {
        // The list is cleared first; a null list leaves it empty and keeps the previous
        // constraints, so performTask returns nothing.
        _data.get().clear();
        if (data != null) {
            _constraints.get()[0] = start;
            _constraints.get()[1] = stop;
            _constraints.get()[2] = offset;
            // The elements are copied into the thread's own list, so later additions or removals
            // in the caller's list are not seen.
            _data.get().addAll(data);
        }
    }

    // reads lines of the form type:=[attribute,attribute,...]
    public static boolean loadTypesFromFile(String componentName, String typefile, Map<String, ArrayList<String>> mta) {
        try {
            BufferedReader br = null;
            try {
                // Read with the platform default charset.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(typefile)));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // All spaces are removed before parsing, so Person := [name, gender] yields
                    // type Person with attributes name and gender.
                    line = line.replaceAll(" ", "");
                    if (line.startsWith("%")) {
                        continue; // comment line
                    }
                    // Lines that do not split into exactly two parts on := are skipped silently,
                    // as are lines whose attribute part lacks brackets.
                    String[] lina = line.split(":=");
                    if (lina.length != 2) {
                        continue; // garbage
                    }
                    String typnam = lina[0].trim(); // type name
                    String typatt = lina[1].trim(); // attribute list in brackets
                    if (!typatt.startsWith("[") || !typatt.endsWith("]")) {
                        continue; // garbage
                    }

                    ArrayList<String> typeAttributes = new ArrayList<String>();
                    // Empty brackets give one empty-string attribute, because splitting an empty
                    // string returns one element.
                    String[] typatta = typatt.substring(1, typatt.length() - 1).split(",");
                    for (int i = 0; i < typatta.length; i++) {
                        typeAttributes.add(typatta[i].trim());
                    }
                    // A type repeated later in the file replaces the earlier attribute list.
                    mta.put(typnam, typeAttributes);
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (FileNotFoundException fnfex) {
            Module.loggerMessage("Could not initialize the module [" + componentName + "] via reading the file [" + typefile + "] because of [" + fnfex.getMessage() + "]");
            return false;
        } catch (IOException ioex) {
            Module.loggerMessage("Could not initialize the module [" + componentName + "] via reading the file [" + typefile + "] because of [" + ioex.getMessage() + "]");
            return false;
        }
        return true;
    }
}

/*
 * Reshapes the annotations of other modules according to instructions read from this module's
 * properties. A create copies another module's spans under a new type. A set fills an empty
 * attribute from a constant or from a sibling attribute. An inherit fills an empty attribute from
 * a source annotation whose span contains it, and a drop empties annotations that have no
 * exact-boundary match in one or more source lists. initialize checks the instructions once
 * against the type file and keeps them in static fields shared by every instance until term clears
 * them. performTask then gathers the pool results of every module the instructions name, and
 * convertResult replays the instructions in order over that map, building this module's own list
 * and editing annotations in the lists fetched for other modules.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureComparatorAccordingToStartPos;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Module whose output is the list of annotations built by create instructions. getTypes and
 * getAttributeNames expose only those created types, not every type in the type file.
 */
final public class CorleoneReproducer extends Module {

    // Configuration
    private static List<Instruction> _instructions = null;
    /**
     * Target types of create instructions, in first-seen order. A create's _targettypeid is its
     * index in this list, and that index is the type number stored in the annotations it builds.
     */
    private static ArrayList<String> _types = null;
    /**
     * Attribute names for each type in _types, taken from the type file. getAttributeNames reads
     * this map, so a type that no create targets gives null.
     */
    private static Map<String, ArrayList<String>> _attributes = null;

    /**
     * One parsed Reproduce.<id> entry; the static _instructions list keeps these in configuration
     * order and convertResult replays them in that order. Attribute ids are positions in a type's
     * attribute list from the type file, and a null _targetmodulename means the list this module
     * is building. For a set with a $DEFAULT source, _sourcetypename holds the constant value. For
     * a drop, _sourcemodulename holds every source module name, each followed by a space.
     */
    private static final class Instruction {
        private String _action = null; // create / set / inherit / drop
        private String _sourcemodulename = null; // mi_2.Lang.Language / $DEFAULT / input
        private String _sourcetypename = null; // language
        private byte _sourceattributessize = -1; // 1
        /**
         * Stays -1 unless a set with an attribute source or an inherit fills it; drop passes this
         * -1 to ReproducerHelper, and hasAt never reads it.
         */
        private int _sourceattributeid = -1; // 0
        private String _targetmodulename = null; // null / other
        /**
         * Only create instructions fill this; it indexes _types, not the type file.
         */
        private short _targettypeid = -1; // 0
        private byte _targettypeattributessize = -1; // 1
        private int _targetattributeid = -1; // 0
    }

    protected CorleoneReproducer() {
    }

    /**
     * Turns the Reproduce.* properties into Instruction objects and checks every type and
     * attribute name against the type file. It returns false with a logged reason at the first bad
     * entry, and true once the shared state is ready.
     */
    @Override
    protected boolean initialize() {

        // The raw properties are kept because TypeFile and the Reproduce.* keys are read straight
        // from them below; the Configuration object is used only to test that they are usable.
        Properties myProperties = getModulesConfiguration();
        Configuration myConfig = Configuration.initializeFrom(myProperties);
        if (myConfig.isNull()) {
            loggerMessage("Could not initialize the configuration for the module ["
                    + getComponentName() + "]");
            return false;
        }

        // Locks on the JVM-wide Runtime singleton so that concurrent initialize calls from several
        // instances parse the configuration only once. The first instance through fills the
        // statics, and later instances return true at once, even when their own properties differ.
        synchronized (Runtime.getRuntime()) {
            if (_instructions == null) {

                // The type file lists the known types with their attribute names; every type and
                // attribute named in an instruction must appear in it.
                String typefile = myProperties.getProperty("TypeFile");
                if (typefile == null) {
                    loggerMessage("Missing property [TypeFile] in configuration file of the module ["
                            + getComponentName() + "]");
                    return false;
                } else if (!new File(typefile).exists()) {
                    loggerMessage("property [TypeFile] in configuration file of the module ["
                            + getComponentName()
                            + "] refers to a file ["
                            + typefile + "] that doesn't exist");
                    return false;
                } else {

                    // Insertion-ordered map from type name to attribute names. Attribute ids
                    // stored in instructions are positions in these lists, so the order of each
                    // list matters.
                    Map<String, ArrayList<String>> typeAttributes = new LinkedHashMap<String, ArrayList<String>>();
                    // Fills typeAttributes and reports success. On failure nothing is stored in
                    // the statics, and a later initialize call tries again.
                    boolean loaded = CorleoneExternal.loadTypesFromFile(getComponentName(), typefile,
                            typeAttributes);
                    if (!loaded) {
                        loggerMessage("Could not initialize the configuration for the module ["
                                + getComponentName() + "]");
                        return false;
                    } else {

                        // All ok for the typeAttributes mapping between Types
                        // and attributes,
                        // but it is generic first, here we specialize it
                        // according to the ReproducerTypes chosen in the
                        // configuration file

                        String[] ainstruction = null; // instructions ids
                        // Optional comma-separated list of instruction ids. For example, 'a,b'
                        // selects Reproduce.a.* and Reproduce.b.*, and each id is used exactly as
                        // written between the commas.
                        String instructions = myProperties.getProperty("Reproduce.instructions");
                        if (instructions != null) {
                            ainstruction = instructions.split(",");
                        }

                        List<Instruction> linstruction = new ArrayList<Instruction>();

                        ArrayList<String> types = new ArrayList<String>(); // target
                                                                           // types
                        Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>(); // target
                                                                                                              // type->attributes

                        int tot = (ainstruction != null) ? ainstruction.length : Integer.MAX_VALUE;
                        // With an id list the loop visits each listed id. Without one, it probes
                        // ids 0, 1, 2 and upward and stops at the first id that has no action, so
                        // the numbering must have no gaps: with entries 0, 1 and 3, entry 3 is
                        // never read.
                        for (int i = 0; i < tot; i++) {

                            String id = null; // instruction id
                            if (ainstruction != null) {
                                id = ainstruction[i];
                            } else {
                                id = String.valueOf(i);
                            }

                            // Each instruction has three properties, action, source and target,
                            // for example Reproduce.0.action=create. The format of source and
                            // target depends on the action and is checked in the matching branch
                            // below.
                            String raction = myProperties.getProperty("Reproduce." + id + ".action"); // create
                                                                                                      // /
                                                                                                      // set
                                                                                                      // /
                                                                                                      // inherit
                                                                                                      // /
                                                                                                      // drop
                            String rsource = myProperties.getProperty("Reproduce." + id + ".source"); // module
                                                                                                      // [$DEFAULT]
                                                                                                      // type
                                                                                                      // attribute
                            String rtarget = myProperties.getProperty("Reproduce." + id + ".target"); // module
                                                                                                      // type
                                                                                                      // attribute

                            if (raction == null) {
                                // A missing action ends the numeric probing, but a listed id
                                // without an action is skipped silently and adds no instruction.
                                if (ainstruction == null) {
                                    break;
                                }
                            } else if (!"create".equals(raction) && !"set".equals(raction)
                                    && !"inherit".equals(raction) && !"drop".equals(raction)) {
                                // Actions are matched case-sensitively, so a value such as
                                // 'Create' stops initialization.
                                loggerMessage("property [Reproduce." + id
                                        + ".action] in configuration file of the module ["
                                        + getComponentName()
                                        + "] is not between the expected values [create set inherit drop]");
                                return false;
                            } else {

                                Instruction ins = new Instruction();

                                // Runs of spaces collapse before splitting, so 'mi_2   Lang' gives
                                // the two tokens 'mi_2' and 'Lang'. Every valid action reaches
                                // these lines, so a missing source or target property throws a
                                // NullPointerException here.
                                String[] arsource = rsource.trim().replaceAll(" +", " ").split(" ");
                                String[] artarget = rtarget.trim().replaceAll(" +", " ").split(" ");

                                // create: source is 'Module Type' and target is a single 'Type'.
                                // Each source annotation will be copied, with its span, under the
                                // target type.
                                if ("create".equals(raction)) {
                                    ins._action = "create";
                                    if (arsource.length != 2) {
                                        loggerMessage("property [Reproduce."
                                                + id
                                                + ".source] in configuration file of the module ["
                                                + getComponentName()
                                                + "] is not in the expected format [ModuleName ModuleType]");
                                        return false;
                                    } else {
                                        if (!typeAttributes.containsKey(arsource[1])) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".source] in configuration file of the module ["
                                                    + getComponentName() + "] refers to a type ["
                                                    + arsource[1] + "] that doesn't exist");
                                            return false;
                                        }
                                        ins._sourcemodulename = arsource[0];
                                        // Number of leading attributes that convertResult copies
                                        // value by value into each new annotation.
                                        ins._sourceattributessize = (byte) typeAttributes.get(
                                                arsource[1]).size();
                                        if (artarget.length != 1) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".target] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] is not in the expected format [ModuleType]");
                                            return false;
                                        } else {
                                            if (!typeAttributes.containsKey(rtarget)) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".target] in configuration file of the module ["
                                                        + getComponentName() + "] refers to a type ["
                                                        + rtarget + "] that doesn't exist");
                                                return false;
                                            }

                                            // rtarget must have the same
                                            // attributes of rsource
                                            List<String> ls = typeAttributes.get(arsource[1]);
                                            List<String> lt = typeAttributes.get(rtarget);
                                            // Compares the source attributes with the same number
                                            // of leading target attributes. For example, source
                                            // [a, b] and target [a, b, c] give [a, b] on both
                                            // sides and pass, while a target [a] gives [a] against
                                            // [a, b] and fails. The target therefore needs at
                                            // least the source's attributes, in the same leading
                                            // order.
                                            lt = lt.subList(0, Math.min(ls.size(), lt.size())); // accepted
                                                                                                // using
                                                                                                // type
                                                                                                // with
                                                                                                // more
                                                                                                // attributes
                                            if (!ls.equals(lt)) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".target] type ["
                                                        + rtarget
                                                        + "] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] must have the same attributes (leading, in the same order) as [Reproduce."
                                                        + id + ".source] type [" + arsource[1]
                                                        + "] has");
                                                return false;
                                            }

                                            // Each target type is registered once, so two creates
                                            // into the same type share one type id and one
                                            // attribute list.
                                            if (!types.contains(rtarget)) {
                                                types.add(rtarget);
                                                attributes.put(rtarget, typeAttributes.get(rtarget));
                                            }
                                            // A create always writes to this module's own list,
                                            // hence no target module.
                                            ins._targetmodulename = null;
                                            // The id is the position in _types, not in the type
                                            // file: if the creates target X and then Y, X gets 0
                                            // and Y gets 1.
                                            ins._targettypeid = (short) types.indexOf(rtarget);
                                            ins._targettypeattributessize = (byte) attributes.get(
                                                    rtarget).size();

                                        } // end-else-if-else
                                    } // end-else-if-else

                                } // end-if

                                // set: source is either one attribute name of the target type or
                                // '$DEFAULT' followed by a constant; target is 'Module Type
                                // Attribute'.
                                if ("set".equals(raction)) {
                                    ins._action = "set";
                                    if (arsource.length != 1) {
                                        if ("$DEFAULT".equals(arsource[0])) {
                                            ins._sourcemodulename = "$DEFAULT";
                                            // The constant is everything after '$DEFAULT ' in the
                                            // source as written, so '$DEFAULT en gb' yields 'en
                                            // gb' with its inner space.
                                            ins._sourcetypename = rsource.substring("$DEFAULT "
                                                    .length());
                                        } else {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".source] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] is not in the expected format [TypeAttribute] or [$DEFAULT AttributeValue]");
                                            return false;
                                        }
                                    }
                                    if (artarget.length != 3) {
                                        loggerMessage("property [Reproduce."
                                                + id
                                                + ".target] in configuration file of the module ["
                                                + getComponentName()
                                                + "] is not in the expected format [ModuleName ModuleType TypeAttribute]");
                                        return false;
                                    } else {
                                        if (!typeAttributes.containsKey(artarget[1])) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".target] in configuration file of the module ["
                                                    + getComponentName() + "] refers to a type ["
                                                    + artarget[1] + "] that doesn't exist");
                                            return false;
                                        }
                                        if (!typeAttributes.get(artarget[1]).contains(artarget[2])) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".target] type ["
                                                    + artarget[1]
                                                    + "] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] refers to an attribute ["
                                                    + artarget[2] + "] that doesn't exist");
                                            return false;
                                        }
                                        // A module name equal to this component's name becomes
                                        // null, which convertResult reads as the list built so
                                        // far. Any other name is fetched from the result pool by
                                        // performTask.
                                        ins._targetmodulename = (getComponentName()
                                                .equals(artarget[0]) ? null : artarget[0]);
                                        ins._targetattributeid = typeAttributes.get(artarget[1])
                                                .indexOf(artarget[2]);

                                        // With an attribute source, the value comes from another
                                        // attribute of the same annotation. The source attribute
                                        // is therefore looked up in the target type, and the
                                        // source module equals the target module.
                                        if (!rsource.startsWith("$DEFAULT")) {
                                            if (!typeAttributes.get(artarget[1]).contains(
                                                    arsource[0])) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".source] type ["
                                                        + artarget[1]
                                                        + "] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] refers to an attribute ["
                                                        + arsource[0] + "] that doesn't exist");
                                                return false;
                                            }
                                            ins._sourcemodulename = ins._targetmodulename;
                                            ins._sourceattributeid = typeAttributes
                                                    .get(artarget[1]).indexOf(arsource[0]);
                                        }
                                    } // end-else-if-else

                                } // end-if

                                // inherit: source and target are each 'Module Type Attribute'. An
                                // empty target attribute is later filled from a source annotation
                                // whose span contains the target span.
                                if ("inherit".equals(raction)) {
                                    ins._action = "inherit";
                                    if (arsource.length != 3) {
                                        loggerMessage("property [Reproduce."
                                                + id
                                                + ".source] in configuration file of the module ["
                                                + getComponentName()
                                                + "] is not in the expected format [ModuleName ModuleType TypeAttribute]");
                                        return false;
                                    } else {
                                        if (!typeAttributes.containsKey(arsource[1])) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".source] in configuration file of the module ["
                                                    + getComponentName() + "] refers to a type ["
                                                    + arsource[1] + "] that doesn't exist");
                                            return false;
                                        }
                                        if (!typeAttributes.get(arsource[1]).contains(arsource[2])) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".source] type ["
                                                    + arsource[1]
                                                    + "] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] refers to an attribute ["
                                                    + arsource[2] + "] that doesn't exist");
                                            return false;
                                        }
                                        // The source module name is kept as written. When it names
                                        // this component, convertResult uses the annotations
                                        // created so far as the source.
                                        ins._sourcemodulename = arsource[0];
                                        ins._sourceattributeid = typeAttributes.get(arsource[1])
                                                .indexOf(arsource[2]);

                                        if (artarget.length != 3) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".target] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] is not in the expected format [ModuleName ModuleType TypeAttribute]");
                                            return false;
                                        } else {
                                            if (!typeAttributes.containsKey(artarget[1])) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".target] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] refers to a type [" + artarget[1]
                                                        + "] that doesn't exist");
                                                return false;
                                            }
                                            if (!typeAttributes.get(artarget[1]).contains(artarget[2])) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".target] type ["
                                                        + artarget[1]
                                                        + "] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] refers to an attribute ["
                                                        + artarget[2] + "] that doesn't exist");
                                                return false;
                                            }
                                            ins._targetmodulename = (getComponentName()
                                                    .equals(artarget[0]) ? null : artarget[0]);
                                            ins._targetattributeid = typeAttributes.get(artarget[1])
                                                    .indexOf(artarget[2]);

                                        } // end-else-if-else

                                    } // end-else-if-else

                                } // end-if

                                // drop: source is one or more 'Module Type' pairs and target is
                                // 'Module Type'. Target annotations without a boundary match in
                                // the combined sources are emptied.
                                if ("drop".equals(raction)) {
                                    ins._action = "drop";
                                    // An odd token count means a module without a type; 'A T1 B
                                    // T2' has four tokens and passes.
                                    if (arsource.length % 2 != 0) {
                                        loggerMessage("property [Reproduce."
                                                + id
                                                + ".source] in configuration file of the module ["
                                                + getComponentName()
                                                + "] is not in the expected format [ModuleName ModuleType]");
                                        return false;
                                    } else {
                                        // Only the module names are kept, each followed by a
                                        // space, so 'A T1' stores 'A ' and 'A T1 B T2' stores 'A B
                                        // '. The types are only checked for existence.
                                        String ssourcemodulename = "";
                                        for (int j = 0; j < arsource.length / 2; j++) {
                                            ssourcemodulename += (arsource[2 * j] + " ");
                                            if (!typeAttributes.containsKey(arsource[(2 * j) + 1])) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".source] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] refers to a type ["
                                                        + arsource[(2 * j) + 1]
                                                        + "] that doesn't exist");
                                                return false;
                                            }
                                        }
                                        ins._sourcemodulename = ssourcemodulename;
                                        if (artarget.length != 2) {
                                            loggerMessage("property [Reproduce."
                                                    + id
                                                    + ".target] in configuration file of the module ["
                                                    + getComponentName()
                                                    + "] is not in the expected format [ModuleName ModuleType]");
                                            return false;
                                        } else {
                                            if (!typeAttributes.containsKey(artarget[1])) {
                                                loggerMessage("property [Reproduce."
                                                        + id
                                                        + ".target] in configuration file of the module ["
                                                        + getComponentName()
                                                        + "] refers to a type [" + artarget[1]
                                                        + "] that doesn't exist");
                                                return false;
                                            }
                                            ins._targetmodulename = (getComponentName()
                                                    .equals(artarget[0]) ? null : artarget[0]);

                                        } // end-else-if-else

                                    } // end-else-if-else

                                } // end-if

                                // Reached only after the checks of the chosen action passed; each
                                // valid entry adds exactly one instruction.
                                linstruction.add(ins);

                            } // end-else-if-else

                        } // end-for

                        // An empty list is still accepted, and convertResult then returns an empty
                        // list on every call.
                        if (linstruction.isEmpty()) {
                            loggerMessage("the configuration for the module ["
                                    + getComponentName() + "] is empty, the module will do nothing");
                        }

                        // The statics are assigned only after every entry has parsed, so any error
                        // above leaves them null and the next initialize call starts over.
                        _instructions = linstruction;
                        _types = types;
                        _attributes = attributes;
                        return true;

                    } // end-if-else

                } // end-if-else

            } else {
                // An earlier instance already initialized the module, and its instructions are
                // reused.
                return true;
            }

        } // end-synchronized

    } // end-initialize

    public static void term() {
        // Clearing the statics makes the next initialize call parse the configuration again.
        _instructions = null; // this will trigger the re-initialization of the
                              // module
        _types = null;
        _attributes = null;
    }

    @Override
    protected ArrayList<String> getTypes() {
        // Holds only the types introduced by create instructions.
        return _types;
    }

    @Override
    protected ArrayList<String> getAttributeNames(String type) {
        return _attributes.get(type);
    }

    /**
     * Collects, for every instruction, the current results of each module it reads or writes,
     * keyed by module name, for convertResult. The input text is not used, and a module named by
     * several instructions ends up as one map entry.
     */
    @Override
    protected Object performTask(char[] inputText, ResultPool resultPool)
            throws ProcessingException {

        Map<String, Object> result = new HashMap<String, Object>();
        for (Instruction ins : _instructions) {

            // $DEFAULT marks a constant, and null marks a set that reads the annotation it writes.
            // Neither needs results from the pool.
            if ("$DEFAULT".equals(ins._sourcemodulename) || null == ins._sourcemodulename) {
                // ok I ignore !
            } else {

                String[] lsourcemodulename = null;
                if ("drop".equals(ins._action)) {
                    // Drop sources are split back into individual module names. This module's own
                    // name may be among them, and it is served from the result being built.
                    lsourcemodulename = ins._sourcemodulename.split(" ");
                } else {
                    lsourcemodulename = new String[] { ins._sourcemodulename };
                }

                for (String sourcemodulename : lsourcemodulename) {
                    // This module's own annotations are not in the pool yet; convertResult serves
                    // them from the list it is building.
                    if (getComponentName().equals(sourcemodulename)) {
                        continue;
                    }
                    InputFSArrayList ifsal = resultPool.getCurrentResultsForModule(sourcemodulename);
                    if (ifsal == null) {
                        // A named module without results stops processing with an AssertionError
                        // rather than being treated as empty.
                        throw new AssertionError(
                                "CorleoneReproducer instruction expects to find results for module ["
                                        + sourcemodulename
                                        + "] but there was no result for such module");
                    } else {
                        result.put(sourcemodulename, ifsal);
                    }
                }
            }

            // Target modules other than this one are fetched so that set, inherit and drop can
            // edit their annotations.
            if (null != ins._targetmodulename) {
                InputFSArrayList ifsal = resultPool.getCurrentResultsForModule(ins._targetmodulename);
                if (ifsal == null) {
                    throw new AssertionError(
                            "CorleoneReproducer instruction expects to find results for module ["
                                    + ins._targetmodulename
                                    + "] but there was no result for such module");
                } else {
                    result.put(ins._targetmodulename, ifsal);
                }
            }

        } // end-for

        return result;

    } // end-performTask

    /**
     * Replays the instructions in configuration order over the map from performTask. Later
     * instructions see what earlier ones produced, so a set or inherit on a created type only
     * affects annotations from creates listed before it.
     */
    @Override
    protected InputFSArrayList convertResult(Object obj, char[] inputText) {

        if (obj == null) {
            return null;

        } else {

            @SuppressWarnings("unchecked")
            Map<String, Object> mobj = (Map<String, Object>) obj;

            InputFSArrayList result = new InputFSArrayList();
            // Counts the creates seen so far so that sorting starts with the second create; a
            // single create keeps the order of its source list.
            int ccreate = 0;

            for (Instruction ins : _instructions) {

                if ("create".equals(ins._action)) {
                    ccreate++;

                    InputFSArrayList ifsal = (InputFSArrayList) mobj.get(ins._sourcemodulename);
                    // Each source annotation yields one new annotation with the same span under
                    // the target type id.
                    for (int i = 0; i < ifsal.size(); i++) {
                        InputFeatureStructure ifs = ifsal.get(i);

                        // new InputFeatureStructure with the same start, end of
                        // ifs and of new type
                        InputFeatureStructure ifscopy = new InputFeatureStructure();
                        ifscopy.setPosition(ifs.getStart(), ifs.getEnd());
                        ifscopy.setType(ins._targettypeid);
                        // Attribute slots are sized for the target type, and only the first
                        // _sourceattributessize are filled. The leading-attribute check in
                        // initialize makes those slots line up, and the rest are left for later
                        // set or inherit instructions.
                        ifscopy.initializeAttributes(ins._targettypeattributessize);
                        // I can do this since sourcetypeattributessize <==
                        // targettypeattributessize
                        for (int j = 0; j < ins._sourceattributessize; j++) {
                            ifscopy.setAttribute(j, ifs.getValue(j));
                        }

                        result.add(ifscopy);

                    } // end-for
                    // Example: a first create adding spans that start at 10 and 30, then a second
                    // adding one at 20, gives 10, 30, 20. This sort turns that into 10, 20, 30,
                    // the order ReproducerHelper relies on.
                    if (ccreate > 1) { // results of several creates must be re-sorted by start
                        result.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());
                    }

                } else if ("set".equals(ins._action)) {

                    // A null target module means the annotations built by earlier creates in this
                    // call.
                    InputFSArrayList ifsaltarget = null;
                    if (ins._targetmodulename == null) {
                        ifsaltarget = result;
                    } else {
                        ifsaltarget = (InputFSArrayList) mobj.get(ins._targetmodulename);
                    }

                    for (int i = 0; i < ifsaltarget.size(); i++) {
                        InputFeatureStructure ifs = ifsaltarget.get(i);

                        int idx = ins._targetattributeid;
                        // Only empty attributes are filled. An existing value is kept, and among
                        // several set or inherit instructions on one attribute, the earliest that
                        // supplies a value wins.
                        if (ifs.getValue(idx) == null) { // TO DO : to be
                                                         // reviewed, keep or
                                                         // not ?
                            String val = null;
                            if ("$DEFAULT".equals(ins._sourcemodulename)) {
                                val = ins._sourcetypename;
                            } else {
                                // Attribute source: with _sourceattributeid 0 and
                                // _targetattributeid 2, attribute 0 of each annotation is copied
                                // into its empty attribute 2.
                                val = ifs.getValue(ins._sourceattributeid);
                            }
                            ifs.setAttribute(idx, val);
                        }

                    } // end-for

                } else if ("inherit".equals(ins._action)) {

                    InputFSArrayList ifsaltarget = null;
                    if (ins._targetmodulename == null) {
                        ifsaltarget = result;
                    } else {
                        ifsaltarget = (InputFSArrayList) mobj.get(ins._targetmodulename);
                    }

                    InputFSArrayList ifsalsource = null;
                    // Naming this module as source reads the annotations created earlier in this
                    // call.
                    if (getComponentName().equals(ins._sourcemodulename)) {
                        ifsalsource = result; // the result so far (create)
                    } else {
                        ifsalsource = (InputFSArrayList) mobj.get(ins._sourcemodulename);
                    }

                    // The helper scans the source with a forward-only cursor. It therefore relies
                    // on the source being ordered by start, and on this loop visiting target
                    // annotations in non-decreasing start order.
                    ReproducerHelper rh = new ReproducerHelper(ifsalsource, ins._sourceattributeid);
                    for (int i = 0; i < ifsaltarget.size(); i++) {
                        InputFeatureStructure ifs = ifsaltarget.get(i);

                        // Collects the values of every source annotation whose span contains the
                        // target span, in source order. The first one fills an empty target
                        // attribute, and the rest then find it set. Example: a target [6,8] inside
                        // sources [5,9] valued x and [5,20] valued y receives x.
                        List<String> ls = rh.getAt(ifs.getStart(), ifs.getEnd());
                        if (ls != null) {
                            for (String s : ls) {
                                if (ifs.getValue(ins._targetattributeid) == null) { // TO
                                                                                    // DO
                                                                                    // :
                                                                                    // to
                                                                                    // be
                                                                                    // reviewed,
                                                                                    // keep
                                                                                    // or
                                                                                    // not
                                                                                    // ?
                                    ifs.setAttribute(ins._targetattributeid, s);
                                }
                            }
                        }

                    } // end-for

                } else if ("drop".equals(ins._action)) {

                    InputFSArrayList ifsaltarget = null;
                    if (ins._targetmodulename == null) {
                        ifsaltarget = result;
                    } else {
                        ifsaltarget = (InputFSArrayList) mobj.get(ins._targetmodulename);
                    }

                    InputFSArrayList ifsalsource = null;
                    if (!ins._sourcemodulename.contains(" ")) {
                        if (getComponentName().equals(ins._sourcemodulename)) {
                            ifsalsource = result; // the result so far (create)
                        } else {
                            ifsalsource = (InputFSArrayList) mobj.get(ins._sourcemodulename);
                        }
                    } else {
                        // Merges the entries of every named source into one list, where this
                        // module's own name stands for the annotations built so far.
                        ifsalsource = new InputFSArrayList();
                        for (String sourcemodulename : ins._sourcemodulename.split(" ")) {
                            if (getComponentName().equals(sourcemodulename)) { // current
                                                                               // result
                                for (int i = 0; i < result.size(); i++) {
                                    ifsalsource.add(result.get(i));
                                }
                            } else {
                                InputFSArrayList ifsal = (InputFSArrayList) mobj.get(sourcemodulename);
                                for (int i = 0; i < ifsal.size(); i++) {
                                    ifsalsource.add(ifsal.get(i));
                                }
                            }
                        }
                    }
                    // The merged entries are sorted by start because ReproducerHelper scans them
                    // with a forward cursor; the sort also interleaves entries from different
                    // modules.
                    ifsalsource.sort(InputFeatureStructureComparatorAccordingToStartPos.getInstance());

                    ReproducerHelper rh = new ReproducerHelper(ifsalsource, ins._sourceattributeid);
                    for (int i = 0; i < ifsaltarget.size(); i++) {
                        InputFeatureStructure ifs = ifsaltarget.get(i);

                        // True when the scanned window holds an entry starting exactly at the
                        // target start and an entry ending exactly at the target end, not
                        // necessarily the same one. Example: sources [3,5] and [5,9] match a
                        // target [3,9].
                        boolean found = rh.hasAt(ifs.getStart(), ifs.getEnd());
                        if (!found) {
                            // Unmatched annotations stay in the list with type 0 and no attribute
                            // slots, so the list keeps its size and order.
                            ifs.setType((short) 0); // set to empty
                            ifs.initializeAttributes((byte) 0);
                        }

                    } // end-for

                } else {
                    // Reached only for an action other than the four that initialize accepts.
                    throw new AssertionError();
                }

            } // end-for

            // Holds only the annotations built by create; edits made to other modules' annotations
            // are not part of it.
            return result;
        }

    } // end-convertResult

    /**
     * Forward-only lookup over one start-sorted list, used by inherit and drop. _idxcurrent is the
     * first entry that may still matter, and _startcurrent is a bound: a query ending before it
     * returns without scanning. Both only move forward, so queries must arrive with non-decreasing
     * starts.
     */
    private final class ReproducerHelper {

        private InputFSArrayList _ifsal;
        /**
         * The attribute read by getAt; hasAt ignores it.
         */
        private int _attributeid;

        private int _idxcurrent;
        private int _startcurrent;

        private ReproducerHelper(InputFSArrayList ifsal, int attributeid) {

            _ifsal = ifsal; // ordinato come negli altri casi precedenti !
            _attributeid = attributeid;

            if (_ifsal.isEmpty()) {
                // For an empty list, the index -1 and the bound Integer.MAX_VALUE make any query
                // ending below that bound return at the first check.
                _idxcurrent = -1;
                _startcurrent = Integer.MAX_VALUE;
            } else {
                _idxcurrent = 0;
                _startcurrent = _ifsal.get(0).getStart();
            }
        }

        /**
         * Returns the non-null values of the chosen attribute on every entry whose span contains
         * [start, end], or null when there are none. Example: for entries [0,4], [5,9], [5,20] and
         * query (6,8), [0,4] ends before 6, so the cursor moves to index 1 and the bound to 5.
         * Both [5,9] and [5,20] contain 6 to 8, and their values are returned.
         */
        private List<String> getAt(int start, int end) {
            List<String> result = null;

            if (end < _startcurrent) {
                return result;

            } else {
                // The cursor stops at the first entry that still reaches the query start. A long
                // early entry therefore keeps every later scan starting at it, even past shorter
                // entries behind it.
                for (int i = _idxcurrent; i < _ifsal.size(); i++) {
                    InputFeatureStructure ifs = _ifsal.get(i);
                    // An entry ending before this query's start cannot cover this span or any
                    // later one, given non-decreasing query starts. The cursor therefore moves
                    // past it permanently when it is the first entry still in the window.
                    if (ifs.getEnd() < start && i == _idxcurrent) {
                        _idxcurrent = i + 1;
                        // The bound becomes one past the skipped end. Under non-decreasing query
                        // starts, a later query ending at or before that point cannot reach any
                        // remaining entry.
                        _startcurrent = ifs.getEnd() + 1;
                    }

                    // Entries are sorted by start, so once one starts after the query end, none of
                    // the rest can overlap the query.
                    if (ifs.getStart() > end) {
                        return result;
                    }

                    // Only containment counts: an entry that merely overlaps, such as [7,12] for
                    // query (6,8), contributes nothing.
                    if (start >= ifs.getStart() && end <= ifs.getEnd()) {
                        String v = ifs.getValue(_attributeid);
                        if (v != null) {
                            if (result == null) {
                                result = new ArrayList<String>();
                            }
                            result.add(v);
                        }
                    }

                } // end-for
                return result;
            }
        }

        /**
         * Scans the same window as getAt but tests exact boundaries instead of containment, and
         * stops early once both boundaries are found.
         */
        private boolean hasAt(int start, int end) {
            boolean result = false;

            boolean bstart = false;
            boolean bend = false;

            if (end < _startcurrent) {
                // NOP
            } else {
                for (int i = _idxcurrent; i < _ifsal.size(); i++) {
                    InputFeatureStructure ifs = _ifsal.get(i);
                    if (ifs.getEnd() < start && i == _idxcurrent) {
                        _idxcurrent = i + 1;
                        _startcurrent = ifs.getEnd() + 1;
                    }

                    if (ifs.getStart() > end) {
                        break;
                    }

                    if (!bstart) {
                        // Each flag latches once set, so the start match and the end match may
                        // come from different entries.
                        bstart = start == ifs.getStart();
                    }

                    if (!bend) {
                        bend = end == ifs.getEnd();
                    }

                    if (bstart && bend) {
                        break;
                    }

                } // end-for
            } // end-else

            // Both boundaries must be found; with an empty list, or a query ending before the
            // bound, both flags stay false.
            result = (bstart && bend);
            return result;
        }
    }

} // end-CorleoneReproducer

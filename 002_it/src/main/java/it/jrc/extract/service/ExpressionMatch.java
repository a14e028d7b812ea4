/*
 * Compiles XML-described matching rules into brics automata and Groovy objects, then runs them
 * over the title and text of an RSSItem, attaching one "emm:custom" element per accepted match.
 * Each init call parses an expressions list with XStream and merges it into a single
 * ExpressionsObject. The merge checks names and type ids, runs the declaration's init function
 * into a shared context map, and compiles the regex, validate and produce scripts. process reads
 * that merged state: for each expression it finds matches, optionally runs the validate script,
 * builds attributes from fixed or produced outputs, and filters by type. saveTo writes a list back
 * out as XML with CDATA sections.
 */
package it.jrc.extract.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.RunAutomaton;

import groovy.lang.GroovyClassLoader;

import it.jrc.extract.model.Type;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ExpressionMatch recognizes terms in RSSItem(s) using ExpressionsList(s) loaded from xml, based on regex, groovy or file definitions.
 * All regexes and groovy codes are parsed and loaded into memory in ExpressionsObject.
 * <br>
 * ExpressionMatch can be given a ExpressionNotify used as console by user scripts, and init() can be given
 * a ExpressionResources to load external files.
 * <br>
 * init() loads new ExpressionsList(s) into the internal ExpressionsObject; process() applies them to a RSSItem.
 * ExpressionMatch.saveTo() writes a ExpressionsList to an xml file.
 */
public final class ExpressionMatch {
  
  /**
   * ExpressionsObject interface definition
   */
  public static final class ExpressionsObject {
    /**
     * Handed to every compiled script as its console field or parameter; the ExpressionMatch
     * constructor always sets it, falling back to standard output and error.
     */
    private ExpressionNotify _notify = null; // console
    /**
     * Rebuilt on every merge whose declaration is non-blank; validate and produce objects compiled
     * in an earlier merge keep the instance that existed when they were compiled.
     */
    private Object _gglobal = null; // Object holding the global functions of the declarations
    /**
     * Accumulates the declarations of all merged lists with their init function removed, joined by
     * newlines, so each rebuild of _gglobal includes every earlier declaration.
     */
    private String _gglobalcode = null; // source code of previous one
    /**
     * The same map instance is bound to _gglobal and to every validate, produce and script-mode
     * object, so values written by one script are visible to the others.
     */
    private Map<String, Object> _context = new HashMap<String, Object>(); // variables shared among expressions
    private List<Type> _ltype = new ArrayList<Type>(); // list of declared types
    /**
     * Kept in merge order, which is the order in which process runs expressions and therefore the
     * order in which elements are added to an item.
     */
    private List<Expression> _lexpression = new ArrayList<Expression>(); // main list of expressions
    private ExpressionsObject() {
      // merge() populates ExpressionsObject; afterwards its data is only read by process()
    }
    /**
     * Work runs in three stages: declaration, types, expressions. Checks go entry by entry and
     * throw on the first failure, so types or expressions from the same list accepted before the
     * failing one stay merged.
     */
    private void merge(ExpressionsList exprlist, ExpressionResources er) throws VariantException {
      // 1) populate _context from exprlist._declaration (the "public void init(){...}" section)
      // 2) add _ltype from exprlist._ltype to _ltype
      // 3) add _lexpression from exprlist._lexpression to _lexpression
      if (null != exprlist._declaration && !"".equals(exprlist._declaration.trim())) {
        // The init function runs on a throwaway class holding the whole declaration, with
        // resources, context and console fields injected before the call.
        String sscript = "public class Groovy {" + 
               "public Object resources;" +
               "public Map<String, Object> context;" +
               "public Object console;" +
               exprlist._declaration + 
               "}";
        try {
          Class<?> clasz = new GroovyClassLoader().parseClass(sscript);
          Object object = clasz.newInstance();
          Method method = null;
          try {
            // Only a no-argument init is looked up; a declaration without one still contributes
            // its global code below.
            method = clasz.getMethod("init");
          }
          catch(NoSuchMethodException nsmex) {
            // ignore, no init function was found inside declaration
          }
          if (null != method) {
            Field fresources = clasz.getField("resources");
            fresources.set(object, er);
            // A fresh map collects the init output so conflicts can be checked before _context is
            // touched.
            HashMap<String, Object> mso = new HashMap<String, Object>();
            Field fcontext = clasz.getField("context");  
            fcontext.set(object, mso);
            Field fconsole = clasz.getField("console");  
            fconsole.set(object, _notify);            
            method.invoke(object);
            // Any key already present from an earlier list aborts the merge; for example, a second
            // list whose init puts "cities" after the first already did throws here, leaving
            // _context unchanged.
            for(Map.Entry<String, Object> emso : mso.entrySet()) {
              if (_context.containsKey(emso.getKey())) {
                throw new VariantException("merge(" + exprlist._name + ") init function overwrites already set value in context for key [" + emso.getKey() + "]");                  
              }
            }
            _context.putAll(mso);
            LOGGER.debug("merge(" + exprlist._name +") init function #[" + mso.size() + "] new context values");
          }
        }
        catch(Throwable th) {
          // This catch also receives the key-conflict VariantException thrown above, so that
          // failure reaches the caller wrapped as the cause of this message.
          LOGGER.warn("expressionlist cannot init(" + er +") with script [" + exprlist._declaration + "]", th);
          throw new VariantException("an error occurred while parsing script init for init() function", th);
        }
        // The stripped declaration is appended rather than replacing the earlier code, so
        // functions from all merged lists are compiled together into one class.
        if (null == _gglobalcode) {
          _gglobalcode = ExpressionsObjectHelper.stripeInit(exprlist._declaration);
        }
        else {
          _gglobalcode = _gglobalcode + "\n" + ExpressionsObjectHelper.stripeInit(exprlist._declaration);
        }
        try {
          // The global class has no resources field, so only context and console are injected; it
          // is compiled again from all accumulated code on each merge.
          sscript = "public class Groovy {" + 
                        "public Map<String, Object> context;" + 
                        "public Object console;" + 
                        _gglobalcode + 
                    "}";
          Class<?> clasz = new GroovyClassLoader().parseClass(sscript);
          _gglobal = clasz.newInstance();
          Field fcontext = clasz.getField("context");  
          // Binding the live _context map, not a copy, lets global functions read values stored by
          // any init function.
          fcontext.set(_gglobal, _context);
          Field fconsole = clasz.getField("console");  
          fconsole.set(_gglobal, _notify);
        }
        catch(Throwable th) {
          LOGGER.warn("expressionlist cannot init with script [" + sscript + "]", th);
          throw new VariantException("an error occurred while parsing script init for global functions", th);
        }          
      }
      // Each type needs a non-empty id and description, and its id must differ from every type
      // already accepted, including those earlier in the same list.
      if (null != exprlist._ltype) {
        for(Type type : exprlist._ltype) {
          if (null == type.getId() || "".equals(type.getId())) {
            throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because a type id is [missing or empty string]");            
          }
          if (null == type.getDescription() || "".equals(type.getDescription())) {
            throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because a type description is [missing or empty string]");
          }
          for(Type t : _ltype) {
            if (type.getId().equals(t.getId())) {
              throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because type id [" + type.getId() + "] is equal to another type id previously loaded");
            }
          }
          _ltype.add(type);
        }
        LOGGER.debug("merge(" + exprlist._name + ") #[" + exprlist._ltype.size() + "] new types");
      }          
      // An expression needs a non-empty name unique across all merged lists and a non-empty regex
      // definition before it is compiled.
      if (null != exprlist._lexpression) {
        for(Expression expr : exprlist._lexpression) {
          if (null == expr.getName() || "".equals(expr.getName())) {
            throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because an expression name is [missing or empty string]");
          }
          for(Expression e : _lexpression) {
            if (expr.getName().equals(e.getName())) {
              throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because expression name [" + expr.getName() + "] is equal to another expression name previously loaded");                  
            }
          }
          if (null == expr._regex || null == expr._regex._definition || "".equals(expr._regex._definition)) {
            throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because expression [" + expr._name + "] regex is [missing or empty string]");
          }
          // The back-reference must be set before init, because Regex.init builds its error
          // messages from _expression._name.
          expr._regex._expression = expr;
          // init compiles the regex and the validate and produce scripts, and it turns blank
          // produce text into null, which the output checks below rely on.
          expr.init(er, this);
          for(Output o : expr._loutput) {
            // An output needs a key and a value unless it has a produce script; an output with
            // only a produce script and no key is the map-returning form handled in process.
            if ((null == o._key || "".equals(o._key)) && (null == o._produce || "".equals(o._produce))) {
              throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because expression [" + expr._name + "] has an output whose key is [missing or empty string]");
            }
            if ((null == o._value || "".equals(o._value)) && (null == o._produce || "".equals(o._produce))) {
              throw new VariantException("an error occurred while loading list [" + exprlist._name + "] because expression [" + expr._name + "] has an output whose value is [missing or empty string]");
            }
            // Also set in Expression.init, before Output.init, whose error message reads _expression.
            o._expression = expr;
          }
          _lexpression.add(expr);
        }
        LOGGER.debug("merge(" + exprlist._name + ") #[" + exprlist._lexpression.size() + "] new expressions");
      }          
    }
    public String getGlobalCode() {
      return _gglobalcode;
    }
    public List<Type> getTypes(){
      return _ltype;
    }
    public List<Expression> getExpressions() {
      return _lexpression;
    }
  }
  
  /**
   * ExpressionsObjectHelper class definition
   */
  public static final class ExpressionsObjectHelper {
    /**
     * Removes the first public no-argument init method, from its signature to its matching closing
     * brace, and returns the rest unchanged; without such a method the input is returned as is.
     */
    public static String stripeInit(String code) {
      // "public void init(){...}"
      String result = code;
      int begin = -1;
      // find "public void init(){...}"
      Matcher matcher = Pattern.compile("public\\s+void\\s+init\\s*\\(\\s*\\)\\s*\\{").matcher(code);
      if (matcher.find()) {
        // calculate matching closing "}"
        begin = matcher.start();
      }
      int end = -1;
      if (-1 != begin) {
        int last = begin; // starts before the opening brace of init
        int count = 0;
        int nextc;
        // Brace depth is tracked by stepping to whichever comes first, the next opening or the
        // next closing brace, and braces inside strings or comments count too. For "f(); public
        // void init(){ a{ } } g(){}" the init brace gives depth 1 and the inner brace 2. The two
        // closing braces then bring it back to 0, stopping at the brace that closes init.
        for(;;) {
          int nexto = code.indexOf('{', last + 1);
          nextc = code.indexOf('}', last + 1);
          if ( (-1 != nexto) && (nexto < nextc) ) {
            last = nexto;
            count++;
          }
          else {
            last = nextc;
            count--;
          }
          if (0 == count) {
            break;
          }
        }
        end = nextc;
      }
      if (-1 != begin && -1 != end) {
        // The cut spans begin through end inclusive, so the text before the method and the text
        // after its closing brace are joined directly.
        result = result.substring(0, begin) + result.substring(end + 1);
      }
      return result;
    }
  }
  
  /**
   * Declaration structure
   */  
  @XStreamAlias("expressions")
  public static final class ExpressionsList {
    /**
     * Overwritten by setName in the stream-based init; used only in log and error messages.
     */
    private String _name;
    /**
     * Groovy code holding global functions and an optional init function; merge runs init once,
     * then compiles the rest as global code.
     */
    @XStreamAlias("declaration")
    private String _declaration;
    /**
     * Implicit collections let type and expression elements sit directly under the root element,
     * without wrapper elements.
     */
    @XStreamImplicit
    private List<Type> _ltype;
    @XStreamImplicit
    private List<Expression> _lexpression;
    /**
     * Arrays.asList gives fixed-size lists backed by the given arrays, so later changes to those
     * arrays show through these lists.
     */
    public ExpressionsList(String declaration, Type[] atype, Expression[] aexpression) {
      // wrapper around _declaration + _ltype + _lexpression
      _declaration = declaration;
      _ltype = Arrays.asList(atype);
      _lexpression = Arrays.asList(aexpression);
    }
    public void setName(String name) {
      _name = name;
    }
  }
  
  /**
   * Declaration structure
   */
  @XStreamAlias("expression")
  public static final class Expression {
    // <expression>
    @XStreamAlias("regex")
    private Regex _regex;
    @XStreamAlias("name")
    private String _name;
    @XStreamAlias("description")
    private String _description;
    /**
     * Groovy body of a method that must return a Boolean; it may assign name to set the element's
     * name attribute.
     */
    @XStreamAlias("validate")
    private String _validate;
    /**
     * The compiled validate object and its groovy method stay null when there is no validate
     * script; process checks _validate, not these, to decide whether to call validate.
     */
    private Object _gvalidate;
    private Method _mvalidate;
    @XStreamImplicit
    private List<Output> _loutput;
    public Expression(Regex regex, String name, String description, String validate, Output[] aoutput) {
      _regex = regex;
      _name = name;
      _description = description;
      _validate = validate;      
      _loutput = Arrays.asList(aoutput);
    }
    /**
     * Returns the fixed value of the first output keyed "type", or null when there is none or that
     * output is produced by script; process uses it to skip expressions before matching.
     */
    private String getType() {
      String result = null;
      for(Output out : _loutput) {
        if ("type".equals(out._key)) {
          result = out._value;
          break;
        }
      }
      return result;
    }
    private void init(ExpressionResources er, ExpressionsObject eo) throws VariantException {
      // Blank validate text becomes null, so process treats it as absent.
      if (null != _validate && "".equals(_validate.trim())) {
        _validate = null;
      }
      // A null output list becomes empty, so merge and process can loop over it without a null
      // check.
      if (null == _loutput) {
        _loutput = new ArrayList<Output>();
      }
      // The regex compiles first; a failure there stops before any script is compiled.
      _regex.init(er, eo);
      if (null != _validate) {
        // The validate text becomes the body of groovy(stream, term, position, groups, name). Each
        // occurrence of name with a non-word character on both sides is rewritten to name[0], so
        // an assignment like ' name = "x"' writes into the one-slot array that validate reads
        // back.
        String sscript = new StringBuilder().
                append("public class Groovy {" + 
                       "public Object global;" + 
                       "public Map<String, Object> context;" + 
                       "public Object console;" + 
                       "public Object groovy(final String stream, final String term, final Integer position, final String[] groups, final String[] name) {\n").
                append(_validate.replaceAll("(\\W)name(\\W)", "$1name[0]$2")).
                append("}").
                append("}").
                toString();
        try {
          Class<?> clasz = new GroovyClassLoader().parseClass(sscript);
          _gvalidate = clasz.newInstance();
          Field fglobal = clasz.getField("global");  
          // Global, context and console are bound once here; the global object is whichever
          // _gglobal existed during this merge.
          fglobal.set(_gvalidate, eo._gglobal);
          Field fcontext = clasz.getField("context");  
          fcontext.set(_gvalidate, eo._context);
          Field fconsole = clasz.getField("console");  
          fconsole.set(_gvalidate, eo._notify);
          _mvalidate = clasz.getMethod("groovy", String.class, String.class, Integer.class, String[].class, String[].class);
        }
        catch(Throwable th) {
          LOGGER.warn("expression [" + _regex._definition + "] cannot init() with script [" + _validate + "]", th);          
          throw new VariantException("an error occurred while parsing script of expression [" + _name + "] validation", th);
        }            
      }
      LOGGER.debug("expression [" + _regex._definition + "] init() with script [" + _validate + "] done");
      for (Output o : _loutput) {
        o._expression = this;
        o.init(eo);
      }        
    }
    /**
     * Returns a two-slot array: the Boolean from the script and the name it assigned, or null if
     * it assigned none.
     */
    private Object[] validate(String stream, String term, int position, String[] groups) throws VariantException {
      Object[] result = { Boolean.FALSE, null };
      try {
        String[] aname = new String[1];
        // position is boxed to Integer to fit the reflective signature; aname starts empty, so an
        // unassigned name comes back null.
        Object oresult = _mvalidate.invoke(_gvalidate, stream, term, position, groups, aname);
        // A non-Boolean or null result raises an error inside the try, and the catch below turns
        // it into a VariantException like any other script failure.
        if (oresult instanceof Boolean) {
          result = new Object[] { oresult, aname[0] };
        }
        else {
          throw new AssertionError("expression [" + _regex._definition + "] validate with script [" + _validate + "] is [" + oresult.getClass().getName() + "] but must be [Boolean]");
        }            
        LOGGER.debug("expression [" + _regex._definition + "] validate [" + term + "] with script [" + _validate + "] return [" + result[0] + "]");        
        return result;
      }
      catch(Throwable th) {
        LOGGER.warn("expression [" + _regex._definition + "] cannot validate [" + term + "] with script [" + _validate + "]", th);          
        throw new VariantException("an error occurred while doing expression [" + _name + "] validation on term [" + term + "]", th);
      }          
    }
    public Regex getRegex() {
      return _regex;
    }
    public String getName() {
      return _name;
    }
    public String getDescription() {
      return _description;
    }
    public String getValidate() {
      return _validate;
    }
    public List<Output> getOutputs() {
      return _loutput;
    }    
  }
  
  /**
   * Declaration structure
   */
  @XStreamAlias("regex")
  @XStreamConverter(value=ToAttributedValueConverter.class, strings={"_definition"}) // mode as attribute & text as text
  public static final class Regex {    
    // ToAttributedValueConverter stores mode as an attribute and the definition as the element
    // text, as in <regex mode="groups">...</regex>.
    @XStreamAsAttribute
    @XStreamAlias("mode")
    private String _mode;
    private String _definition;
    private Expression _expression; // back-reference
    // process always finds matches with this automaton; _p only extracts groups from text the
    // automaton has already matched.
    private Automaton _automaton; // create from brics
    private Pattern _p; // java pattern if mode="groups" (brics does not make groups, nor extract it)
    public Regex(String mode, String definition) {
      _mode = mode;
      _definition = definition;
    }
    private void init(ExpressionResources er, ExpressionsObject eo) throws VariantException {
      // A null mode is treated like basic. RegExp.INTERVAL enables the brics numeric interval
      // syntax, such as <1-12>. In groups mode the same text must also compile as a Java pattern.
      if (null == _mode || "basic".equals(_mode) || "groups".equals(_mode)) {
        try {
          _automaton = new RegExp(_definition, RegExp.INTERVAL).toAutomaton();
        }
        catch(IllegalArgumentException iaex) {
          throw new VariantException("an error occurred while init expression [" + _expression._name + "] because its regex [" + _definition + "] syntax is not valid for brics regex", iaex);
        }
        if ("groups".equals(_mode)) {
          try {
            _p = Pattern.compile(_definition);
          }
          catch(PatternSyntaxException psex) {
            throw new VariantException("an error occurred while init expression [" + _expression._name + "] in mode [groups] because its regex [" + _definition + "] syntax is not valid for java regex", psex);
          }
        }        
      }
      else if ("file".equals(_mode) || "script".equals(_mode)) {
        // File and script modes both build a list of alternatives, which are joined into one brics
        // regex below.
        List<String> ls = new ArrayList<String>();
        if ("file".equals(_mode)) {
          try {
            BufferedReader br = null;
            try {
              br = new BufferedReader(new InputStreamReader(er.loadResource(_definition), "UTF-8"));
              for(String s = null; null != (s = br.readLine());) {
                // Empty lines and lines starting with # are skipped; every other line has its
                // regex metacharacters escaped so it matches literally, e.g. "a.b (x)" becomes
                // a\.b \(x\).
                if (!"".equals(s) && !s.startsWith("#")) {
                  s = s.replaceAll("[\\(\\)\\[\\]\\{\\}\\<\\>\\.\\-\\?\\*\\+\\|]", "\\\\$0");
                  ls.add(s);
                }
              }
            }
            finally {
              if (null != br) {
                br.close();
              }
            }
          }
          catch(IOException ioex) {
            LOGGER.warn("expression [" + _definition + "] cannot init() with file [" + _definition + "]", ioex);                  
            throw new VariantException("an error occurred while init expression [" + _expression._name + "] in mode [file]", ioex);
          }
        }
        else if ("script".equals(_mode)) {
          // The definition is the body of a method that receives resources, global, context and
          // console and must return a List of regex strings; each entry is wrapped in parentheses
          // so any alternation inside it stays grouped.
          String sscript = new StringBuilder().
                  append("public class Groovy {" + 
                         "public Object groovy(final it.jrc.extract.service.ExpressionMatch.ExpressionResources resources, final Object global, final Map<String, Object> context, final it.jrc.extract.service.ExpressionMatch.ExpressionNotify console) {\n").
                  append(_definition). // as-is
                  append("}").
                  append("}").
                  toString();
          try {
            Class<?> clasz = new GroovyClassLoader().parseClass(sscript);
            Object gregex = clasz.newInstance();
            Method mregex = clasz.getMethod("groovy", ExpressionResources.class, Object.class, Map.class, ExpressionNotify.class);
            Object oresult = mregex.invoke(gregex, er, eo._gglobal, eo._context, eo._notify);
            if (oresult instanceof List) {
              LOGGER.debug("expression [" + _definition + "] init as script return [" + oresult + "]");
              for (String s : (List<String>)oresult) {
                ls.add("(" + s + ")");
              }
            }
            else {
              throw new AssertionError("expression [" + _definition + "] init as script is [" + oresult.getClass().getName() + "] but must be [List]");
            }            
          }
          catch(Throwable th) {
            LOGGER.warn("expression [" + _definition + "] cannot init() with script [" + _definition + "]", th);          
            throw new VariantException("an error occurred while init expression [" + _expression._name + "] in mode [script]", th);
          }          
        }
        // Alternatives are joined with a leading "|" that substring(1) removes; entries a and b
        // give "|a|b" and then "a|b".
        String regex = "";
        for(String s : ls) {
          regex = regex.concat("|").concat(s);
        }
        try {
          _automaton = new RegExp(regex.substring(1), RegExp.INTERVAL).toAutomaton();
        }
        catch(IllegalArgumentException iaex) {
          throw new VariantException("an error occurred while init expression [" + _expression._name + "] in mode [" + _mode + "] because its regex [" + regex.substring(1) + "] syntax is not valid for brics regex", iaex);
        }
      }          
      else {
        // regex modes not supported
        LOGGER.warn("expression [" + _definition + "] cannot init() because mode [" + _mode + "] is not supported");
        // Any other mode is rejected at load time.
        throw new VariantException("an error occurred while init expression [" + _expression._name + "] because its mode [" + _mode + "] is not supported");
      }
    }
    public String getMode(){
      return _mode;
    }
    public String getDefinition(){
      return _definition;
    }
  }
  
  /**
   * Declaration structure
   */
  @XStreamAlias("output")
  @XStreamConverter(value=ToAttributedValueConverter.class, strings={"_produce"})
  public static final class Output {
    // <output...>
    @XStreamAsAttribute
    @XStreamAlias("key")
    private String _key;
    // _value gives a fixed attribute value; otherwise _produce, stored as the element text,
    // computes one.
    @XStreamAsAttribute
    @XStreamAlias("value")
    private String _value;
    private Expression _expression; // back-reference
    private String _produce;
    // The compiled produce object and method stay null when there is no produce text.
    private Object _gproduce;
    private Method _mproduce;  
    public Output(String key, String value, String produce) {
      _key = key;
      _value = value;
      _produce = produce;
    }
    // Blank produce text becomes null, which the output checks in merge and the branch chosen in
    // process depend on.
    private void init(ExpressionsObject eo) throws VariantException {
      if (null != _produce && "".equals(_produce.trim())) {
        _produce = null;
      }              
      if (null != _produce) {
        // The produce text becomes the body of groovy(term, groups, name), where name is the value
        // assigned by the validate script, or null.
        String sscript = new StringBuilder().
                append("public class Groovy {" + 
                       "public Object global;" + 
                       "public Map<String, Object> context;" + 
                       "public Object console;" + 
                       "public Object groovy(String term, String[] groups, String name) {\n").
                append(_produce). // as-is
                append("}").
                append("}").
                toString();
        try {
          Class<?> clasz = new GroovyClassLoader().parseClass(sscript);
          _gproduce = clasz.newInstance();
          Field fglobal = clasz.getField("global");  
          fglobal.set(_gproduce, eo._gglobal);
          Field fcontext = clasz.getField("context");  
          fcontext.set(_gproduce, eo._context);
          Field fconsole = clasz.getField("console");  
          fconsole.set(_gproduce, eo._notify);
          _mproduce = clasz.getMethod("groovy", String.class, String[].class, String.class);
        }
        catch(Throwable th) {
          LOGGER.warn("expression [" + _expression._name + "] output for key [" + _key + "] cannot init() with script [" + _produce + "]", th);          
          throw new VariantException("an error occurred while parsing script of expression [" + _expression._name + "] output for key [" + _key + "]", th);
        }          
      }      
      LOGGER.debug("expression output [" + _key + "] init() with script [" + _produce + "] done");
    }
    // With a key, the script must return a String for that attribute; without a key, it must
    // return a Map whose entries become attributes. A wrong or null result is raised inside the
    // try and wrapped in VariantException.
    private Object produceValue(String term, String[] groups, String name) throws VariantException {
      Object result = null;
      try {
        Object oresult = _mproduce.invoke(_gproduce, term, groups, name);
        if (null != _key && !(oresult instanceof String)) {
          throw new AssertionError("expression output [" + _key + "] produce [" + term + "] with script [" + _produce + "] is [" + oresult.getClass().getName() + "] but must be [String]");
        }
        else if (null == _key && !(oresult instanceof Map)) {
          throw new AssertionError("expression output [" + _key + "] produce [" + term + "] with script [" + _produce + "] is [" + oresult.getClass().getName() + "] but must be [Map<String, String>]");            
        }
        result = oresult;
        LOGGER.debug("expression [" + _expression._name + "] output for key [" + _key + "] produce [" + term + "] with script [" + _produce + "] return [" + result + "]");        
        return result;
      }
      catch(Throwable th) {
        LOGGER.warn("expression [" + _expression._name + "] output for key [" + _key + "] cannot produce [" + term + "] with script [" + _produce + "]", th);          
        throw new VariantException("an error occurred while producing expression [" + _expression._name + "] output for key [" + _key + "] on term [" + term + "]", th);
      }
    }
    public String getKey() {
      return _key;
    }
    public String getValue(){
      return _value;
    }
    public String getProduce() {
      return _produce;
    }    
  }
  
  /**
   * Interface definition for console
   */
  public interface ExpressionNotify {
    /**
     * Receives messages that scripts write through their console object.
     */
    public void info(String str);
    public void error(String str);
  }
  
  /**
   * Interface definition for loading external resources
   */
  public interface ExpressionResources {
    /**
     * Called by file-mode regexes with the definition text as the resource name, and also
     * available to script-mode code through its resources parameter.
     */
    public InputStream loadResource(String file) throws FileNotFoundException;
  }
  
  private final static Logger LOGGER = LogManager.getLogger(ExpressionMatch.class);
  
  /**
   * Created once per ExpressionMatch and grown by each init call; it is never replaced.
   */
  private ExpressionsObject _exprobj = new ExpressionsObject();
  
  /**
   * Create new instance with ExpressionNotify
   * @param notify ExpressionNotify to show messages from user scripts
   */
  public ExpressionMatch(final ExpressionNotify notify) {
    // A null notify falls back to printing on standard output and error, so scripts always have a
    // console.
    if (null != notify) {
      _exprobj._notify = notify;
    }
    else {
      _exprobj._notify = new ExpressionNotify() {
        @Override
        public void info(String message) {
          System.out.println(message);
        }        
        @Override
        public void error(String message) {
          System.err.println(message);
        }        
      };
    }
  }
  
  /**
   * Parse and add stream to current expression set.
   * @param name a name to identify this resource in errors messages
   * @param expressions InputStream of expressions in xml format to be parsed
   * @throws VariantException 
   */
  public void init(String name, InputStream expressions) throws VariantException {
    // The supplied resources throw UnsupportedOperationException on every load, so lists using
    // file mode, or scripts that load resources, fail under this overload.
    init(name, expressions, new ExpressionResources() {
      @Override
      public InputStream loadResource(String file) throws FileNotFoundException {
        throw new UnsupportedOperationException();
      }        
    });
  }
  
  /**
   * Parse and add stream to current expression set.
   * @param name a name to identify this resource in errors messages
   * @param expressions InputStream of expressions in xml format to be parsed
   * @param er a ExpressionResources to load external files
   * @throws VariantException 
   */
  public void init(String name, InputStream expressions, ExpressionResources er) throws VariantException {
    // The XML is read as UTF-8, and the reader is closed even when parsing fails; parse errors
    // become VariantException.
    ExpressionsList exprlist = null;
    XStream xstream = getXStream();    
    try {
      BufferedReader br = null; 
      try {
          br = new BufferedReader(new InputStreamReader(expressions, "UTF-8"));
          exprlist = (ExpressionsList)xstream.fromXML(br);
      }
      finally {
        if (null != br) {
          br.close();
        }
      }
    }
    catch(XStreamException xsex) {
      throw new VariantException("init() cannot parse the xml", xsex);
    }
    catch(IOException ioex) {
      throw new VariantException(ioex);
    }
    // The caller's name replaces any name in the parsed list before merging, so error messages
    // refer to it.
    exprlist.setName(name);
    init(exprlist, er);
  }  
  
  /**
   * Parse and add expressions and context to current expression set.
   * @param exprlist ExpressionsList of expressions to be parsed
   * @param er a ExpressionResources to load external files
   * @throws VariantException 
   */
  public void init(ExpressionsList exprlist, ExpressionResources er) throws VariantException {
    LOGGER.info("init(" + exprlist._name +"," + er +") to merge");
    _exprobj.merge(exprlist, er);
    // The count logged covers this list only, not the merged total.
    LOGGER.info("expressionmatch loaded with #[" + ((null != exprlist._lexpression) ? exprlist._lexpression.size() : 0 ) + "] expressions");
  }

  /**
   * Apply expressions to parsed RSSItem and add matching SimpleElement to it
   * @param rssi RSSItem to apply expressions to and set SimpleElements to 
   * @param types Type(s) of SimpleElement(s) to add 
   * @throws VariantException when doing regex and groovy operations
   */
  public void process(RSSItem rssi, String[] types) throws VariantException {
    // Matches run over the title, ". " and the text joined together, so offsets include the title:
    // with title "Hi" and text "x y" the stream is "Hi. x y", and a match of x has position 4.
    LOGGER.info("receives process on item [" + rssi.getGuid() + "]");
    String stream = null; // title and text of the item
    if (null != rssi.getTitle() && !"".equals(rssi.getTitle())) {
      stream = rssi.getTitle() + ". " + rssi.getText();
    }
    else {
      stream = rssi.getText();
    }
    // The caller's types array is sorted in place, which binarySearch requires.
    if (null != types) { // binary search works only on sorted arrays
      Arrays.sort(types);
    }
    for(Expression expr : _exprobj._lexpression) {
      // Expressions with a fixed type outside the filter are skipped before matching; those
      // without a fixed type still run and are filtered afterwards by their element's type
      // attribute.
      if (null != types && null != expr.getType()) {
        if (Arrays.binarySearch(types, expr.getType()) < 0) {
          continue;
        }
      }
      // A RunAutomaton is built from the stored automaton for every expression on every call.
      RunAutomaton ra = new RunAutomaton(expr._regex._automaton);
      AutomatonMatcher am = ra.newMatcher(stream);
      // Each match is handled on its own: a failed validation skips only that match.
      while(am.find()) {
        String term = stream.substring(am.start(), am.end());
        String[] groups = null;
        // In groups mode the Java pattern must match the whole brics term. groups[0] stays null
        // and captured group i goes to groups[i], so a pattern with two groups yields a three-slot
        // array.
        if (null != expr._regex._p) { // "groups" mode
          Matcher m = expr._regex._p.matcher(term);
          if (m.matches()) {
            int gc = m.groupCount();
            groups = new String[gc + 1];
            for(int i = 0; i < gc; i++) {
              groups[i + 1] = m.group(i + 1);
            }
          }
          else {
            throw new AssertionError("regex [" + expr._regex._definition + "] matches in brics and should match in java as well");
          }
        }
        LOGGER.debug("item [" + rssi.getGuid() + "] matched [" + expr._regex._definition + "] on [" + term + "]");
        String name = null;
        // Validation runs only when a script exists; a false result drops the match, and a true
        // one passes its assigned name on to produce scripts.
        if (null != expr._validate) {
          Object[] obj = expr.validate(stream, term, am.start(), groups);
          if ((Boolean)obj[0]) {
            name = (String)obj[1];
          }
          else {
            continue;
          }
        }
        // A fixed value is used as is; a key without a value takes a produced String; no key means
        // every entry of a produced Map becomes an attribute.
        SimpleElement se = new SimpleElement("emm:custom", term);
        for(Output out : expr._loutput) {
          if (null != out._value) {
            se.addAttribute(out._key, out._value);
          }
          else if (null != out._key) {
            se.addAttribute(out._key, (String)out.produceValue(term, groups, name));
          }
          else {
            Map<String, String> mss = (Map<String, String>)out.produceValue(term, groups, name);
            for(Map.Entry<String, String> msse : mss.entrySet()) {
              se.addAttribute(msse.getKey(), msse.getValue());
            }
          }
        }
        // pos is the start offset of the term in the combined title and text stream.
        se.addAttribute("pos", String.valueOf(am.start()));
        String type = null;
        boolean hasn = false;
        // Every attribute name must be a letter followed by letters, digits or underscores. The
        // last type attribute seen wins, and any name attribute suppresses the default name.
        for(SimpleAttribute sa : se.getAttributes()) {
          if (!sa.name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new AssertionError("SimpleElement [" + se.getValue() + "] attribute name [" + sa.name + "] not valid");
          }
          if ("type".equals(sa.name)) {
            type = sa.value;            
          }
          if ("name".equals(sa.name)){
            hasn = true;
          }
        }
        if (!hasn) {
          // default name is the matched term
          se.addAttribute("name", se.getValue());
        }
        // A typed element is added only when its type equals a declared type under Type.equals
        // and, if a filter was given, also appears in that filter. An untyped element is rejected
        // when it has more than one attribute, and otherwise it is added only when there is no
        // filter.
        boolean add = false;
        if (null == type) {
          if (se.getAttributes().size() > 1) {
             throw new AssertionError("SimpleElement [" + se.getValue() + "] has no attribute whose name equals to [type]");
          }
          if (null == types) {
            add = true;
          }
        }
        else {
          if (_exprobj.getTypes().contains(new Type(type, null))) {
            if (null == types) {
              add = true;
            }
            else if (null != types && (Arrays.binarySearch(types, type) > -1)) {
              add = true;
            }
          }
        }
        if (add) {
          rssi.addElement(se);
        }
      }
    }
  }
  
  /**
   * Save ExpressionsList into file
   * @param exprlist ExpressionsList to save to xml file
   * @param expressionfile a file name
   * @throws IOException
   */
  public static void saveTo(ExpressionsList exprlist, String expressionfile) throws IOException {
    // The file is written as UTF-8 through the same XStream setup that init uses, so the
    // script-bearing text nodes get CDATA sections.
    XStream xstream = getXStream();
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(expressionfile), "UTF-8"));
      xstream.toXML(exprlist, bw);
    }
    finally {
      if (null != bw) {
        bw.close();
      }
    }
  }
  
  /**
   * A new instance is configured on every call, both for reading in init and for writing in
   * saveTo.
   */
  private static XStream getXStream() {
    XStream result = new XStream(new StaxDriver() {
      @Override      
      public HierarchicalStreamWriter createWriter(Writer out) {
        return new PrettyPrintWriter(out) {
          private boolean cdata = false;
          @Override
          public void startNode(String name) {
            // The flag is reset at every node start, so only the text of declaration, regex,
            // validate and output elements is wrapped in CDATA, leaving characters like < and & in
            // script code unescaped.
            cdata = ("declaration".equals(name) || "regex".equals(name) || "validate".equals(name) || "output".equals(name));
            super.startNode(name);
          }
          @Override
          protected void writeText(QuickWriter writer, String text) {
            if (cdata) {
              writer.write("<![CDATA["); 
              writer.write(text); 
              writer.write("]]>");
            } 
            else {
              super.writeText(writer, text);
            }
          }
        };
      }
    });
    result.processAnnotations(ExpressionsList.class);
    // Deserialisation starts with no types allowed, then admits null, primitives, collections,
    // String and the model classes; XStream refuses any other class named in the XML.
    result.addPermission(NoTypePermission.NONE);
    result.addPermission(NullPermission.NULL);
    result.addPermission(PrimitiveTypePermission.PRIMITIVES);
    result.allowTypeHierarchy(Collection.class);
    result.allowTypes(new Class[] { String.class, ExpressionsList.class, Expression.class, Regex.class, Output.class, Type.class });
    return result;
  }
  
  /**
   * Return current ExpressionsObject. May be used on ExpressionMatch.process.
   * @return ExpressionsObject
   */
  public ExpressionsObject getExpressionsObject() {
    // Returns the live merged object, not a copy, so changes to its lists affect later process
    // calls.
    return _exprobj;
  }  
}

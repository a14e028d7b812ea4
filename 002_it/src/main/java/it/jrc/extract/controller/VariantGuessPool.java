package it.jrc.extract.controller;

import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.lt.regexpfs.module.CorleoneDropper;
import it.jrc.lt.regexpfs.module.CorleoneMatcher;
import it.jrc.lt.regexpfs.module.CorleoneReproducer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// pool of thread safe VariantGuess instances; there is a pool of one
// object per supported language; clients should perform as follow
// (1) ac = acquire()
// (2) if ac == true do stuff
// (3) release()
public final class VariantGuessPool {
    /**
     * Fields are read without taking _lock, so the counts and status are a snapshot that may be
     * stale.
     */
    public List<String> getStatus() {
        List<String> result = new ArrayList<String>();
        result.add("resources path: " + _resourcespath);
        result.add("variant guess languages: " + Arrays.asList(_vglanguages).toString() + " (#" + _vglanguages.length + ")");
        result.add("variant guess default language: en");

        result.add("variant guess: pool of #" + _vgpool.size());
        List<String> l = new ArrayList<String>(_vgpool.keySet());
        Collections.sort(l);
        result.add("variant guess pool languages: " + l.toString());

        result.add("pool status: " + _status);
        result.add("pool access count: " + _ac);
        return result;
    }

    public String[] getVariantGuessLanguages() {
        return _vglanguages;
    }

    // init(), term() and phase out used by startup and shutdown (single 
    // threaded context) to initialize and destroy resources; all methods
    // must correctly coordinate access to resources using a specific mechanism
    // with acquire() and release()

    // pool is STARTED
    public void init(String resourcespath) throws VariantException {
        _resourcespath = resourcespath;
        _status = Status.RUNNING;
        initVariantGuess();
    }

    // pool is STOPPED
    public void term() throws Exception {
        LOGGER.info("receives term()");
        doPhaseOut();
        endPhaseOut(false);
    }

    // workers threads New/Unpause -> PhaseOut/Pause
    public void doPhaseOut() throws VariantException {
        LOGGER.info("receives doPhaseOut()");
        try {
            synchronized (_lock) {
                _status = Status.PAUSED;
                // Waits until every successful acquire() has been matched by release(); new
                // acquirers block while PAUSED, so the count can only fall here.
                while (_ac > 0) {
                    _lock.wait();
                }
            }
        } catch (InterruptedException iex) {
            throw new VariantException(iex);
        }
        LOGGER.info("doPhaseOut term #[" + _vgpool.size() + "] variant guess");
        // Reached only with no holders left and status PAUSED, so no acquire() can return true
        // while the pool is torn down.
        _vgpool.clear();
        CorleoneMatcher.term();
        CorleoneReproducer.term();
        CorleoneDropper.term();
        // With the list empty, getVariantGuessFor falls back to "en", which is also gone, so it
        // returns null until re-init.
        _vglanguages = new String[0];
    }

    // workers threads PhaseOut/Pause -> New/Unpause
    public void endPhaseOut() throws VariantException {
        endPhaseOut(true);
    }

    private void endPhaseOut(boolean running) throws VariantException {
        LOGGER.info("receives endPhaseOut(" + running + ")");
        // The pool is rebuilt before status changes and waiters wake, so released acquirers see a
        // complete pool.
        if (running) {
            LOGGER.info("endPhaseOut re-init variant guess");            
            initVariantGuess();
        }
        synchronized (_lock) {
            // PHASEOUT is not PAUSED, so blocked acquirers leave the wait loop and acquire()
            // returns false to them.
            _status = running ? Status.RUNNING : Status.PHASEOUT;
            _lock.notifyAll();
        }
        LOGGER.info("endPhaseOut() done");
    }

    // acquire and release can be called by active threads whereas not while
    // system is either stopped or in phase out or pause
    // they use the default and magic synchronized to manage n readers/1 writer
    // (acquire/doPhaseOut)

    // true : access resources and release
    // false: do not access resources and do not release
    public boolean acquire() {
        LOGGER.debug("receives acquire");
        boolean result = false;
        // An interrupt during the wait leaves result false and the count unchanged, so the caller
        // must not release.
        try {
            synchronized (_lock) {
                // Blocks while doPhaseOut() drains holders or the pool is being rebuilt.
                while (_status == Status.PAUSED) {
                    _lock.wait();
                }
                ++_ac;
                result = _status == Status.RUNNING;
            }
        } catch (InterruptedException iex) {
            // do not want
        }
        LOGGER.debug("acquire return [" + result + "]");
        return result;
    }

    public void release() {
        LOGGER.debug("receives release");
        synchronized (_lock) {
            --_ac;
            _lock.notifyAll();
        }
    }

    public VariantGuess getVariantGuessFor(String language) {
        String lang = language;
        // Binary search relies on the array being sorted by initVariantGuess; an unknown language
        // falls back to "en", and yields null if no "en" directory exists.
        if (Arrays.binarySearch(_vglanguages, language) < 0) {
            lang = "en";
        }
        return _vgpool.get(lang);
    }

    /**
     * RUNNING lets acquire() return true, PAUSED blocks it, PHASEOUT makes it return false.
     */
    private enum Status {
        RUNNING, PAUSED, PHASEOUT
    }

    private void initVariantGuess() throws VariantException {
        LOGGER.info("receives initVariantGuess");

        // setup shared CorleoneMatcher
        try {
            // The shared matcher is set up before any language is loaded; a failure aborts the
            // whole init.
            CorleoneMatcher.getInstance().initialize(new File(_resourcespath, "named_entities_grammars/shared/shared_matcher_configuration.cfg").getAbsolutePath());
        } catch (Exception ex) {
            throw new VariantException(ex);
        }

        // setup language pool
        List<String> llanguage = new ArrayList<String>();
        // The "shared" directory holds the common matcher configuration, not a language; listFiles
        // returns null if the directory is missing, making the loop below throw
        // NullPointerException.
        File[] af = new File(_resourcespath, "named_entities_grammars/").listFiles(new FileFilter() {
            public boolean accept(File fil) {
                return fil.isDirectory() && ! fil.getName().equals("shared");
            }
        });

        for (File f : af) {
            llanguage.add(f.getName());
        }

        for (String l : llanguage) {
            LOGGER.info("receives initVariantGuess for [" + l + "]");
            String moduledirectory = new File(_resourcespath, "named_entities_grammars/" + l).getAbsolutePath();
            VariantGuess vg = new VariantGuess(moduledirectory, false);
            // A put replaces any entry of the same language; doPhaseOut() clears the map before a
            // re-init.
            _vgpool.put(l, vg);
        }

        _vglanguages = llanguage.toArray(new String[0]);
        // Required by the binarySearch in getVariantGuessFor.
        Arrays.sort(_vglanguages);
    }

    private VariantGuessPool() {
    }

    public static VariantGuessPool getInstance() {
        return _instance;
    }
    private static final VariantGuessPool _instance = new VariantGuessPool();

    private Status _status = Status.RUNNING;
    private Object _lock = new Object();
    /**
     * Number of acquire() calls not yet released; guarded by _lock.
     */
    private int _ac = 0;

    // guaranteed to stay unchanged after init()
    private String _resourcespath = null;

    private Map<String, VariantGuess> _vgpool = new HashMap<String, VariantGuess>();
    private String[] _vglanguages = new String[0];

    private static final Logger LOGGER = LogManager.getLogger(VariantGuessPool.class);
}

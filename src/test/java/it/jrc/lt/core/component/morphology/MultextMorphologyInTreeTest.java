package it.jrc.lt.core.component.morphology;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the in-tree MultextMorphologyTest (it stands under src/main, where surefire doesn't look).
 */
@RunWith(Suite.class)
@SuiteClasses(MultextMorphologyTest.class)
public class MultextMorphologyInTreeTest {
}

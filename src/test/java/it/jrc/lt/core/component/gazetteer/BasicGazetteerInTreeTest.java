package it.jrc.lt.core.component.gazetteer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the in-tree BasicGazetteerTest (it stands under src/main, where surefire doesn't look).
 */
@RunWith(Suite.class)
@SuiteClasses(BasicGazetteerTest.class)
public class BasicGazetteerInTreeTest {
}

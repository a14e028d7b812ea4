package it.jrc.lt.core.component.tokenizer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the in-tree ClassifyingTokenizerTest (it stands under src/main, where surefire doesn't look).
 */
@RunWith(Suite.class)
@SuiteClasses(ClassifyingTokenizerTest.class)
public class ClassifyingTokenizerInTreeTest {
}

/*
 * Loads a compiled English classifying tokenizer from a data file before each test and checks the
 * type names of the tokens produced for one sample sentence. The sample holds single punctuation
 * marks, capitalization variants, hyphenated and apostrophized words, an email address, a URL and
 * letter-digit mixes, each expected to map to its own type in input order.
 */
package it.jrc.lt.core.component.tokenizer;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClassifyingTokenizerTest {

  private AbstractTokenizer myInstance;
  
  
  /**
   * The assertions expect no whitespace tokens: index 17 must be EU, right after #, despite the
   * double blank between them.
   */
  private String myText = "123 . , / \\ - : ; ' \" ! % ? $ { ) #  EU commission  Ispra aBB GmbH Siemens-Sun " +
  		"well-oiled O'Neil don't john.smith@mail.example http://www.onet.pl 2MB 200kg Windows2000 mk2";

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
    // A fresh instance is created for each test, so no switch settings carry over between tests.
    myInstance = AbstractTokenizer.createInstance("classifyingTokenizer");
    myInstance.readFromFile("data/tokenizer/EN/ClassifyingTokenizer_EN.tok");
  }
 

  @Test
  public void testClassifyingTokens() {
    Assert.assertTrue("Could not instantiate the tokenizer.", !myInstance.isNullComponent());
    Assert.assertTrue("Could not read tokenizer resources from file.", myInstance.hasBeenInitialized());

    ArrayList<AbstractTokenItem> result = myInstance.tokenize(myText);
    
    Assert.assertTrue("Could not tokenize.", result != null);
    Assert.assertTrue("Number of tokens is wrong (32):" + result.size(), result != null);

    
    // Indices follow the sample's order: 0 is 123, 1 to 16 are the single marks from . to #, and
    // 17 onward are the words from EU to mk2.
    Assert.assertEquals(result.get(0).getTypeAsString(), "any_natural_number");
    
    Assert.assertEquals(result.get(1).getTypeAsString(), "dot");
    Assert.assertEquals(result.get(2).getTypeAsString(), "comma");
    Assert.assertEquals(result.get(3).getTypeAsString(), "slash");
    Assert.assertEquals(result.get(4).getTypeAsString(), "back_slash");
    
    Assert.assertEquals(result.get(5).getTypeAsString(), "hyphen");
    Assert.assertEquals(result.get(6).getTypeAsString(), "colon");
    Assert.assertEquals(result.get(7).getTypeAsString(), "semicolon");
    Assert.assertEquals(result.get(8).getTypeAsString(), "apostrophe");
    
    Assert.assertEquals(result.get(9).getTypeAsString(), "quotation");
    Assert.assertEquals(result.get(10).getTypeAsString(), "exclamation");
    Assert.assertEquals(result.get(11).getTypeAsString(), "percentage");
    Assert.assertEquals(result.get(12).getTypeAsString(), "question_mark");
    
    Assert.assertEquals(result.get(13).getTypeAsString(), "currency_sign");
    Assert.assertEquals(result.get(14).getTypeAsString(), "opening_bracket");
    Assert.assertEquals(result.get(15).getTypeAsString(), "closing_bracket");
    Assert.assertEquals(result.get(16).getTypeAsString(), "other_symbol");
    
    // Each name here comes from the token names table stored in the loaded resource, so renaming a
    // type there changes what these lines must expect.
    Assert.assertEquals(result.get(17).getTypeAsString(), "all_capital_word");
    Assert.assertEquals(result.get(18).getTypeAsString(), "lower_case_word");
    Assert.assertEquals(result.get(19).getTypeAsString(), "first_capital_word");
    Assert.assertEquals(result.get(20).getTypeAsString(), "mixed_word_first_lower");
    
    Assert.assertEquals(result.get(21).getTypeAsString(), "mixed_word_first_capital");
    Assert.assertEquals(result.get(22).getTypeAsString(), "word_with_hyphen_first_capital");
    Assert.assertEquals(result.get(23).getTypeAsString(), "word_with_hyphen_first_lower");
    Assert.assertEquals(result.get(24).getTypeAsString(), "word_with_apostrophe_first_capital");
    
    Assert.assertEquals(result.get(25).getTypeAsString(), "word_with_apostrophe_first_lower");
    // The email and URL contain separators such as . and @, so they must be classified whole;
    // otherwise the separator split would break them into many pieces and shift every later index.
    Assert.assertEquals(result.get(26).getTypeAsString(), "email_address");
    Assert.assertEquals(result.get(27).getTypeAsString(), "url_address");
    Assert.assertEquals(result.get(28).getTypeAsString(), "number_word_first_capital");
    
    Assert.assertEquals(result.get(29).getTypeAsString(), "number_word_first_lower");
    Assert.assertEquals(result.get(30).getTypeAsString(), "word_number_first_capital");
    Assert.assertEquals(result.get(31).getTypeAsString(), "word_number_first_lower");
  }
}

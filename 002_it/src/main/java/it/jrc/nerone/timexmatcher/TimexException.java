/*
 * Checked exception that TimexMatcher's setup throws when a language's grammar, modules, tokenizer
 * or sentence splitter cannot be loaded.
 */
package it.jrc.nerone.timexmatcher;

public class TimexException extends Exception
{

    private static final long serialVersionUID = 1L;

    public TimexException(String message)
    { super(message); }

    public TimexException(Throwable nested)
    { super(nested); }

    public TimexException(String message, Throwable nested)
    { super(message, nested); }

}

package it.jrc.langtech.timex;

import it.jrc.langtech.timex.annotation.AnnotationItem;

/**
 * Represents the inner grammar structure of a temporal signal of the type "Before|Since 1980".
 *
 */
public class SignalItem extends AnnotationItem {

}

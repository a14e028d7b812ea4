package it.jrc.langtech.nexus;

import it.jrc.langtech.nexus.entity.EventItem;
import it.jrc.langtech.nexus.entity.ProcessedDocument;

import java.util.ArrayList;

/**
 * Extracts items (event mentions, time expressions, ...) from a processed document.
 */
public abstract class ItemExtractor {

	public abstract ArrayList<EventItem> extractItems(ProcessedDocument pd) throws Exception;
}

/*
 * Configures Gson to turn RSS items into JSON. As an exclusion strategy, it drops every
 * DecimalFormat value and any field with one of four names. As a serializer for ArrayList, it
 * writes each list as a JSON array of flat objects. The kind of the first entry decides how the
 * whole list is written. main shows the expected setup: the same instance is registered both as
 * exclusion strategy and as ArrayList adapter on one GsonBuilder.
 */
package it.jrc.nerone;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GSONExclusions implements ExclusionStrategy, JsonSerializer<ArrayList<SimpleElement>> {

	Logger  log = LogManager.getLogger(GSONExclusions.class);

	private static final boolean DEBUG = false;

	@Override
	public boolean shouldSkipClass(Class<?> cls) {
		if ( cls.getName().equals("java.text.DecimalFormat")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes field) {
		if ( "contentType".equals(field.getName())) {
			return true;
		}
		if ( "dc".equals(field.getName())) {
			return true;
		}
		if ( "nAttributes".equals(field.getName())) {
			return true;
		}
		if ( "categoryElements".equals(field.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Element names kept by serialize; SimpleElements with any other name are left out of the
	 * JSON.
	 */
	private final static List<String> names = Arrays.asList( 
			"emm:georss",
			"emm:fullgeo",
			"emm:guess",
			"emm:entity"
			);

	/**
	 * Gson calls this for any ArrayList, as it is registered under the raw ArrayList.class, so a
	 * list holding neither kind is logged and written as an empty array. An empty list also gives
	 * an empty array, because the first entry cannot be inspected.
	 */
	@Override
	public JsonElement serialize(
			ArrayList elements, 
			Type type, 
			JsonSerializationContext context) {
			log.debug("I should serialize : "+elements);
			System.out.println("I should serialize : "+elements+"  "+type.getTypeName());
			JsonArray ret = new JsonArray();
			if ( elements.size() > 0) {
				if ( elements.get(0) instanceof SimpleElement ) {
					for ( Object value : elements ) {
						SimpleElement elem = (SimpleElement) value;
						// Of the item built in main, only the "emm:georss" element passes this
						// test; the "via" one is dropped.
						if ( names.contains(elem.getName())) {
							JsonObject obj = new JsonObject();
							obj.addProperty("entityType", elem.getName());
							obj.addProperty("value", elem.getValue());
							// getAttributes() is null for an element that never had an attribute.
							if ( elem.getAttributes() != null )
								for ( SimpleAttribute sa : elem.getAttributes() ) {
									// JsonObject.addProperty replaces an existing key, so an
									// attribute named "entityType" or "value" overwrites the
									// property set above.
									obj.addProperty(sa.name, sa.value);
								}
							log.debug("Serializing "+elem.getName());
							ret.add(obj);
						}
					}
				} else if ( elements.get(0) instanceof SimpleAttribute ) {
					for ( Object value : elements ) {
						SimpleAttribute sa = (SimpleAttribute) value;
						log.debug("ATTR "+sa.name+"  "+sa.value);
						JsonObject obj = new JsonObject();
						obj.addProperty(sa.name, sa.value);
						ret.add(obj);
					}
				} else {
					log.error("It's "+elements.get(0));
				}
			}
			return ret;			
		}

	/**
	 * Serializes a small item and prints it, with pretty printing, to standard output.
	 */
	public static void main(String[] args) {
		GSONExclusions mine = new GSONExclusions();
		TypeToken tt = new TypeToken<ArrayList> (){};
		Gson gson = new GsonBuilder()
				.setExclusionStrategies(mine)
				.registerTypeAdapter(ArrayList.class, mine)
				.setPrettyPrinting()
		        .create();
		RSSItem item = new RSSItem();
		item.setGuid("123");
		item.setTitle("titolo");
		item.setDescription("description");
		item.addElement(new SimpleElement("via", "di qui"));
		item.addElement(new SimpleElement("emm:georss", "di qui"));
		System.out.println(gson.toJson(item));
	}
}

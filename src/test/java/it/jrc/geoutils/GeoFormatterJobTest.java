/*
 * Runs GeoFormatter's main on the sample template and inputs and checks the three KML files it
 * writes, whose names are the template path plus "rss.kml", "event.kml" and "cluster.kml".
 */
package it.jrc.geoutils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GeoFormatter's main on the shipped sample template and inputs. */
public class GeoFormatterJobTest {

	static final String SAMPLES = "data/geoformatter/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mainWritesThreeKmlFiles() throws Exception {
		// The template prefix is copied into the temporary folder, so the KML files are written
		// there and not into the data folder.
		File template = new File(tmp.getRoot(), "template-");
		Files.copy(new File(SAMPLES + "template-").toPath(), template.toPath());
		// The arguments are the template prefix and the prefix of the sample inputs.
		GeoFormatter.main(new String[] { template.getPath(), SAMPLES + "sample" });

		String rss = read(new File(template + "rss.kml"));
		assertTrue(rss, rss.contains("<Placemark id=\"16843373\">\n<name>Rome</name>"));
		assertTrue(rss, rss.contains("<Placemark id=\"109\">"));
		String event = read(new File(template + "event.kml"));
		assertTrue(event, event.contains("<Style id=\"VE\">"));
		assertTrue(event, event.contains("Explosion in Milan (4 at Milan,Milano,Lombardy,Italy"));
		String cluster = read(new File(template + "cluster.kml"));
		// The cluster placemark has no style of its own and refers to "#NONE".
		assertTrue(cluster, cluster.contains("Floods in central Italy (3 at Rome,Roma,Lazio,Italy, level 0); also: Rome marathon"));
		assertTrue(cluster, cluster.contains("<styleUrl>#NONE</styleUrl>"));
	}
}

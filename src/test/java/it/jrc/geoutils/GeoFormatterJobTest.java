package it.jrc.geoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNClusterInfoParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GeoFormatter's main on the shipped sample template and inputs, and the cluster file reader. */
public class GeoFormatterJobTest {

	static final String SAMPLES = "data/geoformatter/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mainWritesThreeKmlFiles() throws Exception {
		File template = new File(tmp.getRoot(), "template-");
		Files.copy(new File(SAMPLES + "template-").toPath(), template.toPath());
		GeoFormatter.main(new String[] { template.getPath(), SAMPLES + "sample" });

		String rss = read(new File(template + "rss.kml"));
		assertTrue(rss, rss.contains("<Placemark id=\"16843373\">\n<name>Rome</name>"));
		assertTrue(rss, rss.contains("<Placemark id=\"109\">"));
		String event = read(new File(template + "event.kml"));
		assertTrue(event, event.contains("<Style id=\"VE\">"));
		assertTrue(event, event.contains("Explosion in Milan (4 at Milan,Milano,Lombardy,Italy"));
		String cluster = read(new File(template + "cluster.kml"));
		assertTrue(cluster, cluster.contains("Floods in central Italy (3 at Rome,Roma,Lazio,Italy, level 0); also: Rome marathon"));
		assertTrue(cluster, cluster.contains("<styleUrl>#NONE</styleUrl>"));
	}

	@Test
	public void clusterFileReadsChannelsAsClusters() throws Exception {
		RTNClusterInfo[] ci = new RTNClusterInfoParser().parse(
				new InputStreamReader(new FileInputStream(SAMPLES + "sample.cluster"), StandardCharsets.UTF_8));
		assertEquals(3, ci.length);
		assertEquals("cluster-1", ci[0].getId());
		assertEquals("cloud", ci[0].getType());
		assertEquals(null, ci[1].getType());
		assertEquals(2, ci[0].getAllItems().length);
		assertEquals("[news-1, news-5]", ci[0].getItems().keySet().toString());
		assertEquals(0.7, ci[0].getItems().get("news-5").getDistance(), 0.0);
		assertEquals("16843373", ci[0].getGeo().get(0).getAttributeValue("id"));
		assertEquals(0, ci[0].getEvents().size());
		assertEquals("Storm", ci[1].getEvents().get(0).getAttributeValue("type"));
		// the cluster's source is its item of largest distance
		assertEquals("news-1", new GeoCluster(ci[0], new GeoResource(ci[0].getGeo().get(0))).source.getGuid());
	}
}
